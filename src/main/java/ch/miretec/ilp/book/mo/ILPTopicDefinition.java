/*
 * Maps one row of the topic definition table through ORMLite. The row holds a unique, non-null
 * file reference, the file's size and date, a relative path, an author id and a loaded flag, plus
 * required links to a topic product and a topic type definition. Topics and resources that point
 * back at this row arrive as ORMLite foreign collections, filled when the object is read through
 * its DAO. getTopicProduct refreshes the parent product on each call, and getLocalFilePath turns
 * the file reference into a file under the workspace folder.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import org.joda.time.DateTime;

@DatabaseTable(tableName = ILPTopicDefinition.TABLE_NAME)
public class ILPTopicDefinition extends ILPAbstractDefinition {

	private static ILogger logger = ILPLogManager.getLogger(ILPTopicDefinition.class);

	public static final String TABLE_NAME = "ZILPTOPICDEFINITION";
	public static final String FILE_REFERENCE_FIELD_NAME = "ZFILEREFERENCE";
	public static final String FILE_SIZE_BYTES_FIELD_NAME = "ZFILESIZEBYTES";
	public static final String FILE_DATE_FIELD_NAME = "ZFILEDATE";
	public static final String TOPIC_PRODUCT_FK_FIELD_NAME = "ZTOPICPRODUCT";
	public static final String TOPIC_TYPE_DEFINITION_FK_FIELD_NAME = "ZTOPICTYPEDEFINITION";
	public static final String RELATIVE_FILEPATH_FIELD_NAME = "ZRELATIVEFILEPATH";
	public static final String AUTHORID_FIELD_NAME = "ZAUTHORID";
	public static final String CONTENT_LOADED_FIELD_NAME = "ZCONTENTLOADED";

	/**
	 * ORMLite fills this with the rows whose foreign key points to this definition; on an instance
	 * built with new and never read from the database it stays null until set.
	 */
	@ForeignCollectionField
	private ForeignCollection<ILPTopic> topics;

	@ForeignCollectionField
	private ForeignCollection<ILPResource> resources;

	@DatabaseField(columnName = AUTHORID_FIELD_NAME)
	private Integer authorId;

	/**
	 * Unique, indexed and non-null, so the database rejects a second definition with the same
	 * reference; getLocalFilePath also uses it as the file name.
	 */
	@DatabaseField(columnName = FILE_REFERENCE_FIELD_NAME, index = true, canBeNull = false, unique = true)
	private String fileReference;

	@DatabaseField(columnName = FILE_SIZE_BYTES_FIELD_NAME)
	private Long fileSizeBytes;

	@DatabaseField(columnName = FILE_DATE_FIELD_NAME, canBeNull = true)
	private DateTime fileDate;

	@DatabaseField(columnName = TOPIC_PRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, canBeNull = false, index = true)
	private ILPTopicProduct topicProduct;

	/**
	 * ILPTopicTypeDefinition keeps its own separate link back to a topic definition, and
	 * maxForeignAutoRefreshLevel of 3 bounds how deep that back-and-forth auto refresh goes when a
	 * row is read.
	 */
	@DatabaseField(columnName = TOPIC_TYPE_DEFINITION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, canBeNull = false)
	private ILPTopicTypeDefinition topicTypeDefinition;

	@DatabaseField(columnName = RELATIVE_FILEPATH_FIELD_NAME, canBeNull = false)
	private String relativeFilePath;

	/**
	 * Starts as FALSE so a freshly built instance already meets the non-null column rule.
	 */
	@DatabaseField(columnName = CONTENT_LOADED_FIELD_NAME, canBeNull = false)
	private Boolean contentLoaded = Boolean.FALSE;

	public ILPTopicDefinition() {
		super();
	}

	public String getRelativeFilePath() {
		return relativeFilePath;
	}

	public void setRelativeFilePath(final String relativeFilePath) {
		this.relativeFilePath = relativeFilePath;
	}

	public Boolean getContentLoaded() {
		return contentLoaded;
	}

	public void setContentLoaded(Boolean contentLoaded) {
		this.contentLoaded = contentLoaded;
	}

	public ILPTopicProduct getTopicProduct() {
		// Refreshes on every call through the persistence manager, not only when the row is first
		// read; the setter does no refresh.
		ILPPersistenceManager.instance().refreshTopicProduct(topicProduct);
		return topicProduct;
	}

	public void setTopicProduct(final ILPTopicProduct topicProduct) {
		this.topicProduct = topicProduct;
	}

	public ForeignCollection<ILPTopic> getTopics() {
		return topics;
	}

	public void setTopics(final ForeignCollection<ILPTopic> topics) {
		this.topics = topics;
	}

	public ForeignCollection<ILPResource> getResources() {
		return resources;
	}

	public void setResources(final ForeignCollection<ILPResource> resources) {
		this.resources = resources;
	}

	public ILPTopicTypeDefinition getTopicTypeDefinition() {
		return topicTypeDefinition;
	}

	public void setTopicTypeDefinition(final ILPTopicTypeDefinition topicTypeDefinition) {
		this.topicTypeDefinition = topicTypeDefinition;
	}

	public String getFileReference() {
		return fileReference;
	}

	public void setFileReference(String fileReference) {
		this.fileReference = fileReference;
	}

	public Long getFileSizeBytes() {
		return fileSizeBytes;
	}

	public void setFileSizeBytes(Long fileSizeBytes) {
		this.fileSizeBytes = fileSizeBytes;
	}

	public DateTime getFileDate() {
		return fileDate;
	}

	public void setFileDate(DateTime fileDate) {
		this.fileDate = fileDate;
	}

	public File getLocalFilePath() {
		// Resolves fileReference under the workspace synch folder and ignores relativeFilePath;
		// with folder /ws/sync and reference abc.zip the result is /ws/sync/abc.zip.
		return new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), getFileReference());
	}

	public Integer getAuthorId() {
		return authorId;
	}

	public void setAuthorId(Integer authorId) {
		this.authorId = authorId;
	}

	@Override
	public String toString() {
		return "ILPTopicDefinition [fileReference=" + fileReference + ", currentVersion=" + getCurrentVersion() + ", latestVersion=" + getLatestVersion() + ", relativeFilePath="
				+ relativeFilePath + "]";
	}

}
