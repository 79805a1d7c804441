/*
 * Bundles one FileAccessDTO2 request entry with a result object and a URL string into a mutable
 * bean that Gson maps under snake_case keys. Each of the three fields has a getter, a setter and a
 * fluent method that returns this. equals, hashCode and toString cover all three fields and
 * delegate to the nested objects. The nested DTO's multi-line text is indented under its label.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/** Detail for the absolute path with access token. */
@ApiModel(description = "Detail for the absolute path with access token")
public class FileAccessDetail2 {

    /**
     * The result type is the same DetailResultResponse1 used by FileAccessDetail1; only the nested
     * DTO type differs between the two classes.
     */
    @SerializedName("detail_result_response")
    private DetailResultResponse1 detailResultResponse = null;

    /**
     * Stored by reference: setFileAccessDto and fileAccessDto keep the caller's instance, so later
     * edits to it are visible through this object.
     */
    @SerializedName("file_access_dto")
    private FileAccessDTO2 fileAccessDto = null;

    /**
     * A plain String that is neither parsed nor checked as a URL here.
     */
    @SerializedName("file_path_token_url")
    private String filePathTokenUrl = null;

    /**
     * Get detailResultResponse
     *
     * @return detailResultResponse
     */
    @ApiModelProperty(required = true, value = "")
    public DetailResultResponse1 getDetailResultResponse() {
        return detailResultResponse;
    }

    public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
    }

    /**
     * Returns this instance so setters can chain on one object.
     */
    public FileAccessDetail2 detailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
        return this;
    }

    /**
     * Get fileAccessDto
     *
     * @return fileAccessDto
     */
    @ApiModelProperty(required = true, value = "")
    public FileAccessDTO2 getFileAccessDto() {
        return fileAccessDto;
    }

    public void setFileAccessDto(FileAccessDTO2 fileAccessDto) {
        this.fileAccessDto = fileAccessDto;
    }

    public FileAccessDetail2 fileAccessDto(FileAccessDTO2 fileAccessDto) {
        this.fileAccessDto = fileAccessDto;
        return this;
    }

    /**
     * Get filePathTokenUrl
     *
     * @return filePathTokenUrl
     */
    @ApiModelProperty(
            example = "https://s3.assets.example/assets/course/abc1/issue/2/dummy.img?token=281njfl8lqnnn1928nnvmmvlsa9",
            required = true,
            value = "")
    public String getFilePathTokenUrl() {
        return filePathTokenUrl;
    }

    public void setFilePathTokenUrl(String filePathTokenUrl) {
        this.filePathTokenUrl = filePathTokenUrl;
    }

    public FileAccessDetail2 filePathTokenUrl(String filePathTokenUrl) {
        this.filePathTokenUrl = filePathTokenUrl;
        return this;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileAccessDetail2 result = (FileAccessDetail2) o;
        // Objects.equals hands nested comparison to the nested types, so for fileAccessDto the
        // nine FileAccessDTO2 fields, assetType included, must all match.
        return !(!Objects.equals(detailResultResponse, result.detailResultResponse)
                || !Objects.equals(fileAccessDto, result.fileAccessDto)
                || !Objects.equals(filePathTokenUrl, result.filePathTokenUrl));
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping the hashCode contract with nested objects'
        // hash codes.
        return Objects.hash(detailResultResponse, fileAccessDto, filePathTokenUrl);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("class FileAccessDetail2 {\n");

        builder.append("    detailResultResponse: ")
                .append(toIndentedString(detailResultResponse))
                .append("\n");
        // FileAccessDTO2's output is re-indented, so its field lines sit eight spaces in and its
        // assetType shows the wire string.
        builder.append("    fileAccessDto: ").append(toIndentedString(fileAccessDto)).append("\n");
        builder.append("    filePathTokenUrl: ")
                .append(toIndentedString(filePathTokenUrl))
                .append("\n");
        builder.append("}");
        return builder.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces (except the first
     * line).
     */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
