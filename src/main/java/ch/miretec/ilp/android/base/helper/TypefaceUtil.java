package ch.miretec.ilp.android.base.helper;

import android.content.Context;
import android.graphics.Typeface;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.lang.reflect.Field;

public class TypefaceUtil {

    private static ILogger logger = ILPLogManager.getLogger(TypefaceUtil.class);

    /**
     * Using reflection to override default typeface
     * NOTICE: DO NOT FORGET TO SET TYPEFACE FOR APP THEME AS DEFAULT TYPEFACE WHICH OVERRIDES
     * @param context to work with assets
     * @param defaultFontNameToOverride for example "monospace"
     * @param customFontFileNameInAssets file name of the font from assets
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            // The font is loaded first, so a missing asset fails before any field is changed.
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            // The name must match a field declared in Typeface, and it must be static because set
            // is called with a null target.
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {

			// Any failure is only logged, and the default typeface stays in place.
			logger.warn("Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride + e.toString());
        }
    }
}
