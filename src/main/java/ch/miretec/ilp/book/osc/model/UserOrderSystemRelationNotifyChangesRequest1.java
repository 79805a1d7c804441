/*
 * Wraps the list of change notices sent in one notification request, stored under a single
 * snake_case JSON key. Unlike the response types, the list starts as an empty ArrayList, so a new
 * request accepts items through the add method right away. The list can be replaced through a
 * chaining method or a setter. equals, hashCode and toString depend only on this list.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserOrderSystemRelationNotifyChangesRequest1 {
    /**
     * Starts empty rather than null, so an unfilled request holds a list of size zero and two
     * fresh requests compare equal.
     */
    @SerializedName("user_order_system_relation_notify_changes_dtos")
    private List<UserOrderSystemRelationNotifyChangesDTO1> userOrderSystemRelationNotifyChangesDtos = new ArrayList<UserOrderSystemRelationNotifyChangesDTO1>();

    public UserOrderSystemRelationNotifyChangesRequest1 userOrderSystemRelationNotifyChangesDtos(List<UserOrderSystemRelationNotifyChangesDTO1> userOrderSystemRelationNotifyChangesDtos) {
        this.userOrderSystemRelationNotifyChangesDtos = userOrderSystemRelationNotifyChangesDtos;
        return this;
    }

    public UserOrderSystemRelationNotifyChangesRequest1 addUserOrderSystemRelationNotifyChangesDtosItem(UserOrderSystemRelationNotifyChangesDTO1 userOrderSystemRelationNotifyChangesDtosItem) {
        // No null check comes first, so the list must be non-null here; that holds unless null was
        // passed to the setter or the chaining method.
        this.userOrderSystemRelationNotifyChangesDtos.add(userOrderSystemRelationNotifyChangesDtosItem);
        return this;
    }

    /**
     * Get userOrderSystemRelationNotifyChangesDtos
     *
     * @return userOrderSystemRelationNotifyChangesDtos
     */
    @ApiModelProperty(required = true, value = "")
    public List<UserOrderSystemRelationNotifyChangesDTO1> getUserOrderSystemRelationNotifyChangesDtos() {
        // Returns the live list, so items added through it count in this request's equals and
        // hashCode.
        return userOrderSystemRelationNotifyChangesDtos;
    }

    public void setUserOrderSystemRelationNotifyChangesDtos(List<UserOrderSystemRelationNotifyChangesDTO1> userOrderSystemRelationNotifyChangesDtos) {
        this.userOrderSystemRelationNotifyChangesDtos = userOrderSystemRelationNotifyChangesDtos;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserOrderSystemRelationNotifyChangesRequest1 userOrderSystemRelationNotifyChangesRequest1 = (UserOrderSystemRelationNotifyChangesRequest1) o;
        // List equality goes element by element in order, so the same notices in a different order
        // make two requests unequal.
        return Objects.equals(this.userOrderSystemRelationNotifyChangesDtos, userOrderSystemRelationNotifyChangesRequest1.userOrderSystemRelationNotifyChangesDtos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userOrderSystemRelationNotifyChangesDtos);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class UserOrderSystemRelationNotifyChangesRequest1 {\n");

        sb.append("    userOrderSystemRelationNotifyChangesDtos: ").append(toIndentedString(userOrderSystemRelationNotifyChangesDtos)).append("\n");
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
