// Stand-in for org.rtf (no served package has it): thrown by RtfReader for text that is no well-formed RTF.
package org.rtf;

public class RtfParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public RtfParseException(String message) {
		super(message);
	}
}
