package ch.miretec.ilp.android.masterview.fragments.toc.phone;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.TopicTocFragment;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.co.ILPSettingsHelper;

/**
 * Phone topic list with a header showing the issue and course. Tapping the course section opens
 * IssueTocPhoneFragment over it.
 */
public class TopicTocPhoneFragment extends TopicTocFragment {

	/* logger */
	private static ILogger logger = ILPLogManager.getLogger(TopicTocPhoneFragment.class);

	/**
	 * These stay null until configurePhoneToolbar runs, and the fill helpers skip them until then.
	 */
	private TextView issueTitle;
	private TextView courseTitle;
	private ImageView courseImage;

	/*
	 *  LIFECYCLE 
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/*
		 *  ARGUMENTE ZUM START SETZEN uebergebene Arguments auslesen und Flag setzen, dass keine (letzte) Auswahl selektiert wird
		 */
		if (getArguments() != null) {
			// "doSelectRecent" defaults to true when it is absent. It is set before the super call
			// and before the isSelectRecentRow check below.
			setDoSelectRecentRow(getArguments().getBoolean("doSelectRecent", true));
		}

		// The view returned by super is not used. masterView is replaced by the phone layout on
		// the next line.
		super.onCreateView(inflater, container, savedInstanceState);

		/* Layout fuer den Phone Modus */
		masterView = inflater.inflate(R.layout.master_view_phone_fragm, container, false);

		configureControls();
		initControllers();
		createContentViewer(masterView);

		hookToEvents();

		if (isSelectRecentRow()) {
			selectRecentRow();
		}

		configurePhoneToolbar();

		return masterView;
	}

	/*
	 *  METHODS 
	 */

	/**
	 * Konfigurieren der Toolbar. Text des Kursen sowie Bild hinzufuegen.
	 */
	private void configurePhoneToolbar() {

		try {

			/* initialisieren der Views aus dem Phone Modus */
			issueTitle = (TextView) masterView.findViewById(R.id.issue_toc_title);

			courseTitle = (TextView) masterView.findViewById(R.id.course_title);
			courseImage = (ImageView) masterView.findViewById(R.id.course_image);

			/* initialisieren der Texte */
			fillIssueTitle(currentIssue);
			fillCourseTitle(currentIssue);

			/* Icon des Kurses */
			createCourseImage(currentIssue);

			// add listener for open issue selection fragment
			RelativeLayout sectionCourse = (RelativeLayout) masterView.findViewById(R.id.section_course);
			sectionCourse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					/* add own fragment for course selection */
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					// Each tap adds a new issue chooser into inner_fragment. The chooser removes
					// itself after a selection or a tap on its course section.
					transaction.add(R.id.inner_fragment, new IssueTocPhoneFragment());
					transaction.commit();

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
	 * Titel der aktuellen Issue regenerieren
	 * 
	 * @param currentIssue
	 */
	private void fillIssueTitle(ILPIssueDef currentIssue) {

		// Nothing happens when the view is not bound yet or no issue is given.
		if ((issueTitle != null) && (currentIssue != null)) {
			issueTitle.setText(this.currentIssue.getTitle());
		}

	}

	/**
	 * Titel des aktuellen Kurses regenerieren
	 * 
	 * @param currentIssue
	 */
	private void fillCourseTitle(ILPIssueDef currentIssue) {

		if ((courseTitle != null) && (currentIssue != null)) {
			courseTitle.setText(currentIssue.getCourse().getTitle());
		}

	}

	/**
	 * Kurssymbol generieren
	 * 
	 * @param currentIssue
	 */
	private void createCourseImage(ILPIssueDef currentIssue) {

		if ((courseImage != null) && (currentIssue != null)) {

			// UI Image fuer den Kurs ermitteln
			UIImage uiImage = ILPSettingsHelper.instance().symbolImageForCourse_selected(currentIssue.getCourse(), true);

			// The UIImage object is expected to be a Bitmap.
			Bitmap courseSymbol = (Bitmap) uiImage.getObject();
			courseImage.setImageBitmap(courseSymbol);

		}

	}

	/**
	 * Das Aktualisieren - hier speziell das der Texte etc.
	 * 
	 * @param currentIssue
	 */
	@Override
	protected void updateMenuIssueChange(ILPIssueDef currentIssue) {

		// This refreshes the header on an issue change. Before configurePhoneToolbar has bound the
		// views, each helper does nothing.
		fillIssueTitle(currentIssue);
		fillCourseTitle(currentIssue);

		/* Icon des Kurses */
		createCourseImage(currentIssue);
	}

	/*
	 *  Nichts Konfigurieren
	 */
	@Override
	protected void configureViewForCurrentIssue() {

	}

}
