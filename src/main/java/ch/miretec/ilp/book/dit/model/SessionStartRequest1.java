/*
 * Request body that starts a wizard session for one procedure, sent by
 * DitPrivate1Api.sessionStartWithHttpInfo. Gson writes each field under its snake_case key. With
 * default Gson settings, a field left at null is omitted from the JSON.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Starts a wizard session for a procedure.
 */
@Schema(description = "Starts a wizard session for a procedure.")
public class SessionStartRequest1 {
	public enum LanguageEnum {
		DE, IT, FR, ES, EN
	}

	/**
	 * ILPDiagnosticToolHandler passes DIT to its base handler.
	 */
	public enum ProcedureEnum {
		DIT, ONBOARDING
	}

	public enum OperatingSystemEnum {
		WINDOWS, MACOS, ANDROID
	}

	@SerializedName("dto_id")
	private String dtoId = null;

	@SerializedName("language")
	private LanguageEnum language = null;

	@SerializedName("procedure")
	private ProcedureEnum procedure = null;

	/**
	 * This is an Integer rather than an int so that it can stay null and be left out of the JSON.
	 */
	@SerializedName("procedure_version")
	private Integer procedureVersion = null;

	@SerializedName("operating_system")
	private OperatingSystemEnum operatingSystem = null;

	@SerializedName("application_version")
	private String applicationVersion = null;

	public String getDtoId() {
		return dtoId;
	}

	public void setDtoId(String dtoId) {
		this.dtoId = dtoId;
	}

	public LanguageEnum getLanguage() {
		return language;
	}

	public void setLanguage(LanguageEnum language) {
		this.language = language;
	}

	public ProcedureEnum getProcedure() {
		return procedure;
	}

	public void setProcedure(ProcedureEnum procedure) {
		this.procedure = procedure;
	}

	public Integer getProcedureVersion() {
		return procedureVersion;
	}

	public void setProcedureVersion(Integer procedureVersion) {
		this.procedureVersion = procedureVersion;
	}

	public OperatingSystemEnum getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(OperatingSystemEnum operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	@Override
	public String toString() {
		return "SessionStartRequest1 {dtoId=" + dtoId + ", language=" + language + ", procedure=" + procedure + ", procedureVersion=" + procedureVersion + ", operatingSystem=" + operatingSystem + ", applicationVersion=" + applicationVersion + "}";
	}
}
