package ch.miretec.ilp.android.masterview.fragments.toc.phone;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.AbstractMasterContentFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.ExerciseGroupAdapter;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.IssuesAdapter;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Issue Toc fragment implementation for Phone viewer
 */
public class IssueTocPhoneFragment extends AbstractMasterContentFragment {

	/* logger */
	private static ILogger logger = ILPLogManager.getLogger(IssueTocPhoneFragment.class);

	/* fragments */
	IssueCourseTocPhoneFragment issueCourseToc; // der drill down fuer course sel

	/* controls */
	private ListView issueListView;
	private View listViewFooter;

	/* models */
	private List<ILPIssueDef> issues;
	private ExerciseGroupAdapter exerciseGroupAdapter;
	private IssuesAdapter issuesAdapter;

	/* private variables */
	private boolean showExerciseGroupSelection = false;
	private ExerciseGroup currentExerciseGroup = null;

	/* LIFECYCLE ################################################ */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The returned view is attached by the fragment manager, so it is inflated with
		// attachToRoot false to keep it from being added to the container twice.
		masterView = inflater.inflate(R.layout.master_view_phone_fragm_issue, container, false);

		// The footer is inflated without a parent and attached later by addFooterView. It must
		// exist before createContentViewer, which only adds the footer when it is non-null.
		listViewFooter = inflater.inflate(R.layout.course_select_footer, null, false);
		// Created before createContentViewer because the footer transaction adds it, and
		// removeMenuFragment removes it again.
		issueCourseToc = new IssueCourseTocPhoneFragment();

		configureControls();
		initControllers();
		createContentViewer(masterView);

		// The flag is read only here, so setShowExerciseGroupSelection must be called before the
		// view is created.
		if (isShowExerciseGroupSelection()) {
			createExerciseGroupSpinner(masterView);
		}

		hookToEvents();
		selectRecentRow();

		// This reads currentIssue and its course. If either is null, the exception is logged and
		// the toolbar and section listener stay unset.
		configurePhoneToolbar();

		return masterView;
	}

	/* EVENTS ################################################ */

	/*
	 * @see ch.miretec.ilp.android.masterview.fragments.toc.AbstractMasterContentFragment#hookToEvents()
	 */
	@Override
	protected void hookToEvents() {

		/* Event Handler for Issue Change */

		final EventHandler issueChangeHandler = new EventHandler() {

			/* (non-Javadoc)
			 * @see ch.miretec.ilp.android.base.event.EventHandler#handleEvent(ch.miretec.ilp.android.base.event.Event)
			 */
			@Override
			public void handleEvent(Event event) {
				configureAndReload();
			}

		};

		// Without a broker the handler is not subscribed, but it is still recorded in
		// eventHandlers.
		if (eventBroker != null) {

			/* fangen das vom Menu aus gesendete Event 'issueChanged' ab */
			eventBroker.subscribe("issueChanged", issueChangeHandler);

		}

		/* break up handler, zaehlen die eventHandler zusammen */
		eventHandlers.add(issueChangeHandler);
	}

	/* METHODS ################################################ */

	/*
	 *  WIDGETS
	 */

	/**
	 * Die Exercise Group Auswahl erstellen und verbinden
	 * 
	 * @param container
	 */
	private void createExerciseGroupSpinner(View container) {

		// Any failure while building the spinner is logged, and the fragment is shown without it.
		try {

			List<ExerciseGroup> availExerciseGroups = new ArrayList<ExerciseGroup>();

			// the ui components
			Spinner exerciseGroup = (Spinner) container.findViewById(R.id.exerciseGroupDropdown);
			View divider = container.findViewById(R.id.exerciseGroup_divider);

			// get available exercise groups from issue
			try {

				/* nachholen der verfuegbaren Exercise Groups */
				availExerciseGroups = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(currentIssue);

			}
			catch (Exception ex) {
				logger.error("Could not fetch available exercise groups for issue: " + currentIssue, ex);
				// Returning here leaves the spinner and divider at their layout visibility, so no
				// selection is offered when the fetch fails.
				return;
			}

			// Both views must be in the layout. Otherwise nothing is shown and no listener is set.
			if ((exerciseGroup != null) && (divider != null)) {

				/* im Phone View ist die Auswahl dafuer direkt sichtbar */
				exerciseGroup.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);

				/* Adapter fuer die ExerciseGroups befuellen */
				exerciseGroupAdapter = new ExerciseGroupAdapter(getActivity(), availExerciseGroups);

				/* ExerciseGroup-Adapter im Spinner setzen */
				exerciseGroup.setAdapter(exerciseGroupAdapter);

				/* auf die aktuelle ExerciseGroup setzen */
				if (getCurrentExerciseGroup() != null) {

					// contains and indexOf both use equals. A current group that is not among the
					// available ones leaves the spinner at its default position.
					if (availExerciseGroups.contains(getCurrentExerciseGroup())) {
						exerciseGroup.setSelection(availExerciseGroups.indexOf(getCurrentExerciseGroup()));
					}

				}

				/* Event Handler fuer das Select */
				exerciseGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					/* wenn eine Auswahl getroffen wird... */
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

						// and pull currently selected exercise group
						ExerciseGroup group = (ExerciseGroup) parent.getItemAtPosition(position);

						// prepare event map
						Map<String, Object> map = new HashMap<String, Object>();
						// The group code is stored in the profile for this course before the event
						// is posted, so receivers of exerciseGroupChanged can read the new
						// setting. The map keys "exerciseGroup" and "issue" are what those
						// receivers get.
						map.put("exerciseGroup", group);
						map.put("issue", currentIssue);

						/* set the current exerciseGroup for this course and store it in userSettings */
						ILPProfileManager.instance().getCurrentProfile().setCurrentExerciseGroupReference_forCourseId(group.getCode(), currentIssue.getCourse().getCourseId());

						/* raise message to context and send to associated viewer */
						eventBroker.post("exerciseGroupChanged", map);

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});
			}

		}
		catch (Exception ex) {
			logger.error("Could not create exercise group spinner", ex);
		}
	}

	/**
	 * Den Inhalt des Content-Bereichs anfuellen
	 */
	@Override
	protected void createContentViewer(View container) {

		/*
		 *  LISTE
		 */

		/* bauen der Liste - bestehende instanzieren */
		issueListView = (ListView) container.findViewById(R.id.masterViewList);

		try {

			/* fetch issues and supply into result list */
			issues = ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(courseId, courseReference);

		}
		catch (PersistenceException e) {
			// Only the message is logged, without a stack trace, and issues keeps its previous
			// value, which is null on first creation.
			logger.error("Could not fetch issues from course, reason: " + e);
		}

		/* create adapter for listView */
		issuesAdapter = new IssuesAdapter(getActivity(), issues);

		// ListView requires addFooterView before setAdapter on older Android versions, so the
		// footer is added before the adapter is set below.
		if (listViewFooter != null) {
			/* kann gef. im Phone Modus sein */
			inflateListViewFooterCourseSelect();
		}

		/* setzen des Adapters in der ListView */
		issueListView.setAdapter(issuesAdapter);

		/* CLICK ########*/

		/* einen Click-Listener auf alle Einträge der ListView setzen */
		issueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				/* ein Issue auswählen */
				ILPIssueDef issue = (ILPIssueDef) parent.getItemAtPosition(position);

				/* wenn noch nicht vollstaendig geladen, nichts tun */
				if (!ILPBookHelper.hasIssueTopicsOrExercisesLoaded(issue)) {
					// Issues whose topics or exercises are not loaded ignore the click: nothing is
					// stored, synchronized or selected. Otherwise the model is stored and
					// synchronized before issueSelected. removeMenuFragment comes last because it
					// removes this fragment.
					return;
				}

				/* BUSINESSLOGIC ########*/

				/* Informationen über ausgesuchtes Kapitel für raus */
				storeCurrentModel(issue);

				/* Kapitel wird allen Views anheim gegeben */
				ILPBookRegistry.instance().synchronizeOnIssueChange(issue);

				/* Call Abstract Fragment Method with payload */
				issueSelected(issue);

				/* LOOK ########*/

				/* und markieren */
				issueListView.setSelection(position);

				/* diese Adaptervariable hat die Auswahl schon getroffen, jetzt also neu zeichnen */
				issueListView.invalidateViews();

				/* nachdem der Detailbereich gesetzt wurde, also neu laden, kann das Menu weg */
				removeMenuFragment();

			}
		});

		// reload data
		refreshData();
	}

	/**
	 * Footer im ListView erzeugen, der fuer den Phone Modus den Courseselector anzeigen soll
	 */
	private void inflateListViewFooterCourseSelect() {

		try {

			/* footer to listView */
			issueListView.addFooterView(listViewFooter);

			/* add own fragment for course selection, is listViewFooterCourseSelectFragment */
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// R.id.course_sel_fragment must be inside the footer layout. commit only schedules the
			// add, so the footer fragment appears asynchronously.
			transaction.add(R.id.course_sel_fragment, issueCourseToc);
			transaction.commit();

		}
		catch (Exception e) {
			logger.error("Could not inflate courseSelectView as ListView Footer", e);
		}

	}

	/**
	 * Konfigurieren spezielle Phone Toolbar
	 */
	private void configurePhoneToolbar() {

		try {

			RelativeLayout sectionCourse = (RelativeLayout) masterView.findViewById(R.id.section_course);

			TextView tocTitle = (TextView) masterView.findViewById(R.id.issue_toc_title);
			TextView courseTitle = (TextView) masterView.findViewById(R.id.course_title);
			ImageView courseImage = (ImageView) masterView.findViewById(R.id.course_image);
			ImageView toggleOpenClose = (ImageView) masterView.findViewById(R.id.issue_chooser_icon);

			tocTitle.setText(LocalizedString.getInstance().lookup("label.course.toc.header.issueSelection"));

			ILPCourseDef course = currentIssue.getCourse();
			
			courseTitle.setText(course.getTitle());

			UIImage uiImage = ILPSettingsHelper.instance().symbolImageForCourse_selected(course, true);

			// The UIImage object is expected to be a Bitmap. Anything else throws here and is
			// logged below.
			Bitmap courseSymbol = (Bitmap) uiImage.getObject();
			courseImage.setImageBitmap(courseSymbol);
			// The close icon is shown because this panel is the open issue chooser.
			toggleOpenClose.setImageResource(R.drawable.issue_chooser_icon_close);

			// add listener to close right drawer
			sectionCourse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the course section closes the chooser by removing this fragment and
					// its footer fragment.
					removeMenuFragment();
				}
			});

			// event der Sektionen deklarieren
			resetEventListener();

		}
		catch (Exception e) {
			logger.error("Could not configure phone toolbar", e);
		}

	}

	/**
	 * DrillMenu vom rechten Navigation Drawer entfernen
	 */
	private void removeMenuFragment() {

		try {

			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			// This fragment and the course selection are removed in one transaction, so both
			// disappear together.
			transaction.remove(this);

			if (issueCourseToc != null) {
				transaction.remove(issueCourseToc);
			}

			transaction.commit();

		}
		catch (Exception ex) {
			logger.warn("Could not remove sub menu to right navigation drawer, reason: ", ex);
		}

	}

	/*
	 * GETTER UND SETTER
	 */

	/**
	 * @return the showExerciseGroupSelection
	 */
	private boolean isShowExerciseGroupSelection() {
		return showExerciseGroupSelection;
	}

	/**
	 * @param showExerciseGroupSelection the showExerciseGroupSelection to set
	 */
	public void setShowExerciseGroupSelection(boolean showExerciseGroupSelection) {
		// This only takes effect when set before onCreateView.
		this.showExerciseGroupSelection = showExerciseGroupSelection;
	}

	/**
	 * @return the currentExerciseGroup
	 */
	private ExerciseGroup getCurrentExerciseGroup() {
		return currentExerciseGroup;
	}

	/**
	 * @param currentExerciseGroup the currentExerciseGroup to set
	 */
	public void setCurrentExerciseGroup(ExerciseGroup currentExerciseGroup) {
		// This is read only while the spinner is built. Null means no preselection.
		this.currentExerciseGroup = currentExerciseGroup;
	}

	/**
	 * Neuselektion des zu zeichnenden Issue
	 */
	@Override
	protected void reloadSettingsFilterByFilterState(String filter) {

	}

	/**
	 * Neuladen des aktuellen Issue auf die ListView
	 */
	@Override
	protected void reloadCurrentModel() {

	}

	/**
	 * Reselektieren des entsprechenden aktuellen Rows der ListView nach einem Filter
	 */
	@Override
	protected void selectRecentRow() {

	}

	/**
	 * Neukonfigurieren der View mit den Inhalten des aktuellen Issue
	 */
	@Override
	protected void configureViewForCurrentIssue() {

	}

	/**
	 * Erstellen eines eigenen Master Frames mit Toolbar
	 */
	@Override
	protected void createToolbar(View container) {

	}

}
