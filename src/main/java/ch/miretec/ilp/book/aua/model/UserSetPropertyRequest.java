/*
 * Builds the body of a property update: the subject plus a list of PropertyCreateDTO entries. The
 * list can be set whole or added to one item at a time.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties to set for a user.
 */
@ApiModel(description = "Properties to set for a user.")
public class UserSetPropertyRequest {
	@SerializedName("subject")
	private String subject = null;

	@SerializedName("properties")
	private List<PropertyCreateDTO> properties = null;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public List<PropertyCreateDTO> getProperties() {
		return properties;
	}

	public void setProperties(List<PropertyCreateDTO> properties) {
		this.properties = properties;
	}

	/**
	 * Creates the list on first use, appends the item and returns this for chaining. For example,
	 * two calls on a fresh request give a list of two items in call order. Duplicate keys and null
	 * items are both kept as given.
	 */
	public UserSetPropertyRequest addPropertiesItem(PropertyCreateDTO propertiesItem) {
		if (this.properties == null) {
			this.properties = new ArrayList<PropertyCreateDTO>();
		}
		this.properties.add(propertiesItem);
		return this;
	}

	@Override
	public String toString() {
		return "UserSetPropertyRequest {subject=" + subject + ", properties=" + properties + "}";
	}
}
