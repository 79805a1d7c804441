/*
 * Persists an image zip descriptor row with two integer version numbers, a file reference and a
 * file path, all of which may be null. ILPIdentityProvider holds one of these as an auto-refreshed
 * foreign field. The class only stores and returns values and holds no logic of its own.
 */
package ch.miretec.ilp.book.mo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ZILPIMAGEZIPDESCRIPTOR")
public class ILPImageZipDescriptor extends AbstractCoreDataModel
{
	/**
	 * Column names are public constants so that query code can use the same strings as the field
	 * mappings.
	 */
	public static final String IMAGES_ZIP_FILE_LATEST_VERSION_FIELD_NAME = "ZIMAGESZIPLATESTVERSION";

	public static final String IMAGES_ZIP_FILE_CURRENT_VERSION_FIELD_NAME = "ZIMAGESZIPCURRENTVERSION";

	public static final String IMAGES_ZIP_FILE_REFERENCE_FIELD_NAME = "ZIMAGESZIPFILEREFERENCE";

	public static final String IMAGES_ZIP_FILE_PATH_FIELD_NAME = "ZIMAGESZIPFILEPATH";

	/**
	 * An Integer rather than an int, so a missing value is stored and read back as null instead of
	 * zero.
	 */
	@DatabaseField(canBeNull = true, columnName = IMAGES_ZIP_FILE_LATEST_VERSION_FIELD_NAME)
	private Integer imagesZipLatestVersion;

	@DatabaseField(canBeNull = true, columnName = IMAGES_ZIP_FILE_CURRENT_VERSION_FIELD_NAME)
	private Integer imagesZipCurrentVersion;

	@DatabaseField(canBeNull = true, columnName = IMAGES_ZIP_FILE_REFERENCE_FIELD_NAME)
	private String imageZipFileReference;

	@DatabaseField(canBeNull = true, columnName = IMAGES_ZIP_FILE_PATH_FIELD_NAME)
	private String imageZipFilePath;

	/**
	 * ORMLite needs this no-argument constructor to create instances when it reads rows.
	 */
	public ILPImageZipDescriptor()
	{
	}

	/**
	 * Sets all four columns in the order latest version, current version, file reference, path.
	 * Any of them may be null, since each column allows it.
	 */
	public ILPImageZipDescriptor(Integer imagesZipLatestVersion, Integer imagesZipCurrentVersion, String imageZipFileReference,
			String imageZipFilePath)
	{
		this.imagesZipLatestVersion = imagesZipLatestVersion;
		this.imagesZipCurrentVersion = imagesZipCurrentVersion;
		this.imageZipFileReference = imageZipFileReference;
		this.imageZipFilePath = imageZipFilePath;
	}

	public Integer getImagesZipLatestVersion()
	{
		return imagesZipLatestVersion;
	}

	public void setImagesZipLatestVersion(Integer imagesZipLatestVersion)
	{
		this.imagesZipLatestVersion = imagesZipLatestVersion;
	}

	public Integer getImagesZipCurrentVersion()
	{
		return imagesZipCurrentVersion;
	}

	public void setImagesZipCurrentVersion(Integer imagesZipCurrentVersion)
	{
		this.imagesZipCurrentVersion = imagesZipCurrentVersion;
	}

	public String getImageZipFileReference()
	{
		return imageZipFileReference;
	}

	public void setImageZipFileReference(String imageZipFileReference)
	{
		this.imageZipFileReference = imageZipFileReference;
	}

	public String getImageZipFilePath()
	{
		return imageZipFilePath;
	}

	public void setImageZipFilePath(String imageZipFilePath)
	{
		this.imageZipFilePath = imageZipFilePath;
	}
}
