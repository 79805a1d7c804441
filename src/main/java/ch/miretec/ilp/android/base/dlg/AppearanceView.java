/*
 * Inflates the appearance layout and passes its three font size buttons and its slider to
 * AppearanceSettings.initControls, which wires them up. In simple UI mode, the slider also gets a
 * touch listener that stops the parent view from taking over drags.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.helper.AppearanceSettings;
import ch.miretec.ilp.co.ILPSettingsHelper;

public class AppearanceView {
    private View view;

    public AppearanceView(AppearanceSettings appearanceSettings, Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent, so the layout params of the root element are not applied
        // until the view is added to a container.
        view = inflater.inflate(R.layout.appearance_view, null);
        initSettingsControl(appearanceSettings);
    }

    private void initSettingsControl(AppearanceSettings appearanceSettings) {
        ImageView decreaseImageView = view.findViewById(R.id.font_size_decrease_button);
        ImageView increaseImageView = view.findViewById(R.id.font_size_increase_button);
        ImageView resetImageView = view.findViewById(R.id.font_size_reset_button);
        SeekBar seek_slider_bar = view.findViewById(R.id.slider_bar);
        appearanceSettings.initControls(increaseImageView, decreaseImageView, resetImageView, seek_slider_bar);
        if (ILPSettingsHelper.instance().isSimpleUI())
        {
            // Applied only in simple UI mode, so the slider can be dragged without the surrounding
            // layout taking over the gesture.
            seek_slider_bar.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow the parent to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow the parent to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Handle seekbar touch events.
                    v.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    /**
     * Returns the inflated layout, which the caller adds to its own container.
     */
    public View getView() {
        return (view);
    }
}
