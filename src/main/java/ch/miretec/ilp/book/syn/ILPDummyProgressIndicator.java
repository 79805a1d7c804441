/*
 * Implements every progress-indicator callback as an empty method, so code that needs an
 * ILPProgressIndicator can run without any progress, warning, failure or scrolling being shown.
 */
package ch.miretec.ilp.book.syn;

import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IADetailResult;

import java.util.List;

public class ILPDummyProgressIndicator implements ILPProgressIndicator {

    @Override
    public void hideProgressBar() {

    }

    @Override
    public void showProgressBar() {

    }

    @Override
    public void finishWithWarning(List<IADetailResult> detailResults) {

    }

    @Override
    public void finishWithFailure(IAAbstractResult result) {

    }

    @Override
    public void finishWithSuccess() {

    }

    @Override
    public void setActivity(String activity) {

    }

    /**
     * The progress value is accepted and discarded, and no range is checked.
     */
    @Override
    public void setProgress(float progress) {

    }

    @Override
    public void scrollTo() {

    }
}
