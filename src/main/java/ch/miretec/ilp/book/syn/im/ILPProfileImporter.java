/*
 * Reads profile XML files, decrypted with the cloud DES encrypter from the book settings, into
 * transient profile objects without storing them. parseProfileFiles builds one profile per file in
 * input order and attaches one product per loadedProducts/product element. Missing string
 * attributes become empty strings and dates become null. The asset stage defaults to code 1 and
 * the product type to code 0.
 */
package ch.miretec.ilp.book.syn.im;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPTransientProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ILPProfileImporter extends ILPAbstractModelImporter {

    private static ILogger logger = ILPLogManager.getLogger(ILPProfileImporter.class);

    /**
     * The list is returned only as a whole. A file that cannot be read or parsed throws
     * GDataXMLException and no profiles are returned. An empty input list gives an empty list.
     */
    public List<ILPTransientProfile> parseProfileFiles(List<File> profileFiles) throws GDataXMLException {

        List<ILPTransientProfile> transientProfiles =  new ArrayList<ILPTransientProfile>();

        for (File profileFile : profileFiles) {

            ILPTransientProfile profile = new ILPTransientProfile();
            transientProfiles.add(profile);

            GDataXMLDocument doc = GDataXMLDocument.initWithFile(profileFile, true,ILPBookSettingsHelper.instance().cloudDESEncrypter());
            GDataXMLElement rootElement = doc.getRootElement();

            profile.setReference(rootElement.attributeForName_defaultValue("reference", ""));
            profile.setCreationDate(rootElement.attributeDateForName_defaultValue("creationDate", null));
            profile.setDeviceID(rootElement.attributeForName_defaultValue("deviceId", ""));
            profile.setColorIndex(rootElement.attributeForName_defaultValue("colorIndex", ""));
            profile.setLastUpdate(rootElement.attributeDateForName_defaultValue("lastUpdate", null));
            profile.setName(rootElement.attributeForName_defaultValue("name", ""));
            profile.setOsName(rootElement.attributeForName_defaultValue("osName", ""));
            profile.setAssetStage(ILPBaseTypes.AssetStageType.get(rootElement.attributeIntegerNumberForName_defaultValue("assetStage", 1)));

            // The XPath is relative to the root element, so only product elements directly under a
            // loadedProducts child of the root are found.
            List<GDataXMLElement> eProductsNodes = rootElement.nodesForXPath("loadedProducts/product");

            for (GDataXMLElement productElement : eProductsNodes) {


                // ILPTransientProduct is an inner class, so each product is created through its
                // owning profile. It is added to the profile before its fields are set.
                ILPTransientProfile.ILPTransientProduct product = profile.new ILPTransientProduct();
                profile.addInstalledEproducts(product);
                product.setReference(productElement.attributeForName_defaultValue("reference", ""));
                product.setTitle(productElement.attributeForName_defaultValue("title", ""));
                product.setEdition(productElement.attributeForName_defaultValue("edition", ""));
                product.setProductType(ILPEProduct.ProductType.get(productElement.attributeIntegerNumberForName_defaultValue("type", 0)));
                product.setMandantConfigFileReference(productElement.attributeForName_defaultValue("mandantConfigFileReference", ""));
                product.setMandantName(productElement.attributeForName_defaultValue("mandantName", ""));
            }
        }



        return transientProfiles;
    }
}
