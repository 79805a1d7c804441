package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPSessionStorage;

/**
 * Values kept for the session of one detail view (e.g. the quiz state), with typed readers that
 * fall back to a default when nothing, or a value of another type, is stored.
 */
public class ILPSessionContext extends ILPSessionStorage {

	public boolean setObjectForKey(String key, Object value) {
		return putPropertyForKey(key, value);
	}

	public Object objectForKey(String key) {
		return getPropertyForKey(key);
	}

	public int intForKey(String key, int defaultValue) {
		Object value = objectForKey(key);
		return value instanceof Number ? ((Number) value).intValue() : ConverterUtil.convertToInteger_defaultValue(value, defaultValue);
	}

	public boolean booleanForKey(String key, boolean defaultValue) {
		Object value = objectForKey(key);
		return value instanceof Boolean ? (Boolean) value : ConverterUtil.convertToBoolean_defaultValue(value, defaultValue);
	}

	public String stringForKey(String key) {
		Object value = objectForKey(key);
		return value != null ? value.toString() : null;
	}
}
