/*
 * Shows a dialog that hosts an IssueTocView listing the issues of one course. The container layout
 * is inflated first, and in onViewCreated the list view is created, inserted into the container
 * frame and filled. Clicking inside the list view dismisses the dialog. The arguments must be
 * present and carry "courseId" and "courseReference", because they are read without a null check.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.dlg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.IssueTocView;

public class IssueDialog extends AbstractDialog {
    @Override
    protected View getInflatedView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_container, container);
    }

    @Override
    public void onViewCreated(View dialog, Bundle savedInstanceState) {
        super.onViewCreated(dialog, savedInstanceState);
        // The listener given to IssueTocView dismisses this dialog, so a selection in the list
        // closes the popup.
        IssueTocView issueView = new IssueTocView(this.getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        issueView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout container = (FrameLayout) dialog.findViewById(R.id.container);
        // Index 0 puts the issue view beneath any other children already in the container frame.
        container.addView(issueView, 0);
        Bundle args = getArguments();
        String courseId = args.getString("courseId");
        String courseReference = args.getString("courseReference");
        issueView.initIssueList(courseId, courseReference);
    }
}
