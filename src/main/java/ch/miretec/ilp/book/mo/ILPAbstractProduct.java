/*
 * Models a product-like item whose stored attributes live on a backing ILPEProduct supplied by the
 * subclass through getEProduct. The getters and setters forward to that object, while subclasses
 * supply the parent and children lookups, the update check and the rules for picking a license.
 * The access checks split in two: isLicenseAuthorized and hasAccessGranted use whatever license
 * determineLicense selects, while the two isLicenseUsage methods look only at the license attached
 * directly to the backing product.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.he.ILPProgressIndicator;

import com.j256.ormlite.dao.ForeignCollection;

import java.util.List;

import org.joda.time.DateTime;

/**
 * ILPAbstractProduct is a generalization of product-like entities backed by an ILPEProduct.
 */
public abstract class ILPAbstractProduct extends AbstractCoreDataModel {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPAbstractProduct.class);
	
	public abstract ILPEProduct getEProduct();
	
	public abstract ILPEProduct getParent();
	
	public abstract List<ILPEProduct> getChildrenWithExcerpt();
	
	public abstract List<ILPEProduct> getInstalledChildren();

	public abstract List<ILPEProduct> getLicensedChildren();
	
	public abstract boolean isUpdateAvailable();

	public abstract ILPLicense determineLicense();
	
	public abstract ILPLicense determineLicenseWithValidUsage();
	
	public abstract ILPLicense determineLicenseWithPolicyGrantedAndUsageGranted();

	/**
	 * The forwarding accessors call getEProduct on every use without a null check, so they need a
	 * subclass that always returns a backing product; only getLicense tolerates a missing one.
	 */
	public String getProductReference() {
		return getEProduct().getProductReference();
	}

	public void setProductReference(String productReference) {
		getEProduct().setProductReference(productReference);
	}

	public Boolean isActive() {
		return getEProduct().getActive();
	}

	public void setActive(boolean active) {
		getEProduct().setActive(active);
	}

	public String getTitle() {
		return getEProduct().getTitle();
	}

	public void setTitle(String shortTitle) {
		getEProduct().setTitle(shortTitle);
	}

	/**
	 * The backing product stores the type as a code that ProductType.get turns back into the enum;
	 * the setter stores productType.getType(), so passing null throws.
	 */
	public ILPEProduct.ProductType getProductType() {
		return ILPEProduct.ProductType.get(getEProduct().getProductType());
	}

	public void setProductType(ILPEProduct.ProductType productType) {
		getEProduct().setProductType(productType.getType());
	}

	public DateTime getReleaseDate() {
		return getEProduct().getReleaseDate();
	}

	public void setReleaseDate(DateTime releaseDate) {
		getEProduct().setReleaseDate(releaseDate);
	}
	
	public Boolean isAvailableForFree() {
		return getEProduct().getAvailableForFree();
	}
	
	public void setAvailableForFree(boolean availableForFree) {
		getEProduct().setAvailableForFree(availableForFree);
	}

	public ForeignCollection<ILPSkuMapping> getSkuMappings() {
		return getEProduct().getSkuMappings();
	}
	
	public void setSkuMapping(ForeignCollection<ILPSkuMapping> skuMappings) {
		getEProduct().setSkuMappings(skuMappings);
	}

	/**
	 * Returns null instead of failing when no backing product exists, which the usage checks below
	 * rely on.
	 */
	public ILPLicense getLicense() {
		if (getEProduct() == null) {
			return null;
		}
		return getEProduct().getLicense();
	}
	
	public ForeignCollection<ILPProperty> getProperties() {
		return getEProduct().getProperties();
	}
	
	public void setProperties(ForeignCollection<ILPProperty> properties) {
		getEProduct().setProperties(properties);
	}
	
	/**
	 * Which license counts is up to the subclass's determineLicense; no license means not
	 * authorized.
	 */
	public boolean isLicenseAuthorized() {
		ILPLicense licenseToUse = determineLicense();
		if (licenseToUse != null) {
			return licenseToUse.isLicenseAuthorized();
		}
		return false;
	}
	
	/**
	 * Checks the backing product's own license, not the one determineLicense picks, so the result
	 * can differ from hasAccessGranted for the same product.
	 */
	public boolean isLicenseUsageGrantedOrInGraceTime() {
		return getLicense() != null && getLicense().isLicenseUsageGrantedOrGraceTime();
	}

	public boolean isLicenseUsageGranted() {
		return getLicense() != null && getLicense().isLicenseUsageGranted();
	}
	
	/**
	 * Same usage-or-grace test as isLicenseUsageGrantedOrInGraceTime, but applied to the license
	 * the subclass selects.
	 */
	public boolean hasAccessGranted() {
		ILPLicense licenseToUse = determineLicense();
		if (licenseToUse != null) {
			return licenseToUse.isLicenseUsageGrantedOrGraceTime();
		}
		return false;
	}
	
	/**
	 * True only when the subclass finds a license meeting both conditions.
	 */
	public boolean hasLicenseWithPolicyGrantedAndUsageGranted() {
		return determineLicenseWithPolicyGrantedAndUsageGranted() != null;
	}

	public void install(ILPProgressIndicator progIndi) {
		getEProduct().install(progIndi);
	}
	
	/**
	 * Returns whatever toString produces for the concrete subclass.
	 */
	public String getDetailInfo() {
		return toString();
	}

}
