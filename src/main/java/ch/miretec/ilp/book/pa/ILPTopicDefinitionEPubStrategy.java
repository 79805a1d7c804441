/*
 * Loads a topic definition's content from an EPUB. process reads the reader options from the
 * issue's properties, configures an ILPEPubReader with this object as its delegate, and starts the
 * import from projectUrl. The reader then calls back. On finish the definition is marked loaded at
 * its latest version and persisted. On the plain failure callback it is marked not loaded and
 * persisted. The postprocess callback runs a fixed series of ILPInitializer passes over the
 * reader. The remaining callbacks do nothing.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.fo.NSError;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.ep.ILPEPubReader;
import ch.miretec.ilp.book.ep.ILPEPubReaderDelegate;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.net.URL;
import java.util.Locale;

public class ILPTopicDefinitionEPubStrategy extends ILPAbstractTopicDefinitionStrategy implements ILPEPubReaderDelegate {

	public ILPTopicDefinitionEPubStrategy(ILPTopicDefinition topicDefinition) {
		super(topicDefinition);
	}

	@Override
	public void process(URL projectUrl, ILPProgressIndicator progress) {
		ILPIssueDef issue = topicDefinition.getTopicProduct().getIssueProduct().getIssue();
		
		// Reads firstSectionNumber with -1 as the default and, if -1 comes back, reads it again
		// with 0 as the default, so an absent property ends up as 0.
		int firstSectionNumber = -1;
		firstSectionNumber = issue.propertyIntWithName_defaultValue("firstSectionNumber", firstSectionNumber);
		if (firstSectionNumber==-1) {
			firstSectionNumber = issue.propertyIntWithName_defaultValue("firstSectionNumber", 0);
		}
		boolean addPageNavigationLinks  = issue.propertyBooleanWithName_defaultValue("addNavigationLinks", false);
		
		// An absent accessPathExtractionStrategy property is passed to get as an empty string.
		ILPEPubReader.AccessPathExtractionStrategy accessPathExtractionStrategy = ILPEPubReader.AccessPathExtractionStrategy.get(issue.propertyStringWithName_defaultValue("accessPathExtractionStrategy", ""));
		ILPEPubReader reader = new ILPEPubReader();
		logger.info(String.format(Locale.ENGLISH, "Downloading issue %s", issue.getIssueId()));
		// This object is registered as the reader delegate, and the topic definition is handed
		// over as well; the callbacks below read it back through reader.getTopicDefinition()
		// rather than using the field.
		reader.initWithIssueDef_progress_readerDelegate_progressDelegate_addPageNavigation_accessPathStrategy_firstSectionNumber(issue, this, progress, addPageNavigationLinks, accessPathExtractionStrategy, firstSectionNumber, topicDefinition);
		reader.importEPub(projectUrl);
	}

	@Override
	public void ePubReaderDidFinish(ILPEPubReader reader) {
		ILPTopicDefinition topicDefinition = reader.getTopicDefinition();
		try {
			// The current version is advanced only on success; the failure callback clears
			// contentLoaded but leaves the version as it was.
			topicDefinition.setContentLoaded(true);
			topicDefinition.setCurrentVersion(topicDefinition.getLatestVersion());
			ILPPersistenceManager.instance().getTopicDefinitionDao().update(topicDefinition);
		} catch (Exception e) {
			// Persistence errors are logged and not passed back to the reader.
			logger.error("Could not update contentLoaded of topicDefinition: " + topicDefinition, e);
		}
		
	}

	@Override
	public void ePubReader_didFailWithError(ILPEPubReader reader, NSError error) {
		ILPTopicDefinition topicDefinition = reader.getTopicDefinition();
		try {
			topicDefinition.setContentLoaded(false);
			ILPPersistenceManager.instance().getTopicDefinitionDao().update(topicDefinition);
		} catch (Exception e) {
			logger.error("Could not update contentLoaded of topicDefinition: " + topicDefinition, e);
		}
	}

	@Override
	public void ePubReaderDidStart(ILPEPubReader reader) {
		
	}

	/**
	 * Failures reported through this message-code variant do not reset contentLoaded, unlike
	 * ePubReader_didFailWithError.
	 */
	@Override
	public void ePubReader_didFailWithError_messageCode(ILPEPubReader reader, NSError error, String string) {
		
	}

	@Override
	public void ePubReader_didParseIssue(ILPEPubReader reader, ILPIssueDef issue) {
		
	}

	@Override
	public void ePubReaderHandlePostprocess(ILPEPubReader reader) {
		// The passes run in this fixed order on the shared ILPInitializer instance, each over the
		// same reader state, so reordering them can change what later passes see.
		ILPInitializer.instance().fixFirstTopicTitle(reader);
		ILPInitializer.instance().fixLevelOfEmptyTitle(reader);
		ILPInitializer.instance().organizePrefaceTopics(reader);
		ILPInitializer.instance().organizeNoAccesspathTopics(reader);
		ILPInitializer.instance().organizeLevelTopics(reader);
		ILPInitializer.instance().organizeNewPart(reader);
		ILPInitializer.instance().organizeTags(reader);
		ILPInitializer.instance().organizePageNavigation(reader);
		ILPInitializer.instance().organizeHiddenTopics(reader);
	}
}
