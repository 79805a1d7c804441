package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Per the property descriptions, either iaSubject alone is given, or extSubject together with
 * idpIdentifier. No setter checks these combinations, so any mix can be built and serialized.
 */
@ApiModel(description = "An object used to identify a user who may either have an IA subject already or just external one which has to be resolved.")
public class IdentityDTO1 {
    
    @SerializedName("ia_subject")
    private String iaSubject = null;
    
    @SerializedName("ext_subject")
    private String extSubject = null;
    
    @SerializedName("idp_identifier")
    private String idpIdentifier = null;

    public IdentityDTO1 iaSubject(String iaSubject) {
        this.iaSubject = iaSubject;
        return this;
    }

    /**
     * The IA subject. If set, remaining properties can be left empty.
     * @return iaSubject
     **/
    @ApiModelProperty(example = "F62534E4-9Q64-2714-102F-81AC81A6222C", value = "The IA subject. If set, remaining properties can be left empty.")
    public String getIaSubject() {
        return iaSubject;
    }

    public void setIaSubject(String iaSubject) {
        this.iaSubject = iaSubject;
    }

    /**
     * Setting extSubject leaves idpIdentifier as it was. The two are updated independently and
     * must be kept paired by the caller.
     */
    public IdentityDTO1 extSubject(String extSubject) {
        this.extSubject = extSubject;
        return this;
    }

    /**
     * An external subject which has to be resolved to IA subject. When set, the &#39;idp_identifier&#39; property is also required.
     * @return extSubject
     **/
    @ApiModelProperty(value = "An external subject which has to be resolved to IA subject. When set, the 'idp_identifier' property is also required.")
    public String getExtSubject() {
        return extSubject;
    }

    public void setExtSubject(String extSubject) {
        this.extSubject = extSubject;
    }

    /**
     * Likewise, setting idpIdentifier does not touch extSubject.
     */
    public IdentityDTO1 idpIdentifier(String idpIdentifier) {
        this.idpIdentifier = idpIdentifier;
        return this;
    }

    /**
     * The identifier of an IDP where the external subject belongs to. When set, the &#39;ext_subject&#39; property is also required.
     * @return idpIdentifier
     **/
    @ApiModelProperty(value = "The identifier of an IDP where the external subject belongs to. When set, the 'ext_subject' property is also required.")
    public String getIdpIdentifier() {
        return idpIdentifier;
    }

    public void setIdpIdentifier(String idpIdentifier) {
        this.idpIdentifier = idpIdentifier;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IdentityDTO1 identityDTO1 = (IdentityDTO1) o;
        // All three fields are compared, so two identities with the same iaSubject but different
        // external data are not equal.
        return Objects.equals(this.iaSubject, identityDTO1.iaSubject) &&
            Objects.equals(this.extSubject, identityDTO1.extSubject) &&
            Objects.equals(this.idpIdentifier, identityDTO1.idpIdentifier);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal identities always hash alike.
        return Objects.hash(iaSubject, extSubject, idpIdentifier);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class IdentityDTO1 {\n");
        
        sb.append("    iaSubject: ").append(toIndentedString(iaSubject)).append("\n");
        sb.append("    extSubject: ").append(toIndentedString(extSubject)).append("\n");
        sb.append("    idpIdentifier: ").append(toIndentedString(idpIdentifier)).append("\n");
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
        // A null field prints as "null". Any other value has each line after its first indented by
        // four spaces.
        return o.toString().replace("\n", "\n    ");
    }
}
