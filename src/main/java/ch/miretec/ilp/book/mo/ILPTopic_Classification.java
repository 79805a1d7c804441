/*
 * Join row linking one ILPTopic to one ILPClassification under a generated key, refreshing each
 * side as it is read.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ILPTopic_Classification.TABLE_NAME)
public class ILPTopic_Classification {

	private static ILogger logger = ILPLogManager.getLogger(ILPTopic_Classification.class);

	public static final String TABLE_NAME = "Z_4TOPICS";
	public static final String PK_ID_FIELD_NAME = "Z_PK";
	public static final String TOPIC_FK_FIELD_NAME = "Z_13TOPICS";
	public static final String CLASSIFICATION_FK_FIELD_NAME = "Z_4CLASSIFICATIONS";

	@DatabaseField(columnName = PK_ID_FIELD_NAME, generatedId = true, index = true)
	Integer pk;

	/**
	 * Not auto-refreshed, so after a query the referenced object has only its id set until it is
	 * refreshed.
	 */
	@DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, index = true)
	ILPTopic topic;

	@DatabaseField(columnName = CLASSIFICATION_FK_FIELD_NAME, foreign = true, index = true)
	ILPClassification classification;

	public ILPTopic getTopic() {
		// A null title is taken as the sign that the topic is not loaded yet, so a loaded topic is
		// not refreshed again; getClassification refreshes on every call instead.
		if (topic != null && topic.getTitle() == null) {
			ILPPersistenceManager.instance().refreshTopic(this.topic);
		}
		return topic;
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	public ILPClassification getClassification() {
		ILPPersistenceManager.instance().refreshClassification(classification);
		return classification;
	}

	public void setClassification(ILPClassification classification) {
		this.classification = classification;
	}

	/**
	 * Package-private no-argument constructor that ORMLite uses to build the rows it reads.
	 */
	ILPTopic_Classification() {
	}

	public ILPTopic_Classification(ILPTopic topic, ILPClassification classification) {
		super();
		this.topic = topic;
		this.classification = classification;
	}

}
