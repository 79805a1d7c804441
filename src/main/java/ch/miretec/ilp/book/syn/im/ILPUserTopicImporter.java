/*
 * Imports user-created topics from an export document into a course, creating topic rows,
 * resources and links where needed; it also imports a single unencrypted topic file. The bulk
 * import loads the document with the cloud DES encrypter and checks the header and whether a sync
 * is needed. Then, inside one transaction locked on the shared connection source, it passes each
 * topic element to createTopicFromTopicElement, logging and skipping any element that fails.
 * importSingleUserTopic instead resolves its issue from the course and issue elements in the file
 * and imports into that same issue. createTopicFromTopicElement finds or creates the target topic,
 * then refreshes its content, flags, resource and links when a sync is required or its resource is
 * empty.
 */
package ch.miretec.ilp.book.syn.im;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPMigrationManager;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class ILPUserTopicImporter extends ILPAbstractModelImporter {

	// ===================== constants ===================== //

	private static ILogger logger = ILPLogManager.getLogger(ILPUserTopicImporter.class);

	// =================== public methods =================== //

	public void importUserTopicsOfIssue_fromFilePath_updateSyncDate_targetCourse_processFile(final ILPIssueDef issue,
			String filePath, boolean updateSyncDate, ILPCourseDef targetCourse, boolean processFile) throws DataException {
		// Kept as importer state so that createTopicFromTopicElement can map source topics and
		// parents into the target course; it must be set before any element is processed.
		this.setTargetCourse(targetCourse);

		GDataXMLDocument doc = super.loadDocumentFromPath(filePath, ILPBookSettingsHelper.instance().cloudDESEncrypter());
		if (doc == null) {
			return;
		}

		// Parse header
		if (!this.parseHeaderFromDocument(doc)) {
			return;
		}
		if (!processFile && !this.isSyncRequiredForIssue(issue)) {
			// no need to import
			return;
		}
		logger.info(String.format(Locale.ENGLISH, "Importing userTopics for issue: %s", issue.getIssueId()));

		// Parse user topics
		ILPCourseProduct targetCourseProduct = (this.getTargetCourse() == null) ? null : this.getTargetCourse()
				.getCourseProduct();
		// New topics and resources are attached to this mapped issue, while lookups still run
		// against the source issue.
		final ILPIssueDef targetIssue = ILPMigrationManager.instance().determineIssueForImportIntoCourse(targetCourseProduct,
				issue);
		try {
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
									// A failing element is logged and skipped, so the transaction
									// can still commit with only part of the issue imported.
									try {
										ILPTopic userTopic = createTopicFromTopicElement(topicElement, issue, targetIssue);
										if (userTopic != null) {
											count++;
										}
									} catch (Exception e) {
										logger.error("Could not create topicElement from topicElement: " + topicElement, e);
									}
								}
								logger.info(String.format(Locale.ENGLISH,
										"Imported %d user topics of issue: %s / %s into %s / %s", count, issue.getIssueId(),
										issue.getReference(), targetIssue.getIssueId(), targetIssue.getReference()));
								return null;
							}
						});
			}
		} catch (Exception e) {
			String message = ExceptionFormatter.formatMultiLine("Could not parse user topics of issue "
					+ issue.getIssueId() + ": " + e.getMessage(), e);
			// The exception is passed along only as the cause of the DataException thrown next,
			// not to the logger.
			logger.error(message);
			throw new DataException("Error parsing user topics", e);
		}
		storeIssue_updateSyncDate(targetIssue, updateSyncDate);
	}

	/**
	 * Returns false when the file is absent, cannot be loaded, has an unusable header, lacks a
	 * course or issue element, or names an issue that cannot be found; otherwise it imports every
	 * topic into that issue and returns true. Unlike the bulk import, it passes a null encrypter,
	 * uses no transaction or lock, and lets element errors propagate.
	 */
	public boolean importSingleUserTopic(String filePath) throws PersistenceException, SQLException, IOException {

		File topicXml = new File(filePath);
		if (!topicXml.exists()) {
			logger.warn("Could not import single userTopic. File not found: " + topicXml);
			return false;
		}
		GDataXMLDocument document = super.loadDocumentFromPath(filePath, null);
		if (document == null) {
			return false;
		}

		// Parse header
		if (!this.parseHeaderFromDocument(document)) {
			return false;
		}
		GDataXMLElement rootElement = document.getRootElement();
		// Only the first course element is used, and the issue element is then searched for inside
		// that course.
		GDataXMLElement courseElement = this.fetchCourseElementFromRootElement(rootElement);
		if (courseElement == null) {
			logger.warn("Could not import single userTopic. No course element found in: " + topicXml);
			return false;
		}
		GDataXMLElement issueElement = this.fetchIssueElementFromRootElement(courseElement);
		if (issueElement == null) {
			logger.warn("Could not import single userTopic. No issue element found in: " + topicXml);
			return false;
		}

		// fetch issue
		String courseId = courseElement.attributeForName_defaultValue("courseId", "");
		String courseReference = courseElement.attributeForName_defaultValue("reference", "");
		String issueId = issueElement.attributeForName_defaultValue("issueId", "");
		String issueReference = issueElement.attributeForName_defaultValue("reference", "");
		ILPIssueDef targetIssue = ILPCourseManager
				.instance()
				.fetchIssueWithId_issueReference_courseId_courseReference(issueId, issueReference, courseId, courseReference);
		if (targetIssue == null) {
			logger.warn("Could not import single userTopic. No issue found with courseId: " + courseId + ", courseReference: "
					+ courseReference + ", issueId: " + issueId + ", issueReferen: " + issueReference);
			return false;
		}
		// Fetch topics
		List<GDataXMLElement> topicElements = fetchTopicsFromElement_forIssue(rootElement, targetIssue);
		// Loop through all elements and create/update topics
		for (GDataXMLElement topicElement : topicElements) {
			// Source and target issue are the same object, so the cross-issue branches of
			// createTopicFromTopicElement are not taken and new topics attach to this issue.
			this.createTopicFromTopicElement(topicElement, targetIssue, targetIssue);
		}
		return true;
	}

	/**
	 * Returns the first course child, or null when there is none; any further course elements are
	 * ignored.
	 */
	private GDataXMLElement fetchCourseElementFromRootElement(GDataXMLElement rootElement) {
		List<GDataXMLElement> courses = rootElement.elementsForName("course");
		if (courses != null && courses.isEmpty() == false) {
			return courses.get(0);
		}
		return null;
	}

	/**
	 * Called with the course element; returns its first issue child, or null.
	 */
	private GDataXMLElement fetchIssueElementFromRootElement(GDataXMLElement issueElement) {
		List<GDataXMLElement> issues = issueElement.elementsForName("issue");
		if (issues != null && issues.isEmpty() == false) {
			return issues.get(0);
		}
		return null;
	}

	/**
	 * Matches by topicReference (in the issue, then in the course), else by order/subOrder, else
	 * by title/accessPath/tag/userTopic, and maps the match into the target course. A new topic,
	 * resource and classification are created when no usable counterpart exists. Content and links
	 * are refreshed when a sync is due or the stored resource is empty. Deleted topics return
	 * before that refresh.
	 */
	public ILPTopic createTopicFromTopicElement(GDataXMLElement topicElement, ILPIssueDef fromIssue,
			ILPIssueDef targetIssue) throws PersistenceException, SQLException, IOException {
		final ILPCourseManager cm = ILPCourseManager.instance();
		// Extract attributes
		String title = topicElement.attributeForName_defaultValue("title", null);
		String accessPath = topicElement.attributeForName_defaultValue("accessPath", null);
		String reference = topicElement.attributeForName_defaultValue("topicReference", null);
		String nodeId = topicElement.attributeForName_defaultValue("nodeId", null);
		String tag = topicElement.attributeForName_defaultValue("tag", null);
		String mediaType = topicElement.attributeForName_defaultValue("mediaType", null);
		String href = topicElement.attributeForName_defaultValue("href", null);
		Boolean isUserTopic = topicElement.attributeBooleanNumberForName_defaultValue("userTopic", null);
		// The default depends on the content version: above 1.005 the default code is 0, which the
		// classification step below treats as none because it requires a code above 0. Older
		// documents default to the aspect type, so a 1.0 document without the attribute is
		// classified as CLASSIFICATION_TYPE_ASPECT.
		ILPClassification.ClassificationType classificationType = ILPClassification.ClassificationType.get(topicElement.attributeIntForName_defaultValue(
				"classificationType", ILPClassification.ClassificationType.get(
						(contentVersion.floatValue() > 1.005) ? 0
								: ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT.getCode()).getCode()));
		Integer order = topicElement.attributeIntegerNumberForName_defaultValue("order", null);
		// subOrder defaults to 0 here, so order lookups always receive a concrete subOrder.
		Integer subOrder = topicElement.attributeIntegerNumberForName_defaultValue("subOrder", Integer.valueOf(0));
		// Elements without a type attribute are treated as editable HTML topics.
		Integer topicType = topicElement.attributeIntegerNumberForName_defaultValue("type",
				Integer.valueOf(ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML.getCode()));
		Integer level = topicElement.attributeIntegerNumberForName_defaultValue("level", null);
		Date lastUpdate = topicElement.attributeDateForName_defaultValue("lastUpdate", null);
		Boolean topicDeleted = topicElement.attributeBooleanNumberForName_defaultValue("deleted", null);

		ILPTopic fetchedTopic = null;
		// Matching is narrower than in the attribute importer, with no order-plus-accessPath step
		// and no unique-title fallback.
		if (StringUtils.isNotBlank(reference)) {
			fetchedTopic = cm.fetchTopicWithReference_issue(reference, fromIssue);
			if (fetchedTopic == null) {
				fetchedTopic = cm.fetchTopicWithReference_course(reference, fromIssue.getCourse());
				if (fetchedTopic != null) {
					logger.warn("Topic has been moved to other issue: " + fetchedTopic);
				}
			}
		} else {
			if (order != null) {
				fetchedTopic = cm.fetchTopicWithOrder_subOrder_issue_preferEmptyReference(order, subOrder, fromIssue, true);
				// A non-user order match is kept only when the stored title equals the element's
				// title exactly, with no trimming.
				if (fetchedTopic != null && (isUserTopic == null || !isUserTopic) && !fetchedTopic.getTitle().equals(title)) {
					fetchedTopic = null;
				}
			}
			if (fetchedTopic == null) {
				fetchedTopic = cm.fetchTopicWithTitle_accessPath_tag_userTopic_issue(title, accessPath, tag, isUserTopic,
						fromIssue);
			}
		}

		// check ob targettopic an entsprechender stelle im zielbuch schon vorhanden ist !
		// targetTopic ist das topic ins ZIELBUCH falls bereits enthalten!!!
		ILPCourseProduct targetCourseProduct = (this.getTargetCourse() == null) ? null : this.getTargetCourse()
				.getCourseProduct();
		ILPTopic targetTopic = ILPMigrationManager.instance().determineTopicForImportIntoCourse(targetCourseProduct,
				fetchedTopic);

		// A new topic is created when no mapped topic exists, or when the import crosses issues
		// and the mapping returned the source topic itself, which leaves the target course without
		// its own counterpart.
		if (targetTopic == null
				|| (!fromIssue.equals(targetIssue) && fetchedTopic.equals(targetTopic))) {
			// here we create our new user topics
			targetTopic = new ILPTopic();
			targetTopic.setTitle(title);
			targetTopic.setAccessPath(accessPath);
			targetTopic.setTag(tag);
			targetTopic.setReference(reference);
			targetTopic.setNodeId(nodeId);
			targetTopic.setType(topicType);

			// The parent comes from the first topic with the same order in the source issue,
			// mapped into the target course.
			ILPTopic parentTopic = cm.fetchFirstTopicWithOrder_issue(order, fromIssue);
			ILPTopic mappedTopic = ILPMigrationManager.instance().determineTopicForImportIntoCourse(targetCourseProduct,
					parentTopic);

			// Across issues, if that reference is missing, unmapped, unchanged by the mapping, or
			// still in the source issue, the first topic with that order in the target issue is
			// used instead.
			if (!(fromIssue.equals(targetIssue)) && ((parentTopic == null)
					|| (mappedTopic == null)
					|| (parentTopic.equals(mappedTopic)) || (mappedTopic.getIssue().equals(fromIssue)))) {
				mappedTopic = cm.fetchFirstTopicWithOrder_issue(order, targetIssue);
			}

			// A reference topic at the same level is treated as a sibling, so its parent is taken;
			// otherwise the reference becomes the parent. For example, an element at level 3 with
			// a level-3 reference shares that reference's parent, while a level-2 reference
			// becomes the direct parent. Without a reference topic, the parent is set to null.
			if (mappedTopic != null && mappedTopic.getLevel().equals(level)) {
				targetTopic.setParent(mappedTopic.getParent());
			} else {
				targetTopic.setParent(mappedTopic);
			}

			targetTopic.setOrder(order);

			targetIssue.equals(fromIssue);
			targetTopic.setSubOrder(subOrder);
			// Fetch and create classifications
			if ((tag != null && tag.length() > 0) && (classificationType != null && classificationType.getCode() > 0)) {
				ILPClassification classification = cm.fetchClassificationOfType_name_mandantId(classificationType, tag,
						targetIssue.getCourse().getMandantId());
				if (classification != null) {
					targetTopic.addClassificatioObject(classification);
				}
			}
			// Link topics without an href attribute take the element's text value as their href.
			if ((ILPTopic.TopicType.TOPIC_TYPE_LINK.getCode() == topicType.intValue()) && (href == null)) {
				href = topicElement.stringValue();
			}

			if (topicDeleted == null || topicDeleted == false) {
				// deleted topics get no resource
				ILPResource newResource = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);
				newResource.setIssue(targetIssue);
				newResource.setMediaType(mediaType);
				newResource.setHref(href);
				// The resource is stored before the topic, so the topic's create below already
				// refers to a persisted resource.
				ILPPersistenceManager.instance().getResourceDao().create(newResource);
				targetTopic.setResource(newResource);
			}

			targetTopic.setIssue(targetIssue);

			ILPPersistenceManager.instance().getTopicDao().create(targetTopic);
		}

		// Deleted topics are returned unchanged
		if (targetTopic != null && targetTopic.isTopicDeleted()) {
			return targetTopic;
		}

		boolean mustImportResource = false;
		// A missing resource, or one whose data string is blank after trimming, forces the content
		// refresh below even when isSyncRequiredForTopic says no.
		if (targetTopic.getResource() == null
				|| StringHelper.isBlank(targetTopic.getResource().getDataString().trim())) {
			mustImportResource = true;
		}

		if (this.isSyncRequiredForTopic(targetTopic, lastUpdate) || (mustImportResource)) {
			if (topicDeleted == null || topicDeleted == false) {
				// create a resource if the topic has none stored
				if (targetTopic.getResource() == null
						|| !ILPPersistenceManager.instance().getResourceDao().idExists(targetTopic.getResource().getPk())) {
					ILPResource newResource = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);
					newResource.setIssue(targetIssue);
					newResource.setMediaType(mediaType);
					newResource.setHref(href);
					ILPPersistenceManager.instance().getResourceDao().create(newResource);
					targetTopic.setResource(newResource);
				}
			}

			String htmlContent = topicElement.getCDATAContentString();
			if (StringUtils.isEmpty(htmlContent)) {
				// fall back to the plain text value
				htmlContent = topicElement.stringValue();
			}

			// Attributes missing from the element are written as null and overwrite the stored
			// values; nodeId is the only field kept when absent.
			targetTopic.setLastAccess(topicElement.attributeDateForName_defaultValue("lastAccess", null));

			targetTopic.setLastUpdate(lastUpdate);
			targetTopic.setType(topicType);
			targetTopic.setLevel(level);
			targetTopic.setTitle(title);
			targetTopic.setBookmarked(topicElement.attributeBooleanNumberForName_defaultValue("bookmarked", null));
			targetTopic.setSelected(topicElement.attributeBooleanNumberForName_defaultValue("selected", null));
			targetTopic.setProcessed(topicElement.attributeBooleanNumberForName_defaultValue("processed", null));
			targetTopic.setTopicDeleted(topicDeleted);
			targetTopic.setUserTopic(isUserTopic);

			if (nodeId != null) {
				targetTopic.setNodeId(nodeId);
			}

			// The deleted flag just copied from the element decides this branch. Live topics get
			// the HTML stored in their resource under its existing media type, stamped with the
			// topic's lastUpdate; deleted topics have their resource row deleted and unlinked.
			if (targetTopic.getResource() != null && !targetTopic.isTopicDeleted()) {
				NSMutableData data = new NSMutableData(htmlContent);
				targetTopic.getResource().fillData_mediaType_plainText(data, targetTopic.getResource().getMediaType(), null);
				targetTopic.getResource().setLastUpdate(targetTopic.getLastUpdate());
			} else {
				if (targetTopic.isTopicDeleted() && targetTopic.getResource() != null) {
					// delete resource
					ILPPersistenceManager.instance().getResourceDao().delete(targetTopic.getResource());
					targetTopic.setResource(null);
				}
			}

			// Despite the name, this holds the links from the element, which are created after the
			// stored links are detached.
			List<GDataXMLElement> oldLinks = fetchLinksFromTopicElement(topicElement);

			// Each stored link is removed through removeLinksObject, and the topic is updated
			// after every removal.
			if (targetTopic.getLinks() != null) {
				CloseableIterator<ILPLink> it = targetTopic.getLinks().closeableIterator();
				try {
					while (it.hasNext()) {
						ILPLink l = it.next();
						targetTopic.removeLinksObject(l);
						ILPPersistenceManager.instance().getTopicDao().update(targetTopic);
					}
				} finally {
					// closeQuietly releases the iterator's database resources even when a removal
					// or update throws.
					it.closeQuietly();
				}
			}

			for (GDataXMLElement linkElement : oldLinks) {
				ILPLink l = new ILPLink();
				l.setName(linkElement.attributeForName_defaultValue("name", ""));
				// Links without a type attribute default to a local image link.
				l.setLinkType(ILPLink.LinkType.get(linkElement.attributeIntForName_defaultValue("type",
						Integer.valueOf(ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL.getCode())).intValue()));
				l.setUrl(linkElement.attributeForName_defaultValue("url", ""));
				l.setCreationDate(linkElement.attributeDateForName_defaultValue("creationDate", null));
				l.setFileReference(linkElement.attributeForName_defaultValue("fileReference", ""));
				l.setMimeType(linkElement.attributeForName_defaultValue("mimeType", ""));
				l.setLocalStoreItemKey(linkElement.attributeForName_defaultValue("localStoreItemKey", ""));
				l.setTopic(targetTopic);
				ILPPersistenceManager.instance().getLinkDao().create(l);
			}

			// The resource is updated before the topic so that both rows carry the refreshed
			// content and date.
			if (targetTopic.getResource() != null) {
				ILPPersistenceManager.instance().getResourceDao().update(targetTopic.getResource());
			}

			ILPPersistenceManager.instance().getTopicDao().update(targetTopic);
			logger.debug(String.format(Locale.ENGLISH, "Updated user topic: %s", title));
		}
		// Return topic
		return targetTopic;
	}
}
