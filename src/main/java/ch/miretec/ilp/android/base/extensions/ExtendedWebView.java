/*
 * Extends WebView to swap the text-selection menu for the app's own actions whenever text is
 * selected. AndroidWebViewAdapter injects a SelectActionModeCallback and a
 * SelectActionModeListener after construction, and both are used as soon as a selection starts.
 * When the menu is shown, each item gets a localized title and the listener as its click handler.
 * Item visibility depends on whether the current course has a glossary and on two
 * ApplicationConfig flags. enableTextSelectionMenu turns the replacement off, so the platform's
 * own menu is used.
 */
package ch.miretec.ilp.android.base.extensions;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPCourseDef;

public class ExtendedWebView extends WebView {

    private static ILogger logger = ILPLogManager.getLogger(ExtendedWebView.class);

    private SelectActionModeCallback actionModeCallback;
    private SelectActionModeListener actionModeListener;
    /**
     * Fetched from ILPBookRegistry the first time a custom menu opens while it is still null, then
     * reused; later course changes are not picked up once it is set.
     */
    private ILPCourseDef currentCourse;

    /**
     * Starts enabled; the value is read on every action mode start.
     */
    private boolean isTextSelectionFloatingMenuEnable = true;

    public ExtendedWebView( Context context, AttributeSet attributeSet ) {
        super(context, attributeSet);

        // Lets the view take focus from touch as well as from keys.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // While the selection menu is enabled, the caller's callback is replaced by the one
        // registered through setActionModeCallback.
        return super.startActionMode(isTextSelectionFloatingMenuEnable ? getActionModeCallback() : callback);
    }

    /**
     * Lets the platform build its action mode with the caller's callback, then replaces that
     * menu's content when the listener reports a selection.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {

        ActionMode actionMode = super.startActionMode(callback, type);

        // When the menu is disabled, selectedText stays null, so the platform menu is returned
        // untouched.
        String selectedText = isTextSelectionFloatingMenuEnable ? actionModeListener.selectedText() : null;
        if( selectedText != null && !selectedText.isEmpty() ) {
            MenuInflater menuInflater = actionMode.getMenuInflater();
            Menu menu = actionMode.getMenu();

            // clear menu items since we are going to add the custom menu
            menu.clear();

            // The inflated resource must contain every item id that createMenu looks up, otherwise
            // findItem returns null there.
            menuInflater.inflate(R.menu.contextual_menu, menu);

            if( currentCourse == null )
                currentCourse = ILPBookRegistry.instance().getCurrentCourse();

            // The listener gets the course before any item can be clicked, so its actions apply to
            // that course.
            actionModeListener.setCurrentCourse( currentCourse );

            createMenu(menu);

            // API 31+: invalidate the action mode after replacing its menu
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                actionMode.invalidate();
            }
        }
        return actionMode;
    }

    private void createMenu( Menu menu ) {

        // Defaults to false when the key is absent, so all items stay available unless the config
        // disables the master view.
        boolean bMasterViewDisabled = ApplicationConfig.instance().getBoolean("ILPView.masterview.disabled",false);

        MenuItem itemSearch = menu.findItem(R.id.item_suche);
        itemSearch.setTitle(LocalizedString.getInstance().lookup("label.search"));
        itemSearch.setTitleCondensed(LocalizedString.getInstance().lookup("label.search"));
        itemSearch.setOnMenuItemClickListener(actionModeListener);

        MenuItem itemGlossary = menu.findItem(R.id.item_glossar);
        itemGlossary.setTitle(LocalizedString.getInstance().lookup("label.glossary"));
        itemGlossary.setTitleCondensed(LocalizedString.getInstance().lookup("label.glossary"));
        itemGlossary.setOnMenuItemClickListener(actionModeListener);
        // The glossary item shows only when a course is known and the course has a glossary.
        if( currentCourse != null && ILPBookHelper.instance().glossaryAvailableInCourse(currentCourse) ) {
            itemGlossary.setVisible(true);
        } else {
            itemGlossary.setVisible(false);
        }

        MenuItem itemGoogle = menu.findItem(R.id.item_google);
        itemGoogle.setTitle(LocalizedString.getInstance().lookup("label.google"));
        itemGoogle.setTitleCondensed(LocalizedString.getInstance().lookup("label.google"));
        itemGoogle.setOnMenuItemClickListener(actionModeListener);

        MenuItem itemWikipedia = menu.findItem(R.id.item_wiki);
        itemWikipedia.setTitle(LocalizedString.getInstance().lookup("label.wikipedia"));
        itemWikipedia.setTitleCondensed(LocalizedString.getInstance().lookup("label.wikipedia"));
        itemWikipedia.setOnMenuItemClickListener(actionModeListener);

        MenuItem itemMarker = menu.findItem(R.id.item_markieren);
        itemMarker.setTitle(LocalizedString.getInstance().lookup("label.marker"));
        itemMarker.setTitleCondensed(LocalizedString.getInstance().lookup("label.marker"));
        itemMarker.setOnMenuItemClickListener(actionModeListener);

        MenuItem itemDeleteMarker = menu.findItem(R.id.item_loschen);
        itemDeleteMarker.setTitle(LocalizedString.getInstance().lookup("label.marker.delete"));
        itemDeleteMarker.setTitleCondensed(LocalizedString.getInstance().lookup("label.marker.delete"));
        itemDeleteMarker.setOnMenuItemClickListener(actionModeListener);

        MenuItem itemCitation = menu.findItem(R.id.item_zitieren);
        itemCitation.setTitle(LocalizedString.getInstance().lookup("label.citation"));
        itemCitation.setTitleCondensed(LocalizedString.getInstance().lookup("label.citation"));
        itemCitation.setOnMenuItemClickListener(actionModeListener);

        MenuItem itemCopyToClipboard = menu.findItem(R.id.item_kopieren);
        itemCopyToClipboard.setTitle(LocalizedString.getInstance().lookup("label.copy"));
        itemCopyToClipboard.setTitleCondensed(LocalizedString.getInstance().lookup("label.copy"));
        itemCopyToClipboard.setOnMenuItemClickListener(actionModeListener);

        MenuItem itemLexikonSuche = menu.findItem(R.id.item_lexikon);
        itemLexikonSuche.setTitle(LocalizedString.getInstance().lookup("label.lexikon"));
        itemLexikonSuche.setTitleCondensed(LocalizedString.getInstance().lookup("label.lexikon"));
        itemLexikonSuche.setOnMenuItemClickListener(actionModeListener);

        // With the master view disabled, five items are hidden, leaving glossary, Google,
        // Wikipedia and copy.
        if (bMasterViewDisabled) {
            itemSearch.setVisible(false);
            itemMarker.setVisible(false);
            itemDeleteMarker.setVisible(false);
            itemLexikonSuche.setVisible(false);
            itemCitation.setVisible(false);
        }
        // The lexikon item is hidden unless ApplicationConfig reports this flag as true; this
        // overrides any earlier visibility.
        if (!ApplicationConfig.instance().booleanForKey("ILPView.show.lexikon.search"))
            itemLexikonSuche.setVisible(false);

    }

    public SelectActionModeCallback getActionModeCallback() {
        return actionModeCallback;
    }

    public void setActionModeCallback(SelectActionModeCallback actionModeCallback) {
        this.actionModeCallback = actionModeCallback;
    }

    public void setActionModeListener(SelectActionModeListener actionModeListener) {
        this.actionModeListener = actionModeListener;
    }

    /**
     * Takes effect the next time an action mode starts; a menu already shown is not changed.
     */
    public void enableTextSelectionMenu( boolean enable ) {
        isTextSelectionFloatingMenuEnable = enable;
    }
}
