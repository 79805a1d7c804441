/*
 * Pairs the result of handling one conversion job with the job data it refers to, so that a
 * response can report an outcome for each job separately. It nests a DetailResultResponse1 and a
 * VideoConvertCreateDTO1 under snake_case JSON keys, and VideoConvertCreateResponse1 keeps a list
 * of these. toString prints both nested objects, indented, inside its own braces.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Detail for creating a converison job.")
public class VideoConvertCreateDetail1 {

    /**
     * Both fields are required in the API model but start as null, so a newly built detail prints
     * and compares with null parts until they are set.
     */
    @SerializedName("detail_result_response")
    private DetailResultResponse1 detailResultResponse = null;

    @SerializedName("video_convert_create")
    private VideoConvertCreateDTO1 videoConvertCreate = null;

    public VideoConvertCreateDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
        return this;
    }

    /**
     * Get detailResultResponse
     *
     * @return detailResultResponse
     **/
    @ApiModelProperty(required = true, value = "")
    public DetailResultResponse1 getDetailResultResponse() {
        return detailResultResponse;
    }

    public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
    }

    /**
     * Stores the given reference, so later changes made to that DTO object also show up through
     * this detail.
     */
    public VideoConvertCreateDetail1 videoConvertCreate(VideoConvertCreateDTO1 videoConvertCreate) {
        this.videoConvertCreate = videoConvertCreate;
        return this;
    }

    /**
     * Get videoConvertCreate
     *
     * @return videoConvertCreate
     **/
    @ApiModelProperty(required = true, value = "")
    public VideoConvertCreateDTO1 getVideoConvertCreate() {
        return videoConvertCreate;
    }

    public void setVideoConvertCreate(VideoConvertCreateDTO1 videoConvertCreate) {
        this.videoConvertCreate = videoConvertCreate;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match only; subclass instances are never equal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VideoConvertCreateDetail1 videoConvertCreateDetail = (VideoConvertCreateDetail1) o;
        // Delegates to the nested objects' own equals; for VideoConvertCreateDTO1 that compares
        // all three of its fields.
        return Objects.equals(this.detailResultResponse, videoConvertCreateDetail.detailResultResponse) && Objects.equals(this.videoConvertCreate, videoConvertCreateDetail.videoConvertCreate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(detailResultResponse, videoConvertCreate);
    }


    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("class VideoConvertCreateDetail1 {\n");

        // The nested object's multi-line text passes through toIndentedString, so its closing
        // brace lines up four spaces in.
        sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
        sb.append("    videoConvertCreate: ").append(toIndentedString(videoConvertCreate)).append("\n");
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
