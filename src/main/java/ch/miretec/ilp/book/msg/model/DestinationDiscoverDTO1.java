/*
 * Describes a request to look up one destination. It carries a correlation id and three
 * alternative ways to identify the destination: a domain-and-alias pair, an owner-and-name pair,
 * or a uid object. Each field maps to its snake_case JSON key through Gson and stays null when the
 * key is missing, and nothing in this class checks that any selector is set. Getters, plain
 * setters and chainable setters all read or write the same four fields, and equals, hashCode and
 * toString cover all four.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Request object to retrieve info about a destination. One of the properties must be set. If multiple properties are set, only one of them will be used. 
 * 
 */
@ApiModel(description = "Request object to retrieve info about a destination. One of the properties must be set. If multiple properties are set, only one of them will be used. ")
public class DestinationDiscoverDTO1   {
	
	/**
	 * Unlike the three selectors, this is a plain string, but equals still compares it, so two
	 * requests for the same destination with different ids are not equal.
	 */
	@SerializedName("dto_id")
	private String dtoId = null;

	@SerializedName("domain_and_alias")
	private DestinationDiscoverDTO1DomainAndAlias domainAndAlias = null;

	@SerializedName("owner_and_name")
	private DestinationDiscoverDTO1OwnerAndName ownerAndName = null;

	@SerializedName("uid")
	private DestinationDiscoverDTO1Uid uid = null;

	/**
	 * DTO identifier to correlate.
	 * @return dtoId
	 **/
	@ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate.")
	public String getDtoId() {
		return dtoId;
	}
	public void setDtoId(String dtoId) {
		this.dtoId = dtoId;
	}

	/**
	 * Does the same assignment as setDtoId but returns this, so a request can be built in one
	 * chain such as new DestinationDiscoverDTO1().dtoId("a").uid(u).
	 */
	public DestinationDiscoverDTO1 dtoId(String dtoId) {
		this.dtoId = dtoId;
		return this;
	}

	public DestinationDiscoverDTO1 domainAndAlias(DestinationDiscoverDTO1DomainAndAlias domainAndAlias) {
		this.domainAndAlias = domainAndAlias;
		return this;
	}

	/**
	 * Get domainAndAlias
	 * @return domainAndAlias
	 **/
	@ApiModelProperty(value = "")
	public DestinationDiscoverDTO1DomainAndAlias getDomainAndAlias() {
		return domainAndAlias;
	}
	public void setDomainAndAlias(DestinationDiscoverDTO1DomainAndAlias domainAndAlias) {
		this.domainAndAlias = domainAndAlias;
	}

	public DestinationDiscoverDTO1 ownerAndName(DestinationDiscoverDTO1OwnerAndName ownerAndName) {
		this.ownerAndName = ownerAndName;
		return this;
	}

	/**
	 * Get ownerAndName
	 * @return ownerAndName
	 **/
	@ApiModelProperty(value = "")
	public DestinationDiscoverDTO1OwnerAndName getOwnerAndName() {
		return ownerAndName;
	}
	public void setOwnerAndName(DestinationDiscoverDTO1OwnerAndName ownerAndName) {
		this.ownerAndName = ownerAndName;
	}

	public DestinationDiscoverDTO1 uid(DestinationDiscoverDTO1Uid uid) {
		this.uid = uid;
		return this;
	}

	/**
	 * Get uid
	 * @return uid
	 **/
	@ApiModelProperty(value = "")
	public DestinationDiscoverDTO1Uid getUid() {
		return uid;
	}
	public void setUid(DestinationDiscoverDTO1Uid uid) {
		this.uid = uid;
	}


	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		// Requires an exact class match, so a subclass instance never equals a base instance even
		// when every field is identical.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DestinationDiscoverDTO1 destinationDiscoverDTO1 = (DestinationDiscoverDTO1) o;
		return Objects.equals(this.dtoId, destinationDiscoverDTO1.dtoId) &&
				Objects.equals(this.domainAndAlias, destinationDiscoverDTO1.domainAndAlias) &&
				Objects.equals(this.ownerAndName, destinationDiscoverDTO1.ownerAndName) &&
				Objects.equals(this.uid, destinationDiscoverDTO1.uid);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, so an empty request hashes without error. Because
		// equals and hashCode use the same four fields, equal requests always hash alike.
		return Objects.hash(dtoId, domainAndAlias, ownerAndName, uid);
	}


	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DestinationDiscoverDTO1 {\n");

		sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
		sb.append("    domainAndAlias: ").append(toIndentedString(domainAndAlias)).append("\n");
		sb.append("    ownerAndName: ").append(toIndentedString(ownerAndName)).append("\n");
		sb.append("    uid: ").append(toIndentedString(uid)).append("\n");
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
		// Nested selector objects print their own multi-line text; putting four spaces after each
		// newline shifts their inner lines under this object's field label.
		return o.toString().replace("\n", "\n    ");
	}
}
