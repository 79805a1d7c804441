/*
 * Describes one shared object by its sharing type, storage type and location. Gson maps each field
 * to its snake_case key. Both enums are read and written by constant name under Gson's default
 * enum handling.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * A shared object and where it is stored.
 */
@ApiModel(description = "A shared object and where it is stored.")
public class SharingDTO1 {
	/**
	 * Six kinds of shared object. Under Gson's default handling, a name not listed here reads as
	 * null.
	 */
	public enum SharingTypeEnum {
		USERTOPICS, NOTES, ANSWERS, MEDIA, SCENARIOS, PERMISSIONS
	}

	/**
	 * S3 is the only storage type, so any other value the server sends does not map to a constant.
	 */
	public enum StorageTypeEnum {
		S3
	}

	@SerializedName("sharing_type")
	private SharingTypeEnum sharingType = null;

	@SerializedName("storage_type")
	private StorageTypeEnum storageType = null;

	/**
	 * A free string, with no check against the storage type.
	 */
	@SerializedName("location")
	private String location = null;

	public SharingTypeEnum getSharingType() {
		return sharingType;
	}

	public void setSharingType(SharingTypeEnum sharingType) {
		this.sharingType = sharingType;
	}

	public StorageTypeEnum getStorageType() {
		return storageType;
	}

	public void setStorageType(StorageTypeEnum storageType) {
		this.storageType = storageType;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Enum fields print as their constant names, or null if unset.
	 */
	@Override
	public String toString() {
		return "SharingDTO1 {sharingType=" + sharingType + ", storageType=" + storageType + ", location=" + location + "}";
	}
}
