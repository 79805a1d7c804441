package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILogger;

/**
 * Collects log lines into one block (e.g. the licence overview) and formats indented statements.
 */
public class ILPLogHelper {

	public enum LogAttentionType {
		LOG_ATTENTION_TYPE_NONE(""), LOG_ATTENTION_TYPE_HINT("(!) ");

		private final String marker;

		LogAttentionType(String marker) {
			this.marker = marker;
		}

		public String getMarker() {
			return marker;
		}
	}

	private final StringBuilder content = new StringBuilder();

	public void add(String line) {
		content.append("\n").append(line);
	}

	public String getContent() {
		return content.toString();
	}

	/**
	 * Indents the statement by indentCount tabs; statements that need attention get a "(!) " mark.
	 */
	public static String logStatementForLicenseInfo(String logStatement, LogAttentionType logAttentionType, int indentCount) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indentCount; i++) {
			sb.append('\t');
		}
		return sb.append(logAttentionType != null ? logAttentionType.getMarker() : "").append(logStatement).toString();
	}

	/**
	 * Logs the current stack of the thread as a warning, to show where an unexpected state came from.
	 */
	public static void printStackTrace(Thread thread, ILogger logger) {
		StringBuilder sb = new StringBuilder("Stack trace of thread ").append(thread.getName()).append(':');
		StackTraceElement[] elements = thread.getStackTrace();
		// the first elements are getStackTrace and this method
		for (int i = thread == Thread.currentThread() ? 2 : 0; i < elements.length; i++) {
			sb.append("\n\tat ").append(elements[i]);
		}
		logger.warn(sb.toString());
	}
}
