/*
 * Builds a "topics" XML document from the topics that the course manager selects for synchronizing
 * an issue. It writes the document through the inherited export call and then stores a new sync
 * date on the issue. formatTopicElement turns one topic into a "topic" element. Order, subOrder
 * and bookmarkColorIndex are written for every topic; the other attributes appear only when set,
 * and a "localStoreItems" child is added when items exist. With forSharing, each local store item
 * also gets "assetExchange" children built from its links. A failed topic selection logs an error,
 * shows a warning and returns before any file is written or any sync date is stored.
 */
package ch.miretec.ilp.book.syn.ex;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLNode;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Export topic attributes as needed when synchronizing subscribed courses. <br>
 */
public class ILPTopicAttributeExporter extends ILPAbstractModelExporter {

	/** Logger */
	private static ILogger logger = ILPLogManager.getLogger(ILPTopicAttributeExporter.class);
	
	/**
	 * count is used only in the log line; numExports is counted separately from the fetched list,
	 * so the log shows both totals.
	 */
	public void exportTopicAttributesOfIssue_contentType_intoFilePath(
			ILPIssueDef issue, String contentType, String filePath, long count) {
		
		ILPCourseManager courseManager = ILPCourseManager.instance();
		
		List<ILPTopic> topics = null;
		try {
			topics = courseManager.prepareFetchedResultsControllerWithTopicsToSynchronizeOfIssue(issue);
		} catch (PersistenceException e) {
			logger.error("Could not select topics of issue: " + issue.getIssueId() + " for exporting", e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.synchronize.error");
			return;
		}
		
		// An empty selection returns before exporting, so no file is written and the issue keeps
		// its previous sync date.
		if (topics.isEmpty()) {
			// there are no topics to export
			return;
		}
		
		int numExports = 0;
		GDataXMLElement rootElement = GDataXMLNode.elementWithName("topics");
		for (ILPTopic topic : topics) {
			numExports++;
			
			// Sharing is off here, so no link lookups are made and no assetExchange children are
			// added. The topic's foreign collection of local store items is first copied into a
			// List.
			GDataXMLElement topicElement = this.formatTopicElement(topic, ConverterUtil.convertForeignCollectionToList(topic.getLocalStoreItems()), false);
			rootElement.addChild(topicElement);
		}
		
		// The sync date is taken and stored only after this export call returns.
		this.exportIssue_element_contentType_filePath(issue, rootElement, contentType, filePath);
		logger.info(String.format(Locale.ENGLISH, "Exported %d (%d changed) %s of issue: %s", numExports, count, contentType, issue.getIssueId()));
		
		// end of synchronization, store sync date
		DateTime syncDate = new DateTime();
		this.storeIssue_updateSyncDate(issue, syncDate);

	}
	
	/**
	 * Create an XML element for given topic
	 * @param topic the topic
	 * @return the xml element
	 */
	public GDataXMLElement formatTopicElement(ILPTopic topic, List<ILPLocalStoreItem> localStoreItems, boolean forSharing) {
		GDataXMLElement topicEl = GDataXMLNode.elementWithName("topic");
		
		// For example, order 3 with no subOrder yields order="3" subOrder="0", while a missing
		// order still yields the attribute, with an empty value.
		topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("order", ConverterUtil.convertNumberToString_defaultValue(topic.getOrder(), ""))); // Use empty string if order is null
		topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("subOrder", ConverterUtil.convertNumberToString_defaultValue(topic.getSubOrder(), "0"))); // Use "0" String if subOrder is null
		
		if (topic.getTitle() != null) {
			topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("title", topic.getTitle()));
		}

		// accessPath
		if (topic.getAccessPath() != null) {
			topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("accessPath", topic.getAccessPath()));
		}

		// topicReference
		if (topic.getReference() != null) {
		 	topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("topicReference", topic.getReference()));
		}

		// The boolean attributes test the nullable getter before writing the flag, so an unset
		// flag is left out of the element instead of being written.
		if (topic.getBookmarked() != null) {
			topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("bookmarked", ConverterUtil.convertBooleanToString(topic.isBookmarked()))); 
		}

		// Unlike the flags, this attribute is always present and holds an empty string when there
		// is no color index.
		topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("bookmarkColorIndex", ConverterUtil.convertNumberToString_defaultValue(topic.getBookmarkColorIndex(), ""))); // bookmarkColorIndex can be null

		if (topic.getSelected() != null) { 
		 	topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("selected", ConverterUtil.convertBooleanToString(topic.isSelected()))); 
		}
		
		if (topic.getProcessed() != null) { 
		 	topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("processed", ConverterUtil.convertBooleanToString(topic.isProcessed()))); 
		}
		
		if (topic.getUserTopic() != null) {
		 	topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("userTopic", ConverterUtil.convertBooleanToString(topic.isUserTopic())));
		}
		
		if (topic.getTag() != null) {
			topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("tag", topic.getTag()));
		}
		
		// Both timestamps are written as ISO strings by ConverterUtil and are omitted when unset.
		if (topic.getLastAccess() != null) {
			topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("lastAccess", ConverterUtil.formatISOTimestamp(topic.getLastAccess())));
		}
		
		if (topic.getLastUpdate() != null) {
			topicEl.addAttribute(GDataXMLNode.attributeWithName_stringValue("lastUpdate", ConverterUtil.formatISOTimestamp(topic.getLastUpdate())));
		}
		
		// localStoreItems
		if (!localStoreItems.isEmpty()) {
			
			// localStoreItems must not be null, because isEmpty is called on it. The wrapper
			// element is created only when at least one item exists.
			GDataXMLElement localStoreItemsEl = new GDataXMLElement("localStoreItems");
			for (ILPLocalStoreItem lsi : localStoreItems) {
				GDataXMLElement el = new GDataXMLElement("localStoreItem");
				el.addAttribute(GDataXMLNode.attributeWithName_stringValue("segment", lsi.getSegment()));
				el.addAttribute(GDataXMLNode.attributeWithName_stringValue("key", lsi.getKey()));
				el.addAttribute(GDataXMLNode.attributeWithName_stringValue("value", lsi.getValue()));

				if (forSharing) {
					String localStoreItemKey = lsi.getKey();
					// Each local store item triggers its own fetch by key, so sharing export makes
					// one lookup per item.
					List<ILPLink> linksOfLocalStoreItem = ILPCourseManager.instance().fetchLinksByLocalStoreItemKey(localStoreItemKey);
					if (linksOfLocalStoreItem != null && !linksOfLocalStoreItem.isEmpty()) {
						
						// append asset exchange data of each asset exchange link
						for (ILPLink curLink : linksOfLocalStoreItem) {
							
							// Only asset exchange links carry the retrieval and matching data, so
							// links of any other type are skipped.
							if (curLink.getLinkType() != ILPLink.LinkType.LINK_TYPE_ASSET_EXCHANGE) {
								continue;
							}
							
							// contains data needed for retrieval and file matching
							GDataXMLElement assetExchageEl = new GDataXMLElement("assetExchange");
							assetExchageEl.addAttribute(GDataXMLAttribute.attributeWithName_stringValue("url", (curLink.getAssetExchangeUrl())));
							assetExchageEl.addAttribute(GDataXMLAttribute.attributeWithName_stringValue("fileReference", curLink.getFileReference()));
							assetExchageEl.addAttribute(GDataXMLAttribute.attributeWithName_stringValue("relativeFilePath", curLink.getUrl())); // In Link object, the relative file path is actually in the 'url' attribute
							assetExchageEl.addAttribute(GDataXMLAttribute.attributeWithName_stringValue("mimeType", curLink.getMimeType()));

							// add exchange data to localStoreItem
							el.addChild(assetExchageEl);
						}
					}

				}
				
				localStoreItemsEl.addChild(el);
			}
			
			// The wrapper is attached after all of its item children have been filled in.
			topicEl.addChild(localStoreItemsEl);
		}
		
		return topicEl;
	}
	
}
