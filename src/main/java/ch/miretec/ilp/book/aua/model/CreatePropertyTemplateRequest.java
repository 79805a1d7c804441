/*
 * Wraps a list of PropertyTemplateDTO items for a property template creation call, serialized by
 * Gson under property_templates. The list stays null until it is set or until
 * addPropertyTemplatesItem creates an ArrayList on first use. equals, hashCode and toString all
 * work on that one field.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Request to create property templates
 **/
public class CreatePropertyTemplateRequest {

	/**
	 * Null by default rather than empty, so a request built without items keeps this field null
	 * and the getter returns null.
	 */
	@SerializedName("property_templates")
	private List<PropertyTemplateDTO> propertyTemplates = null;

	public CreatePropertyTemplateRequest propertyTemplates(List<PropertyTemplateDTO> propertyTemplates) {
		this.propertyTemplates = propertyTemplates;
		return this;
	}

	public CreatePropertyTemplateRequest addPropertyTemplatesItem(PropertyTemplateDTO propertyTemplatesItem) {
		// Creates the list lazily so the first add works on a fresh object. A list handed to the
		// setter is appended to in place, so an unmodifiable one would throw here.
		if (this.propertyTemplates == null) {
			this.propertyTemplates = new ArrayList<PropertyTemplateDTO>();
		}
		this.propertyTemplates.add(propertyTemplatesItem);
		return this;
	}


	/**
	 * Get propertyTemplates
	 * @return propertyTemplates
	 **/
	@ApiModelProperty(value = "")
	public List<PropertyTemplateDTO> getPropertyTemplates() {
		return propertyTemplates;
	}

	public void setPropertyTemplates(List<PropertyTemplateDTO> propertyTemplates) {
		this.propertyTemplates = propertyTemplates;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CreatePropertyTemplateRequest createPropertyTemplateRequest = (CreatePropertyTemplateRequest) o;
		// A null list and an empty list are not equal here, so a request that never had items
		// differs from one whose list was set empty.
		return Objects.equals(this.propertyTemplates, createPropertyTemplateRequest.propertyTemplates);
	}

	@Override
	public int hashCode() {
		return Objects.hash(propertyTemplates);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class CreatePropertyTemplateRequest {\n");

		sb.append("    propertyTemplates: ").append(toIndentedString(propertyTemplates)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString(Object o) {
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}
}
