/*
 * Holds one authorization entry for a user as a Gson-mapped bean: a login with its password, a
 * validity period given by two ThreeTen backport LocalDate values, and an optional correlation
 * identifier. Each property offers a getter, a void setter and a chaining setter that returns
 * this. equals and hashCode cover all five fields, including password, and toString prints each
 * field on its own line.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.threeten.bp.LocalDate;

public class ETestingAuthorizationDTO1 {

    /**
     * Correlation key, the only property whose annotation is not marked required; like every other
     * field it starts as null.
     */
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("login")
    private String login = null;

    @SerializedName("password")
    private String password = null;

    /**
     * The two dates are stored independently; no method here compares dateFrom with dateUntil or
     * checks that either one is set.
     */
    @SerializedName("date_from")
    private LocalDate dateFrom = null;

    @SerializedName("date_until")
    private LocalDate dateUntil = null;

    public ETestingAuthorizationDTO1() {

        super();
    }

    /**
     * DTO identifier to correlate
     *
     * @return dtoId
     **/
    @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
    public String getDtoId() {

        return this.dtoId;
    }

    public void setDtoId(final String dtoId) {

        this.dtoId = dtoId;
    }

    public ETestingAuthorizationDTO1 dtoId(final String dtoId) {

        this.dtoId = dtoId;
        return this;
    }

    /**
     * login of user
     *
     * @return login
     **/
    @ApiModelProperty(example = "sample.user", required = true, value = "login of user")
    public String getLogin() {

        return this.login;
    }

    public void setLogin(final String login) {

        this.login = login;
    }

    public ETestingAuthorizationDTO1 login(final String login) {

        this.login = login;
        return this;
    }

    /**
     * password of user
     *
     * @return password
     **/
    @ApiModelProperty(example = "abc$23", required = true, value = "password of user")
    public String getPassword() {

        return this.password;
    }

    public void setPassword(final String password) {

        this.password = password;
    }

    public ETestingAuthorizationDTO1 password(final String password) {

        this.password = password;
        return this;
    }

    /**
     * Date of start of period
     *
     * @return dateFrom
     **/
    @ApiModelProperty(example = "2016-01-01", required = true, value = "Date of start of period")
    public LocalDate getDateFrom() {

        return this.dateFrom;
    }

    public void setDateFrom(final LocalDate dateFrom) {

        this.dateFrom = dateFrom;
    }

    /**
     * Chaining form: new
     * ETestingAuthorizationDTO1().login("sample.user").dateFrom(from).dateUntil(until) builds a
     * full entry in one expression, with each call returning the same instance.
     */
    public ETestingAuthorizationDTO1 dateFrom(final LocalDate dateFrom) {

        this.dateFrom = dateFrom;
        return this;
    }

    /**
     * Date of end of period
     *
     * @return dateUntil
     **/
    @ApiModelProperty(example = "2016-08-01", required = true, value = "Date of end of period")
    public LocalDate getDateUntil() {

        return this.dateUntil;
    }

    public void setDateUntil(final LocalDate dateUntil) {

        this.dateUntil = dateUntil;
    }

    public ETestingAuthorizationDTO1 dateUntil(final LocalDate dateUntil) {

        this.dateUntil = dateUntil;
        return this;
    }

    /**
     * Value equality over all five fields, using null-safe comparisons; an instance of a subclass
     * never equals this class because getClass must match exactly.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // The local variable has the same name as the class, so inside this method that identifier
        // refers to the cast argument.
        final ETestingAuthorizationDTO1 ETestingAuthorizationDTO1 = (ETestingAuthorizationDTO1) o;
        if (!Objects.equals(this.dtoId,
                ETestingAuthorizationDTO1.dtoId) || !Objects.equals(this.login, ETestingAuthorizationDTO1.login)
                || !Objects.equals(this.password, ETestingAuthorizationDTO1.password)
                || !Objects.equals(this.dateFrom, ETestingAuthorizationDTO1.dateFrom)
                || !Objects.equals(this.dateUntil, ETestingAuthorizationDTO1.dateUntil)) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same fields as equals, so equal entries hash alike.
     */
    @Override
    public int hashCode() {

        return Objects.hash(this.dtoId, this.login, this.password, this.dateFrom, this.dateUntil);
    }

    /**
     * Prints every field through toIndentedString, so null strings or dates show as null and dates
     * appear in their own toString form.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class ETestingAuthorizationDTO1 {\n");

        sb.append("    dtoId: ").append(this.toIndentedString(this.dtoId)).append("\n");
        sb.append("    login: ").append(this.toIndentedString(this.login)).append("\n");
        sb.append("    password: ").append(this.toIndentedString(this.password)).append("\n");
        sb.append("    dateFrom: ").append(this.toIndentedString(this.dateFrom)).append("\n");
        sb.append("    dateUntil: ").append(this.toIndentedString(this.dateUntil)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(final Object o) {

        // Returns the text null for absent values instead of calling toString on null.
        if (o == null) {
            return "null";
        }
        // Moves continuation lines right by four spaces so that multi-line values nest under their
        // label.
        return o.toString().replace("\n", "\n    ");
    }
}
