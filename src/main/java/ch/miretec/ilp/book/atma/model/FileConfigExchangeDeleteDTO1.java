/*
 * Names one exchange file config to delete by two strings, which Gson writes as "dto_id" and
 * "file_reference".
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * One exchange file config to delete.
 */
@ApiModel(description = "One exchange file config to delete.")
public class FileConfigExchangeDeleteDTO1 {
	@SerializedName("dto_id")
	private String dtoId = null;

	@SerializedName("file_reference")
	private String fileReference = null;

	/**
	 * Fluent form of setDtoId: it returns this so calls chain, e.g. new
	 * FileConfigExchangeDeleteDTO1().dtoId("a") yields an object with dtoId "a".
	 */
	public FileConfigExchangeDeleteDTO1 dtoId(String dtoId) {
		this.dtoId = dtoId;
		return this;
	}

	public String getDtoId() {
		return dtoId;
	}

	public void setDtoId(String dtoId) {
		this.dtoId = dtoId;
	}

	public String getFileReference() {
		return fileReference;
	}

	public void setFileReference(String fileReference) {
		this.fileReference = fileReference;
	}

	@Override
	public String toString() {
		return "FileConfigExchangeDeleteDTO1 {dtoId=" + dtoId + ", fileReference=" + fileReference + "}";
	}
}
