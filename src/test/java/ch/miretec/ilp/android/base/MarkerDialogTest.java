package ch.miretec.ilp.android.base;

import static org.junit.Assert.assertEquals;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import ch.miretec.ilp.android.application.beook.BOSettingsHelper;
import ch.miretec.ilp.android.base.dlg.MarkerDialog;
import ch.miretec.ilp.android.config.AndroidAppInitializer;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.vc.beook.BOViewControllerFactory;

/** The marker dialog as the reader's toolbar opens it: a click on a colour button stores that colour as the marker colour. */
@RunWith(RobolectricTestRunner.class)
public class MarkerDialogTest {

	@Test
	public void clickedColourBecomesTheMarkerColour() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the start's first phase only (registry, settings, helpers, application.properties, strings);
		// the settings helper reads the activity of the shared initializer
		AndroidAppInitializer.instance().setActivity(activity);
		new AndroidAppInitializer() {
			@Override
			public void startApplication() throws ConfigurationException {
				configureBaseSystem();
			}
		}.startApplication(activity, BOSettingsHelper.instance(), BOViewControllerFactory.class);

		MarkerDialog dialog = new MarkerDialog();
		dialog.show(activity.getFragmentManager(), "marker_color");
		ShadowLooper.idleMainLooper();
		ViewGroup buttons = (ViewGroup) dialog.getDialog().findViewById(R.id.buttonsLL);
		buttons.getChildAt(2).performClick();
		// only the clicked button is filled; the others stay clear
		assertEquals(0, ((GradientDrawable) buttons.getChildAt(0).getBackground()).getColor().getDefaultColor());

		UserDefaults stored = UserDefaults.profileDefaults();
		assertEquals(2, stored.integerForKey("web.index.marker.current", 0));
		UIColor colour = UIColor.colorWithString(stored.stringForKey("web.color.marker.current", null));
		assertEquals(UIColor.colorWithHexString(ApplicationConfig.instance().getString("ILPBook.annotation.color.3.hex")).hexString(), colour.hexString());
	}
}
