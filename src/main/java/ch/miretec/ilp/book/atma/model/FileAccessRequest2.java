/*
 * Wraps a list of FileAccessDTO2 entries under the JSON key file_access_dtos, starting from an
 * empty ArrayList so that items can be added right away. Callers either append entries one at a
 * time or replace the whole list. equals, hashCode and toString all delegate to that list.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileAccessRequest2 {

    /**
     * Starts empty, not null, so appending works on a fresh instance and JSON without the key
     * yields an empty list.
     */
    @SerializedName("file_access_dtos")
    private List<FileAccessDTO2> fileAccessDtos = new ArrayList<>();


    /**
     * Keeps the caller's list itself, not a copy; later adds write into it, so it must be non-null
     * and modifiable.
     */
    public FileAccessRequest2 fileAccessDtos(List<FileAccessDTO2> fileAccessDtos) {
        this.fileAccessDtos = fileAccessDtos;
        return this;
    }

    public FileAccessRequest2 addFileAccessDtosItem(FileAccessDTO2 fileAccessDtosItem) {
        this.fileAccessDtos.add(fileAccessDtosItem);
        return this;
    }

    /**
     * Get fileAccessDtos
     *
     * @return fileAccessDtos
     */
    @ApiModelProperty(required = true, value = "")
    public List<FileAccessDTO2> getFileAccessDtos() {
        // Returns the live list; changes made through it alter this request.
        return fileAccessDtos;
    }

    public void setFileAccessDtos(List<FileAccessDTO2> fileAccessDtos) {
        this.fileAccessDtos = fileAccessDtos;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileAccessRequest2 fileAccessRequest = (FileAccessRequest2) o;
        // Element-wise, order-sensitive comparison using FileAccessDTO2.equals: [a, b] and [b, a]
        // differ.
        return Objects.equals(this.fileAccessDtos, fileAccessRequest.fileAccessDtos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileAccessDtos);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("class FileAccessRequest2 {\n");
        
        builder.append("    fileAccessDtos: ").append(toIndentedString(fileAccessDtos)).append("\n");
        builder.append("}");
        return builder.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        // Each element's multi-line text is indented four spaces inside the list's single-line
        // brackets.
        return o.toString().replace("\n", "\n    ");
    }
}
