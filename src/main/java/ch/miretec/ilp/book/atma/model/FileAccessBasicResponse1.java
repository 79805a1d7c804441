/*
 * Wraps the overall result of a basic file access call: one global status plus an optional list of
 * per-file details. Gson maps both fields to snake_case keys. The details list starts null and is
 * created only when the first item is added through addFileAccessBasicDetailsItem, so a response
 * that never receives details keeps a null list rather than an empty one. equals, hashCode and
 * toString cover both fields.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileAccessBasicResponse1  {

    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    @SerializedName("file_access_basic_details")
    private List<FileAccessBasicDetail1> fileAccessBasicDetails = null;



    public FileAccessBasicResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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
     * Stores the given reference directly, null included.
     */
    public FileAccessBasicResponse1 fileAccessBasicDetails(List<FileAccessBasicDetail1> fileAccessBasicDetails) {
        this.fileAccessBasicDetails = fileAccessBasicDetails;
        return this;
    }

    public FileAccessBasicResponse1 addFileAccessBasicDetailsItem(FileAccessBasicDetail1 fileAccessBasicDetailsItem) {
        // Created lazily, so the first add makes an ArrayList and later adds reuse it; for
        // example, two adds on a fresh response leave a list of size 2.
        if (this.fileAccessBasicDetails == null) {
            this.fileAccessBasicDetails = new ArrayList<FileAccessBasicDetail1>();
        }
        this.fileAccessBasicDetails.add(fileAccessBasicDetailsItem);
        return this;
    }

    
    @ApiModelProperty(value = "")
    public List<FileAccessBasicDetail1> getFileAccessBasicDetails() {
        return fileAccessBasicDetails;
    }

    public void setFileAccessBasicDetails(List<FileAccessBasicDetail1> fileAccessBasicDetails) {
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
        FileAccessBasicResponse1 fileAccessBasicResponse = (FileAccessBasicResponse1) o;
        // A null list and an empty list are not equal here, because Objects.equals matches null
        // only with null.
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
        sb.append("class FileAccessBasicResponse1 {\n");
        
        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        // Prints "null" when no details were ever set or added.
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
