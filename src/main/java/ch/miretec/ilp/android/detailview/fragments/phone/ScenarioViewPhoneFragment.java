/*
 * Phone variant of the scenario view: it uses the general phone layout, skips toolbar creation,
 * and turns each inherited show or hide button call into setting or clearing one of four public
 * static flags rather than changing a view.
 */
package ch.miretec.ilp.android.detailview.fragments.phone;

import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.android.detailview.fragments.ScenarioViewFragment;

public class ScenarioViewPhoneFragment extends ScenarioViewFragment {

	/**
	 * Being static, these flags are shared by all instances; each starts false and holds the
	 * latest show or hide call from any instance.
	 */
	public static boolean showMarker = false;
	public static boolean showExit = false;
	public static boolean showAppearance = false;
	public static boolean showPostit = false;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.general_phone_view;
	}

	@Override
	protected void createToolbar() {
		/*
		 * Intentionally left blank. There's no toolbar on the phone view which could
		 * be configured.
		 */
		
		
	}

	@Override
	protected void showAppearanceViewButton() {
		showAppearance = true;
		
	}

	@Override
	protected void hideAppearanceViewButton() {
		showAppearance = false;
	}

	@Override
	protected void showMarkerViewButton() {
		showMarker = true;
	}

	@Override
	protected void hideMarkerViewButton() {
		showMarker = false;
	}

	@Override
	protected void showPostitViewButton() {
		showPostit = true;
	}

	@Override
	protected void hidePostitViewButton() {
		showPostit = false;
	}

	@Override
	protected void showScenarioExitButton() {
		showExit = true;
	}

	@Override
	protected void hideScenarioExitButton() {
		showExit = false;
	}




}
