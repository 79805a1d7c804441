package ch.miretec.ilp.android.masterview.fragments.toc.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.CourseSearchFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;

import org.apache.commons.lang3.StringUtils;

/**
 * Search fragment implementation for Phone viewer
 */
public class SearchPhoneFragment extends CourseSearchFragment {

	/* LIFECYCLE */

	/*
	 * @see ch.miretec.ilp.android.masterview.fragments.toc.CourseSearchFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Same layout as TopicTocPhoneFragment, with its phone menu bar hidden for search.
		masterView = inflater.inflate(R.layout.master_view_phone_fragm, container, false);

		/* disable toolbar */
		masterView.findViewById(R.id.issue_info_phone_menu).setVisibility(View.GONE);

		initControllers();
		configureControls();
		// createToolbar assigns searchBox, bar and clearSearch, so it must run before anything
		// that uses them, including onViewCreated.
		createToolbar(masterView);
		createContentViewer(masterView);

		hookToEvents();
		configureViewForCurrentIssue();
		selectRecentRow();

		configureIssueChanger();

		return masterView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onViewCreated runs after onCreateView, so searchBox exists. A missing, null or empty
		// "searchText" argument starts no search.
		if (this.getArguments() != null) {

			/* den uebergebenen searchString auslesen */
			String searchString = this.getArguments().getString("searchText");

			if (StringUtils.isNotEmpty(searchString)) {

				/* uebergebenen Text in Suchbox setzen */
				searchBox.setText(searchString);

				/* Suche ausfuehren */
				search(searchString);

			}

		}
	}

	/* METHODS */

	/**
	 * Erstellen der Toolbar mit Search-Box
	 */
	@Override
	protected void createToolbar(View container) {

		/* Toolbar for Phones View */
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added to masterViewOptions at the end of this method.
		LinearLayout toolbar = (LinearLayout) inflater.inflate(R.layout.course_search_phone_view, null);

		/* progress bar */
		bar = (ProgressBar) toolbar.findViewById(R.id.progress_bar);

		/* SearchBox */
		searchBox = (EditText) toolbar.findViewById(R.id.search_box);
		searchBox.setHint(LocalizedString.getInstance().lookup("label.search"));

		searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

		/* Keyboard shall be "Search" */
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

				/* beim Verlassen der Suchbox, Tastatur reinigen */
				if (!hasFocus) {

					/* schliessen des Keyboards falls Focus verlassen wird */
					InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// This uses the search box's own window token to hide the keyboard once focus
					// leaves it.
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

				}

			}

		});

		clearSearch = (ImageView) toolbar.findViewById(R.id.clear_search);
		// The UI image for this key is expected to be a Bitmap.
		clearSearch.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/common/close_on.png").getObject());
		clearSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				/* leeren des Text in TextBox */
				searchBox.setText("");

				/* suche leeren */
				clearSearch();

			}
		});

		// masterViewOptions must be a LinearLayout in master_view_phone_fragm.
		LinearLayout searchBoxBar = (LinearLayout) container.findViewById(R.id.masterViewOptions);
		searchBoxBar.addView(toolbar);
	}

	/**
	 * Konfigurieren des Labels der zugeordneten Inhaltsmenge
	 */
	protected void configureViewForCurrentIssue() {

		/* nichts */

	}

	/**
	 * Konfigurieren der Inhaltswechslers zwischen einem Kurs oder allen Kursen
	 */
	protected void configureIssueChanger() {

		/* nichts */

	}

}
