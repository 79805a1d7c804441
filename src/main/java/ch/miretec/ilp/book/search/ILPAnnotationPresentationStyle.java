/*
 * Holds the display state of an annotation (transparency, pinning, size, position and an orphaned
 * flag) and converts it to and from JSON. Flags default to false, and size and position default to
 * -1, meaning unset. The constructor reads a full object with those defaults, updateFromJson
 * overwrites only the keys present, and getJsonString writes back only true flags and non-negative
 * numbers, so a default style serialises as an empty object.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

public class ILPAnnotationPresentationStyle {

    public static ILogger logger = ILPLogManager.getLogger(ILPAnnotationPresentationStyle.class);

    boolean transparent;
    boolean pinned;
    /**
     * Width and height use -1 for no stored size, and any negative value is left out of the JSON.
     */
    int width;
    int height;
    /**
     * Position uses the same -1 convention as the size.
     */
    int positionX;
    int positionY;
    boolean orphaned;

    /* ***************************************************************************************** */
    /* Constructor                                                                               */
    /* ***************************************************************************************** */
    public ILPAnnotationPresentationStyle() {
        // An empty JSON object yields the all-default style.
        this(new JSONObject());
    }

    public ILPAnnotationPresentationStyle(JSONObject json) {
        transparent = json.optBoolean("transparent", false);
        pinned = json.optBoolean("pinned", false);

        // A missing key falls back to -1, the unset marker that getJsonString omits.
        width = json.optInt("width", -1);
        height = json.optInt("height", -1);

        positionX = json.optInt("positionX", -1);
        positionY = json.optInt("positionY", -1);

        orphaned = json.optBoolean("orphaned", false);
    }

    /* ***************************************************************************************** */
    /* Methods                                                                                   */
    /* ***************************************************************************************** */
    public void updateFromJson(JSONObject json) {
        // Each key is applied only when present, so a partial object such as {"pinned":true}
        // changes just that field and leaves size and position as they were.
        if (json.has("transparent")) {
            setTransparent(json.optBoolean("transparent", false));
        }
        if (json.has("pinned")) {
            setPinned(json.optBoolean("pinned", false));
        }

        if (json.has("width")) {
            setWidth(json.optInt("width", -1));
        }
        if (json.has("height")) {
            setHeight(json.optInt("height", -1));
        }

        if (json.has("positionX")) {
            setPositionX(json.optInt("positionX", -1));
        }
        if (json.has("positionY")) {
            setPositionY(json.optInt("positionY", -1));
        }

        if (json.has("orphaned")) {
            setOrphaned(json.optBoolean("orphaned", false));
        }
    }

    /**
     * Example: pinned, width 300 and height -1 give an object with only pinned and width. Reading
     * it back restores the same values, except that any number below zero returns as -1.
     */
    public String getJsonString() {
        JSONObject json = new JSONObject();
        try {
            if (isTransparent()) {
                json.put("transparent", true);
            }
            if (isPinned()) {
                json.put("pinned", true);
            }
            if (getWidth() >= 0) {
                json.put("width", getWidth());
            }
            if (getHeight() >= 0) {
                json.put("height", getHeight());
            }

            if (getPositionX() >= 0) {
                json.put("positionX", getPositionX());
            }

            if (getPositionY() >= 0) {
                json.put("positionY", getPositionY());
            }
            if (isOrphaned()) {
                json.put("orphaned", true);
            }
        } catch (JSONException e) {
            logger.warn("Could not format correct JSON String. Empty string will be returned", e);
            // On a JSON error the empty string is returned instead of "{}", so callers never get
            // partial output.
            return "";
        }
        return json.toString();
    }

    /**
     * Setting -1 drops the size from the next getJsonString, so a later read treats it as unset.
     */
    public void resetWidthAndHeight() {
        height = -1;
        width = -1;
    }

    /* ***************************************************************************************** */
    /* Getters and Setters                                                                       */
    /* ***************************************************************************************** */
    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPositionX() {
        return positionX;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }

    public boolean isOrphaned() {
        return orphaned;
    }

    public void setOrphaned(boolean orphaned) {
        this.orphaned = orphaned;
    }
}
