/*
 * Builds the marker settings panel: a row of four color buttons, an intensity slider and an
 * optional "remove all" row, all inflated from one layout and handed out by getView. The colors
 * come from configuration. The chosen color index and luminosity are read from ILPSettingsHelper
 * and written back to it, so the panel both shows and updates the stored marker settings. Clicking
 * a color redraws every button and records the new index. Moving the slider sets colorBrightness,
 * which becomes the alpha of the stored marker color and also tints the slider.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.co.ILPSettingsHelper;

import java.util.Locale;

public class MarkerView {
    private SeekBar intensityBar;
    /**
     * Parallel to colors: index i in colorButtons, colors and htmlColorNames all refer to the same
     * marker color, so all three must hold at least four entries.
     */
    private ImageView[] colorButtons = new ImageView[4];
    private int selectedColorIndex;
    private UIColor[] colors = new UIColor[4];
    /**
     * Kept between 25 and 255 and divided by 255 to give the alpha or luminosity; the slider
     * itself can still show a progress below 25.
     */
    private int colorBrightness;
    private float density;
    private String[] htmlColorNames;
    private View view;
    /**
     * One-shot flag: changeButtonImage reads it to pick the "1" image variant for a selected
     * button, then always resets it to false.
     */
    private boolean checked;

    /**
     * Creates an instance of the MarkerView.
     * @param activity The activity.
     * @param deleteListener If != null, the user can delete all annotations by pressing the "Remove all annotations"
     *                       button. If null, the button is invisible.
     */
    public MarkerView(Activity activity, View.OnClickListener deleteListener) {
        density = activity.getResources().getDisplayMetrics().density;
        // Must be loaded before createColorButtons runs, because changeButtonImage builds each
        // image path from these names.
        htmlColorNames = ApplicationConfig.instance().getStringArray("ILPBook.marker.html.colorNames");

        colors[0] = UIColor.colorWithHexString(ApplicationConfig.instance().
                getString("ILPBook.annotation.color.1.hex"));
        colors[1] = UIColor.colorWithHexString(ApplicationConfig.instance().
                getString("ILPBook.annotation.color.2.hex"));
        colors[2] = UIColor.colorWithHexString(ApplicationConfig.instance().
                getString("ILPBook.annotation.color.3.hex"));
        colors[3] = UIColor.colorWithHexString(ApplicationConfig.instance().
                getString("ILPBook.annotation.color.4.hex"));

        LayoutInflater inflater = LayoutInflater.from(activity);
        view = inflater.inflate(R.layout.marker_view, null);

        // Must be between 0 and 3, since it indexes colorButtons and colors directly; any other
        // stored value throws ArrayIndexOutOfBoundsException.
        selectedColorIndex = ILPSettingsHelper.instance().markerColorIndex();

        // The buttons are created before the slider, and the slider before changeSeekbarColor,
        // because that method reads colors, selectedColorIndex and intensityBar.
        createColorButtons(activity, view);
        createIntensityBar(view);

        ImageButton ib = (ImageButton)view.findViewById(R.id.btn_deleteAll);
        // The key doubles as the default, so without a configured override the plain path is used.
        String imgPath = ApplicationConfig.instance().getString("icons/common/delete.png", "icons/common/delete.png");
        Bitmap btnImage = (Bitmap)ApplicationConfig.instance().getUIImageForPath(imgPath).getObject();
        ib.setImageBitmap(btnImage);
        String text = LocalizedString.getInstance().lookup("label.toolitem.deleteMarker").toUpperCase();
        TextView tv = (TextView)view.findViewById(R.id.txt_deleteAll);
        tv.setText(text);
        LinearLayout ll = (LinearLayout)view.findViewById(R.id.deleteContainer);
        if (deleteListener != null) {
            ll.setOnClickListener(deleteListener);
        } else {
            // INVISIBLE rather than GONE, so the row keeps its space and the layout does not
            // shift.
            ll.setVisibility(View.INVISIBLE);
        }

        // createIntensityBar ends with changeIntensity, which stores the color without alpha; this
        // call stores it again with the alpha taken from colorBrightness.
        changeSeekbarColor();
    }

    protected void createColorButtons(Activity activity, View markerView) {
        LinearLayout ll = (LinearLayout)view.findViewById(R.id.buttonsLL);
        for (int i = 0; i < colorButtons.length; ++i) {
            ImageView b = new ImageView(activity);
            // Padding and margins are 2dp and each button is 36dp square, converted to pixels;
            // with density 2.0 that is 4px and 72px.
            int p = (int)(2 * density);
            b.setPadding(p,p,p,p);
            b.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (36 * density), (int) (36 * density));
            lp.setMargins(p,0,p,0);
            b.setLayoutParams(lp);
            colorButtons[i] = b;

            changeButtonImage(i, false);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every button is first redrawn as unselected. checked is set true after each
                    // call because changeButtonImage clears it, so it is still true when the
                    // clicked button is redrawn below.
                    for (int i = 0; i < colorButtons.length; ++i) {
                        changeButtonImage(i, false);
                        checked=true;
                    }
                    int colorIndex = buttonIndex((ImageView)view);
                    changeButtonImage(colorIndex, true);

                    float luminosity = ILPSettingsHelper.instance().markerLuminosity();
                    ILPSettingsHelper.instance().setMarkerColorIndex(selectedColorIndex);
                    // Stores the new color with the previously saved luminosity as alpha;
                    // changeSeekbarColor then stores it again using the current colorBrightness.
                    ILPSettingsHelper.instance().setMarkerColor(colors[selectedColorIndex].colorWithAlphaComponent(luminosity));

                    changeSeekbarColor();
                }
            });
            ll.addView(b);
        }

        // Select the last used marker color
        changeButtonImage(selectedColorIndex, true);
        // Repaints the selected button's circle background with its color after the initial
        // selection.
        GradientDrawable gd = (GradientDrawable) colorButtons[selectedColorIndex].getBackground();
        gd.setColor(colors[selectedColorIndex].asIntColor());
    }

    public void createIntensityBar(View markerView) {
        intensityBar = (SeekBar) markerView.findViewById(R.id.intensity_bar);
        intensityBar.setMax(255);
        // A stored luminosity of 0.5 gives (int)127.5 = 127; anything at or below 25/255 is raised
        // to 25.
        colorBrightness = (int)(255 * ILPSettingsHelper.instance().markerLuminosity());
        if (colorBrightness <= 25) {
            colorBrightness = 25;
        }

        intensityBar.setProgress(colorBrightness);
        intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, dragging to progress 10 sets colorBrightness to 25 while the thumb
                // stays at 10.
                if (progress <= 25) {
                    // Never change the color to a completely transparently color
                    colorBrightness = 25;
                } else {
                    colorBrightness = progress;
                }
                changeSeekbarColor();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The secondary progress marks the last committed value; luminosity is persisted
                // only when the drag ends, not on every change.
                seekBar.setSecondaryProgress(seekBar.getProgress());
                // changeIntensity stores the color without alpha, so changeSeekbarColor must
                // follow it to leave the alpha-carrying color as the final stored value.
                changeIntensity();
                changeSeekbarColor();
            }
        });

        /* The following code enables the slider to be changed vertically and the applications scrollview does not
           interfere with it. Else the seekbar also jumps to the position where the touch event happened initially
           and this would be even worse. Then you could not move the seekbar slider smoothly vertically without
           datarally having it jump around.
        */
        intensityBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }


                // Handle SeekBar touch events.
                v.onTouchEvent(event);
                // Returning true consumes the event after the SeekBar has handled it itself, so it
                // does not travel further up.
                return true;
            }
        });

        // Persists the starting luminosity, which may have been clamped up to 25/255, together
        // with the current color index.
        changeIntensity();
    }

    protected void changeButtonImage(int colorIndex, boolean selected) {
        String basePath = ApplicationConfig.instance().
                getString("icons/markers/marker_%s.png", "icons/markers/marker_%s.png");
        // The configured pattern receives the color name and "1" only when the button is both
        // selected and checked, otherwise "0".
        String locPath = String.format(Locale.ENGLISH, basePath, htmlColorNames[colorIndex], selected && isChecked() ? "1" : "0");
        Bitmap img = (Bitmap)ApplicationConfig.instance().getUIImageForPath(locPath).getObject();
        colorButtons[colorIndex].setSelected(selected);
        colorButtons[colorIndex].setImageBitmap(img);

        // This just provides us the possibility to easily change the button background color
        colorButtons[colorIndex].setBackgroundResource(R.drawable.circle);
        // mutate gives this button its own drawable state; without it, setColor would recolor
        // every view sharing the circle drawable.
        colorButtons[colorIndex].getBackground().mutate();

        if (colorButtons[colorIndex].isSelected()) {
            GradientDrawable gd = (GradientDrawable) colorButtons[colorIndex].getBackground();
            gd.setColor(colors[colorIndex].asIntColor());
        } else {
            // When the button is not selected anymore, remove the color of the background.
            GradientDrawable gd = (GradientDrawable) colorButtons[colorIndex].getBackground();
            // 0 as an ARGB int is fully transparent, so an unselected button shows no background
            // color.
            int trans = 0; // R.color.transparent  : 0
            gd.setColor(trans);
        }
        if (selected) {
            selectedColorIndex = colorIndex;
        }
        this.checked= false;
    }

    protected int buttonIndex(ImageView btn) {
        for (int i = 0; i < colorButtons.length; ++i) {
            if (colorButtons[i] == btn) {
                return i;
            }
        }

        // An ImageView that is not one of the four buttons is treated as index 0.
        return 0;
    }

    private void changeIntensity() {
        // For example, colorBrightness 255 gives luminosity 1.0 and 25 gives about 0.098.
        float luminosity = (float) (colorBrightness / 255.0);
        ILPSettingsHelper.instance().setMarkerColorIndex(selectedColorIndex);
        ILPSettingsHelper.instance().setMarkerColor(colors[selectedColorIndex]);
        ILPSettingsHelper.instance().setMarkerLuminosity(luminosity);
    }

    private void changeSeekbarColor() {
        float cLuminosity = (float) (colorBrightness / 255.0);
        // The luminosity becomes the alpha component, so the stored marker color fades as the
        // slider moves down.
        UIColor newColor = colors[selectedColorIndex].colorWithAlphaComponent(cLuminosity);
        ILPSettingsHelper.instance().setMarkerColor(newColor);

        // define a color and apply it on the seekbar
        String s = newColor.hexStringAlpha();
        // Color.parseColor throws IllegalArgumentException if the hex string is not in a form it
        // accepts. SRC_IN replaces the progress drawable's color while keeping its shape.
        intensityBar.getProgressDrawable().setColorFilter(Color.parseColor(s), PorterDuff.Mode.SRC_IN);
    }

    public View getView() {
        return view;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
