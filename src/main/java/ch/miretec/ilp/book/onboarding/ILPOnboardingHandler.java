package ch.miretec.ilp.book.onboarding;

import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.dit.model.SessionStartRequest1;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;

/**
 * Handler of the onboarding wizard, shown to a user without profile. Its pages send their commands as
 * "http://onboarding/&lt;command&gt;"; "http://development/dev/onboarding" starts a new session for development.
 */
public class ILPOnboardingHandler extends ILPAbstractWizardHandler {

	private static final String URL_PREFIX = "http://onboarding/";
	private static final String DEVELOPMENT_URL = "http://development/dev/onboarding";

	public ILPOnboardingHandler() {
		super(SessionStartRequest1.ProcedureEnum.ONBOARDING, 1);
	}

	@Override
	public boolean shouldHandleRequest(String path) {
		return path != null && (path.startsWith(URL_PREFIX) || path.startsWith(DEVELOPMENT_URL));
	}

	@Override
	public String getCommandFromUrlString(String urlString) {
		// URLs without the prefix carry no wizard command.
		return urlString != null && urlString.startsWith(URL_PREFIX) ? StringHelper.extractCommandFromUrl_after(urlString, URL_PREFIX) : "";
	}

	@Override
	public String getStartingPageTemplateName() {
		return "onboardingStartingPage.html";
	}

	@Override
	public String getStructureTemplateName() {
		return "onboardingStructureTemplate.html";
	}

	@Override
	public String getErrorFallbackPage() {
		return "onboardingErrorFallback.html";
	}

	@Override
	public String getTimeoutFallbackPage() {
		return "onboardingTimeoutFallback.html";
	}

	@Override
	public ILPMandant getSelectedMandant() {
		return ILPProfileManager.instance().getCurrentProfile().currentMandant();
	}

	@Override
	public void handleQuestionAnswerSubmitError(Exception error) {
		getDelegate().navigateToFallbackPage(ExceptionFormatter.causedByTimeout(error));
	}

	@Override
	public void handleActionAnswerSubmitError(Exception error) {
		getDelegate().navigateToFallbackPage(ExceptionFormatter.causedByTimeout(error));
	}

	@Override
	public boolean showAbortButton() {
		// The onboarding is completed, not aborted: it ends in login or profile creation.
		return false;
	}
}
