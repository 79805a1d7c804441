/*
 * Carries the exchange file configs to delete as a list of FileConfigExchangeDeleteDTO1, which
 * Gson serializes under "file_config_exchange_delete_dtos".
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Exchange file configs to delete.
 */
@ApiModel(description = "Exchange file configs to delete.")
public class FileConfigExchangeDeleteRequest1 {
	@SerializedName("file_config_exchange_delete_dtos")
	private List<FileConfigExchangeDeleteDTO1> fileConfigExchangeDeleteDtos = null;

	public List<FileConfigExchangeDeleteDTO1> getFileConfigExchangeDeleteDtos() {
		return fileConfigExchangeDeleteDtos;
	}

	/**
	 * Stores the caller's list itself, so adding to it afterwards changes what this request holds;
	 * a null list stays null.
	 */
	public void setFileConfigExchangeDeleteDtos(List<FileConfigExchangeDeleteDTO1> fileConfigExchangeDeleteDtos) {
		this.fileConfigExchangeDeleteDtos = fileConfigExchangeDeleteDtos;
	}

	@Override
	public String toString() {
		return "FileConfigExchangeDeleteRequest1 {fileConfigExchangeDeleteDtos=" + fileConfigExchangeDeleteDtos + "}";
	}
}
