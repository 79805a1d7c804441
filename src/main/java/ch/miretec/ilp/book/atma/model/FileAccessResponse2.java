/*
 * Same shape and overall result type as FileAccessResponse1, but the list under the same
 * "file_access_details" key holds FileAccessDetail2 entries.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Reply to a licensed file access (version 2).
 */
@ApiModel(description = "Reply to a licensed file access (version 2).")
public class FileAccessResponse2 {
	@SerializedName("global_response")
	private GlobalResultResponse1 globalResponse = null;

	/**
	 * Null when the key is absent; the setter and getter share the caller's list rather than
	 * copying it.
	 */
	@SerializedName("file_access_details")
	private List<FileAccessDetail2> fileAccessDetails = null;

	public GlobalResultResponse1 getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
		this.globalResponse = globalResponse;
	}

	public List<FileAccessDetail2> getFileAccessDetails() {
		return fileAccessDetails;
	}

	public void setFileAccessDetails(List<FileAccessDetail2> fileAccessDetails) {
		this.fileAccessDetails = fileAccessDetails;
	}

	@Override
	public String toString() {
		// The list prints through each element's own toString.
		return "FileAccessResponse2 {globalResponse=" + globalResponse + ", fileAccessDetails=" + fileAccessDetails + "}";
	}
}
