/*
 * Turns an XML message string into a stored topic. The root, course, issue and topic elements are
 * located in that nesting order. The issue definition is resolved from the course and issue
 * attributes, then the topic attributes importer creates and stores the topic, and the note
 * importer creates the issue's notes. Any failure before the topic is returned raises
 * ILPMessagingException, while a failure on a single note is only logged. getMessageContentType
 * parses the same kind of string separately to read the content element's type attribute.
 */
package ch.miretec.ilp.book.msg.im;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.msg.ILPMessagingException;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.syn.im.ILPNoteImporter;
import ch.miretec.ilp.book.syn.im.ILPTopicAttributesImporter;

public class ILPTopicMessageImporter {
	
	/**
	 * One static logger is shared by all instances; the class keeps no other state, so a new
	 * importer can be made for each message.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPTopicMessageImporter.class);

	/**
	 * Returns null in two cases: the GDataXMLDocument constructor throws (the exception is logged
	 * and not rethrown), or the parsed document has no root element.
	 */
	private GDataXMLElement getRootElement(String messageXML) {
		
		GDataXMLDocument gDataXMLDocument = null;
		try {
			gDataXMLDocument = new GDataXMLDocument(messageXML);
		} catch (GDataXMLException e) {
			logger.error("Could not convert the xml String to a GDataXMLDocument ", e);
		}
		if (gDataXMLDocument != null) {
			GDataXMLElement rootElement = gDataXMLDocument.getRootElement();
			if (rootElement != null) {
				return rootElement;
			}
		}
		
		return null;
	}
	
	/**
	 * Parses the message again on each call and returns the type attribute of the content element
	 * that the root yields.
	 */
	public String getMessageContentType(String messageXML) {
		
		GDataXMLElement rootElement = getRootElement(messageXML);
		
		GDataXMLElement contentElement = rootElement.elementForName_defaultElement("content", null);
		String contentType = contentElement.attributeForName("type").stringValue();
		
		return contentType;
	}
	
	/**
	 * Each missing level of the root, course, issue, topic chain ends the call with its own
	 * message before the topic importer runs.
	 */
	public ILPTopic createILPTopicFromXML(String messageXML) throws ILPMessagingException {
		
		GDataXMLElement rootElement = getRootElement(messageXML);
		if (rootElement == null) {
			throw new ILPMessagingException("No root element found");
		}
		
		GDataXMLElement courseElement = rootElement.elementForName_defaultElement("course", null);
		if (courseElement == null) {
			throw new ILPMessagingException("No course element found in xml");
		}
		
		GDataXMLElement issueElement = courseElement.elementForName_defaultElement("issue", null);
		if (issueElement == null) {
			throw new ILPMessagingException("No issue element found in xml");
		}
		
		ILPIssueDef fetchedIssueDef = null;
		try {
			// A PersistenceException is logged with its cause and passed on as ILPMessagingException.
			fetchedIssueDef = fetchIssueDefFromXML(issueElement, courseElement);
		} catch (PersistenceException e) {
			logger.error("Could not fetch issue", e);
			throw new ILPMessagingException("Could not fetch issue", e);
		}
		
		// The lookup reports "not found" as null rather than as an exception, so this check is
		// what turns a miss into a failure.
		if (fetchedIssueDef == null) {
			throw new ILPMessagingException("No valid issue found");
		}
		
		ILPTopic createdTopic = null;
		
		GDataXMLElement topicElement = issueElement.elementForName_defaultElement("topic", null);
		if (topicElement == null) {
			throw new ILPMessagingException("No topic element found in xml");
		} else {
			
			// Everything in this try block is caught below and rethrown wrapped under "Could not
			// fill topic element". That includes the ILPMessagingException thrown for a null or
			// deleted topic, so callers see the inner message as the cause.
			final ILPTopicAttributesImporter topicAttributesImporter = new ILPTopicAttributesImporter();
			try {
				
				createdTopic = topicAttributesImporter.createAndStoreTopicFromTopicElement(topicElement, fetchedIssueDef);
				
				if (createdTopic == null) {
					// its important the createdTopic is not null!
					ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.messaging.error.read.unknown.topic");
					throw new ILPMessagingException("Could not fetch topic from db based on received topic xml data");
				}
				
				// getTopicDeleted returns a Boolean, so null counts as not deleted; the null test
				// comes first so unboxing cannot throw.
				if (createdTopic.getTopicDeleted() != null && createdTopic.getTopicDeleted()) {
					ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.messaging.error.read.unknown.topic");
					throw new ILPMessagingException("Received topic reference points to a deleted topic: " + createdTopic);
				}
				
				ILPNoteImporter noteImporter = new ILPNoteImporter();
				// Notes are read from the issue element, not the topic element, and each note is
				// created on its own. A failing note is logged and skipped, so the topic is still
				// returned even if every note fails.
				for (GDataXMLElement noteElement: noteImporter.fetchNotesFromElement_forIssue(issueElement, fetchedIssueDef)) {
					try {
						
						noteImporter.createNoteFromNoteElement(noteElement, fetchedIssueDef, null);
					} catch (Exception e) {
						logger.error("Could not create note from noteElement: " + noteElement, e);
					}
				}
				
				return createdTopic;
			} catch (Exception e) {
				throw new ILPMessagingException("Could not fill topic element", e);
			}
		}
	}
	
	/**
	 * Each attribute read here is null when absent. All four values go to the course manager,
	 * which decides how they are matched. A miss is logged as a warning listing all four values
	 * and returned as null for the caller to reject.
	 */
	private ILPIssueDef fetchIssueDefFromXML(GDataXMLElement issueElement, GDataXMLElement courseElement) throws PersistenceException {
		
		String courseId = courseElement.attributeForName_defaultValue("courseId", null);
		String courseReference = courseElement.attributeForName_defaultValue("reference", null);
		
		String issueId = issueElement.attributeForName_defaultValue("issueId", null);
		String issueReference = issueElement.attributeForName_defaultValue("reference", null);
		
		ILPIssueDef fetchedIssue = ILPCourseManager.instance().fetchIssueWithId_issueReference_courseId_courseReference(issueId, issueReference, courseId, courseReference);
		if (fetchedIssue == null) {
			logger.warn(String.format("No issue found with issueId: %s, issueReference: %s, courseId: %s, courseReference: %s", issueId, issueReference, courseId, courseReference));
		}
		
		return fetchedIssue;
	}
	
}
