/*
 * Holds a workspace's current profile id, a verification token and the list of known profile ids,
 * read from and written to JSON under the root "workspace" while ignoring unknown properties.
 */
package ch.miretec.ilp.book.co;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName(value = "workspace")
public class ILPWorkspace {
	/**
	 * Starts at "0", the same id that addExistingProfileId refuses to record.
	 */
	private String currentProfileId = "0";
	private String verificationToken = "";
	private List<String> existingProfileIds = new ArrayList<>();

	public List<String> getExistingProfileIds() {
		return existingProfileIds;
	}

	public void addExistingProfileId(String existingProfileId) {

		// Adding an id twice keeps one entry, and "0" is never listed, so the list holds distinct
		// ids other than "0".
		if (!existingProfileIds.contains(existingProfileId)) {
			if (!existingProfileId.equals("0")) {
				existingProfileIds.add(existingProfileId);
			}
		}
	}

	public void removeExistingProfileId(String existingProfileId) {
		// A null id is ignored.
		if (existingProfileId == null) {
			return;
		}

		if (existingProfileIds.contains(existingProfileId)) {
			existingProfileIds.remove(existingProfileId);
		}
	}

	public String getCurrentProfileId() {
		return currentProfileId;
	}

	public void setCurrentProfileId(String currentProfileId) {
		this.currentProfileId = currentProfileId;
	}

	public String getVerificationToken() {
		return verificationToken;
	}

	public void setVerificationToken(String verificationToken) {
		this.verificationToken = verificationToken;
	}

}
