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
 * Gson request body for creating one destination. SerializedName maps each field to its snake_case
 * JSON key. Every field starts as null, and the "required" flags in ApiModelProperty only document
 * the API; nothing here enforces them.
 */
@ApiModel(description = "Request object to create a new destination.")
public class DestinationCreateDTO1 {
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("owner_identity")
  private IdentityDTO1 ownerIdentity = null;

  @SerializedName("domain")
  private String domain = null;

  @SerializedName("alias")
  private String alias = null;

  /**
   * Defines what happens when a user wants to join the destination.
   * 
   *  PUBLIC = the user is accepted automatically
   *  PRIVATE = the owner must allow/deny every join request
   *  PROPERTY = a join request is automatically allowed/denied according to a property set on the user (not yet implemented)
   * 
   */
  @JsonAdapter(JoinPolicyEnum.Adapter.class)
  public enum JoinPolicyEnum {
    /**
     * Each constant's wire value is spelled exactly like its name, and fromValue matches it
     * case-sensitively.
     */
    PUBLIC("PUBLIC"),
    
    PRIVATE("PRIVATE"),
    
    PROPERTY("PROPERTY");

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
     * Returns null for a null or unknown value instead of throwing. For example, "public" or
     * "OPEN" both give null.
     */
    public static JoinPolicyEnum fromValue(String value) {
      for (JoinPolicyEnum b : JoinPolicyEnum.values()) {
        if (String.valueOf(b.value).equals(value)) {
          return b;
        }
      }
      return null;
    }

    /**
     * An unrecognised join_policy string is read as a null field rather than failing the whole
     * parse. On write, the wire value is the constant's stored string.
     */
    public static class Adapter extends TypeAdapter<JoinPolicyEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final JoinPolicyEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public JoinPolicyEnum read(final JsonReader jsonReader) throws IOException {
        // nextString also accepts a numeric token as text, so 1 becomes "1", which then maps to
        // null.
        String value =  String.valueOf(jsonReader.nextString());
        return JoinPolicyEnum.fromValue(String.valueOf(value));
      }
    }
  }

  @SerializedName("join_policy")
  private JoinPolicyEnum joinPolicy = null;

  /**
   * The type of the destination.
   * 
   *  QUEUE = only the owner can read messages, allowed users can write only
   *  TOPIC = other users can join the destination (according to 'join_policy') and can be able to read, write or read-write messages
   * 
   */
  @JsonAdapter(DestTypeEnum.Adapter.class)
  public enum DestTypeEnum {
    /**
     * Same wire format as JoinPolicyEnum: the string is the constant's name, matched
     * case-sensitively.
     */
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
     * Returns null for a null or unknown value, for example "queue".
     */
    public static DestTypeEnum fromValue(String value) {
      for (DestTypeEnum b : DestTypeEnum.values()) {
        if (String.valueOf(b.value).equals(value)) {
          return b;
        }
      }
      return null;
    }

    /**
     * An unknown dest_type string is read as null rather than raising an error.
     */
    public static class Adapter extends TypeAdapter<DestTypeEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final DestTypeEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public DestTypeEnum read(final JsonReader jsonReader) throws IOException {
        String value =  String.valueOf(jsonReader.nextString());
        return DestTypeEnum.fromValue(String.valueOf(value));
      }
    }
  }

  @SerializedName("dest_type")
  private DestTypeEnum destType = null;

  @SerializedName("title")
  private String title = null;

  @SerializedName("name")
  private String name = null;

  /**
   * Counted in seconds. Integer rather than int, so an omitted value stays null instead of
   * becoming 0.
   */
  @SerializedName("receive_interval")
  private Integer receiveInterval = null;

  /**
   * Counted in seconds, and null when omitted, as with receiveInterval.
   */
  @SerializedName("send_interval")
  private Integer sendInterval = null;

  /**
   * Fluent setters store the value like setDtoId but return this, so calls can be chained: new
   * DestinationCreateDTO1().name("public").title("My public queue").
   */
  public DestinationCreateDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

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

  public DestinationCreateDTO1 ownerIdentity(IdentityDTO1 ownerIdentity) {
    this.ownerIdentity = ownerIdentity;
    return this;
  }

   /**
   * The owner of the destination. Must be a registered subject.
   * @return ownerIdentity
  **/
  @ApiModelProperty(required = true, value = "The owner of the destination. Must be a registered subject.")
  public IdentityDTO1 getOwnerIdentity() {
    return ownerIdentity;
  }

  public void setOwnerIdentity(IdentityDTO1 ownerIdentity) {
    this.ownerIdentity = ownerIdentity;
  }

  public DestinationCreateDTO1 domain(String domain) {
    this.domain = domain;
    return this;
  }

   /**
   * This works as a namespace for a destination alias. An alias is unique within the same domain.
   * @return domain
  **/
  @ApiModelProperty(required = true, value = "This works as a namespace for a destination alias. An alias is unique within the same domain.")
  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public DestinationCreateDTO1 alias(String alias) {
    this.alias = alias;
    return this;
  }

   /**
   * An alias is used to discover a destination UID without knowing its owner. If not provided, it will be generated by the broker.
   * @return alias
  **/
  @ApiModelProperty(value = "An alias is used to discover a destination UID without knowing its owner. If not provided, it will be generated by the broker.")
  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public DestinationCreateDTO1 joinPolicy(JoinPolicyEnum joinPolicy) {
    this.joinPolicy = joinPolicy;
    return this;
  }

   /**
   * Defines what happens when a user wants to join the destination.   PUBLIC &#x3D; the user is accepted automatically   PRIVATE &#x3D; the owner must allow/deny every join request   PROPERTY &#x3D; a join request is automatically allowed/denied according to a property set on the user (not yet implemented) 
   * @return joinPolicy
  **/
  @ApiModelProperty(required = true, value = "Defines what happens when a user wants to join the destination.   PUBLIC = the user is accepted automatically   PRIVATE = the owner must allow/deny every join request   PROPERTY = a join request is automatically allowed/denied according to a property set on the user (not yet implemented) ")
  public JoinPolicyEnum getJoinPolicy() {
    return joinPolicy;
  }

  public void setJoinPolicy(JoinPolicyEnum joinPolicy) {
    this.joinPolicy = joinPolicy;
  }

  public DestinationCreateDTO1 destType(DestTypeEnum destType) {
    this.destType = destType;
    return this;
  }

   /**
   * The type of the destination.   QUEUE &#x3D; only the owner can read messages, allowed users can write only   TOPIC &#x3D; other users can join the destination (according to &#39;join_policy&#39;) and can be able to read, write or read-write messages 
   * @return destType
  **/
  @ApiModelProperty(required = true, value = "The type of the destination.   QUEUE = only the owner can read messages, allowed users can write only   TOPIC = other users can join the destination (according to 'join_policy') and can be able to read, write or read-write messages ")
  public DestTypeEnum getDestType() {
    return destType;
  }

  public void setDestType(DestTypeEnum destType) {
    this.destType = destType;
  }

  public DestinationCreateDTO1 title(String title) {
    this.title = title;
    return this;
  }

   /**
   * A title which describes the destination.
   * @return title
  **/
  @ApiModelProperty(example = "My public queue", required = true, value = "A title which describes the destination.")
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public DestinationCreateDTO1 name(String name) {
    this.name = name;
    return this;
  }

   /**
   * A name which can be used to discover a destination. A user cannot own 2 destinations with the same name.
   * @return name
  **/
  @ApiModelProperty(example = "public", required = true, value = "A name which can be used to discover a destination. A user cannot own 2 destinations with the same name.")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public DestinationCreateDTO1 receiveInterval(Integer receiveInterval) {
    this.receiveInterval = receiveInterval;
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

  public DestinationCreateDTO1 sendInterval(Integer sendInterval) {
    this.sendInterval = sendInterval;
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


  /**
   * All ten fields take part. The getClass check makes an instance of a subclass never equal to
   * this class.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DestinationCreateDTO1 destinationCreateDTO1 = (DestinationCreateDTO1) o;
    return Objects.equals(this.dtoId, destinationCreateDTO1.dtoId) &&
        Objects.equals(this.ownerIdentity, destinationCreateDTO1.ownerIdentity) &&
        Objects.equals(this.domain, destinationCreateDTO1.domain) &&
        Objects.equals(this.alias, destinationCreateDTO1.alias) &&
        Objects.equals(this.joinPolicy, destinationCreateDTO1.joinPolicy) &&
        Objects.equals(this.destType, destinationCreateDTO1.destType) &&
        Objects.equals(this.title, destinationCreateDTO1.title) &&
        Objects.equals(this.name, destinationCreateDTO1.name) &&
        Objects.equals(this.receiveInterval, destinationCreateDTO1.receiveInterval) &&
        Objects.equals(this.sendInterval, destinationCreateDTO1.sendInterval);
  }

  @Override
  public int hashCode() {
    // Uses the same ten fields as equals, so equal objects hash alike. A null field contributes 0.
    return Objects.hash(dtoId, ownerIdentity, domain, alias, joinPolicy, destType, title, name, receiveInterval, sendInterval);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationCreateDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    ownerIdentity: ").append(toIndentedString(ownerIdentity)).append("\n");
    sb.append("    domain: ").append(toIndentedString(domain)).append("\n");
    sb.append("    alias: ").append(toIndentedString(alias)).append("\n");
    sb.append("    joinPolicy: ").append(toIndentedString(joinPolicy)).append("\n");
    sb.append("    destType: ").append(toIndentedString(destType)).append("\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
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
    // Indents every line after the first by four spaces so nested objects line up. For example,
    // "a\nb" becomes "a\n    b".
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
