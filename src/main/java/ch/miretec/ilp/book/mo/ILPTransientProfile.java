/*
 * Holds a profile's attributes and its loaded products in memory only. The products are inner,
 * non-static instances, so each one needs an enclosing profile: create it with profile.new
 * ILPTransientProduct() and then pass it to addInstalledEproducts. A product links back to a
 * locally stored eProduct only through its reference, by a lookup made each time getEProduct is
 * called.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A profile read from a cloud profile file (see ILPProfileImporter); not stored in the database.
 * Holds the profile's attributes and the course products that were loaded in it.
 */
public class ILPTransientProfile {

	/**
	 * Reference of the whole profile, separate from the reference of each product.
	 */
	private String reference;
	private Date creationDate;
	private String deviceID;
	private String colorIndex;
	private Date lastUpdate;
	private String name;
	private String osName;
	private ILPBaseTypes.AssetStageType assetStage;
	/**
	 * Starts empty and is never reassigned, so it is never null.
	 */
	private List<ILPTransientProduct> installedEproducts = new ArrayList<ILPTransientProduct>();

	/**
	 * A product that was loaded in the profile, as written by ILPProfileExporter.
	 */
	public class ILPTransientProduct {

		/**
		 * Product reference; getEProduct looks up the local eProduct with it.
		 */
		private String reference;
		private String title;
		private String edition;
		private ILPEProduct.ProductType productType;
		private String mandantConfigFileReference;
		private String mandantName;

		/**
		 * The local eProduct with this product reference, or null when this device has none.
		 */
		public ILPEProduct getEProduct() {
			// Looks up again on every call with no caching; a null reference is passed on
			// unchanged.
			return ILPCourseManager.instance().fetchEProductByProductReference(reference);
		}

		public String getReference() {
			return reference;
		}

		public void setReference(String reference) {
			this.reference = reference;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * edition, productType and mandantConfigFileReference have setters only; in this class
		 * they are read back only by toString.
		 */
		public void setEdition(String edition) {
			this.edition = edition;
		}

		public void setProductType(ILPEProduct.ProductType productType) {
			this.productType = productType;
		}

		public void setMandantConfigFileReference(String mandantConfigFileReference) {
			this.mandantConfigFileReference = mandantConfigFileReference;
		}

		public String getMandantName() {
			return mandantName;
		}

		public void setMandantName(String mandantName) {
			this.mandantName = mandantName;
		}

		@Override
		public String toString() {
			return "ILPTransientProduct [" + reference + ", " + title + ", " + edition + ", " + productType + ", " + mandantName + ", " + mandantConfigFileReference + "]";
		}
	}

	/**
	 * Appends without any duplicate check; the same product added twice is listed twice.
	 */
	public void addInstalledEproducts(ILPTransientProduct product) {
		installedEproducts.add(product);
	}

	/**
	 * Returns the live list, not a copy, so changes made through it change this profile.
	 */
	public List<ILPTransientProduct> getInstalledEproductsTransient() {
		return installedEproducts;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * deviceID has no getter here; it only shows up in toString.
	 */
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getColorIndex() {
		return colorIndex;
	}

	public void setColorIndex(String colorIndex) {
		this.colorIndex = colorIndex;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public ILPBaseTypes.AssetStageType getAssetStage() {
		return assetStage;
	}

	public void setAssetStage(ILPBaseTypes.AssetStageType assetStage) {
		this.assetStage = assetStage;
	}

	@Override
	public String toString() {
		// Prints the number of products, not the products themselves.
		return "ILPTransientProfile [" + reference + ", " + name + ", " + osName + ", device " + deviceID + ", " + installedEproducts.size() + " products]";
	}
}
