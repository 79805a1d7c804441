/*
 * A full-screen variant of the ebook detail view. It overrides onCreateView without calling the
 * parent, so it only inflates its own layout and returns it. When it is configured, it loads the
 * current profile's topic for its course, and it ignores toolbar updates.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPTopic;

public class EbookFullScreenFragment extends EBookDetailViewFragment {

    private static ILogger logger = ILPLogManager.getLogger(EbookFullScreenFragment.class);
    
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fullscreen_fragm, container, false);
        return view;
    }

    @Override
    protected void configureForCurrentModel() {
        // courseId and courseReference are inherited fields. The profile looks up the current
        // topic for that course.
        ILPTopic topic = ILPProfileManager.instance().getCurrentProfile().currentTopicForCourseId_courseReference(courseId, courseReference, false);
        // A null topic means nothing is loaded, and the view keeps whatever it already shows.
        if (topic != null) {
            loadTopic(topic, false, null);
        }
    }

    @Override
    public void updateToolbar(ViewGroup telToolbarContainer, LinearLayout.LayoutParams paramsWithoutMargins, int leftPadding, int rightPadding, Activity activity) {
        // nothing to do
    }
}
