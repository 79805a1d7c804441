/*
 * Shows the exercise list in phone layout. It inflates the phone master layout, picks an exercise
 * group, builds the list and event hooks, and fills a toolbar with the issue title, course title
 * and course symbol. The group saved in the current profile for the course is preferred when the
 * issue offers it; otherwise currentExerciseGroup() is used. The available groups are then walked
 * until one yields exercises. An extra handler reloads the list when an exerciseGroupChanged event
 * names a group. Tapping the course section opens an issue list that offers group selection,
 * starting from the shared currentExerciseGroup.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.phone;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.ExerciseTocFragment;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;

public class ExerciseTocPhoneFragment extends ExerciseTocFragment {

	private static ILogger logger = ILPLogManager.getLogger(ExerciseTocPhoneFragment.class);

    private ImageView courseImage;
    private TextView issueTitle;
    private TextView courseTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		masterView = inflater.inflate(R.layout.master_view_phone_fragm, container, false);

		if (getArguments() != null) {
			// doSelectRecent defaults to true when the key is absent; without arguments the flag
			// keeps its inherited value.
			setDoSelectRecentRow(getArguments().getBoolean("doSelectRecent", true));
		}

		configureControls();
		initControllers();

		// Runs before createContentViewer, so by then the group is chosen and fillTableView has
		// already run for it.
		configureExerciseGroupDropdownList();

		createContentViewer(masterView);

		hookToEvents();

		if (isSelectRecentRow()) {
			selectRecentRow();
		}

		configurePhoneToolbar();

		return masterView;
	}



	@Override
	protected void hookToEvents() {
		super.hookToEvents();

		EventHandler eventHandler = new EventHandler() {
			public void handleEvent(Event event) {
				// Only this topic is handled; any other topic falls through and does nothing.
				if (event.getTopic().equals("exerciseGroupChanged")) {
					ILPExercise.ExerciseGroup group = (ILPExercise.ExerciseGroup) event.getProperty("exerciseGroup");
					// A null group leaves the current selection and the list unchanged; otherwise
					// the data is refreshed, the recent row is reselected and the TOC exercise is
					// refreshed, in that order.
					if (group != null) {
						currentExerciseGroup = group;
						refreshData();
						selectRecentRow();
						refreshExerciseInTOC();
					}
					return;
				}
			}
		};

		if (eventBroker != null) {
			eventBroker.subscribe("exerciseGroupChanged", eventHandler);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		// The handler is kept in eventHandlers even when subscribing failed.
		eventHandlers.add(eventHandler);
	}


	private void configurePhoneToolbar() {
		// Any exception here is logged and the view is still returned, but a failure skips the
		// remaining steps, including resetEventListener.
		try {
			issueTitle = (TextView) masterView.findViewById(R.id.issue_toc_title);
			courseTitle = (TextView) masterView.findViewById(R.id.course_title);
			courseImage = (ImageView) masterView.findViewById(R.id.course_image);

			fillIssueTitle(currentIssue);
			fillCourseTitle(currentIssue);
			createCourseImage(currentIssue);

			RelativeLayout courseLayout = (RelativeLayout) masterView.findViewById(R.id.section_course);
			courseLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IssueTocPhoneFragment issueTocPhoneFragment = new IssueTocPhoneFragment();
					// The issue list is told to show group selection and starts at the group shown
					// here.
					issueTocPhoneFragment.setShowExerciseGroupSelection(true);
					issueTocPhoneFragment.setCurrentExerciseGroup(currentExerciseGroup);
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// Added on top of inner_fragment without a back-stack entry.
					fragmentTransaction.add(R.id.inner_fragment, issueTocPhoneFragment);
					fragmentTransaction.commit();
				}
			});

			//Re-register the listeners after the titles have been filled
			resetEventListener();

		}catch (Exception e) {
			logger.error("Could not configure phone toolbar",e);
		}
	}

	private void fillIssueTitle(ILPIssueDef issue) {
		// Each fill method does nothing when its view is missing from the layout or the issue is
		// null.
		if (issueTitle != null && issue != null) {
			issueTitle.setText(currentIssue.getTitle());
		}
	}

	private void fillCourseTitle(ILPIssueDef issue) {
		if (courseTitle != null && issue != null) {
			courseTitle.setText(issue.getCourse().getTitle());
		}
	}

	private void createCourseImage(ILPIssueDef issue) {
		if (courseImage != null && issue != null) {
			UIImage courseSymbol = ILPSettingsHelper.instance().symbolImageForCourse_selected(issue.getCourse(), true);
			courseImage.setImageBitmap((Bitmap)courseSymbol.getObject());
		}
	}

	@Override
	protected void configureExerciseGroupDropdownList() {
		try {
			// If this fails, availableExerciseGroups keeps its earlier value and the error is only
			// logged.
			availableExerciseGroups = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(currentIssue);
		} catch (PersistenceException e) {
			logger.error("Could not fetch available exercise groups, reason: " + e);
		}
		try {
			// The profile stores the group as an integer per course id. It is used only if it maps
			// to a group the issue offers: for example, a saved 2 becomes ExerciseGroup.get(2) and
			// is kept only if availableExerciseGroups contains it.
			Integer savedExerciseGroup = ILPProfileManager.instance().getCurrentProfile().currentExerciseGroup(currentIssue.getCourse().getCourseId());
			if (savedExerciseGroup != null) {
				ILPExercise.ExerciseGroup savedGroup = ILPExercise.ExerciseGroup.get(savedExerciseGroup.intValue());
				if (savedGroup != null && availableExerciseGroups.contains(savedGroup)) {
					currentExerciseGroup = savedGroup;
				}
			}
		} catch (Exception e) {
			// Any failure here, such as a missing profile, leaves the choice to the fallback
			// below.
			logger.warn("Could not fetch current exercise group, reason: ",e);
		}
		if (currentExerciseGroup == null) {
			currentExerciseGroup = this.currentExerciseGroup();
		}

		fillTableView();

		// While the current group fills no rows, the loop moves on in list order and refills. With
		// groups [A, B, C] and an empty current group X, the first pass sets A and refills; if A
		// has rows, the second pass breaks. If every group is empty, C stays selected. A null
		// exerciseItems ends the loop at once.
		for (ILPExercise.ExerciseGroup availableExerciseGroup : availableExerciseGroups) {
			if (exerciseItems != null && exerciseItems.size() == 0) {
				//Try next group
				currentExerciseGroup = availableExerciseGroup;
				fillTableView();
			} else {
				break;
			}
		}
	}

	@Override
	protected void updateProgressLabel() {
		//Do nothing
	}

	@Override
	public void refreshData() {
		super.refreshData();
		// The table is filled again after the superclass refresh, for the current exercise group.
		fillTableView();
	}

	@Override
	protected void configureViewForCurrentIssue() {
		return;
	}

	@Override
	protected void updateMenuIssueChange(ILPIssueDef newIssue) {
		//Menu controls needed in tablet version do not exist in phone layout
		fillIssueTitle(newIssue);
		fillCourseTitle(newIssue);
		createCourseImage(newIssue);
	}

}
