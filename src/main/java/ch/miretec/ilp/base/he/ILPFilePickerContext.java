/*
 * Carries the state of one file-picking request: a string-keyed map of arbitrary objects and a
 * callback for the result. A caller stores whatever the completion handler will need, sets the
 * callback, and the handler later reads the objects back and reports through onSuccess with the
 * chosen path or through onFailure.
 */
package ch.miretec.ilp.base.he;

import java.util.HashMap;
import java.util.Map;

public class ILPFilePickerContext {
	
	/**
	 * onSuccess receives the chosen file path; onFailure carries no details.
	 */
	public interface ILPFilePickerCallback {
		public void onSuccess(String filePath);
		public void onFailure();
	}
	
	/**
	 * Starts as an empty map, so putObjectToContext works without a prior setContextObjects call.
	 */
	private Map<String, Object> contextObjects = new HashMap<String, Object>();
	private ILPFilePickerCallback callback;
	
	public Map<String, Object> getContextObjects() {
		return contextObjects;
	}
	
	public void setContextObjects(Map<String, Object> contextObjects) {
		// The given map replaces the current one by reference, so later puts write into the
		// caller's map.
		this.contextObjects = contextObjects;
	}
	
	public ILPFilePickerCallback getCallback() {
		return callback;
	}
	
	public void setCallback(ILPFilePickerCallback callback) {
		this.callback = callback;
	}
	
	public void putObjectToContext(String key, Object object) {
		contextObjects.put(key, object);
	}
	
	public Object getObjectFromObjectContext(String key) {
		return contextObjects.get(key);
	}
}
