package ch.miretec.ilp.book.syn.ex;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLNode;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.sh.ILPSharingFileWriter;
import ch.miretec.ilp.book.syn.ILPSynchronizer;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Use to export user topics into XML files.
 * 
 */
public class ILPUserTopicExporter extends ILPAbstractModelExporter {

	/** Logger */
	private static ILogger logger = ILPLogManager.getLogger(ILPUserTopicExporter.class);

	/** number of topics exported */
	private int numExports = 0;
	
	/**
	 * Used to export the own user topics
	 * of the given issue and content type
	 * into the given file path.
	 * 
	 * @param issue the issue
	 * @param contentType the content type
	 * @param filePath the file path
	 * @param count the number of changed entries, used for logging
	 */
	public void exportUserTopicsOfIssue_contentType_intoFilePath(ILPIssueDef issue, String contentType, String filePath, long count) {
		// A null issue returns silently, with no warning shown.
		if (issue == null) {
			return;
		}
		
		ILPCourseManager courseManager = ILPCourseManager.instance();
		
		List<ILPTopic> userTopics = null;
		try {
			userTopics = courseManager.prepareFetchedResultsControllerWithOwnUserTopicsOfIssue(issue);
		} catch (PersistenceException e) {
			logger.error("Could not select user topics of issue: " + issue.getIssueId() + " for exporting", e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.synchronize.error");
			return;
		}
		
		if (userTopics.isEmpty()) {
			// no user topics to export
			return;
		}

		GDataXMLElement topicsElement = this.topicsElementForTopics_forGroup_withTransaction(userTopics, null, null);
		this.exportIssue_element_contentType_filePath(issue, topicsElement, contentType, filePath);
		logger.info(String.format(Locale.ENGLISH, "Exported %d (%d changed) %s of issue: %s", this.numExports, count, contentType, issue.getIssueId()));
		
		// end of synchronization, store sync date
		DateTime syncDate = new DateTime();
		this.storeIssue_updateSyncDate(issue, syncDate);

	}
	
	/**
	 * Used to export the given user topic into the given file path.
	 * 
	 * @param topic the user topic
	 * @param filePath the file path
	 */
	public void exportSingleUserTopic(ILPTopic topic, String filePath) {
		// Topics whose userTopic flag is false are rejected silently, the same as null.
		if (topic == null || !topic.isUserTopic()) {
			// entries are only accepted if they are user topics
			return;
		}
		
		// The skip flag is set on this exporter instance and is not reset here. Later exports
		// through the same instance are also affected.
		this.setSkipEncryption(true); // do not encrypt XML files

		// export the given user topic only
		String contentType = ILPSynchronizer.CONTENT_TYPE_USER_TOPICS;
		GDataXMLElement topicsElement = this.topicsElementForTopics_forGroup_withTransaction(Arrays.asList(topic), null, null);
		// Unlike the issue export, a single-topic export does not store a sync date.
		this.exportIssue_element_contentType_filePath(topic.getIssue(), topicsElement, contentType, filePath);

		logger.info("Successfully exported userTopic: " + topic + ", from issue: " + topic.getIssue());
	}

	/**
	 * Creates XML data for
	 * all topics given in <code>topics</code>.
	 * 
	 * @param topics
	 *            the list of topics
	 * @param group
	 *            the sharing group those topics shall belong to
	 * @param transaction
	 *            the sharing transaction
	 * @return root topics element
	 */
	public GDataXMLElement topicsElementForTopics_forGroup_withTransaction(List<ILPTopic> topics, ILPGroup group, ILPSharingTransaction transaction) {
		GDataXMLElement result = GDataXMLNode.elementWithName("topics");
		
		// add timestamp attribute
		result.addAttribute(GDataXMLNode.attributeWithName_stringValue("timestamp", ConverterUtil.formatISOTimestamp(new Date())));
		
		// The count is reset on every call and is instance state. The value logged by the issue
		// export is the count from the most recent call on this exporter.
		this.numExports = 0;
		for (ILPTopic cur : topics) {
			
			GDataXMLElement topicEl = this.topicElementForTopic_forGroup_withTransaction(cur, group, transaction);
			if (topicEl != null) {
				result.addChild(topicEl);
				this.numExports++;
			}
		}
		
		return result;
	}

	/**
	 * Create an XML element for given topic
	 * @param cur the topic
	 * @return the xml element
	 */
	public GDataXMLElement topicElementForTopic_forGroup_withTransaction(ILPTopic cur, ILPGroup group, ILPSharingTransaction transaction) {

		GDataXMLElement result = GDataXMLNode.elementWithName("topic");
		
		result.addAttribute(GDataXMLNode.attributeWithName_stringValue("order", ConverterUtil.convertNumberToString_defaultValue(cur.getOrder(), ""))); // Use empty string if order is null
		result.addAttribute(GDataXMLNode.attributeWithName_stringValue("subOrder", ConverterUtil.convertNumberToString_defaultValue(cur.getSubOrder(), "0"))); // Use "0" String if subOrder is null

		// level
		if (cur.getLevel() != null) {
			// The null default is never used, because level was checked above.
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue("level", ConverterUtil.convertNumberToString_defaultValue(cur.getLevel(), null)));
		}
		
		// type
		if (cur.getType() != null) {
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue("type", ConverterUtil.convertNumberToString_defaultValue(cur.getType(), null)));
		}
		
		// title
		if (cur.getTitle() != null) {
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue("title", cur.getTitle()));
		}
		
		// accessPath
		if (cur.getAccessPath() != null) {
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue("accessPath", cur.getAccessPath()));			
		}
	
		// topicReference
		if (cur.getReference() != null) {
		 	result.addAttribute(GDataXMLNode.attributeWithName_stringValue("topicReference", cur.getReference()));
		}
		
		// userTopic
		if (cur.getUserTopic() != null) {
		 	result.addAttribute(GDataXMLNode.attributeWithName_stringValue("userTopic", ConverterUtil.convertBooleanToString(cur.isUserTopic())));
			// nodeId is only written inside the userTopic branch. A topic whose userTopic flag is
			// null loses its nodeId in the output.
			if(cur.getNodeId()!=null){
				result.addAttribute(GDataXMLNode.attributeWithName_stringValue("nodeId", cur.getNodeId()));
			}
		}
		
		// tag
		if (cur.getTag() != null) {
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue("tag", cur.getTag()));
		}
	
		// With a transaction (sharing), per-user state is left out: access times, bookmark,
		// selection and processed. Only a plain export without a transaction writes these.
		if (transaction == null) {
			
			// lastAccess
			if (cur.getLastAccess() != null) {
				result.addAttribute(GDataXMLNode.attributeWithName_stringValue("lastAccess", ConverterUtil.formatISOTimestamp(cur.getLastAccess())));
			}
			
			// lastUpdate
			if (cur.getLastUpdate() != null) {
				result.addAttribute(GDataXMLNode.attributeWithName_stringValue("lastUpdate", ConverterUtil.formatISOTimestamp(cur.getLastUpdate())));
			}
			
			// bookmarked
			if (cur.getBookmarked() != null) {
				result.addAttribute(GDataXMLNode.attributeWithName_stringValue("bookmarked", ConverterUtil.convertBooleanToString(cur.isBookmarked())));
			}
			
			// selected
			if (cur.getSelected() != null) {
				result.addAttribute(GDataXMLNode.attributeWithName_stringValue("selected", ConverterUtil.convertBooleanToString(cur.isSelected())));
			}
			
			// processed
			if (cur.getProcessed() != null) {
				result.addAttribute(GDataXMLNode.attributeWithName_stringValue("processed", ConverterUtil.convertBooleanToString(cur.isProcessed())));
			}

		}

		// deleted
		if (cur.getTopicDeleted() != null) {
			// deleted is written with or without a transaction, so deletions also reach shared
			// copies.
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue("deleted", ConverterUtil.convertBooleanToString(cur.getTopicDeleted())));
		}

		/** deal with resource as content */
		if (cur.getResource() != null && cur.getResource().getMediaType() != null) {
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue("mediaType", cur.getResource().getMediaType()));
		}
		if (cur.getResource() != null && cur.getResource().getHref() != null) {
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue("href", cur.getResource().getHref()));
		}
		if (cur.getResource() != null && cur.getResource().getData() != null) {
			// The content goes out as CDATA. A topic without data is still exported, only without
			// body text, after a warning.
			result.setTextAsCData(cur.getResource().getDataString());
		} else {
			logger.warn("User topic has no data: " + cur);
		}
		
		// links
		for (ILPLink curLink : cur.getLinks()) {
			GDataXMLElement el = GDataXMLNode.elementWithName("link");
			
			if (curLink.getName() != null) {
				el.addAttribute(GDataXMLNode.attributeWithName_stringValue("name", curLink.getName()));
			}
			if (curLink.getUrl() != null) {
				el.addAttribute(GDataXMLNode.attributeWithName_stringValue("url", curLink.getUrl()));
			}
			if (curLink.getFileReference() != null) {
				el.addAttribute(GDataXMLNode.attributeWithName_stringValue("fileReference", curLink.getFileReference()));
			}
			if (curLink.getMimeType() != null) {
				el.addAttribute(GDataXMLNode.attributeWithName_stringValue("mimeType", curLink.getMimeType()));
			}
			if (curLink.getLocalStoreItemKey() != null) {
				el.addAttribute(GDataXMLNode.attributeWithName_stringValue("localStoreItemKey", curLink.getLocalStoreItemKey()));
			}
			
			// type and creationDate are always present; type is an empty string when there is no
			// code.
			el.addAttribute(GDataXMLNode.attributeWithName_stringValue("type", ConverterUtil.convertNumberToString_defaultValue(curLink.getTypeCode(), "")));

			el.addAttribute(GDataXMLNode.attributeWithName_stringValue("creationDate", ConverterUtil.formatISOTimestamp(curLink.getCreationDate())));
			
			result.addChild(el);
		}
		
		if (transaction != null) {
			ILPSharing sharing = cur.sharingInTransaction(transaction);
			if (sharing != null) {
				// A topic with no sharing in this transaction is still exported, without a
				// sharingId.
				result.addAttribute(GDataXMLAttribute.attributeWithName_stringValue("sharingId", sharing.getSharingID()));
			} else {
				// should not happen
				logger.warn("Could not find any sharings for topic " + cur);
			}

			// For link topics, the target is the resource data string, or href when that is blank.
			// A target counts as a local file only if it starts with neither "http" (which also
			// covers "https") nor the application URL scheme. Only local files are rewritten and
			// copied into the sharing data.
			if (cur.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_LINK) {
				// if this is a link, we have to test, if we have to include
				// some files in that shared element
				String localFilePath = cur.getResource().getDataString();
				if (StringUtils.isBlank(localFilePath)) {
					// fall back to href
					localFilePath = cur.getResource().getHref();
				}

				if (localFilePath != null && !localFilePath.startsWith("http") && !localFilePath.startsWith(ILPBookSettingsHelper.instance().applicationUrlSchemeComplete())) {
					// then, we found a topic that contains a local file link.
					try {
						// adjust the topic element for the sharing
						ILPSharingFileWriter.modifyTopicInElement_forGroup_inTransaction(result, group, transaction);

						// we have to store the file in our data directory, for that transaction.
						ILPSharingFileWriter.copyFileToSharedDataEncrypted_forGroup_inTransaction(localFilePath, group, transaction);
					} catch (Exception e) {
						logger.error("Could not copy topic link file: " + localFilePath + " to sharing data directory", e);
					}
				}
			}

			// after we've done this, we have to find out, if there are any links in this element,
			// that are local access paths.
			ILPSharingFileWriter.modifyLinksInElement_forGroup_inTransaction(result, group, transaction);

		}
		
		return result;
	}

}
