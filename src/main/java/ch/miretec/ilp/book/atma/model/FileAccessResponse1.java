/*
 * Carries the reply to a file access as Gson reads it: one overall result under "global_response"
 * and the per-file entries in the "file_access_details" list.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Reply to a licensed file access: tokenized URLs per file.
 */
@ApiModel(description = "Reply to a licensed file access: tokenized URLs per file.")
public class FileAccessResponse1 {
	@SerializedName("global_response")
	private GlobalResultResponse1 globalResponse = null;

	/**
	 * Null when the reply has no "file_access_details" key; the getter returns this stored list
	 * itself, so a caller's changes to it show up in this object.
	 */
	@SerializedName("file_access_details")
	private List<FileAccessDetail1> fileAccessDetails = null;

	public GlobalResultResponse1 getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
		this.globalResponse = globalResponse;
	}

	public List<FileAccessDetail1> getFileAccessDetails() {
		return fileAccessDetails;
	}

	public void setFileAccessDetails(List<FileAccessDetail1> fileAccessDetails) {
		this.fileAccessDetails = fileAccessDetails;
	}

	@Override
	public String toString() {
		return "FileAccessResponse1 {globalResponse=" + globalResponse + ", fileAccessDetails=" + fileAccessDetails + "}";
	}
}
