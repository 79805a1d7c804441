/*
 * Represents a basic file access request made up of a list of file descriptions plus a key and
 * secret that the Swagger metadata describes as app credentials. @SerializedName ties each field
 * to its snake_case JSON key for Gson. The list begins empty and is exposed and replaced by
 * reference, so addFileAccessBasicDtosItem always appends to the list currently held. equals,
 * hashCode and toString are all derived from the list and the two strings.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileAccessBasicRequest2  {

    @SerializedName("file_access_basic_dtos")
    private List<FileAccessBasicDTO2> fileAccessBasicDtos = new ArrayList<FileAccessBasicDTO2>();

    @SerializedName("basic_key")
    private String basicKey = null;

    @SerializedName("basic_secret")
    private String basicSecret = null;



    /**
     * Keeps the passed list as is, without copying, so the caller and this request share the same
     * list.
     */
    public FileAccessBasicRequest2 fileAccessBasicDtos(List<FileAccessBasicDTO2> fileAccessBasicDtos) {
        this.fileAccessBasicDtos = fileAccessBasicDtos;
        return this;
    }

    public FileAccessBasicRequest2 addFileAccessBasicDtosItem(FileAccessBasicDTO2 fileAccessBasicDtosItem) {
        // Throws NullPointerException when the list was set to null beforehand, because this
        // method does not recreate it.
        this.fileAccessBasicDtos.add(fileAccessBasicDtosItem);
        return this;
    }

    
    @ApiModelProperty(required = true, value = "")
    public List<FileAccessBasicDTO2> getFileAccessBasicDtos() {
        // Hands out the internal list itself, not a copy.
        return fileAccessBasicDtos;
    }

    public void setFileAccessBasicDtos(List<FileAccessBasicDTO2> fileAccessBasicDtos) {
        this.fileAccessBasicDtos = fileAccessBasicDtos;
    }
    

    public FileAccessBasicRequest2 basicKey(String basicKey) {
        this.basicKey = basicKey;
        return this;
    }

    
    @ApiModelProperty(example = "YOUR_BASIC_KEY", required = true, value = "Basic key for app credentials validation")
    public String getBasicKey() {
        return basicKey;
    }

    public void setBasicKey(String basicKey) {
        this.basicKey = basicKey;
    }


    public FileAccessBasicRequest2 basicSecret(String basicSecret) {
        this.basicSecret = basicSecret;
        return this;
    }

    
    @ApiModelProperty(example = "12345", required = true, value = "A basic secret")
    public String getBasicSecret() {
        return basicSecret;
    }

    public void setBasicSecret(String basicSecret) {
        this.basicSecret = basicSecret;
    }


   

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileAccessBasicRequest2 fileAccessBasicRequest = (FileAccessBasicRequest2) o;
        // Two requests match only when their lists hold equal items in the same order and both
        // strings match, with nulls counted as equal.
        return Objects.equals(fileAccessBasicDtos, fileAccessBasicRequest.fileAccessBasicDtos) &&
        Objects.equals(basicKey, fileAccessBasicRequest.basicKey) &&
        Objects.equals(basicSecret, fileAccessBasicRequest.basicSecret);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, which keeps the two methods consistent.
        return Objects.hash(fileAccessBasicDtos, basicKey, basicSecret);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class FileAccessBasicRequest2 {\n");
        
        sb.append("    fileAccessBasicDtos: ").append(toIndentedString(fileAccessBasicDtos)).append("\n");
        sb.append("    basicKey: ").append(toIndentedString(basicKey)).append("\n");
        sb.append("    basicSecret: ").append(toIndentedString(basicSecret)).append("\n");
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
        // For example, "p\nq" turns into "p\n    q"; only lines after the first are shifted.
        return o.toString().replace("\n", "\n    ");
    }

}
