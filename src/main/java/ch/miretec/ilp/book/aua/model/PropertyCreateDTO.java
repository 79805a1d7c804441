/*
 * Carries one key/value pair to send when setting a user property, mapped to the JSON keys "key"
 * and "value". UserSetPropertyRequest holds a list of these.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * A user property to set.
 */
@ApiModel(description = "A user property to set.")
public class PropertyCreateDTO {
	@SerializedName("key")
	private String key = null;

	@SerializedName("value")
	private String value = null;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// String concatenation prints an unset field as "null", so a blank pair shows as
		// {key=null, value=null}.
		return "PropertyCreateDTO {key=" + key + ", value=" + value + "}";
	}
}
