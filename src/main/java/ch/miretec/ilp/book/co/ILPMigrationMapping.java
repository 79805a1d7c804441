package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapping of one source model (topic or exercise) of a source issue onto a target model of a target
 * issue, as written into a migration mapping file by ILPMigrationFileGenerator. Collects the
 * statuses found while matching; they decide whether the mapping is written, whether it is written
 * as a comment, and the notifications written before it.
 */
public abstract class ILPMigrationMapping {

	/**
	 * Result of matching a source model. A mapping is written only when one of its statuses is
	 * relevant; a plain match is not. An error status has no usable target, so its mapping is
	 * written commented out.
	 */
	public enum MappingStatus {
		MAPPING_STATUS_MATCH("", false, false),
		MAPPING_STATUS_WARNING_MULTIPLE_MATCHING_TARGETS("W - MULTIPLE MATCHING TARGETS", true, false),
		MAPPING_STATUS_ERROR_NO_MATCHING_TARGET("E - NO MATCHING TARGET", true, true),
		TOPIC_MAPPING_STATUS_WARNING_DIFFERENT_ORDER("W - DIFFERENT ORDER", false, false),
		TOPIC_MAPPING_STATUS_WARNING_DIFFERENT_ID("W - DIFFERENT ID", true, false),
		EXERCISE_MAPPING_STATUS_WARNING_DIFFERENT_ID("W - DIFFERENT ID", true, false),
		EXERCISE_MAPPING_STATUS_WARNING_DIFFERENT_REFERENCE("W - DIFFERENT REFERENCE", true, false),
		EXERCISE_MAPPING_STATUS_WARNING_MATCHING_TITLE_BUT_DIFFERENT_REFERENCE_AND_OR_ID("W - MATCHING TITLE BUT DIFFERENT REFERENCE AND/OR ID", true, false),
		EXERCISE_MAPPING_STATUS_WARNING_DIFFERENT_TITLE("W - DIFFERENT TITLE", true, false);

		private final String message;
		private boolean relevantMapping;
		private final boolean error;

		MappingStatus(String message, boolean relevantMapping, boolean error) {
			this.message = message;
			this.relevantMapping = relevantMapping;
			this.error = error;
		}

		public String getMessage() {
			return message;
		}

		public boolean isRelevantMapping() {
			return relevantMapping;
		}

		public void setRelevantMapping(boolean relevantMapping) {
			this.relevantMapping = relevantMapping;
		}

		public boolean isError() {
			return error;
		}
	}

	private ILPIssueDef sourceIssue;
	private ILPIssueDef targetIssue;
	private final List<MappingStatus> notedStatuses = new ArrayList<MappingStatus>();
	private final List<String> details = new ArrayList<String>();

	/**
	 * The XML element of this mapping ("topic" or "exercise").
	 */
	public abstract GDataXMLElement createMappingXMLElement();

	/**
	 * Adds a status with its detail text (may be empty), e.g. "source: 3 | target: 4".
	 */
	public void updateStatusOfMappingWith(MappingStatus status, String detail) {
		notedStatuses.add(status);
		details.add(detail == null ? "" : detail);
	}

	public boolean isRelevantMapping() {
		for (MappingStatus status : notedStatuses) {
			if (status.isRelevantMapping()) {
				return true;
			}
		}
		return false;
	}

	public boolean isWriteAsComment() {
		for (MappingStatus status : notedStatuses) {
			if (status.isError()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One text per relevant status, in the order added: its message, followed by its detail in
	 * parentheses when there is one.
	 */
	public List<String> getNotifications() {
		List<String> notifications = new ArrayList<String>();
		for (int i = 0; i < notedStatuses.size(); i++) {
			MappingStatus status = notedStatuses.get(i);
			if (status.isRelevantMapping()) {
				String detail = details.get(i);
				notifications.add(detail.isEmpty() ? status.getMessage() : status.getMessage() + " (" + detail + ")");
			}
		}
		return notifications;
	}

	public ILPIssueDef getSourceIssue() {
		return sourceIssue;
	}

	public void setSourceIssue(ILPIssueDef sourceIssue) {
		this.sourceIssue = sourceIssue;
	}

	public ILPIssueDef getTargetIssue() {
		return targetIssue;
	}

	public void setTargetIssue(ILPIssueDef targetIssue) {
		this.targetIssue = targetIssue;
	}

	/**
	 * The source issue's id, or "" when there is none.
	 */
	public String getSourceIssueId() {
		return sourceIssue == null || sourceIssue.getIssueId() == null ? "" : sourceIssue.getIssueId();
	}

	/**
	 * The target issue's id, or "" when there is none.
	 */
	public String getTargetIssueId() {
		return targetIssue == null || targetIssue.getIssueId() == null ? "" : targetIssue.getIssueId();
	}
}
