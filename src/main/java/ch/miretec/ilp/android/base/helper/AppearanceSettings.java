/*
 * Lets the reader change how large issue content appears. For a fixed-layout issue the controls
 * change the course's zoom level; otherwise they change the web font size in em. initControls
 * wires the smaller, bigger and optional reset buttons and a seek bar. The seek bar maps its
 * integer progress to the value at 100 steps per unit. Every new value is handed to
 * ILPSettingsHelper's setAndApply methods together with the current issue and the web view
 * adapter, and the buttons then move the seek bar to match.
 */
package ch.miretec.ilp.android.base.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.view.ILPBrowsingSize;

/**
 * Handles the changing of font sizes and zoom level.
 */
public class AppearanceSettings {
    /**
     * Set once at construction. It decides, for every control, whether that control acts on the
     * zoom level or on the font size.
     */
    private boolean fixedLayout;
    private ILPIssueDef currentIssue;
    private UIWebViewSearchWeb webViewAdapter;
    /**
     * Assigned first in initControls, before any listener that reaches setFontSize or setZoomLevel
     * is registered, since both of those methods move it.
     */
    private SeekBar slider;

    /**
     * Constructs the appearance settings.
     *
     * @param fixedLayout true if the issue has a fixed layout, false if not.
     * @param currentIssue Currently opened issue.
     * @param webViewAdapter the web view adapter the settings are applied to.
     */
    public AppearanceSettings(final boolean fixedLayout, final ILPIssueDef currentIssue, final UIWebViewSearchWeb webViewAdapter) {
        this.fixedLayout = fixedLayout;
        this.currentIssue = currentIssue;
        this.webViewAdapter = webViewAdapter;
    }

    /**
     * Initializes the zoom or font size controls. Sets zoom level if issue has fixed layout, similar
     * with the font size if issue has variable layout.
     *
     * @param bigZoomButton button that increases the size.
     * @param smallZoomButton button that decreases the size.
     * @param resetZoomButton optional. If null, no reset button will be set up.
     * @param zoomSeekBar seek bar controlling the size.
     */
    public void initControls(final ImageView bigZoomButton, final ImageView smallZoomButton, final ImageView resetZoomButton,
            SeekBar zoomSeekBar) {

        slider = zoomSeekBar;

        // The zoom bounds are looked up per course of the current issue. They feed the buttons'
        // zoom step and the slider maximum, and they are read even when the layout is not fixed.
        final float minZoomLevel = ILPSettingsHelper.instance().minZoomLevelForCourse(currentIssue.getCourse());
        final float maxZoomLevel = ILPSettingsHelper.instance().maxZoomLevelForCourse(currentIssue.getCourse());

        initButtons(bigZoomButton, smallZoomButton, minZoomLevel, maxZoomLevel);

        if (resetZoomButton != null) {
            initResetButton(resetZoomButton);
        }
        initSlider(zoomSeekBar, maxZoomLevel);

    }

    /**
     * Both handlers re-read the stored value on every click rather than reading the slider. For
     * zoom, the step is derived from the min and max bounds; font size moves by the fixed
     * WEBVIEW_FONT_SIZE_EM_STEP. No clamping is done in this class before the value is passed on.
     */
    private void initButtons(final ImageView bigZoomButton, final ImageView smallZoomButton, final float minZoomLevel, final float maxZoomLevel) {

        // The config object for this key is cast to Bitmap, so any other type there throws a
        // ClassCastException.
        Bitmap smallZoomButtonImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/popups/font_size_small.png").getObject();
        smallZoomButton.setImageBitmap(smallZoomButtonImage);

        smallZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                final ILPSettingsHelper settingsHelper = ILPSettingsHelper.instance();

                if (isFixedLayout()) {
                    float currentZoomLevel = settingsHelper.zoomLevel(currentIssue.getCourse());

                    float zoomStep = ILPSettingsHelper.instance().zoomStepForMinLevel_maxLevel(minZoomLevel, maxZoomLevel);

                    // For example, with a stored level of 1.0 and a step of 0.25, the new level is
                    // 0.75 and the slider moves to progress 75.
                    setZoomLevel(currentZoomLevel - zoomStep);
                } else {
                    float currentFontSizeEm = settingsHelper.webFontSizeEm();
                    setFontSize(currentFontSizeEm - ILPSettingsHelper.WEBVIEW_FONT_SIZE_EM_STEP);
                }
            }
        });

        Bitmap bigZoomButtonImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/popups/font_size_big.png").getObject();
        bigZoomButton.setImageBitmap(bigZoomButtonImage);

        bigZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                final ILPSettingsHelper settingsHelper = ILPSettingsHelper.instance();

                if (isFixedLayout()) {
                    float currentZoomLevel = settingsHelper.zoomLevel(currentIssue.getCourse());

                    float zoomStep = ILPSettingsHelper.instance().zoomStepForMinLevel_maxLevel(minZoomLevel, maxZoomLevel);

                    setZoomLevel(currentZoomLevel + zoomStep);
                } else {
                    float currentFontSizeEm = settingsHelper.webFontSizeEm();
                    // Mirrors the smaller button by adding one em step to the stored font size.
                    setFontSize(currentFontSizeEm + ILPSettingsHelper.WEBVIEW_FONT_SIZE_EM_STEP);
                }
            }
        });
    }

    private void initResetButton(final ImageView resetFontSizeButton) {
        Bitmap resetFontSizeButtonImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/popups/font_size_reset.png")
                .getObject();
        resetFontSizeButton.setImageBitmap(resetFontSizeButtonImage);

        resetFontSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                final ILPSettingsHelper settingsHelper = ILPSettingsHelper.instance();

                if (isFixedLayout()) {
                    // The optimal zoom depends on the browsing size, which is measured from the
                    // web view adapter at click time.
                    ILPBrowsingSize browsingSize = new ILPBrowsingSize(webViewAdapter);

                    float optimalZoomLevel = settingsHelper.optimalZoomLevel(currentIssue.getCourse(), browsingSize);

                    setZoomLevel(optimalZoomLevel);

                } else {
                    // Resetting the font size restores 1.0 em.
                    setFontSize(1.0f);
                }
            }
        });
    }

    /**
     * Progress is the value times 100, truncated to int. For example, zoom 1.25 with a max of 3.0
     * gives progress 125 of max 300. The slider range starts at 0 regardless of minZoomLevel.
     */
    private void initSlider(final SeekBar zoomSeekBar, final float maxZoomLevel) {
        float zoomLevel = isFixedLayout() ? ILPSettingsHelper.instance().zoomLevel(currentIssue.getCourse())
                : ILPSettingsHelper.instance().webFontSizeEm();
        float maxLevel = isFixedLayout() ? maxZoomLevel : ILPSettingsHelper.WEBVIEW_FONT_SIZE_EM_MAX;
        int max = (int) (maxLevel * 100);
        int progress = (int) (zoomLevel * 100);

        zoomSeekBar.setMax(max);
        // One key press moves progress by 1, which is 0.01 in zoom level or in em.
        zoomSeekBar.setKeyProgressIncrement(1);
        zoomSeekBar.setProgress(progress);

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar zoomSeekBar, final int progress, final boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Converts progress back to the stored unit, so progress 87 becomes 0.87.
                float progressAsFloat = progress / 100.0f;

                if (isFixedLayout()) {
                    // Only changes made by the user are applied here; the buttons apply their
                    // exact level themselves.
                    ILPSettingsHelper.instance().setAndApplyNewZoomLevel(progressAsFloat, currentIssue, webViewAdapter);
                } else {
                    ILPSettingsHelper.instance().setAndApplyNewFontSize(progressAsFloat, currentIssue, webViewAdapter);
                }
            }

            // Changes are applied live in onProgressChanged, so the start and stop of a touch need
            // no action.
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });
    }

    private void setFontSize(final float newFontSize) {
        ILPSettingsHelper.instance().setAndApplyNewFontSize(newFontSize, currentIssue, webViewAdapter);
        // This keeps the slider in step with the new size; the slider listener skips this change.
        slider.setProgress((int) (newFontSize * 100));
    }

    /**
     * Works like setFontSize but for the zoom level. Because the slider progress is truncated, a
     * level of 1.337 shows as 133.
     */
    private void setZoomLevel(final float newZoomLevel) {
        ILPSettingsHelper.instance().setAndApplyNewZoomLevel(newZoomLevel, currentIssue, webViewAdapter);
        slider.setProgress((int) (newZoomLevel * 100));
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }
}
