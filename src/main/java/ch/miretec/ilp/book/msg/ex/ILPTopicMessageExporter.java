/*
 * Renders a topic as XML text, together with its local store items, notes, and a description of
 * the sending device and application. convertTopicToXml first builds a root holding an empty
 * metadata element. It then appends a body whose content element carries the timestamp, type and
 * version. Device and application elements come first inside content, followed by the course
 * subtree. That subtree nests issue, then topics with the single topic element, then notes. The
 * topic is read through its issue and course without null checks, so all three must be present.
 */
package ch.miretec.ilp.book.msg.ex;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLNode;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.syn.ex.ILPNoteExporter;
import ch.miretec.ilp.book.syn.ex.ILPTopicAttributeExporter;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ILPTopicMessageExporter {

	public static String CONTENT_VERSION = "1.1";
	
	/**
	 * The contentVersion argument goes unchanged into the content element's version attribute; the
	 * caller decides it, for example 1.1f from the full topic format strategy.
	 */
	public String convertTopicToXml(ILPTopic topic, List<ILPLocalStoreItem> localStoreItems, List<ILPNote> notes, ILPMessageContentType type, float contentVersion) {
		
		GDataXMLElement root = prepareXMLHead();
		
		root.addChild(convertXMLBody(topic, localStoreItems, notes, type, contentVersion));
		
		return root.asXMLText();
	}

	/**
	 * The returned root already holds the metadata element as its first child, so the body added
	 * later always follows it.
	 */
	private GDataXMLElement prepareXMLHead() {
		GDataXMLElement xml = GDataXMLNode.elementWithName("xml");
		xml.addAttribute(GDataXMLNode.attributeWithName_stringValue("version", "1.0"));
		xml.addAttribute(GDataXMLNode.attributeWithName_stringValue("encoding", "UTF-8"));
		
		GDataXMLElement root = GDataXMLNode.elementWithName("root");
		
		root.addChild(convertMetaData());
		
		return root;
	}
	
	private GDataXMLElement convertXMLBody(ILPTopic topic, List<ILPLocalStoreItem> localStoreItems, List<ILPNote> notes, ILPMessageContentType type, float contentVersion) {
		GDataXMLElement body = GDataXMLNode.elementWithName("body");
		
		GDataXMLElement course = convertCourseIssueTopicWithLocalStorageItemsAndNotes(topic, localStoreItems, notes);
		
		GDataXMLElement content = prepareContentElementWithContentType(type, contentVersion);
		content.addChild(course);
		
		body.addChild(content);
		
		return body;
	}

	/**
	 * Always returns a metadata element with no attributes and no children.
	 */
	private GDataXMLElement convertMetaData() {
		GDataXMLElement metaData = GDataXMLNode.elementWithName("metadata");
		
		return metaData;
	}
	
	/**
	 * Returns the content element with device and application already attached. The caller appends
	 * the course afterwards, so course is always the third child.
	 */
	private GDataXMLElement prepareContentElementWithContentType(ILPMessageContentType type, float contentVersion) {
		
		GDataXMLElement device = GDataXMLNode.elementWithName("device");
		device.addAttribute(GDataXMLNode.attributeWithName_stringValue("systemName", UIDevice.currentDevice().systemName()));
		device.addAttribute(GDataXMLNode.attributeWithName_stringValue("systemVersion", UIDevice.currentDevice().systemVersion()));
		device.addAttribute(GDataXMLNode.attributeWithName_stringValue("guid", ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash()));
		device.addAttribute(GDataXMLNode.attributeWithName_stringValue("platform", UIDevice.currentDevice().platform()));
		device.addAttribute(GDataXMLNode.attributeWithName_stringValue("model", UIDevice.currentDevice().model()));
		device.addAttribute(GDataXMLNode.attributeWithName_stringValue("name", UIDevice.currentDevice().name()));
		

		GDataXMLElement application = GDataXMLNode.elementWithName("application");
		application.addAttribute(GDataXMLNode.attributeWithName_stringValue("name", SystemHelper.applicationName()));
		application.addAttribute(GDataXMLNode.attributeWithName_stringValue("version", SystemHelper.programVersion()));
		application.addAttribute(GDataXMLNode.attributeWithName_stringValue("build", SystemHelper.programBuild()));
		application.addAttribute(GDataXMLNode.attributeWithName_stringValue("installationDate", ConverterUtil.formatISOTimestamp(SystemHelper.lastInstallationDate())));
		// Formatting with Locale.ENGLISH keeps the digits ASCII whatever the default locale is;
		// for example, a start count of 42 becomes "42".
		application.addAttribute(GDataXMLNode.attributeWithName_stringValue("starts", String.format(Locale.ENGLISH, "%d", SystemHelper.startCount())));
		
		GDataXMLElement content = GDataXMLNode.elementWithName("content");
		// The timestamp is taken at call time. The topics element takes its own timestamp
		// separately, so the two values can differ slightly.
		content.addAttribute(GDataXMLNode.attributeWithName_stringValue("timestamp", ConverterUtil.formatISOTimestamp(new Date())));
		content.addAttribute(GDataXMLNode.attributeWithName_stringValue("type", type.name()));
		content.addAttribute(GDataXMLNode.attributeWithName_stringValue("version", ConverterUtil.convertNumberToString_defaultValue(contentVersion, "")));
		
		content.addChild(device);
		content.addChild(application);
		
		return content;
	}
	
	/**
	 * Builds the tree from the inside out: topics (with its own timestamp and the topic element),
	 * then issue holding topics and notes, then course holding issue.
	 */
	private GDataXMLElement convertCourseIssueTopicWithLocalStorageItemsAndNotes(ILPTopic topic, List<ILPLocalStoreItem> localStoreItems, List<ILPNote> notes) {
		
		// Topics
		GDataXMLElement topics = GDataXMLNode.elementWithName("topics");
		topics.addAttribute(GDataXMLNode.attributeWithName_stringValue("timestamp", ConverterUtil.formatISOTimestamp(new Date())));
		
		topics.addChild(convertTopic(topic, localStoreItems));
		
		GDataXMLElement issue = GDataXMLNode.elementWithName("issue");
		// getIssue() and getCourse() are dereferenced directly, so a topic without an issue or
		// course throws NullPointerException. The format strategy wraps that exception into an
		// ILPMessagingException.
		issue.addAttribute(GDataXMLNode.attributeWithName_stringValue("issueId", topic.getIssue().getIssueId()));
		issue.addAttribute(GDataXMLNode.attributeWithName_stringValue("reference", topic.getIssue().getReference()));
		
		issue.addChild(topics);
		issue.addChild(convertNotes(notes));
		
		// Course
		GDataXMLElement course = GDataXMLNode.elementWithName("course");
		course.addAttribute(GDataXMLNode.attributeWithName_stringValue("courseId", topic.getIssue().getCourse().getCourseId()));
		course.addAttribute(GDataXMLNode.attributeWithName_stringValue("reference", topic.getIssue().getCourse().getReference()));
		course.addAttribute(GDataXMLNode.attributeWithName_stringValue("languageCode", topic.getIssue().getCourse().getLanguageCode()));
		
		course.addChild(issue);
		
		return course;
	}
	
	/**
	 * The topic element and its attributes come from ILPTopicAttributeExporter; this method only
	 * adds the raw resource content underneath.
	 */
	private GDataXMLElement convertTopic(ILPTopic topic, List<ILPLocalStoreItem> localStoreItems) {
		
		ILPTopicAttributeExporter topicAttributeExporter = new ILPTopicAttributeExporter();
		GDataXMLElement element = topicAttributeExporter.formatTopicElement(topic, localStoreItems, true);
		
		// The content child is added only when the exporter produced an element and the topic has
		// a resource with non-null data. Otherwise the element is returned without topicContent.
		if(element != null && topic.getResource() != null && topic.getResource().getData() != null) {
			element.addChild(convertTopicContent(topic));
		}
		
		return element;
	}
	
	/**
	 * The regex removes each line break run together with the whitespace on both sides, without
	 * inserting a space. For example, "<p>\n    text</p>" becomes "<p>text</p>", and "a\nb"
	 * becomes "ab". Whitespace not next to a break is kept, apart from the final trim.
	 */
	private GDataXMLElement convertTopicContent(ILPTopic topic) {
		GDataXMLElement topicContent = GDataXMLNode.elementWithName("topicContent");
		
		// Strip line breaks together with their surrounding whitespace
		topicContent.setStringValue(topic.getResource().getDataString().replaceAll("\\s*[\\r\\n]+\\s*","").trim());
		
		return topicContent;
	}

	/**
	 * Note serialisation is delegated entirely to ILPNoteExporter, passing null for its two
	 * further arguments.
	 */
	private GDataXMLElement convertNotes(List<ILPNote> notes) {
		return new ILPNoteExporter().notesElementForNotes_forGroup_withTransactionp(notes, null, null);
	}
}
