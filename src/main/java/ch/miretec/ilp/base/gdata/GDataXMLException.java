/*
 * A checked exception for XML that cannot be read or parsed; its four constructors mirror those of
 * Exception.
 */
package ch.miretec.ilp.base.gdata;

public class GDataXMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public GDataXMLException() {
		super();
	}

	public GDataXMLException(String message, Throwable cause) {
		super(message, cause);
	}

	public GDataXMLException(String message) {
		super(message);
	}

	public GDataXMLException(Throwable cause) {
		super(cause);
	}

}
