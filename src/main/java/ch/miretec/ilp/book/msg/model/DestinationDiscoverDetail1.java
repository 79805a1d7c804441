/*
 * Wraps one entry of a destination discovery result: a per-item result status together with the
 * discovered destination's data. Gson maps them to detail_result_response and
 * destination_discover_detail_dto. The two parts are set independently through fluent or plain
 * setters, and equals, hashCode and toString compare, hash and print both together.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * An item of the array of Destination discover items
 * 
 */
public class DestinationDiscoverDetail1   {
	
	/**
	 * Required is stated only in the API annotation; the field stays null until it is set or read
	 * from JSON.
	 */
	@SerializedName("detail_result_response")
	private DetailResultResponse1 detailResultResponse = null;

	@SerializedName("destination_discover_detail_dto")
	private DestinationDiscoverDetailDTO1 destinationDiscoverDetailDto = null;

	/**
	 * Assigns and returns this, so an item can be built as new
	 * DestinationDiscoverDetail1().detailResultResponse(r).destinationDiscoverDetailDto(d).
	 */
	public DestinationDiscoverDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
		return this;
	}

	/**
	 * Get detailResultResponse
	 * @return detailResultResponse
	 **/
	@ApiModelProperty(required = true, value = "")
	public DetailResultResponse1 getDetailResultResponse() {
		return detailResultResponse;
	}
	public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
	}

	public DestinationDiscoverDetail1 destinationDiscoverDetailDto(DestinationDiscoverDetailDTO1 destinationDiscoverDetailDto) {
		this.destinationDiscoverDetailDto = destinationDiscoverDetailDto;
		return this;
	}

	/**
	 * Get destinationDiscoverDetailDto
	 * @return destinationDiscoverDetailDto
	 **/
	@ApiModelProperty(required = true, value = "")
	public DestinationDiscoverDetailDTO1 getDestinationDiscoverDetailDto() {
		return destinationDiscoverDetailDto;
	}
	public void setDestinationDiscoverDetailDto(DestinationDiscoverDetailDTO1 destinationDiscoverDetailDto) {
		this.destinationDiscoverDetailDto = destinationDiscoverDetailDto;
	}


	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		// The getClass comparison means a subclass instance never equals this type, which keeps
		// equals symmetric.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DestinationDiscoverDetail1 destinationDiscoverDetail1 = (DestinationDiscoverDetail1) o;
		return Objects.equals(this.detailResultResponse, destinationDiscoverDetail1.detailResultResponse) &&
				Objects.equals(this.destinationDiscoverDetailDto, destinationDiscoverDetail1.destinationDiscoverDetailDto);
	}

	@Override
	public int hashCode() {
		return Objects.hash(detailResultResponse, destinationDiscoverDetailDto);
	}


	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DestinationDiscoverDetail1 {\n");

		// Both nested objects go through toIndentedString, so their multi-line output nests under
		// the field labels, and a missing part prints as null.
		sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
		sb.append("    destinationDiscoverDetailDto: ").append(toIndentedString(destinationDiscoverDetailDto)).append("\n");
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
