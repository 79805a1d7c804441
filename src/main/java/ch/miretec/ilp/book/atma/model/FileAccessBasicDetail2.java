/*
 * Models one per-file entry of a basic file access result, pairing a result status with the file
 * description it belongs to and a URL string that carries an access token. Gson binds the three
 * fields to snake_case JSON keys via @SerializedName, while the Swagger annotations only describe
 * the model for documentation. Callers fill it through chaining methods or setters. equals,
 * hashCode and toString are all built from the same three fields.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Detail for basic file request having the absolute path with access token")
public class FileAccessBasicDetail2 {

    /**
     * Null until assigned; marking the getter as required documents the API contract but is not
     * checked anywhere in this class.
     */
    @SerializedName("detail_result_response")
    private DetailResultResponse1 detailResultResponse = null;

    @SerializedName("file_access_basic_dto")
    private FileAccessBasicDTO2 fileAccessBasicDto = null;

    @SerializedName("file_path_token_url")
    private String filePathTokenUrl = null;



    /**
     * Returns this, so setters can be chained in a single builder-style expression.
     */
    public FileAccessBasicDetail2 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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


    public FileAccessBasicDetail2 fileAccessBasicDto(FileAccessBasicDTO2 fileAccessBasicDto) {
        this.fileAccessBasicDto = fileAccessBasicDto;
        return this;
    }

    
    @ApiModelProperty(required = true, value = "")
    public FileAccessBasicDTO2 getFileAccessBasicDto() {
        return fileAccessBasicDto;
    }

    public void setFileAccessBasicDto(FileAccessBasicDTO2 fileAccessBasicDto) {
        this.fileAccessBasicDto = fileAccessBasicDto;
    }


    public FileAccessBasicDetail2 filePathTokenUrl(String filePathTokenUrl) {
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
        // Using getClass means subclass instances never compare equal to this class, which keeps
        // the relation symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileAccessBasicDetail2 fileAccessBasicDetail = (FileAccessBasicDetail2) o;
        // Each field is compared with Objects.equals, which is null-safe, so unset fields on both
        // sides count as a match.
        return Objects.equals(detailResultResponse, fileAccessBasicDetail.detailResultResponse) &&
        Objects.equals(fileAccessBasicDto, fileAccessBasicDetail.fileAccessBasicDto) &&
        Objects.equals(filePathTokenUrl, fileAccessBasicDetail.filePathTokenUrl);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so any two equal instances produce the same hash code.
        return Objects.hash(detailResultResponse, fileAccessBasicDto, filePathTokenUrl);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class FileAccessBasicDetail2 {\n");
        
        // Each value is passed through toIndentedString so that multi-line nested output keeps its
        // indentation.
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
        // Every newline gains four spaces after it, e.g. "a\nb" becomes "a\n    b", while the
        // first line is left untouched.
        return o.toString().replace("\n", "\n    ");
    }

}
