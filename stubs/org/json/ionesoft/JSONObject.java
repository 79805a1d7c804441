// Stand-in for org.json.ionesoft.JSONObject (a repackaged org.json no registry serves): hands each call on to org.json.JSONObject.
package org.json.ionesoft;

import static org.json.ionesoft.JSONException.call;
import static org.json.ionesoft.JSONException.unwrap;
import static org.json.ionesoft.JSONException.wrap;

import java.util.Iterator;
import java.util.Map;

public class JSONObject {

	final org.json.JSONObject o;

	JSONObject(org.json.JSONObject o) {
		this.o = o;
	}

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String json) {
		this(call(() -> new org.json.JSONObject(json)));
	}

	/**
	 * Values of the map that are this package's JSONObject or JSONArray go to org.json as they
	 * are, without the unwrapping that put does. org.json then turns each of them into an object
	 * built from its getters, which these classes barely have. A repackaged org.json would instead
	 * keep its own objects as nested JSON.
	 */
	public JSONObject(Map<?, ?> map) {
		this(new org.json.JSONObject(map));
	}

	public JSONObject put(String key, Object value) {
		call(() -> o.put(key, unwrap(value)));
		return this;
	}

	/**
	 * Adds the value to the array under the key, making one if there is none.
	 */
	public JSONObject append(String key, Object value) {
		call(() -> o.append(key, unwrap(value)));
		return this;
	}

	public Object get(String key) {
		return wrap(call(() -> o.get(key)));
	}

	public Object opt(String key) {
		return wrap(o.opt(key));
	}

	public boolean has(String key) {
		return o.has(key);
	}

	public boolean isNull(String key) {
		return o.isNull(key);
	}

	public int length() {
		return o.length();
	}

	public Iterator<String> keys() {
		return o.keys();
	}

	public JSONArray names() {
		org.json.JSONArray names = o.names();
		return names != null ? new JSONArray(names) : null;
	}

	public String getString(String key) {
		return call(() -> o.getString(key));
	}

	public String optString(String key) {
		return o.optString(key);
	}

	public String optString(String key, String defaultValue) {
		return o.optString(key, defaultValue);
	}

	public boolean getBoolean(String key) {
		return call(() -> o.getBoolean(key));
	}

	public boolean optBoolean(String key) {
		return o.optBoolean(key);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		return o.optBoolean(key, defaultValue);
	}

	public int getInt(String key) {
		return call(() -> o.getInt(key));
	}

	public int optInt(String key) {
		return o.optInt(key);
	}

	public int optInt(String key, int defaultValue) {
		return o.optInt(key, defaultValue);
	}

	public JSONObject getJSONObject(String key) {
		return new JSONObject(call(() -> o.getJSONObject(key)));
	}

	public JSONObject optJSONObject(String key) {
		org.json.JSONObject v = o.optJSONObject(key);
		return v != null ? new JSONObject(v) : null;
	}

	public JSONArray getJSONArray(String key) {
		return new JSONArray(call(() -> o.getJSONArray(key)));
	}

	public JSONArray optJSONArray(String key) {
		org.json.JSONArray v = o.optJSONArray(key);
		return v != null ? new JSONArray(v) : null;
	}

	@Override
	public String toString() {
		return o.toString();
	}
}
