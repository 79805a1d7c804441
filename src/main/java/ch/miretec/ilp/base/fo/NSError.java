/*
 * Error value with a domain, an integer code and a string map of details, exposed through getters
 * only.
 */
package ch.miretec.ilp.base.fo;

import java.util.Map;

public class NSError {

	private String				domain;
	private int					code;
	private Map<String, String>	userInfo;

	public NSError(String domain, int code, Map<String, String> userInfo) {
		super();
		this.domain = domain;
		this.code = code;
		this.userInfo = userInfo;
	}

	public static NSError error(String domain, int code, Map<String, String> userInfo) {
		return new NSError(domain, code, userInfo);
	}

	public String domain() {
		return this.domain;
	}

	public int code() {
		return this.code;
	}

	public Map<String, String> userInfo() {
		return this.userInfo;
	}

	@Override
	public String toString() {
		// E.g. code 5 in domain net with description timeout prints "Error: <5> <net> :timeout".
		return "Error: <" + this.code + "> <" + this.domain + "> :" + localizedDescription();
	}

	/**
	 * Reads the localizedDescription key: an empty string without a map, null when the key is
	 * absent.
	 */
	public String localizedDescription() {
		if (this.userInfo != null) {
			return this.userInfo.get("localizedDescription");
		}
		return "";
	}
}
