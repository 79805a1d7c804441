/*
 * Lets the user narrow a list of exercises by difficulty, solved state, rating and category, and
 * shows how many exercises match. Each control's listener writes its choice into the shared filter
 * controller, and queryAndUpdate then has the controller rerun the query and puts the size of the
 * selected list into a count label. onCreateView inflates the layout, places the window, wires the
 * two switches and the picker, then calls viewWillAppear. viewWillAppear binds the segmented
 * groups, checks their starting buttons, localizes the text, loads categories and runs a first
 * query. onStart then titles the pickers and hides the category controls when there are fewer than
 * two categories.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.vc.ILPFilterExercisesViewController;

import java.util.List;

public class FilterDialog extends DialogFragment implements
		RadioGroup.OnCheckedChangeListener, NumberPicker.OnValueChangeListener {

	private static ILogger logger = ILPLogManager
			.getLogger(FilterDialog.class);

	/**
	 * Inflated layout from onCreateView; every later findViewById goes through it, so no other
	 * method may run before onCreateView.
	 */
	private View view;

	private Switch allCategoriesSwitch;
	private Switch allIssuesSwitch;
	private NumberPicker categoriesPickerView;

	private SegmentedRadioGroup difficultySegmentedControl;
	private SegmentedRadioGroup solvedSegmentedControl;
	private SegmentedRadioGroup ratedSegmentedControl;

	private TextView numberSelectedLabel;

	/**
	 * Holds the filter settings and the query result; every listener in the dialog reads or writes
	 * this one object.
	 */
	private ILPFilterExercisesViewController filterExercisesViewController;

	public FilterDialog(
			ILPFilterExercisesViewController filterExercisesViewController) {
		setFilterExercisesViewController(filterExercisesViewController);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_FRAME;
		int theme = R.style.ILPDialog;
		setStyle(style, theme);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// load xml file from R.layout.filter_dialog
		view = inflater.inflate(R.layout.filter_dialog, container, false);

		ILPBaseRegistry.instance().getViewHelper().setParentView(view);

		// Converts the dp offsets below to pixels; with density 2.0, x becomes 900 and y becomes
		// -100.
		final float scale = getResources().getDisplayMetrics().density;

		// set popup window x and y
		Window window = getDialog().getWindow();

		WindowManager.LayoutParams layoutParams = window.getAttributes();

		layoutParams.softInputMode = 5;
		layoutParams.x = (int) (450 * scale);
		layoutParams.y = (int) (-50 * scale);
		// Plain assignment, so dim-behind becomes the only window flag set here.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.3f;

		// With left gravity, x is an offset from the left edge of the screen.
		window.setGravity(Gravity.LEFT);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setAttributes(layoutParams);
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		// The switch listeners only forward to the dialog methods, which read the switch state
		// themselves and ignore the isChecked argument.
		allIssuesSwitch = ((Switch) view.findViewById(R.id.issuesOnOff));
		if (allIssuesSwitch != null) {
			allIssuesSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							allIssuesChanged();
						}
					});
		}

		allCategoriesSwitch = ((Switch) view
				.findViewById(R.id.categoriesOnOff));
		if (allCategoriesSwitch != null) {
			allCategoriesSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							allCategoriesChanged();
						}
					});
		}

		categoriesPickerView = ((NumberPicker) view
				.findViewById(R.id.categPicker));
		// Keeps the picker's inner text field from taking focus, so a category is picked by
		// scrolling rather than typed.
		categoriesPickerView.setOnValueChangedListener(this);
		categoriesPickerView
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// Runs the initial binding and first query before the view is returned; the animated flag
		// is not read there.
		viewWillAppear(true);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		TextView categoriesTitleView = ((TextView) view
				.findViewById(R.id.categoriesPickerTitle));
		categoriesTitleView.setText(LocalizedString
				.getInstance().lookup("label.exercisesFilter.categories"));

		TextView issuesTitleView = ((TextView) view
				.findViewById(R.id.issuesPickerTitle));
		issuesTitleView.setText(LocalizedString
				.getInstance().lookup("label.exercisesFilter.issues"));

		String[] cats = filterExercisesViewController.getCategories();
		// With one or no categories there is nothing to choose, so the switch, picker and title
		// are hidden.
		if ((cats == null) || (cats.length <= 1)) {
			allCategoriesSwitch.setVisibility(View.GONE);
			categoriesPickerView.setVisibility(View.GONE);
			categoriesTitleView.setVisibility(View.GONE);
		} else {

			categoriesPickerView.setMaxValue(cats.length - 1);
			categoriesPickerView.setMinValue(0);
			// Clamps the current value into the new range; value 7 with 5 categories becomes 4.
			categoriesPickerView.setValue(Math.min(
					categoriesPickerView.getValue(), cats.length - 1));
			categoriesPickerView.setDisplayedValues(cats);
			// Stops the wheel from wrapping from the last category back to the first.
			categoriesPickerView.setWrapSelectorWheel(false);
		}
	}

	public void viewWillAppear(boolean animated) {

		// Assigned first because the check calls below fire the listeners, which call
		// queryAndUpdate and write to this label.
		numberSelectedLabel = ((TextView) view.findViewById(R.id.titleTwo));

		// The picker starts dimmed and disabled to match the category switch being off;
		// allCategoriesChanged enables it.
		categoriesPickerView.setAlpha(0.5f);
		categoriesPickerView.setEnabled(false);

		// Listeners are attached before the check calls, so each check that changes the selection
		// passes through onCheckedChanged and pushes its value into the controller.
		difficultySegmentedControl = (SegmentedRadioGroup) this.view
				.findViewById(R.id.dif_group);

		difficultySegmentedControl.setOnCheckedChangeListener(this);

		solvedSegmentedControl = (SegmentedRadioGroup) this.view
				.findViewById(R.id.solv_group);

		solvedSegmentedControl.setOnCheckedChangeListener(this);

		ratedSegmentedControl = (SegmentedRadioGroup) this.view
				.findViewById(R.id.corr_group);

		ratedSegmentedControl.setOnCheckedChangeListener(this);

		// When the controller does not offer "all difficulties", the hardest level is preselected;
		// localizeView also hides the "all" button in that case.
		if (filterExercisesViewController.isShowDifficultyAll()) {
			difficultySegmentedControl.check(R.id.btnAlleDif);
		} else {
			difficultySegmentedControl.check(R.id.btnSchwer);
		}
		solvedSegmentedControl.check(R.id.btnAlleSolv);
		ratedSegmentedControl.check(R.id.btnAlleCorr);

		localizeView();
		initializeCategories();

		queryAndUpdate();
	}

	/**
	 * Sets every title, button and radio label from LocalizedString keys and wires the reset
	 * button to resetSolvedExercises.
	 */
	public void localizeView() {

		((TextView) this.view.findViewById(R.id.titleOne))
				.setText(LocalizedString
						.getInstance().lookup("label.exercisesFilter.title"));
		((TextView) this.view.findViewById(R.id.titleThree))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.selectedExercises"));
		((TextView) this.view.findViewById(R.id.bottomText))
				.setText(LocalizedString.getInstance().lookup(
						"label.exercisesFilter.all.title"));
		((TextView) this.view.findViewById(R.id.titleDif))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.difficulty.title"));
		((TextView) this.view.findViewById(R.id.titleSolv))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.solved.title"));
		((TextView) this.view.findViewById(R.id.titleCorr))
				.setText(LocalizedString
						.getInstance()
						.lookup("label.exercisesFilter.rated.title"));

		Button resetButton = (Button) this.view.findViewById(R.id.bottomBtn);
		resetButton.setText(LocalizedString.getInstance().lookup(
				"label.exercisesFilter.reset"));
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetSolvedExercises();
			}
		});

		((RadioButton) this.view.findViewById(R.id.btnAlleDif))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.difficulty.all"));
		((RadioButton) this.view.findViewById(R.id.btnAlleDif))
				.setVisibility(filterExercisesViewController
						.isShowDifficultyAll() ? View.VISIBLE : View.GONE);

		((RadioButton) this.view.findViewById(R.id.btnLeicht))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.difficulty.easy"));
		((RadioButton) this.view.findViewById(R.id.btnMittel))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.difficulty.moderate"));
		((RadioButton) this.view.findViewById(R.id.btnSchwer))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.difficulty.difficult"));

		((RadioButton) this.view.findViewById(R.id.btnAlleSolv))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.solved.all"));
		((RadioButton) this.view.findViewById(R.id.btnUngelost))
				.setText(LocalizedString
						.getInstance()
						.lookup("label.exercisesFilter.solved.unsolved"));
		((RadioButton) this.view.findViewById(R.id.btnGelost))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.solved.solved"));

		((RadioButton) this.view.findViewById(R.id.btnAlleCorr))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.rating.all"));
		((RadioButton) this.view.findViewById(R.id.btnFalsch))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.rating.wrong"));
		((RadioButton) this.view.findViewById(R.id.btnRichtig))
				.setText(LocalizedString
						.getInstance().lookup(
								"label.exercisesFilter.rating.correct"));
	}

	/**
	 * Dispatches by comparing the group against the three stored segmented controls, so it only
	 * works after viewWillAppear has assigned them.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (group == difficultySegmentedControl) {
			difficultyChanged(checkedId);
		} else if (group == ratedSegmentedControl) {

			// A disabled rating group is forced back to "all". That check fires this method again
			// with the same id, and RadioGroup.check returns early on an unchanged id, so no loop
			// follows.
			if (ratedSegmentedControl.isEnabled()) {
				ratedChanged(checkedId);
			} else {
				ratedSegmentedControl.check(R.id.btnAlleCorr);
			}
		} else if (group == solvedSegmentedControl) {
			solvedChanged(checkedId);
		}

	}

	/**
	 * Maps the checked button to a difficulty; any other id, such as -1 after a cleared selection,
	 * sets UNDEFINED.
	 */
	public void difficultyChanged(int checkedId) {
		if (checkedId == R.id.btnAlleDif) {
			filterExercisesViewController
					.setExerciseDifficulty(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL);
		} else if (checkedId == R.id.btnLeicht) {
			filterExercisesViewController
					.setExerciseDifficulty(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY);
		} else if (checkedId == R.id.btnMittel) {
			filterExercisesViewController
					.setExerciseDifficulty(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE);
		} else if (checkedId == R.id.btnSchwer) {
			filterExercisesViewController
					.setExerciseDifficulty(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY);
		} else {
			filterExercisesViewController
					.setExerciseDifficulty(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED);
		}

		queryAndUpdate();
	}

	/**
	 * Null means no solved filter. An unknown id leaves the filter unchanged, but the query still
	 * reruns.
	 */
	public void solvedChanged(int checkedId) {
		if (checkedId == R.id.btnAlleSolv) {
			filterExercisesViewController.setExercisesSolved(null);
			ratedSegmentedControl.setEnabled(true);
			ratedSegmentedControl.setAlpha(1.0f);
		} else if (checkedId == R.id.btnUngelost) {

			filterExercisesViewController.setExercisesSolved(false);
			// The check runs while the group is still enabled, so it goes through ratedChanged and
			// resets the rating filter to null before the group is disabled; with the order
			// swapped, the old rating value would stay in the controller.
			ratedSegmentedControl.check(R.id.btnAlleCorr);
			ratedSegmentedControl.setAlpha(0.5f);
			ratedSegmentedControl.setEnabled(false);
		} else if (checkedId == R.id.btnGelost) {

			filterExercisesViewController.setExercisesSolved(true);
			ratedSegmentedControl.setEnabled(true);
			ratedSegmentedControl.setAlpha(1.0f);
		}

		queryAndUpdate();
	}

	/**
	 * Null means any rating, false only wrong answers and true only correct ones.
	 */
	public void ratedChanged(int checkedId) {
		if (checkedId == R.id.btnAlleCorr) {
			filterExercisesViewController.setExercisesCorrect(null);
		} else if (checkedId == R.id.btnFalsch) {

			filterExercisesViewController.setExercisesCorrect(false);
		} else if (checkedId == R.id.btnRichtig) {

			filterExercisesViewController.setExercisesCorrect(true);
		}

		queryAndUpdate();
	}

	public void allCategoriesChanged() {
		// Null means no category filter. Turning the switch on then selects the category shown in
		// the picker, and turning it off leaves the filter at null.
		filterExercisesViewController.setCategory(null);

		if (allCategoriesSwitch.isChecked()) {
			categoriesPickerView.setEnabled(true);
			categoriesPickerView.setAlpha(1.0f);

			// The picker value is an index into the category array; value 2 selects cats[2]. With
			// no categories, the filter stays null.
			String[] cats = filterExercisesViewController.getCategories();
			if ((cats != null) && (cats.length > 0)) {
				filterExercisesViewController
						.setCategory(cats[categoriesPickerView.getValue()]);
			}
		} else {
			categoriesPickerView.setEnabled(false);
			categoriesPickerView.setAlpha(0.5f);
		}
		queryAndUpdate();
	}

	public void allIssuesChanged() {
		// reload the categories and turn the category filter on
		initializeCategories();
		// If the switch was off, setChecked fires its listener, which already calls
		// allCategoriesChanged. The explicit call applies the reloaded list when the switch was
		// already on, so the method can run twice.
		allCategoriesSwitch.setSelected(true);
		allCategoriesSwitch.setChecked(true);
		allCategoriesChanged();
	}

	/**
	 * Has the controller load categories for the current issue switch state, then resets the
	 * picker to the first entry.
	 */
	public void initializeCategories() {
		// get categories:
		filterExercisesViewController.initializeCategories(allIssuesSwitch
				.isChecked());

		String[] cats = filterExercisesViewController.getCategories();
		if ((cats != null) && (cats.length > 1)) {

			// clear old
			categoriesPickerView.setDisplayedValues(null);

			categoriesPickerView.setMaxValue(cats.length - 1);
			categoriesPickerView.setMinValue(0);
			categoriesPickerView.setValue(0);
			categoriesPickerView.setWrapSelectorWheel(false);
			categoriesPickerView.setDisplayedValues(cats);
		} else {
			// With one or no categories, the picker collapses to the single value 0 and shows no
			// labels.
			categoriesPickerView.setDisplayedValues(null);
			categoriesPickerView.setMinValue(0);
			categoriesPickerView.setMaxValue(0);
			categoriesPickerView.setValue(0);
		}
	}

	/**
	 * Passes the issue switch state to the controller's query, then shows the number of selected
	 * exercises, with 0 for a null list.
	 */
	protected void queryAndUpdate() {
		filterExercisesViewController.queryAndUpdate(allIssuesSwitch
				.isChecked());

		List<ILPExercise> selexs = filterExercisesViewController
				.getSelectedExercises();

		// Label calls made before viewWillAppear has looked up the label skip the display and only
		// rerun the query.
		if (numberSelectedLabel != null) {
			numberSelectedLabel.setText(String.format("%d",
					selexs != null ? selexs.size() : 0));
		}
	}

	/**
	 * Resets solved state through the controller for the current issue setting, then closes the
	 * dialog.
	 */
	public void resetSolvedExercises() {

		filterExercisesViewController.resetSolvedExercises(allIssuesSwitch
				.isChecked());
		dismiss();
	}

	/**
	 * Callback method to be invoked when the value has been changed.
	 * 
	 * @param stepper
	 *            The NumberPicker associated with this listener.
	 * @param oldVal
	 *            The previous value.
	 * @param newVal
	 *            The new value.
	 */
	@Override
	public void onValueChange(NumberPicker stepper, int oldVal, int newVal) {
		// The picker is only enabled while the category switch is on, and its range is 0 to
		// cats.length - 1, so newVal indexes the current category list.
		String[] cats = filterExercisesViewController.getCategories();

		filterExercisesViewController.setCategory(cats[newVal]);
		queryAndUpdate();
	}

	public ILPFilterExercisesViewController getFilterExercisesViewController() {
		return filterExercisesViewController;
	}

	/**
	 * Also called by the constructor; every method reads this controller, so replacing it changes
	 * which filter state the dialog edits.
	 */
	public void setFilterExercisesViewController(
			ILPFilterExercisesViewController filterExercisesViewController) {
		this.filterExercisesViewController = filterExercisesViewController;
	}
}
