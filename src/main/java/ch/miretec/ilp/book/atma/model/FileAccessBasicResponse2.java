/*
 * Models the overall answer to a basic file access call, combining a global result status with an
 * optional list of per-file details. @SerializedName maps the fields to snake_case JSON keys for
 * Gson. Because the details list starts as null and is only created when
 * addFileAccessBasicDetailsItem is first called, an empty response keeps a null list. Equality,
 * hashing and printing all use both fields.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileAccessBasicResponse2  {

    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    @SerializedName("file_access_basic_details")
    private List<FileAccessBasicDetail2> fileAccessBasicDetails = null;



    public FileAccessBasicResponse2 globalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
        return this;
    }

    
    @ApiModelProperty(required = true, value = "")
    public GlobalResultResponse1 getGlobalResponse() {
        return globalResponse;
    }

    public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
    }


    /**
     * Keeps whatever reference is passed, so null clears the list.
     */
    public FileAccessBasicResponse2 fileAccessBasicDetails(List<FileAccessBasicDetail2> fileAccessBasicDetails) {
        this.fileAccessBasicDetails = fileAccessBasicDetails;
        return this;
    }

    public FileAccessBasicResponse2 addFileAccessBasicDetailsItem(FileAccessBasicDetail2 fileAccessBasicDetailsItem) {
        // The first call creates an ArrayList and every later call appends to it, e.g. three adds
        // on a new response give three entries.
        if (this.fileAccessBasicDetails == null) {
            this.fileAccessBasicDetails = new ArrayList<FileAccessBasicDetail2>();
        }
        this.fileAccessBasicDetails.add(fileAccessBasicDetailsItem);
        return this;
    }

    
    @ApiModelProperty(value = "")
    public List<FileAccessBasicDetail2> getFileAccessBasicDetails() {
        return fileAccessBasicDetails;
    }

    public void setFileAccessBasicDetails(List<FileAccessBasicDetail2> fileAccessBasicDetails) {
        this.fileAccessBasicDetails = fileAccessBasicDetails;
    }


   

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileAccessBasicResponse2 fileAccessBasicResponse = (FileAccessBasicResponse2) o;
        // Objects.equals counts a null list and an empty list as different, so those two responses
        // do not compare equal.
        return Objects.equals(globalResponse, fileAccessBasicResponse.globalResponse) &&
        Objects.equals(fileAccessBasicDetails, fileAccessBasicResponse.fileAccessBasicDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(globalResponse, fileAccessBasicDetails);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class FileAccessBasicResponse2 {\n");
        
        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        // Shows "null" for the details when none were ever added.
        sb.append("    fileAccessBasicDetails: ").append(toIndentedString(fileAccessBasicDetails)).append("\n");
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
