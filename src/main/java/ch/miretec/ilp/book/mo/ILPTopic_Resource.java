/*
 * Join row linking one ILPTopic to one ILPResource under a generated key; both getters refresh
 * their side through ILPPersistenceManager on every call, while the setters and the two-argument
 * constructor only store references.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ILPTopic_Resource.TABLE_NAME)
public class ILPTopic_Resource {

	private static ILogger logger = ILPLogManager.getLogger(ILPTopic_Resource.class);

	public static final String TABLE_NAME = "Z_TOPIC_RESOURCE";
	public static final String PK_FIELD_NAME = "Z_PK";
	public static final String TOPIC_FK_FIELD_NAME = "Z_TOPICS";
	public static final String RESOURCE_FK_FIELD_NAME = "Z_RESOURCES";

	@DatabaseField(columnName = PK_FIELD_NAME, generatedId = true, index = true)
	private Integer pk;

	/**
	 * Neither foreign field is auto-refreshed, so after a query each holds only its id until a
	 * getter refreshes it.
	 */
	@DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, index = true)
	private ILPTopic topic;

	@DatabaseField(columnName = RESOURCE_FK_FIELD_NAME, foreign = true, index = true)
	private ILPResource resource;

	/**
	 * ORMLite needs this no-argument constructor to build the rows it reads.
	 */
	public ILPTopic_Resource() {
		super();
	}

	public ILPTopic_Resource(ILPTopic topic, ILPResource resource) {
		this.topic = topic;
		this.resource = resource;
	}

	public ILPResource getResource() {
		ILPPersistenceManager.instance().refreshResource(resource);
		return resource;
	}

	public void setResource(final ILPResource resource) {
		this.resource = resource;
	}

	public ILPTopic getTopic() {
		ILPPersistenceManager.instance().refreshTopic(topic);
		return topic;
	}

	public void setTopic(final ILPTopic topic) {
		this.topic = topic;
	}

}
