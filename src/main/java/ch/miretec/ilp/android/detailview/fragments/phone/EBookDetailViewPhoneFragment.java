/*
 * Phone variant of the e-book detail fragment: it inflates its own layout, registers the notice
 * view as the view helper's parent view and leaves the toolbar untouched. configureForCurrentModel
 * finds the topic on a background thread, first from the current profile and then from a fully
 * loaded e-product in the course. With a topic found, the detail view controller is set up with
 * the web view and that topic, and the topic is either loaded now or kept while the course
 * dashboard opens.
 */
package ch.miretec.ilp.android.detailview.fragments.phone;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.android.detailview.fragments.EBookDetailViewFragment;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPDashboardViewController;

import com.j256.ormlite.dao.CloseableIterator;

public class EBookDetailViewPhoneFragment extends EBookDetailViewFragment {

	private static ILogger logger = ILPLogManager.getLogger(EBookDetailViewPhoneFragment.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment framework adds the returned view
		// to the container itself; the result is also kept in the inherited view field.
		view = inflater.inflate(R.layout.e_book_detail_view_fragm, container, false);

		ILPBaseRegistry.instance().getViewHelper().setParentView(view.findViewById(R.id.notice_view));
		return view;
	}

	@Override
	public void updateToolbar(ViewGroup toolbarView, LinearLayout.LayoutParams toolbarLayoutParams, int normalPadding, int smallPadding,
			Activity activity) {
		/*
		 * This functionality is only provided on tablet devices.
		 */

	}

	@Override
	protected void configureForCurrentModel() {
		// The lookup runs on a new thread, so this method returns at once and the topic is loaded,
		// or the dashboard opened, some time later.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ILPTopic topic = ILPProfileManager.instance().getCurrentProfile()
						.currentTopicForCourseId_courseReference(courseId, courseReference, false);
				if (topic == null) {
					/*
					 * The current topic as well as the selected topic was not
					 * determinable. So we do check now, if the current course
					 * has a fully loaded e-product, which we could use
					 * as a fallback.
					 */

					// get complete course object
					try {
						ILPCourseDef course = ILPCourseManager.instance().fetchCourseWithId_reference(courseId,
								courseReference);
						// Every issue is scanned with no break, so if several have a fully loaded
						// e-product, the first topic of the last such issue wins; if none match,
						// topic stays null.
						CloseableIterator<ILPIssueDef> issues = course.getIssues().closeableIterator();
						try {
							while (issues.hasNext()) {
								ILPIssueDef issue = issues.next();
								if (issue.getIssueProduct().getEProduct()
										.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED) {
									topic = issue.getFirstTopic();
								}
							}
						} finally {
							// closeableIterator needs to be closed explicitly
							// in case the loop above did not close the
							// iterator
							issues.closeQuietly();
						}

					} catch (Exception e) {
						// Any failure in the course lookup or the chained getters lands here;
						// whatever topic was found before it, possibly none, is kept.
						logger.error("Could not determine topic: ", e);
					}
				}

				if (topic == null) {
					logger.error("Could not configure for current model, topic is null for course id " + courseId
							+ " and course reference " + courseReference);
					return;
				}

				ILPCourseDef course = topic.getIssue().getCourse();

				ILPCourseDef dashboardCourse = topic.getIssue().getCourse();

				// The controller is set up before the branch so it is ready whether the dashboard
				// opens or the topic loads now.
				detailVC.initializeViewController(getWebView(), topic, EBookDetailViewPhoneFragment.this);

				// The dashboard comes first only if it has not yet been shown for this course and
				// the dashboard controller says the course should show one; the topic is then kept
				// in currentTopic instead of being loaded.
				if (!ILPSettingsHelper.instance().hasDashboardAlreadyBeShownForCourse(dashboardCourse)
						&& ILPDashboardViewController.shallShowDashboardForCourse(dashboardCourse)) {
					currentTopic = topic;
					ILPViewRegistry.instance().getViewMediator().navigateToDashboard(course, false);
				} else {
					loadTopic(topic, true, null);
				}
			}
		}).start();
	}

}
