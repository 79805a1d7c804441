/*
 * Models one topic mapping in a migration and turns it into a "topic" XML element. The constructor
 * records the source topic, its issue and a uniqueness flag, and a target topic can be attached
 * later. createMappingXMLElement combines them. Source values appear only when non-blank, and the
 * target id, reference and title are always written. A pair of order attributes is added only when
 * the source has an order, no reference, and the flag is false.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPTopic;

public class ILPMigrationMappingTopic extends ILPMigrationMapping
{
	public static final String MIGRATION_ELEMENT_NAME_TOPIC = "topic";
	public static final String MIGRATION_ATTRIBUTE_NAME_SOURCE_TOPIC_ID = "sourceTopicId";
	public static final String MIGRATION_ATTRIBUTE_NAME_SOURCE_TOPIC_REFERENCE = "sourceTopicReference";
	public static final String MIGRATION_ATTRIBUTE_NAME_SOURCE_TOPIC_TITLE = "sourceTopicTitle";
	public static final String MIGRATION_ATTRIBUTE_NAME_SOURCE_TOPIC_ORDER = "sourceTopicOrder";
	public static final String MIGRATION_ATTRIBUTE_NAME_TARGET_TOPIC_ID = "targetTopicId";
	public static final String MIGRATION_ATTRIBUTE_NAME_TARGET_TOPIC_REFERENCE = "targetTopicReference";
	public static final String MIGRATION_ATTRIBUTE_NAME_TARGET_TOPIC_TITLE = "targetTopicTitle";
	public static final String MIGRATION_ATTRIBUTE_NAME_TARGET_TOPIC_ORDER = "targetTopicOrder";
	public static final String MIGRATION_ATTRIBUTE_NAME_TARGET_TOPIC_OCCURRENCE = "targetTopicOccurrence";

	private ILPTopic sourceTopic;
	private ILPTopic targetTopic;
	/**
	 * Set from the constructor's second argument; when true, createMappingXMLElement leaves out
	 * both order attributes.
	 */
	private boolean isUniqueByAccessPathOrTitle;

	/**
	 * A null sourceTopic fails here with a NullPointerException because its issue is read at once.
	 */
	public ILPMigrationMappingTopic(ILPTopic sourceTopic, boolean isUniqueByAccessPathAndTitle)
	{
		setSourceTopic(sourceTopic);
		setSourceIssue(sourceTopic.getIssue());
		setUniqueByAccessPathOrTitle(isUniqueByAccessPathAndTitle);
	}

	@Override
	public GDataXMLElement createMappingXMLElement()
	{
		GDataXMLElement topicElement = new GDataXMLElement(MIGRATION_ELEMENT_NAME_TOPIC);
		// The topic's access path, not a separate id, fills the sourceTopicId attribute; the
		// target side below does the same for targetTopicId.
		String sourceTopicId = getSourceTopic().getAccessPath();
		if(StringHelper.isNotBlank(sourceTopicId))
		{
			topicElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_SOURCE_TOPIC_ID,
					sourceTopicId));
		}
		String sourceTopicReference = getSourceTopic().getReference();
		if(StringHelper.isNotBlank(sourceTopicReference))
		{
			topicElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_SOURCE_TOPIC_REFERENCE,
					sourceTopicReference));
		}
		String sourceTopicTitle = getSourceTopic().getTitle();
		if(StringHelper.isNotBlank(sourceTopicTitle))
		{
			topicElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_SOURCE_TOPIC_TITLE,
					sourceTopicTitle));
		}
		Integer sourceOrder = getSourceTopic().getOrder();
		// Example: order 3, a blank reference and the flag false give hasOrder true and
		// sourceTopicOrder="3". Any non-blank reference, the flag set to true, or a null order
		// turns it off.
		boolean hasOrder = sourceOrder != null && StringHelper.isBlank(sourceTopicReference) && !isUniqueByAccessPathAndTitle();
		if(hasOrder)
		{
			topicElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_SOURCE_TOPIC_ORDER,
					"" + sourceOrder));
		}

		// Target id, reference and title are always present, written as empty strings when there
		// is no target topic or the field is null.
		topicElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_TARGET_TOPIC_ID,
				getTargetTopic() != null && getTargetTopic().getAccessPath() != null ? getTargetTopic().getAccessPath() : ""));
		topicElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_TARGET_TOPIC_REFERENCE,
				getTargetTopic() != null && getTargetTopic().getReference() != null ? getTargetTopic().getReference() : ""));
		topicElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_TARGET_TOPIC_TITLE,
				getTargetTopic() != null && getTargetTopic().getTitle() != null ? getTargetTopic().getTitle() : ""));
		// Reuses hasOrder from the source side, so the two order attributes appear together or not
		// at all; with no target or a null target order, targetTopicOrder is written empty.
		if(hasOrder)
		{
			topicElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_TARGET_TOPIC_ORDER,
					getTargetTopic() != null && getTargetTopic().getOrder() != null ? "" + getTargetTopic().getOrder() : ""));
		}
		return topicElement;
	}

	public ILPTopic getSourceTopic()
	{
		return sourceTopic;
	}

	public void setSourceTopic(ILPTopic sourceTopic)
	{
		this.sourceTopic = sourceTopic;
	}

	public ILPTopic getTargetTopic()
	{
		return targetTopic;
	}

	public void setTargetTopic(ILPTopic targetTopic)
	{
		this.targetTopic = targetTopic;
	}

	@Override
	public String toString()
	{
		return "topicMapping[RELEVANT: "
				+ isRelevantMapping()
				+ ", sourceTopic:"
				+ this.sourceTopic
				+ ", targetTopic: "
				+ this.targetTopic
				+ "]";
	}

	/**
	 * Returns the flag stored by setUniqueByAccessPathOrTitle; the getter and setter use different
	 * names but share one field.
	 */
	public boolean isUniqueByAccessPathAndTitle()
	{
		return this.isUniqueByAccessPathOrTitle;
	}

	public void setUniqueByAccessPathOrTitle(boolean isUniqueByAccessPathOrTitle)
	{
		this.isUniqueByAccessPathOrTitle = isUniqueByAccessPathOrTitle;
	}
}
