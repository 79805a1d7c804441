/*
 * Shows the course bookmark list in phone layout. It inflates the shared phone master layout and
 * hides the issue info menu. It then builds the controls, controllers, list and event hooks, and
 * fills a toolbar with the issue title and the course symbol. Tapping the title places an issue
 * list fragment in the inner container.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.phone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.CourseBookmarksFragment;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.co.ILPSettingsHelper;

public class BookmarkTocPhoneFragment extends CourseBookmarksFragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// masterView is replaced with the phone layout after the superclass call, so every step
		// below works on this view.
		masterView = inflater.inflate(R.layout.master_view_phone_fragm, container, false);

        //Hide next to issue menu
        View issueInfoMenu = masterView.findViewById(R.id.issue_info_phone_menu);
        issueInfoMenu.setVisibility(View.GONE);

        configureControls();
		initControllers();

		createContentViewer(masterView);

		hookToEvents();

		selectRecentRow();

		// Runs last and reads currentIssue without a null check, so the issue must be set by this
		// point.
		configurePhoneToolbar();

		return masterView;

	}


	private void configurePhoneToolbar() {

		TextView textView = (TextView)masterView.findViewById(R.id.issue_title);
		ImageView imageView = (ImageView)masterView.findViewById(R.id.course_image);

		ILPCourseDef currentCourse = currentIssue.getCourse();
		textView.setText(currentIssue.getTitle());
		UIImage courseLogo = ILPSettingsHelper.instance().symbolImageForCourse_selected(currentCourse, true);
		imageView.setImageBitmap((Bitmap)courseLogo.getObject());

		//Tapping the issue title opens the issue list
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// The issue list is added on top of inner_fragment, not swapped in, and no
				// back-stack entry is recorded.
				Fragment phoneIssueTocFragment = new IssueTocPhoneFragment();
				fragmentTransaction.add(R.id.inner_fragment, phoneIssueTocFragment);
				fragmentTransaction.commit();
			}
		});
	}

	@Override
	protected void configureViewForCurrentIssue() {
	}

}
