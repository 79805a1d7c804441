/*
 * Holds the four values of one file request, each written and read by Gson under its snake_case
 * key; every field starts as null and stays null until it is set or its key is read.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * One file asked for with the basic key (version 2).
 */
@ApiModel(description = "One file asked for with the basic key (version 2).")
public class FileAccessBasicDTO2 {
	@SerializedName("dto_id")
	private String dtoId = null;

	@SerializedName("file_reference")
	private String fileReference = null;

	/**
	 * A boxed Integer, so a request or reply without "version" keeps null here instead of 0.
	 */
	@SerializedName("version")
	private Integer version = null;

	@SerializedName("asset_stage")
	private String assetStage = null;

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

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getAssetStage() {
		return assetStage;
	}

	public void setAssetStage(String assetStage) {
		this.assetStage = assetStage;
	}

	@Override
	public String toString() {
		// A field that was never set prints as the text "null".
		return "FileAccessBasicDTO2 {dtoId=" + dtoId + ", fileReference=" + fileReference + ", version=" + version + ", assetStage=" + assetStage + "}";
	}
}
