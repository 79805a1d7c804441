package ch.miretec.ilp.base.co;

import ch.miretec.ilp.base.he.StringHelper;

import java.util.HashMap;
import java.util.Map;

public class ILPSessionStorage {
	Map<String,Object> storage = new HashMap<String,Object>();

	/**
	 * Persists the property for a given key
	 * 
	 * @return false if the property or key was blank or null
	 */
	public boolean putPropertyForKey(String key_, Object property_) {
		if(!StringHelper.isBlank(key_) && property_ != null){
			storage.put(key_, property_);
			return true;
		}
		return false;
	}

	
	public Object getPropertyForKey(String key_) {
		if(StringHelper.isBlank(key_)){
			return null;
		}
		return storage.get(key_);
	}

	

	/**
	 * Sets a full properties Map for a given key. This enables to store 
	 * multiple properties under a single key and thus to clean managed 
	 * properties easily. 
	 * The given Map replaces any value stored for the key.
	 * Note that all operations are relative to the given key.
	 * 
	 * (e.g. if with the myInstanceKey a key1 value A is put, then this
	 * lookup you would not retrieve this A value:
	 *    - getPropertyForKey("key1")
	 * but when using:
	 * 	  - getPropertiesForKey("myInstanceKey")
	 * 
	 * @return false if the properties or key was blank or null
	 */
	public boolean putPropertiesForKey(String instanceKey_, Map<String, Object> properties_) {
		if (!StringHelper.isBlank(instanceKey_) && properties_ != null) {
			storage.put(instanceKey_, properties_);
			return true;
		}
		return false;
	}

	/**
	 * Adds the given property value related to the propertyKey to the properties Map stored for the instanceKey.
	 * Note that all operations are relative to the given instanceKey.
	 * 
	 * (e.g. if with the myInstanceKey a key1 value A is put, then this
	 * lookup you would not retrieve this A value:
	 *    - getPropertyForKey("key1")
	 * 
	 * @return false if the entry or key was blank or null
	 */
	public boolean addPropertyToPropertiesForKey(String instanceKey_, Map.Entry<String,Object> entry_){
		if(!StringHelper.isBlank(instanceKey_) && entry_ != null){
			Object existingProperties = storage.get(instanceKey_);
			if(existingProperties == null){
				existingProperties = new HashMap<String,Object>();
				storage.put(instanceKey_, existingProperties);
			}
			if(existingProperties instanceof Map<?,?>){
				Map<String,Object> map = (Map<String,Object>)existingProperties;
				map.put(entry_.getKey(), entry_.getValue());
			}else{
				throw new UnsupportedOperationException("Operation is not supported. Value of map is not a Map.");
			}
			return true;
		}
		return false;
	}
	

	/**
	 * Gets the full properties Map for the instanceKey.
	 * 
	 * Note that all operations are relative to the given instanceKey.
	 * 
	 * (e.g. if with the theInstanceKey a key1 value A is put, then this
	 * lookup you would not retrieve this A value:
	 *    - getPropertyForKey("key1")
	 * but when using:
	 * 	  - getPropertiesForKey("theInstanceKey")
	 * 
	 * @return the properties Map. null if the key was blank or null or nothing is stored for it
	 */
	public Map<String,Object> getPropertiesForKey(String instanceKey_) {
		if(StringHelper.isBlank(instanceKey_)){
			return null;
		}
		Object object = storage.get(instanceKey_);
		if(object == null){
			return null;
		}
		if(object instanceof Map<?,?>){
			Map<String,Object> map = (Map<String,Object>)object;
			return map;
		}else{
			throw new UnsupportedOperationException("Operation is not supported. Value of map is not a Map.");
		}
	}
	
	/**
	 * Clear the whole storage
	 */
	public void clearStorage() {
		storage.clear();
	}
}
