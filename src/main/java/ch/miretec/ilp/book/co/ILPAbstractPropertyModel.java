/*
 * Typed property accessors built on the single string lookup that subclasses supply. Each accessor
 * asks for the raw value with a null default, then parses it or falls back to the caller's
 * default.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract property model, offers getting property values by keys <br>
 * 
 */
public abstract class ILPAbstractPropertyModel extends AbstractCoreDataModel {

	private static ILogger logger = ILPLogManager.getLogger(ILPAbstractPropertyModel.class);
	
	public abstract String propertyStringById_defaultValue(String propId, String defaultValue);

	public String propertyStringById(String propId) {
		return this.propertyStringById_defaultValue(propId, null);
	}
	
	/**
	 * A blank value returns the default. A value that is not numeric throws NumberFormatException,
	 * as does " 5 ", because Integer.parseInt does not trim spaces.
	 */
	public Integer propertyIntById_defaultValue(String propId, Integer defaultValue) {
		String temp = this.propertyStringById_defaultValue(propId, null);
		
		if(StringUtils.isNotBlank(temp)) {
			return Integer.parseInt(temp);
		}
		return defaultValue;
	}
	
	public Float propertyFloatById_defaultValue(String propId, Float defaultValue) {
		String temp = this.propertyStringById_defaultValue(propId, null);
		
		// A blank value returns the default. Float.parseFloat trims spaces, so " 1.5 " gives 1.5,
		// while "abc" throws.
		if(StringUtils.isNotBlank(temp)) {
			return Float.parseFloat(temp);
		}
		return defaultValue;		
	}
	
	public Boolean propertyBooleanById_defaultValue(String propId, Boolean defaultValue) {		
		String temp = this.propertyStringById_defaultValue(propId, null);
		
		// Any non-null value is parsed, so "" or "yes" gives false instead of the default, and
		// "TRUE" gives true.
		if(temp != null) {			
			return Boolean.parseBoolean(temp);
		}
		return defaultValue;
	}
	
	public boolean hasPropertyById(String propId) {		
		String temp = this.propertyStringById_defaultValue(propId, null);
		
		// Only a non-empty value counts, so a stored "" reads as absent, while " " counts as
		// present.
		return temp != null && temp.length() > 0;
	}
}
