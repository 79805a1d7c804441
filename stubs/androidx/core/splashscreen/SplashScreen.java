// Stand-in for androidx.core.splashscreen.SplashScreen (core-splashscreen's AAR can't be built by Debian's aapt): no splash art, only the keep-on-screen condition.
package androidx.core.splashscreen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

public final class SplashScreen {

	/** Polled before each frame; while it answers true the content is not drawn. */
	public interface KeepOnScreenCondition {
		boolean shouldKeepOnScreen();
	}

	private final Activity activity;

	private SplashScreen(Activity activity) {
		this.activity = activity;
	}

	public static SplashScreen installSplashScreen(Activity activity) {
		return new SplashScreen(activity);
	}

	/**
	 * Holds back drawing of the activity's window until the condition answers false once; then the
	 * hold is dropped for good. The hold is set after onCreate, so that window features can still be
	 * requested there.
	 */
	public void setKeepOnScreenCondition(final KeepOnScreenCondition condition) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				activity.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						if (condition.shouldKeepOnScreen()) {
							return false;
						}
						activity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
				});
			}
		});
	}
}
