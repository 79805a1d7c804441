package ch.miretec.ilp.book.dit;

import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.dit.model.SessionStartRequest1;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;

/**
 * Handler of the diagnostic tool (support assistant) wizard. Its pages send their commands as
 * "http://dit/&lt;command&gt;"; "http://development/dev/dit" starts a new session for development.
 */
public class ILPDiagnosticToolHandler extends ILPAbstractWizardHandler {

	private static final String URL_PREFIX = "http://dit/";
	private static final String DEVELOPMENT_URL = "http://development/dev/dit";

	public ILPDiagnosticToolHandler() {
		// The base handler receives the procedure constant DIT, the same enum that
		// SessionStartRequest1 sends as its procedure, together with the number 1.
		super(SessionStartRequest1.ProcedureEnum.DIT, 1);
	}

	@Override
	public boolean shouldHandleRequest(String path) {
		// A null path gives false instead of throwing. The development URL is claimed here, but
		// getCommandFromUrlString returns "" for it because it lacks URL_PREFIX.
		return path != null && (path.startsWith(URL_PREFIX) || path.startsWith(DEVELOPMENT_URL));
	}

	@Override
	public String getCommandFromUrlString(String urlString) {
		// URLs without the prefix carry no wizard command.
		return urlString != null && urlString.startsWith(URL_PREFIX) ? StringHelper.extractCommandFromUrl_after(urlString, URL_PREFIX) : "";
	}

	@Override
	public String getStartingPageTemplateName() {
		return "ditStartingPage.html";
	}

	@Override
	public String getStructureTemplateName() {
		return "wizardStructureTemplate.html";
	}

	@Override
	public String getErrorFallbackPage() {
		return "ditErrorFallback.html";
	}

	@Override
	public String getTimeoutFallbackPage() {
		return "ditTimeoutFallback.html";
	}

	@Override
	public ILPMandant getSelectedMandant() {
		return ILPProfileManager.instance().getCurrentProfile().currentMandant();
	}

	@Override
	public void handleQuestionAnswerSubmitError(Exception error) {
		// The boolean from causedByTimeout is handed to the delegate, so a timeout and other
		// failures can lead to different fallback pages.
		getDelegate().navigateToFallbackPage(ExceptionFormatter.causedByTimeout(error));
	}

	@Override
	public void handleActionAnswerSubmitError(Exception error) {
		getDelegate().navigateToFallbackPage(ExceptionFormatter.causedByTimeout(error));
	}

	@Override
	public boolean showAbortButton() {
		// The support assistant may be left at any question.
		return true;
	}
}
