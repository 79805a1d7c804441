/*
 * Phone variant of the exercise detail fragment, driven by one event handler that it subscribes to
 * four broker topics. Toggle events switch corrections or solutions only when the permission check
 * on the current exercise passes, and show a no-permission notice otherwise. Load events are
 * ignored unless their course id and reference match this fragment's, fall back to the first
 * exercise of the current issue, and load just one exercise. Clear events empty the view.
 */
package ch.miretec.ilp.android.detailview.fragments.phone;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.android.detailview.fragments.ExerciseDetailViewFragment;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.util.ArrayList;
import java.util.List;

public class ExerciseDetailViewPhoneFragment extends ExerciseDetailViewFragment {

	private EventHandler eventHandler;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.exercise_detail_view_fragm;
	}

	@Override
	protected void hookToEvents() {
		// The base class subscriptions are kept; this only adds the phone-specific ones.
		super.hookToEvents();
		eventHandler = new EventHandler() {

			@Override
			public void handleEvent(Event event) {
				// One handler serves all four topics, so it branches on the topic string.
				if (event.getTopic().equals("exerciseToggleCorrections")) {
					if (ILPBookHelper
							.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerCorrection(currentExercise)) {
						toggleCorrectedMode();
					} else {
						ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.permission");
					}
				} else if (event.getTopic().equals("exerciseToggleSolutions")) {
					if (ILPBookHelper
							.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(currentExercise)) {
						toggleSolutionMode();
					} else {
						ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.permission");
					}

				} else if (event.getTopic().equals("loadExerciseDetailview")) {
					List<ILPExercise> exercises = (List<ILPExercise>) event.getProperty("exercises");
					String courseId = (String) event.getProperty("courseId");
					String courseReference = (String) event.getProperty("courseReference");

					// A missing courseId or courseReference property comes back as null, which
					// fails these equals checks and drops the event.
					if (!ExerciseDetailViewPhoneFragment.this.courseId.equals(courseId)) {
						return;
					}

					if (!ExerciseDetailViewPhoneFragment.this.courseReference.equals(courseReference)) {
						return;
					}

					// With no exercises given, the current issue's exercises are fetched and only
					// the first is kept, so an issue with five exercises yields a one-element list
					// holding its first.
					if (exercises == null || exercises.isEmpty()) {
						try {
							/*
							 * Fetch first exercise and go there
							 */
							List<ILPExercise> fetchedExercises = ILPCourseManager.instance()
									.fetchExercisesFromIssue(currentIssue());
							if (fetchedExercises != null && !fetchedExercises.isEmpty()) {
								exercises = new ArrayList<ILPExercise>();
								exercises.add(fetchedExercises.get(0));
							}
						} catch (Exception e) {
							// After a failed fetch, exercises is still null or empty and the check
							// below ends the handler.
							logger.error("Could not fetch first exercise from issue: " + currentIssue(), e);
						}
					}
					// nothing to load if the issue has no exercises either
					if (exercises == null || exercises.isEmpty()) {
						return;
					}
					// The optional force property decides whether exercise metadata is reloaded;
					// when it is absent the value stays false.
					boolean reloadExerciseMetaData = false;
					if (event.getProperty("force") != null) {
						reloadExerciseMetaData = (boolean) event.getProperty("force");
					}

					// Only the first exercise is loaded, even if the event passed several.
					loadExercise(exercises.get(0), false, reloadExerciseMetaData, null);
				} else if (event.getTopic().equals("clearDetailView")) {
					// Clearing drops the current exercise and sets the controller up with none
					// before showing the empty-chapter message.
					willStartLoadingPage();
					currentExercise = null;
					exerciseVC.initializeViewController(getWebView(), null, answerDisplayMode, ExerciseDetailViewPhoneFragment.this);
					exerciseVC.showNoExercisesInChapter();
				}
			}

		};
		eventBroker.subscribe("exerciseToggleCorrections", eventHandler);
		eventBroker.subscribe("exerciseToggleSolutions", eventHandler);
		eventBroker.subscribe("loadExerciseDetailview", eventHandler);
		eventBroker.subscribe("clearDetailView", eventHandler);
		
		// Stored in the inherited eventHandlers list alongside the fragment's other handlers.
		eventHandlers.add(eventHandler);
	}

	@Override
	public void updateToolbar(ViewGroup toolbarView, LinearLayout.LayoutParams toolbarLayoutParams, int normalPadding, int smallPadding,
			Activity activity) {
		/*
		 * This functionality is only provided on tablet devices.
		 */

	}

}
