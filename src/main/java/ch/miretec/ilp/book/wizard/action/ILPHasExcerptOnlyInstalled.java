/*
 * Wizard action that answers true as soon as one loaded course's e-product is judged an excerpt by
 * the delegate, and false otherwise.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

import java.util.List;

public class ILPHasExcerptOnlyInstalled extends ILPAbstractWizardAction {

	private static ILogger logger = ILPLogManager.getLogger(ILPHasExcerptOnlyInstalled.class);
	/**
	 * Set in execute before the helper runs, so the private check can reach the delegate.
	 */
	WizardHandlerDelegate delegate;

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
		try {
			this.delegate = delegate;
			handler.submitAnswerOfAction(this, hasAtLeastOneExcerptInstalled());
		} catch (Exception e) {
			logger.error("Could not execute hasExcerptOnlyInstalled action", e);
			handler.submitAnswerOfAction(this, false);
		}
	}

	private boolean hasAtLeastOneExcerptInstalled() {
		try {
			List<ILPCourseDef> courses = ILPCourseManager.instance().fetchAllCoursesLoaded();
			if (courses != null && !courses.isEmpty()) {
				for (ILPCourseDef courseDef : courses) {
					// A failure for one course is logged and skipped, and the loop goes on with
					// the next course.
					try {
						if (delegate.isEProductExcerpt(courseDef.getEProduct())) {
							return true;
						}
					} catch (Exception e) {
						logger.error("Could not if course is Excerpt: " + courseDef, e);
					}
				}
			}

		} catch (Exception e) {
			logger.error("Could not check if has excerpt installed", e);
		}
		// Reached for a null or empty course list, for a list with no excerpt, or when fetching
		// the courses throws.
		return false;
	}

}
