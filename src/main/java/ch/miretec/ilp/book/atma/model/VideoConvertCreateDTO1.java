/*
 * Describes one video conversion job: a correlation id, an input file location and an output
 * folder location, each a string under a snake_case JSON key. The fluent methods and the setters
 * write the same fields, and the fluent ones return the instance for chaining.
 * VideoConvertCreateRequest1 holds a list of these, and VideoConvertCreateDetail1 nests one, so
 * the equality and text form defined here decide how those containers compare and print.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Request object for creating a new conversion job on aws media convert.")
public class VideoConvertCreateDTO1 {

    /**
     * The only one of the three fields not marked required in the API model.
     */
    @SerializedName("dto_id")
    private String dtoId = null;

    /**
     * Stored exactly as given; nothing here checks that the text is a well-formed location or that
     * the file exists.
     */
    @SerializedName("video_input_file")
    private String videoInputFile = null;

    /**
     * No relation to the input location is checked, so both fields may even hold the same text.
     */
    @SerializedName("video_output_folder")
    private String videoOutputFolder = null;

    /**
     * Returns this so a job can be described in one expression, for example new
     * VideoConvertCreateDTO1().dtoId(id).videoInputFile(in).videoOutputFolder(out).
     */
    public VideoConvertCreateDTO1 dtoId(String dtoId) {
        this.dtoId = dtoId;
        return this;
    }

    /**
     * DTO identifier to correlate
     *
     * @return dtoId
     **/
    @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
    public String getDtoId() {
        return dtoId;
    }

    public void setDtoId(String dtoId) {
        this.dtoId = dtoId;
    }

    public VideoConvertCreateDTO1 videoInputFile(String videoInputFile) {
        this.videoInputFile = videoInputFile;
        return this;
    }

    /**
     * Link to the input file on S3.
     *
     * @return videoInputFile
     **/
    @ApiModelProperty(example = "s3://example-bucket/users/eu-west-1:00000000-0000-0000-0000-000000000000/assetConvert/BEO/beook-007-D/BEO05/beook-007-D/file.mp4", required = true, value = "Link to the input file on S3.")
    public String getVideoInputFile() {
        return videoInputFile;
    }

    public void setVideoInputFile(String videoInputFile) {
        this.videoInputFile = videoInputFile;
    }

    public VideoConvertCreateDTO1 videoOutputFolder(String videoOutputFolder) {
        this.videoOutputFolder = videoOutputFolder;
        return this;
    }

    /**
     * Link to the output folder on S3.
     *
     * @return videoOutputFolder
     **/
    @ApiModelProperty(example = "s3://example-bucket/users/eu-west-1:00000000-0000-0000-0000-000000000000/assetExchange/BEO/beook-007-D/BEO05/beook-007-D/", required = true, value = "Link to the output folder on S3.")
    public String getVideoOutputFolder() {
        return videoOutputFolder;
    }

    public void setVideoOutputFolder(String videoOutputFolder) {
        this.videoOutputFolder = videoOutputFolder;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is needed, so subclass instances are never equal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VideoConvertCreateDTO1 videoConvertCreate = (VideoConvertCreateDTO1) o;
        // All three fields are compared, so two jobs with the same input and output but different
        // dtoId values are unequal.
        return Objects.equals(this.dtoId, videoConvertCreate.dtoId) && Objects.equals(this.videoInputFile, videoConvertCreate.videoInputFile) && Objects.equals(this.videoOutputFolder, videoConvertCreate.videoOutputFolder);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal jobs always produce the same hash code.
        return Objects.hash(dtoId, videoInputFile, videoOutputFolder);
    }


    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("class VideoConvertCreateDTO1 {\n");

        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    videoInputFile: ").append(toIndentedString(videoInputFile)).append("\n");
        sb.append("    videoOutputFolder: ").append(toIndentedString(videoOutputFolder)).append("\n");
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
        // Indents each continuation line by four spaces; the plain string fields here give a
        // single line unless they themselves contain newlines.
        return o.toString().replace("\n", "\n    ");
    }
}
