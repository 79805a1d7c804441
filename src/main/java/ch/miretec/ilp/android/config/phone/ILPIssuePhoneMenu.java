/*
 * Shows a phone submenu for choosing a chapter. onCreateView inflates the shared submenu layout,
 * wires the back button, and hides the right button. It then adds an IssueTocView, a plain view
 * rather than a fragment, listing the issues of the current issue's course. Picking an entry posts
 * "closeRightMenu" and removes this submenu, so the chooser closes after a choice.
 */
package ch.miretec.ilp.android.config.phone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.masterview.fragments.toc.IssueTocView;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPCourseDef;

public class ILPIssuePhoneMenu extends ILPAbstractPhoneMenu {

    public ILPIssuePhoneMenu() {
        // nothing to do
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // load the layout for this page
        view = inflater.inflate(R.layout.sub_phone_menu, null);

        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_back);
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_options);

        // The buttons are initialized before the TOC view is built, once the ids above have filled
        // the fields.
        initLeftMenuButton();
        initRightMenuButton();

        IssueTocView tocView = new IssueTocView(getActivity(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // close the subs menu
                        eventBroker.post("closeRightMenu");
                        removeSubMenu(ILPIssuePhoneMenu.this);
                    }
                });
        // A current issue with a course is required; that course's id and reference select which
        // issues the list shows.
        ILPCourseDef course = getCurrentIssue().getCourse();
        tocView.initIssueList(course.getCourseId(), course.getReference());
        // The TOC view is added directly as a child of the container, without a fragment
        // transaction.
        FrameLayout layout = (FrameLayout) view.findViewById(R.id.sub_fragment_container);
        layout.addView(tocView);

        // set menu title
        TextView menuTitle = (TextView) view.findViewById(R.id.menu_title);
        menuTitle.setText(getTitle());

        return view;
    }

    @Override
    protected void drawOptions() {

    }

    @Override
    protected void initOptionsHolder() {

    }

    @Override
    protected void initLeftMenuButton() {
        Bitmap deviceImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();

        // Visibility is set explicitly here, unlike the other menus, which keep the layout
        // default.
        leftMenuButton.setVisibility(View.VISIBLE);
        leftMenuButton.setImageBitmap(deviceImage);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeSubMenu(ILPIssuePhoneMenu.this);
            }
        });
    }

    @Override
    protected void initRightMenuButton() {
        // set the content of the right menu button
        rightMenuButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        return LocalizedString.getInstance().lookup("label.tooltip.choose.chapter");
    }
}
