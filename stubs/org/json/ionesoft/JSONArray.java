// Stand-in for org.json.ionesoft.JSONArray (a repackaged org.json no registry serves): hands each call on to org.json.JSONArray.
package org.json.ionesoft;

import static org.json.ionesoft.JSONException.call;
import static org.json.ionesoft.JSONException.unwrap;
import static org.json.ionesoft.JSONException.wrap;

public class JSONArray {

	final org.json.JSONArray a;

	JSONArray(org.json.JSONArray a) {
		this.a = a;
	}

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public JSONArray(String json) {
		this(call(() -> new org.json.JSONArray(json)));
	}

	public int length() {
		return a.length();
	}

	public JSONArray put(Object value) {
		a.put(unwrap(value));
		return this;
	}

	public Object get(int index) {
		return wrap(call(() -> a.get(index)));
	}

	public String getString(int index) {
		return call(() -> a.getString(index));
	}

	public String optString(int index) {
		return a.optString(index);
	}

	public String optString(int index, String defaultValue) {
		return a.optString(index, defaultValue);
	}

	public int getInt(int index) {
		return call(() -> a.getInt(index));
	}

	public JSONObject getJSONObject(int index) {
		return new JSONObject(call(() -> a.getJSONObject(index)));
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject v = a.optJSONObject(index);
		return v != null ? new JSONObject(v) : null;
	}

	public JSONArray getJSONArray(int index) {
		return new JSONArray(call(() -> a.getJSONArray(index)));
	}

	@Override
	public String toString() {
		return a.toString();
	}
}
