/*
 * Serialises a profile into a "profile" XML document with an encrypter set on it and zipping
 * enabled, and writes it to a new temporary file. The document carries profile, device, operating
 * system and asset-stage attributes. It also holds a "loadedProducts" element with one "product"
 * child per loaded course product from the course manager. writeProfileXmlToFile is the entry
 * point. The private builder supplies the root element, and the document settings are applied
 * before the output is written.
 */
package ch.miretec.ilp.book.syn.ex;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

public class ILPProfileExporter extends ILPAbstractModelExporter {

	private static ILogger logger = ILPLogManager.getLogger(ILPProfileExporter.class);

	public static final String XML_ELEMENT_PROFILE = "profile";
	public static final String XML_ELEMENT_INSTALLED_LOADED_PRODUCTS = "loadedProducts";
	public static final String XML_ELEMENT_INSTALLED_PRODUCT = "product";

	public static final String XML_ELEMENT_PROPERTIES = "properties";
	public static final String XML_ELEMENT_PROPERTY = "property";

	public static final String XML_ATTRIBUTE_ASSETSTAGE = "assetStage";
	public static final String XML_ATTRIBUTE_DEVICEID = "deviceId";
	public static final String XML_ATTRIBUTE_OSNAME = "osName";
	public static final String XML_ATTRIBUTE_REFERENCE = "reference";
	public static final String XML_ATTRIBUTE_CREATIONDATE = "creationDate";
	public static final String XML_ATTRIBUTE_NAME = "name";
	public static final String XML_ATTRIBUTE_COLORINDEX = "colorIndex";
	public static final String XML_ATTRIBUTE_LASTUPDATE = "lastUpdate";

	/**
	 * Has the same string as XML_ATTRIBUTE_REFERENCE but is used on product children rather than
	 * on the profile root.
	 */
	public static final String XML_ATTRIBUTE_EPRODUCT_REFERENCE = "reference";
	public static final String XML_ATTRIBUTE_EPRODUCT_TITLE = "title";
	public static final String XML_ATTRIBUTE_EPRODUCT_EDITION = "edition";
	public static final String XML_ATTRIBUTE_EPRODUCT_TYPE = "type";
	public static final String XML_ATTRIBUTE_EPRODUCT_MANDANT_NAME = "mandantName";
	public static final String XML_ATTRIBUTE_EPRODUCT_MANDANT_CONFIG_FILE_REFERENCE = "mandantConfigFileReference";

	/**
	 * Rejects a null profile with IllegalArgumentException. The encrypter and zip flag are set
	 * before outputTo so that they apply to the written content. The returned file is created here
	 * and is not deleted in this method, so the caller receives it as is.
	 */
	public File writeProfileXmlToFile(ILPProfile aProfile) throws IOException, PersistenceException {

		if (aProfile == null) {
			throw new IllegalArgumentException("Profile parameter cannot be null");
		}

		GDataXMLDocument anXMLDocument = GDataXMLDocument.initWithRootElement(buildProfileXMLDocument(aProfile));
		anXMLDocument.setDesEncrypter(ILPBookSettingsHelper.instance().cloudDESEncrypter());
		anXMLDocument.setZipContent(true);

		// The UUID string, 36 characters, satisfies createTempFile's minimum prefix length of
		// three. A null suffix makes the name end in ".tmp", and the file lands in the default
		// temporary directory.
		File tmpFile = File.createTempFile(UUID.randomUUID().toString(), null);
		anXMLDocument.outputTo(tmpFile, false);

		return tmpFile;
	}

	/**
	 * lastUpdate is stamped with the export time rather than a value from the profile. The
	 * asset-stage code is turned into text by concatenating it with an empty string.
	 */
	private GDataXMLElement buildProfileXMLDocument(ILPProfile aProfile) throws PersistenceException {

		GDataXMLElement anDocumentElement = new GDataXMLElement(XML_ELEMENT_PROFILE);

		anDocumentElement.addAttribute(new GDataXMLAttribute(XML_ATTRIBUTE_REFERENCE, aProfile.getReference()));
		anDocumentElement.addAttribute(new GDataXMLAttribute(XML_ATTRIBUTE_CREATIONDATE,
		        ConverterUtil.formatISOTimestamp(aProfile.getCreationDate())));
		anDocumentElement.addAttribute(new GDataXMLAttribute(XML_ATTRIBUTE_DEVICEID, UIDevice.currentDevice()
		        .createUniqueDeviceIdentifier()));
		anDocumentElement.addAttribute(new GDataXMLAttribute(XML_ATTRIBUTE_COLORINDEX, aProfile.getColorIndex()));
		anDocumentElement.addAttribute(new GDataXMLAttribute(XML_ATTRIBUTE_LASTUPDATE, ConverterUtil
		        .formatISOTimestamp(new Date())));
		anDocumentElement.addAttribute(new GDataXMLAttribute(XML_ATTRIBUTE_NAME, aProfile.getProfileName()));
		anDocumentElement.addAttribute(new GDataXMLAttribute(XML_ATTRIBUTE_OSNAME, UIDevice.currentDevice().systemName()));
		anDocumentElement.addAttribute(new GDataXMLAttribute(XML_ATTRIBUTE_ASSETSTAGE, ""
		        + ILPBaseRegistry.instance().getCurrentAssetStage().getCode()));

		// installed products
		GDataXMLElement anInstalledProductsElement = new GDataXMLElement(XML_ELEMENT_INSTALLED_LOADED_PRODUCTS);
		anDocumentElement.addChild(anInstalledProductsElement);

		ILPCourseManager aCourseManager = ILPCourseManager.instance();

		// Identify all installed products
		Iterator<ILPEProduct> anInstalledProductsIteraotr = aCourseManager.fetchAllEProductsLoaded(
		        new ILPEProduct.ProductType[] {ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT}).iterator();

		// Only course-product eProducts are requested. Each one is expected to have a course
		// product and a mandant configuration with a mandant, and a null in that chain throws out
		// of the builder. Values concatenated with "" become the text "null" when they are null; a
		// missing edition, for example, is written as edition="null".
		while (anInstalledProductsIteraotr.hasNext()) {

			ILPEProduct anEProduct = anInstalledProductsIteraotr.next();
			ILPCourseProduct aCourseProduct = anEProduct.getCourseProduct();
			GDataXMLElement anInstalledProductElement = new GDataXMLElement(XML_ELEMENT_INSTALLED_PRODUCT);
			anInstalledProductElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(
			        XML_ATTRIBUTE_EPRODUCT_REFERENCE, anEProduct.getProductReference()));
			anInstalledProductElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(
			        XML_ATTRIBUTE_EPRODUCT_TITLE, anEProduct.getTitle()));
			anInstalledProductElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(
			        XML_ATTRIBUTE_EPRODUCT_TYPE, "" + anEProduct.getProductType()));
			anInstalledProductElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(
			        XML_ATTRIBUTE_EPRODUCT_EDITION, "" + aCourseProduct.getPrintCodeOrEdition()));
			anInstalledProductElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(
			        XML_ATTRIBUTE_EPRODUCT_MANDANT_NAME, "" + anEProduct.getMandantConfig().getMandant().getName()));
			// The configuration file reference is reached through the course product back to its
			// eProduct, not through anEProduct directly.
			anInstalledProductElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(
			        XML_ATTRIBUTE_EPRODUCT_MANDANT_CONFIG_FILE_REFERENCE, ""
			                + aCourseProduct.getEProduct().getMandantConfig().getFileReference()));

			anInstalledProductsElement.addChild(anInstalledProductElement);
		}

		return anDocumentElement;
	}
}
