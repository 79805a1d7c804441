/*
 * Describes an order system as a Gson-mapped model of three strings: a correlation id, the system
 * identifier and its name. Each field has a fluent method that returns this for chaining, plus a
 * plain getter and setter. equals, hashCode and toString all cover the same three fields, so two
 * instances with equal strings, including matching nulls, are equal and hash alike.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Details of the order system
**/
public class OrderSystemDTO1 {
	
	/**
	 * DTO identifier to correlate
	**/
	@SerializedName("dto_id")
	private String dtoId = null;

	/**
	 * Unique order system ID
	**/
	@SerializedName("order_system_identifier")
	private String orderSystemIdentifier = null;

	/**
	 * Name of order system
	**/
	@SerializedName("order_system_name")
	private String orderSystemName = null;
	
	/**
	 * Assigns the value and returns this so calls chain, e.g. new
	 * OrderSystemDTO1().dtoId("a").orderSystemName("b") sets two fields in one expression.
	 */
	public OrderSystemDTO1 dtoId(String dtoId) {
		this.dtoId = dtoId;
		return this;
	}

	/**
	 * DTO identifier to correlate
	 * @return dtoId
	**/
	@ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
	public String getDtoId() {
		return dtoId;
	}

	public void setDtoId(String dtoId) {
		this.dtoId = dtoId;
	}

	public OrderSystemDTO1 orderSystemIdentifier(String orderSystemIdentifier) {
		this.orderSystemIdentifier = orderSystemIdentifier;
		return this;
	}

	/**
	 * Unique order system ID
	 * @return orderSystemIdentifier
	**/
	@ApiModelProperty(example = "OS-ID-3975_2", required = true, value = "Unique order system ID")
	public String getOrderSystemIdentifier() {
		// The required flag on this property is only Swagger metadata; the getter returns whatever
		// was set or deserialized, including null.
		return orderSystemIdentifier;
	}

	public void setOrderSystemIdentifier(String orderSystemIdentifier) {
		this.orderSystemIdentifier = orderSystemIdentifier;
	}

	public OrderSystemDTO1 orderSystemName(String orderSystemName) {
		this.orderSystemName = orderSystemName;
		return this;
	}

	/**
	 * Name of order system
	 * @return orderSystemName
	**/
	@ApiModelProperty(example = "Magento Shop System 2.0", value = "Name of order system")
	public String getOrderSystemName() {
		return orderSystemName;
	}

	public void setOrderSystemName(String orderSystemName) {
		this.orderSystemName = orderSystemName;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		// Uses an exact class match, so a subclass instance with the same three strings still
		// compares unequal.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		OrderSystemDTO1 orderSystemDto = (OrderSystemDTO1) o;
		return Objects.equals(this.dtoId, orderSystemDto.dtoId) &&
				Objects.equals(this.orderSystemIdentifier, orderSystemDto.orderSystemIdentifier) &&
				Objects.equals(this.orderSystemName, orderSystemDto.orderSystemName);
	}

	@Override
	public int hashCode() {
		// Objects.hash treats a null field as 0, so an instance whose fields are all null still
		// gets a stable hash that agrees with equals.
		return Objects.hash(dtoId, orderSystemIdentifier, orderSystemName);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class OrderSystemDTO1 {\n");
		sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
		sb.append("    orderSystemIdentifier: ").append(toIndentedString(orderSystemIdentifier)).append("\n");
		sb.append("    orderSystemName: ").append(toIndentedString(orderSystemName)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString(java.lang.Object o) {
		// Prints a null field as the word null instead of throwing, so toString works on a partly
		// filled object.
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}
	
}
