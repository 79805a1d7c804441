/*
 * Phone sub-menu that shows appearance settings for the page open in the fullscreen detail view.
 * onCreate looks up the issue from the fragment arguments. onCreateView inflates the shared menu
 * container, sets up the back button and hides the right button. Only when the visible holder is a
 * PhoneFullscreenFragment does it build AppearanceSettings from the detail controller's
 * fixed-layout flag, the issue and the detail web view, then add an AppearanceView for them. The
 * back button removes this sub-menu.
 */
package ch.miretec.ilp.android.config.phone;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.base.dlg.AppearanceView;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.base.helper.AppearanceSettings;
import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;

public class AppearanceActionMenu extends ILPAbstractPhoneMenu {
    private static ILogger logger = ILPLogManager.getLogger(AppearanceActionMenu.class);

    /**
     * Created anew each time onCreateView builds the form, bound to the detail web view visible at
     * that moment.
     */
    private AppearanceSettings appearanceSettings;
    private View view;
    /**
     * Set in onCreate; it stays null when there are no arguments or the lookup fails, and is then
     * passed to AppearanceSettings as null.
     */
    private ILPIssueDef currentIssue;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null){
            String issueId = arguments.getString("issueId");
            String courseId = arguments.getString("courseId");
            String courseRef = arguments.getString("courseRef");

            try {
                this.currentIssue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(issueId, courseId, courseRef);
            } catch (PersistenceException pe) {
                logger.error("Could not fetch issue with issueId "+issueId+", courseId "+courseId+" and courseRef "+courseRef+", reason: "+pe);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.container_menu, null);
        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_back);
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_options);

        // The buttons are set up before the fullscreen check, so back still works when no settings
        // view is added.
        initLeftMenuButton();
        initRightMenuButton();

        Fragment fragment = getCurrentVisibleHolderFragment();
        // Without a fullscreen holder there is no detail web view to adjust, so the frame is
        // returned with no settings view and no title set.
        if(!(fragment instanceof PhoneFullscreenFragment)) {
            return view;
        }

        PhoneFullscreenFragment holderFragment = (PhoneFullscreenFragment) fragment;

        AbstractBrowserViewFragment detailFragment = holderFragment.getCurrentVisibleFragment();

        // The cast assumes the visible detail fragment's controller is a detail view controller;
        // its fixed-layout flag is handed to the settings.
        ILPAbstractDetailViewController viewController = (ILPAbstractDetailViewController) detailFragment.getViewController();

        // The web view cast assumes the detail fragment's web view is a UIWebViewSearchWeb.
        appearanceSettings = new AppearanceSettings(viewController.isFixedLayout(), this.currentIssue,
                (UIWebViewSearchWeb) detailFragment.getWebView());

        AppearanceView appearanceView = new AppearanceView(appearanceSettings, getActivity());

        ((FrameLayout)(view.findViewById(R.id.container))).addView(appearanceView.getView(), 0);

        ((TextView) view.findViewById(R.id.menu_title)).setText(this.getTitle());

        return view;
    }

    /**
     * No option rows are drawn; the appearance view fills the container instead.
     */
    @Override
    protected void drawOptions() {

    }

    @Override
    protected void initLeftMenuButton() {

        Bitmap b = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();

        leftMenuButton.setImageBitmap(b);

        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeSubMenu(AppearanceActionMenu.this);
            }
        });

    }

    @Override
    protected void initOptionsHolder() {

    }

    @Override
    protected void initRightMenuButton() {
        // INVISIBLE keeps the button's layout space while it cannot be seen or tapped.
        rightMenuButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        return LocalizedString.getInstance().lookup("label.appearance.setup");
    }

}
