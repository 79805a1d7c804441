/*
 * Receives the progress and outcome of a long task: it shows or hides a bar, sets an activity text
 * and a progress value, and finishes with success, warnings or a failure result.
 */
package ch.miretec.ilp.book.he;

import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IADetailResult;

import java.util.List;

public interface ILPProgressIndicator {
	public void finishWithSuccess() ;
	public void finishWithWarning(List<IADetailResult> warnings);
	public void finishWithFailure(IAAbstractResult result) ;
	void showProgressBar();
	void setActivity(String activity);
	void setProgress(float progress);

	void scrollTo();

	void hideProgressBar();
}
