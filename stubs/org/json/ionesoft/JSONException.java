// Stand-in for org.json.ionesoft (a repackaged org.json no registry serves): an unchecked JSON error, thrown by JSONObject and JSONArray.
package org.json.ionesoft;

public class JSONException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}

	interface Call<T> {
		T run() throws Exception;
	}

	/**
	 * Runs a call on org.json, turning its exceptions (checked in some org.json builds) into this one.
	 */
	static <T> T call(Call<T> call) {
		try {
			return call.run();
		} catch (JSONException e) {
			throw e;
		} catch (Exception e) {
			throw new JSONException(e.getMessage(), e);
		}
	}

	/**
	 * Values handed in: this package's objects become org.json's.
	 */
	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).o;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).a;
		}
		return value;
	}

	/**
	 * Values handed out: org.json's objects become this package's.
	 */
	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		return value;
	}
}
