/*
 * Reads an encrypted export document of per-topic user state (bookmarks, colour index, selection,
 * processed flag, local store items) and applies it to topics that already exist in the database.
 * The import method loads the document with the cloud DES encrypter, checks the header and whether
 * a sync is needed, then runs one transaction locked on the shared connection source. Inside it,
 * each topic element goes to createAndStoreTopicFromTopicElement, which finds the stored topic
 * through several fallbacks, maps it into the target course, writes its local store items, and
 * updates attributes only when the topic needs syncing. The issue's sync date is stored only after
 * the transaction has completed without an exception.
 */
package ch.miretec.ilp.book.syn.im;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPMigrationManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class ILPTopicAttributesImporter extends ILPAbstractModelImporter {

	// ===================== constants ===================== //

	private static ILogger logger = ILPLogManager.getLogger(ILPTopicAttributesImporter.class);

	// =================== public methods =================== //

	public void importTopicAttributesOfIssue_fromFilePath_updateSyncDate_targetCourse_processFile(final ILPIssueDef issue,
			String filePath, boolean updateSyncDate, ILPCourseDef targetCourse, boolean processFile) throws DataException {
		// The target course is kept as importer state and read again by
		// createAndStoreTopicFromTopicElement to map topics, so it must be set before any element
		// is processed; when it is null, the migration manager receives a null course product.
		this.setTargetCourse(targetCourse);

		final GDataXMLDocument doc = super.loadDocumentFromPath(filePath,
				ILPBookSettingsHelper.instance().cloudDESEncrypter());
		// A document that failed to load ends the import quietly, without touching the issue or
		// its sync date.
		if (doc == null) {
			return;
		}

		// Parse header
		if (!this.parseHeaderFromDocument(doc)) {
			return;
		}
		// processFile forces the import even when isSyncRequiredForIssue reports the issue as
		// current; with processFile false and no sync needed, nothing is written.
		if (!processFile && !this.isSyncRequiredForIssue(issue)) {
			// no need to import
			return;
		}
		logger.info(String.format(Locale.ENGLISH, "Importing topicAttributes for issue: %s", issue.getIssueId()));

		// Parse topicAttributes
		ILPCourseProduct targetCourseProduct = (this.getTargetCourse() == null) ? null : this.getTargetCourse()
				.getCourseProduct();
		// Topics are still matched against the source issue, but the sync date is later stored on
		// the issue this mapping returns.
		final ILPIssueDef targetIssue = ILPMigrationManager.instance().determineIssueForImportIntoCourse(targetCourseProduct,
				issue);
		try {
			// Locking on the connection source serializes this work with other code that
			// synchronizes on the same object, and callInTransaction rolls back every write made
			// here if the callable throws.
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								// Fetch topics
								List<GDataXMLElement> topicElements = fetchTopicsFromElement_forIssue(doc.getRootElement(), issue);
								// Loop through all elements and create/update topics
								int count = 0;
								for (GDataXMLElement topicElement : topicElements) {
									ILPTopic topic = null;
									// A failure on any single element is rethrown and aborts the
									// whole transaction, unlike the user topic importer, which
									// logs the failure and continues.
									try {
										topic = createAndStoreTopicFromTopicElement(topicElement, issue);
									} catch (Exception e) {
										logger.error("Could not parse topic attributes of issue " + issue.getIssueId(), e);
										throw new DataException("Error parsing exercises and questions", e);
									}
									// A null result means no stored topic matched or no mapping
									// existed; such elements are skipped and not counted.
									if (topic != null) {
										count++;
									}
								}
								logger.info(String.format(Locale.ENGLISH, "Imported %d topic attributes of issue: %s", count,
										issue.getIssueId()));
								return null;
							}
						});
			}
		} catch (Exception e) {
			// Any exception from the transaction, including the inner DataException, is wrapped
			// once more, so callers get a DataException whose cause chain holds the original
			// error.
			String message = ExceptionFormatter.formatMultiLine("Could not parse topic attributes of issue "
					+ issue.getIssueId() + ": " + e.getMessage(), e);
			logger.error(message, e);
			throw new DataException("Error parsing topic attributes", e);
		}
		// Reached only when the transaction succeeded; the mapped target issue is passed along
		// with the caller's flag.
		storeIssue_updateSyncDate(targetIssue, updateSyncDate);
	}

	/**
	 * Matches the element to a stored topic, trying precise keys first: a non-blank topicReference
	 * is looked up in the issue and then anywhere in the course. Otherwise it tries order plus
	 * accessPath, then order/subOrder preferring topics with an empty reference, then
	 * title/accessPath/tag/userTopic, and finally a title match, which is accepted only when it is
	 * unique. Returns the mapped target topic, or null when nothing matched or no mapping exists.
	 */
	public ILPTopic createAndStoreTopicFromTopicElement(GDataXMLElement topicElement, ILPIssueDef fromIssue)
			throws PersistenceException, SQLException {
		final ILPCourseManager cm = ILPCourseManager.instance();
		// Extract attributes
		String title = topicElement.attributeForName_defaultValue("title", null);
		// The title is trimmed here so that the order-match check below compares trimmed text on
		// both sides.
		title = (title != null) ? StringHelper.trimAll(title) : title;
		String accessPath = topicElement.attributeForName_defaultValue("accessPath", null);
		String reference = topicElement.attributeForName_defaultValue("topicReference", null);
		String tag = topicElement.attributeForName_defaultValue("tag", null);
		Boolean userTopic = topicElement.attributeBooleanNumberForName_defaultValue("userTopic", null);
		Integer order = topicElement.attributeIntegerNumberForName_defaultValue("order", null);
		Integer subOrder = topicElement.attributeIntegerNumberForName_defaultValue("subOrder", null);
		Date lastUpdate = topicElement.attributeDateForName_defaultValue("lastUpdate", null);
		// Fetch topic
		ILPTopic topic = null;
		if (StringUtils.isNotBlank(reference)) {
			topic = cm.fetchTopicWithReference_issue(reference, fromIssue);
			if (topic == null) {
				topic = cm.fetchTopicWithReference_course(reference, fromIssue.getCourse());
				if (topic != null) {
					logger.warn("Topic has been moved to other issue: " + topic);
				}
			}
		} else {
			if (order != null && StringUtils.isNotBlank(accessPath)) {
				topic = cm.fetchTopicWithOrder_subOrder_accessPath_issue(order, subOrder, accessPath, fromIssue);
			}
			if (topic == null && order != null) {
				topic = cm.fetchTopicWithOrder_subOrder_issue_preferEmptyReference(order, subOrder, fromIssue, true);
				// For user topics an order match is kept regardless of title. For other topics the
				// trimmed titles must be equal: a stored title of " Intro " matches an element
				// title of "Intro", but "Intro 2" does not, and the search then falls through to
				// the title lookups.
				if (topic != null && (userTopic == null || !userTopic)) {
					if (topic.getTitle() == null || !StringHelper.trimAll(topic.getTitle()).equals(title)) {
						// We have order, it is not a userTopic but the titles do not match
						topic = null;
					}
				}
			}
			if (topic == null) {
				topic = cm.fetchTopicWithTitle_accessPath_tag_userTopic_issue(title, accessPath, tag, userTopic, fromIssue);
			}
			if (topic == null) {
				// Last chance, fetch any topic with this title
				List<ILPTopic> topics = cm.fetchTopicsMatchingTitle_issue(title, fromIssue);
				// When no topic or several topics share the title, the match is treated as
				// ambiguous and topic stays null.
				if (topics.size() == 1) {
					topic = topics.get(0);
				}
			}
		}
		if (topic != null) {
			ILPCourseProduct targetCourseProduct = (this.getTargetCourse() == null) ? null : this.getTargetCourse()
					.getCourseProduct();
			ILPTopic targetTopic = ILPMigrationManager.instance().determineTopicForImportIntoCourse(targetCourseProduct, topic);
			if (targetTopic == null) {
				logger.warn("Could not find a mapping for topic: " + topic);
				return null;
			}
			// Local storage items
			List<GDataXMLElement> localStoreItems = topicElement.nodesForXPath("localStoreItems/localStoreItem");
			// Local store items are written even when the topic itself is not due for a sync; each
			// is keyed by segment and key on the target topic, and any missing attribute becomes
			// an empty string.
			if (localStoreItems.size() > 0) {
				for (GDataXMLElement localStoreItemElement : localStoreItems) {
					String segment = localStoreItemElement.attributeForName_defaultValue("segment", "");
					String key = localStoreItemElement.attributeForName_defaultValue("key", "");
					String value = localStoreItemElement.attributeForName_defaultValue("value", "");
					ILPLocalStoreItem localStoreItem = ILPCourseManager.instance().fetchOrCreateLocalStoreItem(targetTopic,
							segment, key);
					localStoreItem.setValue(value);
					// The item from fetchOrCreateLocalStoreItem may already be stored or may be
					// new, so this choice between update and create matches each case.
					if (localStoreItem.isInDatabase()) {
						ILPPersistenceManager.instance().getLocalStoreItemDao().update(localStoreItem);
					} else {
						ILPPersistenceManager.instance().getLocalStoreItemDao().create(localStoreItem);
					}
				}
			}

			// The element's lastUpdate decides whether the remaining attributes are applied. An
			// attribute missing from the element is written as null, clearing the stored value.
			if (this.isSyncRequiredForTopic(targetTopic, lastUpdate)) {
				// Update attributes
				targetTopic.setBookmarked(topicElement.attributeBooleanNumberForName_defaultValue("bookmarked", null));
				targetTopic.setBookmarkColorIndex(topicElement.attributeIntegerNumberForName_defaultValue(
						"bookmarkColorIndex", null));
				targetTopic.setSelected(topicElement.attributeBooleanNumberForName_defaultValue("selected", null));
				targetTopic.setProcessed(topicElement.attributeBooleanNumberForName_defaultValue("processed", null));
				targetTopic.setUserTopic(userTopic);
				targetTopic.setLastAccess(topicElement.attributeDateForName_defaultValue("lastAccess", null));
				targetTopic.setLastUpdate(lastUpdate);
				ILPPersistenceManager.instance().getTopicDao().update(targetTopic);
				logger.debug(String.format(Locale.ENGLISH, "Updated topic: %s", title));
			}
			// Callers receive the topic mapped into the target course, not the one matched in the
			// source issue.
			topic = targetTopic;
		} else if (topic == null) {
			logger.warn("No topic found with title: " + title + ", accessPath: " + accessPath + ", order: " + order);
		}
		// Return topic
		return topic;
	}

}
