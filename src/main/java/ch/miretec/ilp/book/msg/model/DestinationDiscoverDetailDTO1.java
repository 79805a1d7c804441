/*
 * Carries what a destination lookup returned. This covers whether the destination was found, its
 * identifiers, name, title, owner, join policy, type, domain and alias, and the wait in seconds
 * between receive requests and between send requests. Every field is bound by Gson to a snake_case
 * key and is left null when that key is absent. The two nested enums register their own Gson
 * adapters, so their constants travel as their string values. Getters, plain setters and chainable
 * setters share the twelve fields, and equals, hashCode and toString each walk all twelve in the
 * same order.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.Objects;

/**
 * Response object which contains info about a destination.
 * 
 */
@ApiModel(description = "Response object which contains info about a destination.")
public class DestinationDiscoverDetailDTO1   {
	
	/**
	 * Compared in equals like every other field, so two answers that differ only in this id are
	 * not equal.
	 */
	@SerializedName("dto_id")
	private String dtoId = null;

	/**
	 * Uses a Boolean wrapper, so there are three states: true, false, and null when the key is
	 * absent.
	 */
	@SerializedName("discovered")
	private Boolean discovered = null;

	@SerializedName("uid")
	private String uid = null;

	@SerializedName("dest_name")
	private String destName = null;

	@SerializedName("title")
	private String title = null;

	@SerializedName("owner_ia_subject")
	private String ownerIaSubject = null;

	@SerializedName("join_policy")
	private JoinPolicyEnum joinPolicy = null;

	@SerializedName("dest_type")
	private DestTypeEnum destType = null;

	@SerializedName("domain")
	private String domain = null;

	@SerializedName("alias")
	private String alias = null;

	/**
	 * Both intervals are Integer wrappers, so a missing JSON key leaves null instead of 0, and
	 * arithmetic on them needs a null check first.
	 */
	@SerializedName("receive_interval")
	private Integer receiveInterval = null;

	@SerializedName("send_interval")
	private Integer sendInterval = null;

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
	 * Chainable form that returns this, as in new
	 * DestinationDiscoverDetailDTO1().dtoId("x").discovered(true).uid("u").
	 */
	public DestinationDiscoverDetailDTO1 dtoId(String dtoId) {
		this.dtoId = dtoId;
		return this;
	}

	/**
	 * Whether the destination has been discovered (true) or not (false).
	 * @return discovered
	 **/
	@ApiModelProperty(required = true, value = "Whether the destination has been discovered (true) or not (false).")
	public Boolean isDiscovered() {
		// Returns the wrapper itself, so the result may be null; code that unboxes it into a
		// boolean must check for null first.
		return discovered;
	}
	public void setDiscovered(Boolean discovered) {
		this.discovered = discovered;
	}

	public DestinationDiscoverDetailDTO1 discovered(Boolean discovered) {
		this.discovered = discovered;
		return this;
	}

	/**
	 * Destination identifier.
	 * @return uid
	 **/
	@ApiModelProperty(required = true, value = "Destination identifier.")
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}

	public DestinationDiscoverDetailDTO1 uid(String uid) {
		this.uid = uid;
		return this;
	}

	/**
	 * Destination name.
	 * @return destName
	 **/
	@ApiModelProperty(required = true, value = "Destination name.")
	public String getDestName() {
		return destName;
	}
	public void setDestName(String destName) {
		this.destName = destName;
	}

	public DestinationDiscoverDetailDTO1 destName(String destName) {
		this.destName = destName;
		return this;
	}

	/**
	 * Destination title.
	 * @return title
	 **/
	@ApiModelProperty(required = true, value = "Destination title.")
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public DestinationDiscoverDetailDTO1 title(String title) {
		this.title = title;
		return this;
	}

	/**
	 * The IA subject of the destination owner.
	 * @return ownerIaSubject
	 **/
	@ApiModelProperty(required = true, value = "The IA subject of the destination owner.")
	public String getOwnerIaSubject() {
		return ownerIaSubject;
	}
	public void setOwnerIaSubject(String ownerIaSubject) {
		this.ownerIaSubject = ownerIaSubject;
	}

	public DestinationDiscoverDetailDTO1 ownerIaSubject(String ownerIaSubject) {
		this.ownerIaSubject = ownerIaSubject;
		return this;
	}

	/**
	 * Destination join policy.
	 * @return joinPolicy
	 **/
	@ApiModelProperty(required = true, value = "Destination join policy.")
	public JoinPolicyEnum getJoinPolicy() {
		return joinPolicy;
	}
	public void setJoinPolicy(JoinPolicyEnum joinPolicy) {
		this.joinPolicy = joinPolicy;
	}

	public DestinationDiscoverDetailDTO1 joinPolicy(JoinPolicyEnum joinPolicy) {
		this.joinPolicy = joinPolicy;
		return this;
	}

	/**
	 * Destination type.
	 * @return destType
	 **/
	@ApiModelProperty(required = true, value = "Destination type.")
	public DestTypeEnum getDestType() {
		return destType;
	}
	public void setDestType(DestTypeEnum destType) {
		this.destType = destType;
	}

	public DestinationDiscoverDetailDTO1 destType(DestTypeEnum destType) {
		this.destType = destType;
		return this;
	}

	/**
	 * Destination domain.
	 * @return domain
	 **/
	@ApiModelProperty(required = true, value = "Destination domain.")
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}

	public DestinationDiscoverDetailDTO1 domain(String domain) {
		this.domain = domain;
		return this;
	}

	/**
	 * Destination alias.
	 * @return alias
	 **/
	@ApiModelProperty(required = true, value = "Destination alias.")
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DestinationDiscoverDetailDTO1 alias(String alias) {
		this.alias = alias;
		return this;
	}

	/**
	 * Defines how many seconds a user (including the owner) has to wait between 2 receive requests.
	 * @return receiveInterval
	 **/
	@ApiModelProperty(required = true, value = "Defines how many seconds a user (including the owner) has to wait between 2 receive requests.")
	public Integer getReceiveInterval() {
		return receiveInterval;
	}
	public void setReceiveInterval(Integer receiveInterval) {
		this.receiveInterval = receiveInterval;
	}

	public DestinationDiscoverDetailDTO1 receiveInterval(Integer receiveInterval) {
		this.receiveInterval = receiveInterval;
		return this;
	}

	/**
	 * Defines how many seconds a user (including the owner) has to wait between 2 send requests.
	 * @return sendInterval
	 **/
	@ApiModelProperty(required = true, value = "Defines how many seconds a user (including the owner) has to wait between 2 send requests.")
	public Integer getSendInterval() {
		return sendInterval;
	}
	public void setSendInterval(Integer sendInterval) {
		this.sendInterval = sendInterval;
	}

	public DestinationDiscoverDetailDTO1 sendInterval(Integer sendInterval) {
		this.sendInterval = sendInterval;
		return this;
	}


	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			// Requires the exact same class, so a subclass instance is never equal to this one.
			return false;
		}
		DestinationDiscoverDetailDTO1 destinationDiscoverDetailDTO1 = (DestinationDiscoverDetailDTO1) o;
		return Objects.equals(this.dtoId, destinationDiscoverDetailDTO1.dtoId) &&
				Objects.equals(this.discovered, destinationDiscoverDetailDTO1.discovered) &&
				Objects.equals(this.uid, destinationDiscoverDetailDTO1.uid) &&
				Objects.equals(this.destName, destinationDiscoverDetailDTO1.destName) &&
				Objects.equals(this.title, destinationDiscoverDetailDTO1.title) &&
				Objects.equals(this.ownerIaSubject, destinationDiscoverDetailDTO1.ownerIaSubject) &&
				Objects.equals(this.joinPolicy, destinationDiscoverDetailDTO1.joinPolicy) &&
				Objects.equals(this.destType, destinationDiscoverDetailDTO1.destType) &&
				Objects.equals(this.domain, destinationDiscoverDetailDTO1.domain) &&
				Objects.equals(this.alias, destinationDiscoverDetailDTO1.alias) &&
				Objects.equals(this.receiveInterval, destinationDiscoverDetailDTO1.receiveInterval) &&
				Objects.equals(this.sendInterval, destinationDiscoverDetailDTO1.sendInterval);
	}

	@Override
	public int hashCode() {
		// Objects.hash runs over all twelve fields in the same order as equals, and null fields
		// hash without error, so a partly filled object is fine.
		return Objects.hash(dtoId, discovered, uid, destName, title, ownerIaSubject, joinPolicy, destType, domain, alias, receiveInterval, sendInterval);
	}


	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DestinationDiscoverDetailDTO1 {\n");

		sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
		sb.append("    discovered: ").append(toIndentedString(discovered)).append("\n");
		sb.append("    uid: ").append(toIndentedString(uid)).append("\n");
		sb.append("    destName: ").append(toIndentedString(destName)).append("\n");
		sb.append("    title: ").append(toIndentedString(title)).append("\n");
		sb.append("    ownerIaSubject: ").append(toIndentedString(ownerIaSubject)).append("\n");
		// Enum fields print through their overridden toString, which returns the wire value, for
		// example PUBLIC or QUEUE.
		sb.append("    joinPolicy: ").append(toIndentedString(joinPolicy)).append("\n");
		sb.append("    destType: ").append(toIndentedString(destType)).append("\n");
		sb.append("    domain: ").append(toIndentedString(domain)).append("\n");
		sb.append("    alias: ").append(toIndentedString(alias)).append("\n");
		sb.append("    receiveInterval: ").append(toIndentedString(receiveInterval)).append("\n");
		sb.append("    sendInterval: ").append(toIndentedString(sendInterval)).append("\n");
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

@JsonAdapter(JoinPolicyEnum.Adapter.class)
public enum JoinPolicyEnum {
  PUBLIC("PUBLIC"),
  
  PRIVATE("PRIVATE"),
  
  PROPERTY("PROPERTY");

  /**
   * The string written to and accepted from JSON; getValue and toString both return it.
   */
  private String value;

  JoinPolicyEnum(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  /**
   * Scans values() in order and compares exactly and case-sensitively. For example, "PRIVATE"
   * matches the second constant, while "public" or null match nothing and the method returns null.
   */
  public static JoinPolicyEnum fromValue(String text) {
    for (JoinPolicyEnum b : JoinPolicyEnum.values()) {
      if (String.valueOf(b.value).equals(text)) {
        return b;
      }
    }
    return null;
  }

  /**
   * Writes the constant's value string and reads one back through fromValue, so PROPERTY is
   * written as "PROPERTY" and read back as PROPERTY.
   */
  public static class Adapter extends TypeAdapter<JoinPolicyEnum> {
    @Override
    public void write(final JsonWriter jsonWriter, final JoinPolicyEnum enumeration) throws IOException {
      jsonWriter.value(enumeration.getValue());
    }

    @Override
    public JoinPolicyEnum read(final JsonReader jsonReader) throws IOException {
      String value = jsonReader.nextString();
      return JoinPolicyEnum.fromValue(String.valueOf(value));
    }
  }
}

/**
 * Lists the two destination types; like JoinPolicyEnum, it is serialised through its own Adapter
 * using the stored string.
 */
@JsonAdapter(DestTypeEnum.Adapter.class)
public enum DestTypeEnum {
  QUEUE("QUEUE"),
  
  TOPIC("TOPIC");

  private String value;

  DestTypeEnum(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  /**
   * Uses the same exact-match linear lookup as JoinPolicyEnum.fromValue: "TOPIC" returns TOPIC,
   * while "topic" or any other text returns null.
   */
  public static DestTypeEnum fromValue(String text) {
    for (DestTypeEnum b : DestTypeEnum.values()) {
      if (String.valueOf(b.value).equals(text)) {
        return b;
      }
    }
    return null;
  }

  public static class Adapter extends TypeAdapter<DestTypeEnum> {
    @Override
    public void write(final JsonWriter jsonWriter, final DestTypeEnum enumeration) throws IOException {
      jsonWriter.value(enumeration.getValue());
    }

    @Override
    public DestTypeEnum read(final JsonReader jsonReader) throws IOException {
      String value = jsonReader.nextString();
      return DestTypeEnum.fromValue(String.valueOf(value));
    }
  }
}
}
