/*
 * Supplies the beook-specific pieces to the shared portal eBook activity by overriding three of
 * its hooks: the shared BOSettingsHelper instance, the BOViewControllerFactory class and the
 * BOInitializer class.
 */
package ch.miretec.ilp.android.application.beook;

import ch.miretec.ilp.android.config.AndroidAppSettingsHelper;
import ch.miretec.ilp.android.portalview.PortalV2WebViewEBookManagerActivity;
import ch.miretec.ilp.co.ILPViewControllerFactory;
import ch.miretec.ilp.co.beook.BOInitializer;
import ch.miretec.ilp.vc.beook.BOViewControllerFactory;

public class BOMainV2Activity extends PortalV2WebViewEBookManagerActivity {
	@Override
	public AndroidAppSettingsHelper getSettingsHelper() {
		return BOSettingsHelper.instance();
	}

	@Override
	public Class<? extends ILPViewControllerFactory> getViewControllerFactory() {
		return BOViewControllerFactory.class;
	}

	@Override
	public Object getInitializer() {
		// Returns the Class object itself, not an instance, through the Object-typed hook.
		return BOInitializer.class;
	}
}
