/*
 * Holds the body of a file-exchange access reply: one request-wide result plus an optional list of
 * per-item detail entries, each stored under a snake_case JSON key given by Gson's SerializedName.
 * Callers build it either by chaining the fluent methods, which set a field and return the same
 * instance, or through the plain setters, and both routes write the same two fields. equals,
 * hashCode and toString all read both fields, so any field added later has to go into all three.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileExchangeAccessResponse2 {

    /**
     * Marked required in the API model, but the class accepts null and the field stays null until
     * it is set.
     */
    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    /**
     * Starts as null rather than an empty list, so a reply with no details added returns null from
     * the getter.
     */
    @SerializedName("file_exchange_access_details")
    private List<FileExchangeAccessDetail2> fileExchangeAccessDetails = null;

    public FileExchangeAccessResponse2 globalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
        return this;
    }

    /**
     * Get globalResponse
     *
     * @return globalResponse
     **/
    @ApiModelProperty(required = true, value = "")
    public GlobalResultResponse1 getGlobalResponse() {
        return globalResponse;
    }

    public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
    }

    public FileExchangeAccessResponse2 fileExchangeAccessDetails(List<FileExchangeAccessDetail2> fileExchangeAccessDetails) {
        this.fileExchangeAccessDetails = fileExchangeAccessDetails;
        return this;
    }

    /**
     * Creates the list on first use, so add calls can be chained on a fresh object; for example,
     * two calls on a new instance leave a list of size 2. If a list was passed in earlier, items
     * go into that same list object, which the caller also sees.
     */
    public FileExchangeAccessResponse2 addFileExchangeAccessDetailsItem(FileExchangeAccessDetail2 fileExchangeAccessDetailsItem) {
        if (this.fileExchangeAccessDetails == null) {
            this.fileExchangeAccessDetails = new ArrayList<>();
        }
        this.fileExchangeAccessDetails.add(fileExchangeAccessDetailsItem);
        return this;
    }

    /**
     * Get fileExchangeAccessDetails
     *
     * @return fileExchangeAccessDetails
     **/
    @ApiModelProperty(value = "")
    public List<FileExchangeAccessDetail2> getFileExchangeAccessDetails() {
        return fileExchangeAccessDetails;
    }

    public void setFileExchangeAccessDetails(List<FileExchangeAccessDetail2> fileExchangeAccessDetails) {
        this.fileExchangeAccessDetails = fileExchangeAccessDetails;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so an instance of any subclass is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileExchangeAccessResponse2 fileExchangeAccessResponse = (FileExchangeAccessResponse2) o;
        // Objects.equals is null-safe, and list equality depends on order, so the same details in
        // a different order make two replies unequal.
        return Objects.equals(this.globalResponse, fileExchangeAccessResponse.globalResponse) && Objects.equals(this.fileExchangeAccessDetails, fileExchangeAccessResponse.fileExchangeAccessDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(globalResponse, fileExchangeAccessDetails);
    }


    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("class FileExchangeAccessResponse2 {\n");

        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        sb.append("    fileExchangeAccessDetails: ").append(toIndentedString(fileExchangeAccessDetails)).append("\n");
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
        // Indents each line after the first by four spaces so that a nested object's multi-line
        // text sits inside these braces; for example "class A {\n    x: 1\n}" becomes "class A {\n
        // x: 1\n    }".
        return o.toString().replace("\n", "\n    ");
    }
}
