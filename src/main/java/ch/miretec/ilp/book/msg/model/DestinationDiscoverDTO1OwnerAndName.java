/*
 * Pairs an owner identity object with a destination name as a lookup selector, mapped by Gson to
 * owner_identity and destination_name. The owner is a nested IdentityDTO1, so equality, hashing
 * and printing of this class rely on that type's own equals, hashCode and toString.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * DestinationDiscoverDTO1OwnerAndName
 */

public class DestinationDiscoverDTO1OwnerAndName   {
	
	/**
	 * Stores the IdentityDTO1 reference exactly as passed, with no copy made by this class.
	 */
	@SerializedName("owner_identity")
	private IdentityDTO1 ownerIdentity = null;

	@SerializedName("destination_name")
	private String destinationName = null;

	/**
	 * Destination owner.
	 * @return ownerIdentity
	 **/
	@ApiModelProperty(required = true, value = "Destination owner.")
	public IdentityDTO1 getOwnerIdentity() {
		return ownerIdentity;
	}
	public void setOwnerIdentity(IdentityDTO1 ownerIdentity) {
		this.ownerIdentity = ownerIdentity;
	}

	public DestinationDiscoverDTO1OwnerAndName ownerIdentity(IdentityDTO1 ownerIdentity) {
		this.ownerIdentity = ownerIdentity;
		return this;
	}

	/**
	 * Destination name.
	 * @return destinationName
	 **/
	@ApiModelProperty(required = true, value = "Destination name.")
	public String getDestinationName() {
		return destinationName;
	}
	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	/**
	 * Returns this so the name can be chained after ownerIdentity(...), for example new
	 * DestinationDiscoverDTO1OwnerAndName().ownerIdentity(id).destinationName("n").
	 */
	public DestinationDiscoverDTO1OwnerAndName destinationName(String destinationName) {
		this.destinationName = destinationName;
		return this;
	}


	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DestinationDiscoverDTO1OwnerAndName destinationDiscoverDTO1OwnerAndName = (DestinationDiscoverDTO1OwnerAndName) o;
		return Objects.equals(this.ownerIdentity, destinationDiscoverDTO1OwnerAndName.ownerIdentity) &&
				Objects.equals(this.destinationName, destinationDiscoverDTO1OwnerAndName.destinationName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ownerIdentity, destinationName);
	}


	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DestinationDiscoverDTO1OwnerAndName {\n");

		// The owner is printed through toIndentedString, so a multi-line toString from the nested
		// identity has its later lines indented beneath this field's label.
		sb.append("    ownerIdentity: ").append(toIndentedString(ownerIdentity)).append("\n");
		sb.append("    destinationName: ").append(toIndentedString(destinationName)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString(java.lang.Object o) {
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}
}
