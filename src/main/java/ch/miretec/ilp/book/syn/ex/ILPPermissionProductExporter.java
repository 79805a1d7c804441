/*
 * Builds the "permissionProduct" element used when sharing a permission product. It carries a
 * target and a sending product reference, plus one "permissionDefinition" child for each
 * definition that has a sharing in the ongoing transaction. The target reference comes from
 * exactly one definition with key "permission.sharing.target", fetched through the course manager.
 * If that definition is missing, duplicated or not set to true, an
 * ILPPermissionSharingMisconfigurationException is thrown and no element is returned. A definition
 * without a sharing is left out on its own, while its product is still built.
 */
package ch.miretec.ilp.book.syn.ex;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class builds a permissionProduct element from a permissionProduct and its permissionDefinitions.
 * </p>
 */
public class ILPPermissionProductExporter extends ILPAbstractModelExporter {

    public static final String CONTENT_TYPE = "permissionProduct";

    public static final String XML_ATTRIBUTE_TARGET_PERMISSION_PRODUCT_REFERENCE = "targetPermissionProductReference";
    public static final String XML_ATTRIBUTE_SEND_PERMISSION_PRODUCT_REFERENCE = "sendPermissionProductReference";

    public static final String XML_ATTRIBUTE_SCOPE_TYPE = "scopeType";
    public static final String XML_ATTRIBUTE_SCOPE_VALUE = "scopeValue";
    public static final String XML_ATTRIBUTE_VALUE = "value";
    public static final String XML_ATTRIBUTE_TYPE_DEFINITION_ID = "typeDefinitionId";

    public static final String XML_ELEMENT_PERMISSION_PERODUCT = "permissionProduct";

    public static final String XML_ELEMENT_PERMISSION_DEFINITION = "permissionDefinition";

    private static ILogger logger = ILPLogManager.getLogger(ILPPermissionProductExporter.class);

    /**
     * This method builds a permissionProduct Element from a map entry of a permissionProduct to its corresponding
     * permissionDefinitions. The entry is expected to be share-able, that means all permissionTargetDefinitons are valid.
     */
    public GDataXMLElement buildPermissionProductElement(Map.Entry<ILPPermissionProduct, List<ILPPermissionDefinition>> entry,
            ILPSharingTransaction ongoingTransaction) throws SQLException, ILPPermissionSharingMisconfigurationException {
        ILPPermissionProduct permissionProduct = entry.getKey();
        List<ILPPermissionDefinition> permissionDefList = entry.getValue();

        GDataXMLElement permissionProductElem = new GDataXMLElement(XML_ELEMENT_PERMISSION_PERODUCT);

        // find permission definitions
        List<ILPPermissionDefinition> permissionTargetDefList = ILPCourseManager.instance()
                .fetchPermissionDefinitionsOfPermissionProductByPermissionKey(permissionProduct,
                        "permission.sharing.target");

        // could not find the permissionDefinition with the target
        if (permissionTargetDefList == null || permissionTargetDefList.isEmpty()) {
            throw new ILPPermissionSharingMisconfigurationException(
                    "Could not find a permissionTargetDefinitons with the target product reference to build the xml on permissionProduct: "
                            + permissionProduct);
        }

        // more than one element found
        if (permissionTargetDefList.size() > 1) {
            throw new ILPPermissionSharingMisconfigurationException(
                    "More than one permissionTargetDefinitons found on permissionProduct: " + permissionProduct);
        }

        // Indexing is safe here because the checks above leave exactly one element in the list.
        ILPPermissionDefinition permissionTargetDef = permissionTargetDefList.get(0);

        // could not find a valid permissionDefinition with the target
        if (!Boolean.valueOf(permissionTargetDef.getPermissionValue())) {
            // Reached when the value is not "true" ignoring case. For example, "TRUE" passes,
            // while "yes", "1" or null all fail through Boolean.valueOf.
            throw new ILPPermissionSharingMisconfigurationException(
                    "Could not find a permissionTargetDefinitons with the target product reference to build the xml.");
        }

        // set the attributes in the permissionProductElement
        permissionProductElem.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(XML_ATTRIBUTE_TARGET_PERMISSION_PRODUCT_REFERENCE,
                permissionTargetDef.getPermissionScopeValue()));
        // The sending reference is the product's own reference, while the target reference is the
        // scope value of the target definition.
        permissionProductElem.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(XML_ATTRIBUTE_SEND_PERMISSION_PRODUCT_REFERENCE,
                permissionProduct.getProductReference()));

        // A null definition list, like an empty one, yields an element carrying only the two
        // reference attributes.
        if (permissionDefList == null) {
            return permissionProductElem;
        }

        // add permissionDefinitions
        for (ILPPermissionDefinition pdef : permissionDefList) {
            // A null child means no sharing was found; it is already logged inside the helper and
            // is skipped here without failing the product.
            GDataXMLElement permissionDefElement = buildPermissionDefinitonElement(pdef, ongoingTransaction);
            if (permissionDefElement != null) {
                permissionProductElem.addChild(permissionDefElement);
            }
        }

        return permissionProductElem;
    }

    /**
     * Writes the type definition id, scope type, value and scope value, so
     * getPermissionTypeDefinition() must be non-null. The sharing is looked up first through the
     * course manager and then through the definition's own sharingInTransaction. Null is returned
     * only when both lookups give null.
     */
    private GDataXMLElement buildPermissionDefinitonElement(ILPPermissionDefinition pDef,
            ILPSharingTransaction ongoingTransaction) {
        GDataXMLElement permDefElement = new GDataXMLElement(XML_ELEMENT_PERMISSION_DEFINITION);
        permDefElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(XML_ATTRIBUTE_TYPE_DEFINITION_ID, pDef
                .getPermissionTypeDefinition().getPermissionTypeDefinitionIdentifier()));
        permDefElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(XML_ATTRIBUTE_SCOPE_TYPE,
                pDef.getPermissionTypeDefinition().getScopeTypeEnum().toString()));
        permDefElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(XML_ATTRIBUTE_VALUE, pDef.getPermissionValue()));
        permDefElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue(XML_ATTRIBUTE_SCOPE_VALUE,
                pDef.getPermissionScopeValue()));
        ILPSharing sharing = ILPCourseManager.instance().fetchSharingOfPermissionDefinitionInTransaction(pDef, ongoingTransaction);
        if (sharing == null) {
            logger.warn("Could not find any sharing for permissionDefiniton " + pDef + ", in transaction: " + ongoingTransaction);
            logger.warn("Try to find the sharing with the fallback like before. ");
            sharing = pDef.sharingInTransaction(ongoingTransaction);
        }
        if (sharing == null) {
            logger.error("Could not add sharingId to permissionDefinitionElement: " + permDefElement);
            logger.error("Do not add permissionDefinitionElement to the sharing file because of missing sharing object. ");
            return null;
        } else {
            permDefElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue("sharingId",
                    sharing.getSharingID()));
        }
        return permDefElement;
    }

}
