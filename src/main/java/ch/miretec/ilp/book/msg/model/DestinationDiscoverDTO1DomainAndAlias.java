/*
 * Pairs a destination domain with an alias as one lookup selector, mapped by Gson to
 * destination_domain and destination_alias. Both are marked required only in the API annotations:
 * the class itself accepts null for either. equals, hashCode and toString treat a null field like
 * any other value.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * DestinationDiscoverDTO1DomainAndAlias
 */

public class DestinationDiscoverDTO1DomainAndAlias   {
	
	@SerializedName("destination_domain")
	private String destinationDomain = null;

	@SerializedName("destination_alias")
	private String destinationAlias = null;

	/**
	 * Destination domain.
	 * @return destinationDomain
	 **/
	@ApiModelProperty(required = true, value = "Destination domain.")
	public String getDestinationDomain() {
		return destinationDomain;
	}
	public void setDestinationDomain(String destinationDomain) {
		this.destinationDomain = destinationDomain;
	}

	/**
	 * Chainable form of setDestinationDomain that returns this, so both parts can be set in one
	 * expression such as new
	 * DestinationDiscoverDTO1DomainAndAlias().destinationDomain("d").destinationAlias("a").
	 */
	public DestinationDiscoverDTO1DomainAndAlias destinationDomain(String destinationDomain) {
		this.destinationDomain = destinationDomain;
		return this;
	}

	/**
	 * Destination alias.
	 * @return destinationAlias
	 **/
	@ApiModelProperty(required = true, value = "Destination alias.")
	public String getDestinationAlias() {
		return destinationAlias;
	}
	public void setDestinationAlias(String destinationAlias) {
		this.destinationAlias = destinationAlias;
	}

	public DestinationDiscoverDTO1DomainAndAlias destinationAlias(String destinationAlias) {
		this.destinationAlias = destinationAlias;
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
		DestinationDiscoverDTO1DomainAndAlias destinationDiscoverDTO1DomainAndAlias = (DestinationDiscoverDTO1DomainAndAlias) o;
		// Both strings must match exactly, including case, for two selectors to be equal;
		// Objects.equals also counts two nulls as equal.
		return Objects.equals(this.destinationDomain, destinationDiscoverDTO1DomainAndAlias.destinationDomain) &&
				Objects.equals(this.destinationAlias, destinationDiscoverDTO1DomainAndAlias.destinationAlias);
	}

	@Override
	public int hashCode() {
		return Objects.hash(destinationDomain, destinationAlias);
	}


	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DestinationDiscoverDTO1DomainAndAlias {\n");

		sb.append("    destinationDomain: ").append(toIndentedString(destinationDomain)).append("\n");
		sb.append("    destinationAlias: ").append(toIndentedString(destinationAlias)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString(java.lang.Object o) {
		// A null field prints as the text null, so toString never throws on a selector that has
		// not been filled in.
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}
}
