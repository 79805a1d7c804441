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
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.AbstractMasterContentFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.IssuesAdapter;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.List;

/**
 * Issue Toc fragment implementation for Phone viewer
 */
public class IssueTocSearchPhoneFragment extends AbstractMasterContentFragment {

	/* logger */
	private static ILogger logger = ILPLogManager.getLogger(IssueTocSearchPhoneFragment.class);

	/* controls */
	private ListView issueListView;

	/* models */
	private List<ILPIssueDef> issues;
	private IssuesAdapter issuesAdapter;

	/* LIFECYCLE ################################################ */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// This layout has no course selection footer, unlike the non-search issue list.
		masterView = inflater.inflate(R.layout.master_view_issue_phone_frag, container, false);

		configureControls();
		initControllers();
		createContentViewer(masterView);

		hookToEvents();
		selectRecentRow();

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

		// Without a broker the handler is not subscribed, but it is still kept in eventHandlers.
		if (eventBroker != null) {

			/* fangen das vom Menu aus gesendete Event 'issueChanged' ab */
			eventBroker.subscribe("issueChanged", issueChangeHandler);

		}

		/* break up handler, zaehlen die eventHandler zusammen */
		eventHandlers.add(issueChangeHandler);
	}

	/* METHODS ################################################ */

	/**
	 * Create right panel for issue selection
	 * 
	 * @param container Das MasterView Panel aus LinksNAV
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
			// Only the message is logged, and issues keeps its previous value, which is null on
			// first creation.
			logger.error("Could not fetch issues from course, reason: " + e);
		}

		/* create adapter for listView */
		issuesAdapter = new IssuesAdapter(getActivity(), issues);

		/* setzen des Adapters in der ListView */
		issueListView.setAdapter(issuesAdapter);

		/* CLICK ########*/

		/* einen Click-Listener auf alle Einträge der ListView setzen */
		issueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				logger.info("Issue selected");

				/* ein Issue auswählen */
				ILPIssueDef issue = (ILPIssueDef) parent.getItemAtPosition(position);

				/* wenn noch nicht vollstaendig geladen, nichts tun */
				if (!ILPBookHelper.hasIssueTopicsOrExercisesLoaded(issue)) {
					// Issues not yet loaded ignore the click. Instead of removing itself, this
					// variant sends closeLeftMenu and asks the view mediator to show the e-book
					// detail view for the issue. It uses eventBroker without a null check.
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

				/* send closeLeftMenu signal */
				eventBroker.send("closeLeftMenu");

				/* um im Detailviewer eine Info zu triggern um vom Content in das Menu zu wechseln */
				ILPViewRegistry.instance().getViewMediator().showDetailViewEBook(issue);

			}
		});

		// reload data
		refreshData();
	}

	/**
	 * Konfigurieren spezielle Phone Toolbar
	 */
	private void configurePhoneToolbar() {

		try {

			RelativeLayout sectionCourse = (RelativeLayout) masterView.findViewById(R.id.section_course);
			RelativeLayout sectionAllIssues = (RelativeLayout) masterView.findViewById(R.id.section_all_issues);
			TextView courseTitle = (TextView) masterView.findViewById(R.id.course_title);
			ImageView courseImage = (ImageView) masterView.findViewById(R.id.course_image);
			View issueDivider = masterView.findViewById(R.id.issue_divider); // unter allen Issues

			// currentIssue and its course must be set. Otherwise the exception is logged and the
			// listener, hidden sections and resetEventListener below are skipped.
			ILPCourseDef course = currentIssue.getCourse();
			courseTitle.setText(course.getTitle());

			UIImage uiImage = ILPSettingsHelper.instance().symbolImageForCourse_selected(course, true);

			Bitmap courseSymbol = (Bitmap) uiImage.getObject();
			courseImage.setImageBitmap(courseSymbol);

			// override listener for secttion course
			sectionCourse.setOnClickListener(new View.OnClickListener() {
				// This replaces any click listener already on the section, so tapping the course
				// does nothing in search.
				@Override
				public void onClick(View view) {
					// nichts tun
				}
			});

			// rechte Section ausblenden
			sectionAllIssues.setVisibility(View.GONE);
			// The divider is hidden together with the all-issues section, so no separator is left
			// without its section.
			issueDivider.setVisibility(View.GONE);

			// event der Sektionen deklarieren
			resetEventListener();

		}
		catch (Exception e) {
			logger.error("Could not configure phone toolbar", e);
		}

	}

	/**
	 * DrillMenu vom linken Navigation Drawer entfernen
	 */
	private void removeMenuFragment() {

		try {

			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			transaction.remove(this);

			transaction.commit();

		}
		catch (Exception ex) {
			logger.warn("Could not remove sub menu to right navigation drawer, reason: ", ex);
		}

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
	 * Erstellen eines eigenen Master Frames mit Toolbar
	 */
	@Override
	protected void createToolbar(View container) {

	}

}
