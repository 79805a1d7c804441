/*
 * Loads a topic definition's CSV glossary content. process asks the Atma client for a tokenized
 * download URL and passes it to a definition grabber, together with the course and issue reached
 * through the topic product. It then marks the definition as loaded at its latest version and
 * persists it. The projectUrl argument of process is not used, because the download location
 * always comes from getDownloadUrl. Failures are logged rather than thrown to the caller.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.pa.ParserException;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.ia.atma.ILPAtmaClient;
import ch.miretec.ilp.book.ia.atma.ILPAtmaDownloadResult;
import ch.miretec.ilp.book.ia.atma.ILPFileAccessDTO;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ILPTopicDefinitionCSVStrategy extends ILPAbstractTopicDefinitionStrategy {

	public ILPTopicDefinitionCSVStrategy(ILPTopicDefinition topicDefinition) {
		super(topicDefinition);
		
	}

	@Override
	public void process(URL projectUrl, ILPProgressIndicator progress) {
		try {
			// Course and issue are reached through the topic product chain; a null link anywhere
			// throws and ends in the catch below, so nothing is imported or persisted.
			ILPCourseDef course = topicDefinition.getTopicProduct().getIssueProduct().getCourseProduct().getCourse();
			ILPIssueDef issue = topicDefinition.getTopicProduct().getIssueProduct().getIssue();
			URL downloadUrl = getDownloadUrl();
			// getDownloadUrl returns null both on an empty result and on any failure, and throwing
			// here skips the import and the persisted update.
			if (downloadUrl == null) {
				throw new IllegalStateException("No download URL for topic definition: " + topicDefinition);
			}
			importDefinitionsFrom_course_defaultIssue_crosslinkAndAddHTMLBody(downloadUrl, course, issue, false);
			// Reached even when the grabber hit a ParserException or another non-IO error, because
			// the import method handles those itself; only an IOException, rethrown unchecked, or
			// an earlier failure stops the definition from being marked loaded.
			topicDefinition.setContentLoaded(true);
			topicDefinition.setCurrentVersion(topicDefinition.getLatestVersion());
			ILPPersistenceManager.instance().getTopicDefinitionDao().update(topicDefinition);
		} catch (Exception e) {
			// Every failure is logged and swallowed, so the caller cannot tell from process
			// whether the import worked.
			logger.error("Could not import glossary. ", e);
		}
		
	}
	
	/**
	 * Builds a one-element request holding this definition and the license from
	 * determineLicenseWithValidUsage, and uses only the first tokenized URL returned. It yields
	 * null when the result list is null or empty or when any step throws, including a malformed
	 * URL string.
	 */
	private URL getDownloadUrl() {
		try {
			ILPAtmaClient client = new ILPAtmaClient();
			List<ILPFileAccessDTO> topicDefinitions = new ArrayList<ILPFileAccessDTO>();
			topicDefinitions.add(new ILPFileAccessDTO(topicDefinition, topicDefinition.getTopicProduct().determineLicenseWithValidUsage()));
			List<ILPAtmaDownloadResult> results = client.getTokenizedUrls(topicDefinitions);
			if (results != null && !results.isEmpty()) {
				ILPAtmaDownloadResult result = results.get(0);
				return new URL(result.getTokenizedUrl());
			}
		} catch (Exception e) {
			// Only the definition is logged here, not the exception that caused the failure.
			logger.error("Could not get tokenized urls for topic definition: " + topicDefinition);
		}
		return null;
	}
	
	/**
	 * Grabs the definitions from projectUrl for the given course and issue. Parser errors become
	 * warnings, IOExceptions are rethrown unchecked and any other error is logged.
	 */
	private void importDefinitionsFrom_course_defaultIssue_crosslinkAndAddHTMLBody(URL projectUrl, ILPCourseDef defaultCourse, ILPIssueDef issue, boolean acceptWithoutHTMLBody) {
		
		logger.debug(String.format(Locale.ENGLISH, "Importing glossary for course %s ...", defaultCourse.getCourseId()));
		try {
			ILPBasicDefinitionGrabber grabber = new ILPBasicDefinitionGrabber();
			grabber.setTopicDefinition(topicDefinition);
			grabber.setDesEncrypter(getDesEncrypter());
			
			grabber.grabDefinitions_forCourse_issue_crosslinkAndAddHTMLBody(projectUrl, defaultCourse, issue, acceptWithoutHTMLBody);
		} catch (ParserException e) {
			logger.warn(ExceptionFormatter.formatOneLine(
							String.format(	Locale.ENGLISH, 
											"Could not grab : %s with course: %s, and Issue: %s", 
											StringHelper.removeURLParams(projectUrl), defaultCourse.getCourseId(), issue.getIssueId()), 
							e));
		} catch (IOException e) {
			// Wrapping the IOException unchecked lets it reach the catch in process, which then
			// skips marking the content loaded.
			throw new IllegalStateException("Could not read glossary definitions", e);
		} catch (Exception e) {
			Helper.logActionText_withException("Error importing glossary", e);
		}
		logger.debug("Done");
	}

	
}
