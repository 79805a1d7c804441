/*
 * Chooses, from several XML elements that give the same property key, the element whose asset
 * stage and target best fit the running system, and copies its value, asset stage and target into
 * a property. Elements are scored by the rating method below, and an existing property is
 * overwritten only when the winner scores at least as high as the property's stored combination.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPBaseTypes.AssetStageType;
import ch.miretec.ilp.base.co.ILPBaseTypes.TargetType;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.book.mo.ILPProperty;

import java.util.List;

public class ILPConfigHelper {

	public static final String ATTRIBUTE_ASSET_STAGE = "assetStage";
	
	public static final String ATTRIBUTE_ASSET_STAGE_TYPE = "assetStageType";
	
	public static final String ATTRIBUTE_TARGET = "target";
	
	public static final String ATTRIBUTE_VALUE = "value";

	public static final String ATTRIBUTE_KEY_COURSE_CONFIG_DEPRECATED = "property_type_definition_identifier";

	public static final String ATTRIBUTE_KEY = "key";
	public static final String ATTRIBUTE_VERSION = "version";
	
	/**
	 * fuellt die Property mit den notwendigen Daten. Falls keine Property existiert, so wird eine neue Property erstellt
	 */
	public static ILPProperty updateProperty_elements(ILPProperty property, List<GDataXMLElement> elements) {		
		String bestFittingValue = "";
		AssetStageType bestFittingAssetStageType = AssetStageType.ASSET_STAGE_ALL;
		TargetType bestFittingTargetType = TargetType.TARGET_TYPE_ALL;
		int bestPriority = 0;
		
		for (int idx = 0; idx < elements.size(); idx++) {
			GDataXMLElement currentElement = elements.get(idx);
			// The asset stage comes from assetStageType, falls back to the older assetStage
			// attribute, and then falls back to the name of ASSET_STAGE_ALL.
			String s = currentElement.attributeForName_defaultValue(ATTRIBUTE_ASSET_STAGE_TYPE, currentElement.attributeForName_defaultValue(ATTRIBUTE_ASSET_STAGE, AssetStageType.ASSET_STAGE_ALL.name()));
			AssetStageType assetStageType = AssetStageType.getByName(s);
			TargetType targetType = ILPBaseTypes.targetTypeForName(currentElement.attributeForName_defaultValue(ATTRIBUTE_TARGET, null));
			if(assetStageType.appliesWithCurrentSystem() && targetType.appliesWithCurrentSystem()) {
				int newPriority = ratePropertyWithAssetStageType_targetType(assetStageType, targetType);
				// With >=, a later element of equal score replaces an earlier one. Since
				// bestPriority starts at 0, any applicable element is taken, even one rated 0; if
				// none applies, the value stays empty with ALL/ALL.
				if(newPriority >= bestPriority) {
					bestFittingValue = currentElement.attributeForName_defaultValue(ATTRIBUTE_VALUE, "");
					bestFittingAssetStageType = assetStageType;
					bestFittingTargetType = targetType;
					bestPriority = newPriority;
				}
			}
		}
		
		if(property != null) {
			// The stored combination is rated the same way. A property set from a rating-5 element
			// is kept when the new best rates only 2, and on a tie, including 0 against 0, it is
			// overwritten.
			if(bestPriority >= ratePropertyWithAssetStageType_targetType(property.getAssetStageType(), property.getTargetType())) {
				property.setValue(bestFittingValue);
				property.setAssetStageType(bestFittingAssetStageType);
				property.setTargetType(bestFittingTargetType);							
			}
		} else {
			property = new ILPProperty();
			property.setValue(bestFittingValue);
			property.setAssetStageType(bestFittingAssetStageType);
			property.setTargetType(bestFittingTargetType);							
		}
		
		return property;
	}
	
	/**
	 * Gibt eine int-Bewertung der uebergebenen AssetStageType, TargetType Kombination zurueck
	 */
	private static int ratePropertyWithAssetStageType_targetType(AssetStageType assetStageType, TargetType targetType) {
		int rate = 0;
		// Matching the current asset stage adds 2 and matching the current system's target adds 3,
		// giving 0 to 5: stage only rates 2, target only rates 3 and both rate 5, so a target
		// match outranks a stage match.
		if(ILPBaseSettingsHelper.instance().currentAssetStageType() == assetStageType){
			rate += 2;
		}
		if(TargetType.targetTypeForCurrentSystem() == targetType){
			rate += 3;
		}
		return rate;
	}
	
}
