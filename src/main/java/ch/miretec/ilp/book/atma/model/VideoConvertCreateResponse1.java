/*
 * Reports the outcome of a batch conversion request: one request-wide result plus, optionally, one
 * detail entry per job. Its shape mirrors FileExchangeAccessResponse2: a GlobalResultResponse1
 * under global_response and a list of VideoConvertCreateDetail1, created on demand, under
 * video_convert_create_details. The fluent methods and the setters write the same two fields, and
 * equals, hashCode and toString read both.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VideoConvertCreateResponse1 {

    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    /**
     * Stays null until a list is set or the first item is added, so a response carrying only the
     * global result returns null from the getter rather than an empty list.
     */
    @SerializedName("video_convert_create_details")
    private List<VideoConvertCreateDetail1> videoConvertCreateDetails = null;

    public VideoConvertCreateResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

    /**
     * Replaces the whole list and drops any items added before. The given list object is stored as
     * it is, and later add calls append to it.
     */
    public VideoConvertCreateResponse1 videoConvertCreateDetails(List<VideoConvertCreateDetail1> videoConvertCreateDetails) {
        this.videoConvertCreateDetails = videoConvertCreateDetails;
        return this;
    }

    /**
     * Creates an ArrayList on the first call; for example, adding three details to a new response
     * gives a list of size 3 in insertion order, and equals compares in that same order.
     */
    public VideoConvertCreateResponse1 addVideoConvertCreateDetailsItem(VideoConvertCreateDetail1 videoConvertCreateDetailsItem) {
        if (this.videoConvertCreateDetails == null) {
            this.videoConvertCreateDetails = new ArrayList<>();
        }
        this.videoConvertCreateDetails.add(videoConvertCreateDetailsItem);
        return this;
    }

    /**
     * Get videoConvertCreateDetails
     *
     * @return videoConvertCreateDetails
     **/
    @ApiModelProperty(value = "")
    public List<VideoConvertCreateDetail1> getVideoConvertCreateDetails() {
        return videoConvertCreateDetails;
    }

    public void setVideoConvertCreateDetails(List<VideoConvertCreateDetail1> videoConvertCreateDetails) {
        this.videoConvertCreateDetails = videoConvertCreateDetails;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VideoConvertCreateResponse1 videoConvertCreateResponse = (VideoConvertCreateResponse1) o;
        // Two responses that both have a null detail list are equal, but a null list and an empty
        // list make them unequal, because Objects.equals(null, emptyList) is false.
        return Objects.equals(this.globalResponse, videoConvertCreateResponse.globalResponse) && Objects.equals(this.videoConvertCreateDetails, videoConvertCreateResponse.videoConvertCreateDetails);
    }

    @Override
    public int hashCode() {
        // Combines the hashes of the same two fields that equals compares.
        return Objects.hash(globalResponse, videoConvertCreateDetails);
    }


    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("class VideoConvertCreateResponse1 {\n");

        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        sb.append("    videoConvertCreateDetails: ").append(toIndentedString(videoConvertCreateDetails)).append("\n");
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
        // Indents the nested result and each detail's continuation lines by four spaces so they
        // stay inside this object's braces.
        return o.toString().replace("\n", "\n    ");
    }
}
