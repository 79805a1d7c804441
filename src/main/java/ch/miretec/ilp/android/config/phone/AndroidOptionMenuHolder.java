/*
 * Describes one row of a phone option menu: a localized label, optional on and off icons, whether
 * tapping opens a sub-options fragment, and a click callback. Each constructor resolves the label
 * key through LocalizedString, and icon keys through ApplicationConfig, at construction time. The
 * single-key constructor makes a section header with no callback.
 */
package ch.miretec.ilp.android.config.phone;

import android.graphics.Bitmap;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;

public class AndroidOptionMenuHolder {

    /**
     * Holds the localized text, not the key; setDisplayName expects final text.
     */
    private String displayName;
    private Bitmap imageOff;
    private Bitmap imageOn;
    private boolean hasSubOptionsFragment;
    private OnActionOptionsHolderAction callback;
    /**
     * Starts true for every constructor.
     */
    private boolean enabled = true;
    private boolean isSection = false;

    /**
     * A section header has no icons and no callback, so onOptionClick does nothing for it.
     */
    public AndroidOptionMenuHolder(String displayNameKey) {
        this.displayName = LocalizedString.getInstance().lookup(displayNameKey);
        this.isSection = true;
    }

    public AndroidOptionMenuHolder(String displayNameKey, boolean hasSubOptionsFragment,  OnActionOptionsHolderAction callback) {
        this.displayName = LocalizedString.getInstance().lookup(displayNameKey);
        this.hasSubOptionsFragment = hasSubOptionsFragment;
        this.callback = callback;
    }

    /**
     * Only the off icon is loaded here; getImageOn returns null unless setImageOn is called.
     */
    public AndroidOptionMenuHolder(String displayNameKey, String imageOffKey, boolean hasSubOptionsFragment, OnActionOptionsHolderAction callback) {
        this.displayName = LocalizedString.getInstance().lookup(displayNameKey);
        this.imageOff = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imageOffKey).getObject();
        this.hasSubOptionsFragment = hasSubOptionsFragment;
        this.callback = callback;
    }

    /**
     * The on-image key comes before the off-image key.
     */
    public AndroidOptionMenuHolder(String displayNameKey, String imageOnKey, String imageOffKey, boolean hasSubOptionsFragment,  OnActionOptionsHolderAction callback) {
        this.displayName = LocalizedString.getInstance().lookup(displayNameKey);
        this.imageOff = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imageOffKey).getObject();
        this.imageOn = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imageOnKey).getObject();
        this.hasSubOptionsFragment = hasSubOptionsFragment;
        this.callback = callback;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Bitmap getImageOff() {
        return imageOff;
    }

    public void setImageOff(Bitmap imageOff) {
        this.imageOff = imageOff;
    }

    public Bitmap getImageOn() {
        return imageOn;
    }

    public void setImageOn(Bitmap imageOn) {
        this.imageOn = imageOn;
    }

    public boolean isHasSubOptionsFragment() {
        return hasSubOptionsFragment;
    }

    /**
     * Does nothing when no callback was given, as with section headers.
     */
    public void onOptionClick() {
        if(callback !=null) {
            callback.onClick();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSection() {
        return isSection;
    }

    public void setSection(boolean section) {
        isSection = section;
    }

    /**
     * Implemented by the menu owner to react to a tap on this row.
     */
    public interface OnActionOptionsHolderAction {
        void onClick();
    }
}
