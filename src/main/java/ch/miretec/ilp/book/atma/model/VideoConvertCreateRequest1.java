/*
 * Wraps a batch of conversion job descriptions sent together as one request under the
 * video_convert_create_dtos key. The list starts empty instead of null, so items can be added at
 * once, and a request that is never filled reports an empty list.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VideoConvertCreateRequest1 {
    /**
     * Starts as an empty ArrayList. Unlike the response classes, the add method does not create
     * the list on demand and relies on this initial value.
     */
    @SerializedName("video_convert_create_dtos")
    private List<VideoConvertCreateDTO1> videoConvertCreateDtos = new ArrayList<>();

    public VideoConvertCreateRequest1 videoConvertCreateDtos(List<VideoConvertCreateDTO1> videoConvertCreateDtos) {
        this.videoConvertCreateDtos = videoConvertCreateDtos;
        return this;
    }

    /**
     * Appends to whatever list is stored at the time. After videoConvertCreateDtos(null) or
     * setVideoConvertCreateDtos(null), this call throws NullPointerException, and after an
     * immutable list such as List.of() is passed in, it throws UnsupportedOperationException.
     */
    public VideoConvertCreateRequest1 addVideoConvertCreateDtosItem(VideoConvertCreateDTO1 videoConvertCreateDtosItem) {
        this.videoConvertCreateDtos.add(videoConvertCreateDtosItem);
        return this;
    }

    /**
     * Get videoConvertCreateDtos
     *
     * @return videoConvertCreateDtos
     **/
    @ApiModelProperty(required = true, value = "")
    public List<VideoConvertCreateDTO1> getVideoConvertCreateDtos() {
        return videoConvertCreateDtos;
    }

    public void setVideoConvertCreateDtos(List<VideoConvertCreateDTO1> videoConvertCreateDtos) {
        this.videoConvertCreateDtos = videoConvertCreateDtos;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VideoConvertCreateRequest1 videoConvertCreateRequest = (VideoConvertCreateRequest1) o;
        // List equality depends on order, so the same jobs in a different order make two requests
        // unequal.
        return Objects.equals(this.videoConvertCreateDtos, videoConvertCreateRequest.videoConvertCreateDtos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(videoConvertCreateDtos);
    }


    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("class VideoConvertCreateRequest1 {\n");

        // The list's own toString gives the form [a, b], and toIndentedString then indents each
        // element's multi-line text.
        sb.append("    videoConvertCreateDtos: ").append(toIndentedString(videoConvertCreateDtos)).append("\n");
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
