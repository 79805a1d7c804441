/*
 * Imports a permissionProduct element received in a sharing transaction. importPermissionProduct
 * first resolves the local permission product to attach to. For a transaction in the sent state it
 * uses the sender reference, falling back from two known receive products to their send
 * counterparts. Otherwise, or when nothing was found, it uses the target reference and requires
 * the product's single sharing-receive permission to be true and licensed.
 * handlePermissionDefinitionElements then creates or updates one permission definition per child
 * element on that product. It hands each definition to ILPSharingFileReader to create the sharing.
 */
package ch.miretec.ilp.book.syn.im;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPPermissionTypeDefinition;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.sh.ILPSharingFileReader;
import ch.miretec.ilp.book.syn.ex.ILPPermissionSharingMisconfigurationException;

import java.sql.SQLException;
import java.util.List;

public class ILPPermissionProductImporter extends ILPAbstractModelImporter {

	private static ILogger logger = ILPLogManager.getLogger(ILPPermissionProductImporter.class);

	/**
	 * A null element is only logged. Misconfiguration, a missing receive permission and database
	 * errors surface as the declared exceptions.
	 */
	public void importPermissionProduct(GDataXMLElement permissionProductElement, ILPSharingTransaction transaction) throws SQLException, ILPPermissionSharingPermissionException, ILPPermissionSharingMisconfigurationException {

		if (permissionProductElement == null) {
			logger.warn("PermissionProduct element is null to import. ");
			return;
		}
		GDataXMLAttribute targetPermissionProductAttribute = permissionProductElement.attributeForName("targetPermissionProductReference");
		GDataXMLAttribute senderPermissionProductAttribute = permissionProductElement.attributeForName("sendPermissionProductReference");

		ILPPermissionProduct target = null;
		
		// In the sent state, a product found through the sender reference is used directly and the
		// receive-permission check below is skipped.
		if (transaction.getTransactionState() == ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT) {
			String senderPermissionProductReference = null;
			if(senderPermissionProductAttribute != null) {
				senderPermissionProductReference = senderPermissionProductAttribute.getValue();
				target = ILPCourseManager.instance().fetchPermissionProductByPermissionReference(senderPermissionProductReference);
			}

			if (target == null) {
				logger.warn("No permissionProductToAttacheTo found in database with permissionProductReference: " + senderPermissionProductReference + ". Try to use the hardCoded values to correct it. ");

				// Any exception in this block is logged and leaves target null, so the general
				// path below takes over. Examples are a missing target attribute or an unknown
				// receiver product.
				try {
					String receiverPermissionProductReference = targetPermissionProductAttribute.getValue();
					ILPPermissionProduct receiverPermissionProduct = ILPCourseManager.instance().fetchPermissionProductByPermissionReference(receiverPermissionProductReference);


					// Only these two receive references are mapped to a send product. Any other
					// reference leaves target null.
					if (receiverPermissionProduct.getPermissionReference().equals("PERMISSION_SHARING_RECEIVE_MANDANTID_SVBA")) {
						target = ILPCourseManager.instance().fetchPermissionProductByPermissionProductReference("PERMISSION_SHARING_SEND_MANDANTID_SVBA");
					} else if (receiverPermissionProduct.getPermissionReference().equals("PERMISSION_SHARING_RECEIVE_MANDANTID_FOMA")) {
						target = ILPCourseManager.instance().fetchPermissionProductByPermissionProductReference("PERMISSION_SHARING_SEND_MANDANTID_FOMA");
					}
				} catch (Exception e1) {
					logger.error("Could not find a receiverPermissionProduct. ", e1);
				}
			}
		}
		
		// Reached for every state other than sent, and for the sent state when no product was
		// resolved above.
		if (target == null) {
			if (targetPermissionProductAttribute == null) {
				throw new ILPPermissionSharingMisconfigurationException("No targetPermissionProductReference found on permissionProduct element. Wrong configured on pros?");
			}
			String targetProductReference = targetPermissionProductAttribute.getValue();

			target = ILPCourseManager.instance().fetchPermissionProductByPermissionReference(targetProductReference);
			
			ILPPermissionDefinition permission = determineReceiverPermissionProduct(targetProductReference, target, transaction);

			// Boolean.valueOf yields true only for the string "true" in any letter case. A null or
			// any other value therefore counts as no permission, and so does a license that is not
			// authorized.
			if (!Boolean.valueOf(permission.getPermissionValue()) || !permission.hasLicenseAuthorized()) {
				throw new ILPPermissionSharingPermissionException("User does not have the necessary permission to import the permissionDefinitions for this element.");
			}
		}
		
		List<GDataXMLElement> permissionDefinitionElements = permissionProductElement.elementsForName("permissionDefinition");
		
		handlePermissionDefinitionElements(permissionDefinitionElements, target, transaction);
	}

	/**
	 * Throws when the target product is null, or when it has zero or more than one definition
	 * under the "permission.sharing.receive" key. A returned value is therefore the single such
	 * definition.
	 */
	private ILPPermissionDefinition determineReceiverPermissionProduct(String targetProductReference, ILPPermissionProduct target, ILPSharingTransaction transaction) throws ILPPermissionSharingMisconfigurationException, SQLException {
		if (target == null) {
			throw new ILPPermissionSharingMisconfigurationException("No target permissionProduct found. Wrong configured on pros? TargetProductReference: " + targetProductReference);
		}
		
		List<ILPPermissionDefinition> receiverPermissionDefinitions = ILPCourseManager.instance().fetchPermissionDefinitionsOfPermissionProductByPermissionKey(target, "permission.sharing.receive");
		if (receiverPermissionDefinitions == null || receiverPermissionDefinitions.isEmpty()) {
			throw new ILPPermissionSharingMisconfigurationException("No receiverPermissionDefinition found for targetProduct. Wrong configured on pros? TargetProductReference: " + targetProductReference);
		}
		
		if (receiverPermissionDefinitions.size() > 1) {
			throw new ILPPermissionSharingMisconfigurationException("Multiple ReceiverPermissionDefinitions found ( " + receiverPermissionDefinitions.size() + " ). Wrong configured on pros? TargetProductReference: " + targetProductReference);
		}

		ILPPermissionDefinition receiverPermission = receiverPermissionDefinitions.get(0);
				
		return receiverPermission;
	}

	/**
	 * One sharing reader serves all elements, which are processed in document order. Elements
	 * without a sharingId are logged and skipped.
	 */
	private void handlePermissionDefinitionElements(List<GDataXMLElement> permissionDefinitionElements, ILPPermissionProduct target, ILPSharingTransaction transaction) throws SQLException {
		
		ILPSharingFileReader sharingReader = new ILPSharingFileReader();
		for (GDataXMLElement permissionDefinitionElement : permissionDefinitionElements) {

			String sharingId = permissionDefinitionElement.attributeForName_defaultValue("sharingId", null);
			if (sharingId == null) {
				logger.error("PermissionDefinition-Element does not have a sharingId. Skip element: " + permissionDefinitionElement);
				continue;
			}
			
			String permissionTypeDefinitionId = permissionDefinitionElement.attributeForName_defaultValue("typeDefinitionId", null);
			String scopeTypeString = permissionDefinitionElement.attributeForName_defaultValue("scopeType", "");
			String value = permissionDefinitionElement.attributeForName_defaultValue("value", "");
			String scopeValue = permissionDefinitionElement.attributeForName_defaultValue("scopeValue", "");
			
			// ScopeType.valueOf throws IllegalArgumentException for an empty or unknown scopeType.
			// That aborts the remaining elements and propagates to the caller.
			ILPPermissionTypeDefinition.ScopeType scopeType = ILPPermissionTypeDefinition.ScopeType.valueOf(scopeTypeString);
			ILPPermissionTypeDefinition permissionTypeDefinition = ILPCourseManager.instance().fetchPermissionTypeDefinition(permissionTypeDefinitionId, scopeType);
			
			ILPPermissionDefinition permission = null;
			// An existing definition that matches the target, scope value and type definition is
			// reused. Only when none is found is a new one created, with current and latest
			// version both at 1.
			permission = ILPCourseManager.instance().fetchPermissionDefinitionsOfPermissionProductByScopeValue_typeDefinition_value(target, scopeValue, permissionTypeDefinition, null);
			if (permission == null) {
				permission = new ILPPermissionDefinition();
				permission.setPermissionProduct(target);
				permission.setPermissionTypeDefinition(permissionTypeDefinition);
				permission.setCurrentVersion(1);
				permission.setLatestVersion(1);
				permission.setPermissionScopeValue(scopeValue);

				ILPPersistenceManager.instance().getPermissionDefinitionDao().create(permission);
			}
			
			// The value is saved before the sharing reader runs. The definition is saved again
			// afterwards with whatever state it then holds.
			permission.setPermissionValue(value);
			ILPPersistenceManager.instance().getPermissionDefinitionDao().update(permission);
			
			sharingReader.createSharingFromSharingElement(null, transaction, permissionDefinitionElement, permission);
			ILPPersistenceManager.instance().getPermissionDefinitionDao().update(permission);
		}
	}
}
