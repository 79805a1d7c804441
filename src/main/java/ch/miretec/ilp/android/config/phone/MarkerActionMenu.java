/*
 * Shows a MarkerView as a phone sub-menu titled with the markerColors label key. onCreateView
 * inflates a container layout, wires a back button that passes this menu to removeSubMenu, and
 * puts the MarkerView's view into its frame. The right button is hidden and no option entries are
 * built, so the marker view is the whole content.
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

import ch.miretec.ilp.android.base.dlg.MarkerView;
import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;

public class MarkerActionMenu extends ILPAbstractPhoneMenu {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.container_menu, null);

        // Buttons are looked up before the init methods that configure them.
        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_back);
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_options);
        initLeftMenuButton();
        initRightMenuButton();

        // The MarkerView is created with the activity and a null second argument, and only its
        // view is kept in the layout.
        MarkerView markerView = new MarkerView(getActivity(), null);
        FrameLayout framelayout = (FrameLayout) view.findViewById(R.id.container);
        // Index 0 puts the marker view first among the frame's children, so any children from the
        // layout are drawn above it.
        framelayout.addView(markerView.getView(), 0);

        TextView titleView = (TextView) view.findViewById(R.id.menu_title);
        titleView.setText(getTitle());

        return view;
    }

    @Override
    protected void initLeftMenuButton(){
        Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();
        leftMenuButton.setImageBitmap(bitmap);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSubMenu(MarkerActionMenu.this);
            }
        });
    }

    @Override
    protected void initRightMenuButton() {
        // INVISIBLE hides the options button but keeps its space in the header.
        rightMenuButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        return LocalizedString.getInstance().lookup("label.phone.ebook.menu.markerColors");
    }

    @Override
    protected void drawOptions() {

    }

    @Override
    protected void initOptionsHolder() {

    }
}
