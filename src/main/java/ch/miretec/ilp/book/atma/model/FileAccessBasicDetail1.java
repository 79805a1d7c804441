/*
 * Holds one per-file result of a basic file access call: a result status, the file description it
 * concerns, and a string URL that carries an access token for that file. Gson maps each field to
 * its snake_case JSON key through @SerializedName, and the Swagger annotations only document the
 * model. Values are set through the chaining methods or the plain setters and read through the
 * getters. equals, hashCode and toString all work over the same three fields, so they stay
 * consistent with each other.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Detail for basic file request having the absolute path with access token")
public class FileAccessBasicDetail1 {

    /**
     * Stays null until set; the required flag on its getter is documentation only, and nothing in
     * this class checks it.
     */
    @SerializedName("detail_result_response")
    private DetailResultResponse1 detailResultResponse = null;

    @SerializedName("file_access_basic_dto")
    private FileAccessBasicDTO1 fileAccessBasicDto = null;

    @SerializedName("file_path_token_url")
    private String filePathTokenUrl = null;



    /**
     * Returns this so calls can chain, e.g. new
     * FileAccessBasicDetail1().detailResultResponse(r).filePathTokenUrl(u) sets two fields in one
     * expression.
     */
    public FileAccessBasicDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
        return this;
    }

    
    @ApiModelProperty(required = true, value = "")
    public DetailResultResponse1 getDetailResultResponse() {
        return detailResultResponse;
    }

    public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
    }


    public FileAccessBasicDetail1 fileAccessBasicDto(FileAccessBasicDTO1 fileAccessBasicDto) {
        this.fileAccessBasicDto = fileAccessBasicDto;
        return this;
    }

    
    @ApiModelProperty(required = true, value = "")
    public FileAccessBasicDTO1 getFileAccessBasicDto() {
        return fileAccessBasicDto;
    }

    public void setFileAccessBasicDto(FileAccessBasicDTO1 fileAccessBasicDto) {
        this.fileAccessBasicDto = fileAccessBasicDto;
    }


    public FileAccessBasicDetail1 filePathTokenUrl(String filePathTokenUrl) {
        this.filePathTokenUrl = filePathTokenUrl;
        return this;
    }

    
    @ApiModelProperty(example = "https://s3.files.example/assets/course/abc1/issue/2/dummy.img?token=281njfl8lqnnn1928nnvmmvlsa9", required = true, value = "")
    public String getFilePathTokenUrl() {
        return filePathTokenUrl;
    }

    public void setFilePathTokenUrl(String filePathTokenUrl) {
        this.filePathTokenUrl = filePathTokenUrl;
    }



    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance never equals a
        // subclass instance, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileAccessBasicDetail1 fileAccessBasicDetail = (FileAccessBasicDetail1) o;
        // Objects.equals treats two null fields as equal, so two fresh instances with nothing set
        // compare equal.
        return Objects.equals(detailResultResponse, fileAccessBasicDetail.detailResultResponse) &&
        Objects.equals(fileAccessBasicDto, fileAccessBasicDetail.fileAccessBasicDto) &&
        Objects.equals(filePathTokenUrl, fileAccessBasicDetail.filePathTokenUrl);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects get equal hash codes as
        // hash-based collections require.
        return Objects.hash(detailResultResponse, fileAccessBasicDto, filePathTokenUrl);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class FileAccessBasicDetail1 {\n");
        
        // Nested values go through toIndentedString so that their own line breaks stay indented
        // under this field's label.
        sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
        sb.append("    fileAccessBasicDto: ").append(toIndentedString(fileAccessBasicDto)).append("\n");
        sb.append("    filePathTokenUrl: ").append(toIndentedString(filePathTokenUrl)).append("\n");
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
        // For example, a nested value printing as "class X {\n    a: 1\n}" becomes "class X {\n
        // a: 1\n    }", which lines it up inside this object's block.
        return o.toString().replace("\n", "\n    ");
    }


    public String getLocalizableCode(){
        return null;
    }
}
