/*
 * Carries a basic file access request: the list of file descriptions to resolve, plus a key and
 * secret pair that the Swagger metadata labels as app credentials. Gson binds the fields to
 * snake_case JSON keys via @SerializedName. The list starts out empty and is shared by reference
 * through its getter and setters, so addFileAccessBasicDtosItem appends to whatever list the
 * object currently holds. equals, hashCode and toString cover the list and both strings.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileAccessBasicRequest1  {

    @SerializedName("file_access_basic_dtos")
    private List<FileAccessBasicDTO1> fileAccessBasicDtos = new ArrayList<FileAccessBasicDTO1>();

    @SerializedName("basic_key")
    private String basicKey = null;

    @SerializedName("basic_secret")
    private String basicSecret = null;



    /**
     * Stores the caller's list itself rather than a copy, so later changes made through either
     * reference are seen by both.
     */
    public FileAccessBasicRequest1 fileAccessBasicDtos(List<FileAccessBasicDTO1> fileAccessBasicDtos) {
        this.fileAccessBasicDtos = fileAccessBasicDtos;
        return this;
    }

    public FileAccessBasicRequest1 addFileAccessBasicDtosItem(FileAccessBasicDTO1 fileAccessBasicDtosItem) {
        // If a setter has replaced the list with null, this add throws NullPointerException,
        // because no list is created lazily here.
        this.fileAccessBasicDtos.add(fileAccessBasicDtosItem);
        return this;
    }

    
    @ApiModelProperty(required = true, value = "")
    public List<FileAccessBasicDTO1> getFileAccessBasicDtos() {
        // Returns the live list, so mutating the result changes this request.
        return fileAccessBasicDtos;
    }

    public void setFileAccessBasicDtos(List<FileAccessBasicDTO1> fileAccessBasicDtos) {
        this.fileAccessBasicDtos = fileAccessBasicDtos;
    }
    

    public FileAccessBasicRequest1 basicKey(String basicKey) {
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


    public FileAccessBasicRequest1 basicSecret(String basicSecret) {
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
        FileAccessBasicRequest1 fileAccessBasicRequest = (FileAccessBasicRequest1) o;
        // List equality is element by element and in order, so the same DTOs in a different order
        // make two requests unequal.
        return Objects.equals(fileAccessBasicDtos, fileAccessBasicRequest.fileAccessBasicDtos) &&
        Objects.equals(basicKey, fileAccessBasicRequest.basicKey) &&
        Objects.equals(basicSecret, fileAccessBasicRequest.basicSecret);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal requests always hash alike.
        return Objects.hash(fileAccessBasicDtos, basicKey, basicSecret);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class FileAccessBasicRequest1 {\n");
        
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
        // Adds four spaces after each newline, e.g. "x\ny" becomes "x\n    y", so nested output
        // stays indented inside this block.
        return o.toString().replace("\n", "\n    ");
    }

}
