/*
 * Wizard action that answers with the current profile's providers as one string.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

import java.util.List;

public class ILPGetProvider extends ILPAbstractWizardAction {
	private static ILogger logger = ILPLogManager.getLogger(ILPGetProvider.class);

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
		try {
			List<String> providers = ILPProfileManager.instance().getCurrentProfile().getProviders();
			// Stays empty for a null or empty provider list; ["a", "b"] becomes "a, b". A missing
			// current profile throws and is answered with boolean false.
			String providerResult = "";

			if (providers != null && !providers.isEmpty()) {
				providerResult = String.join(", ", providers);
			}

			handler.submitAnswerOfAction(this, providerResult);
		} catch (Exception e) {
			logger.error("Could not get providers of current user", e);
			handler.submitAnswerOfAction(this, false);
		}
	}
}
