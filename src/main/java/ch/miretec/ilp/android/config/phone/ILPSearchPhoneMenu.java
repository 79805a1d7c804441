/*
 * Phone menu that hosts a SearchPhoneFragment in its container layout instead of an options list,
 * with a localized search title and a back button that removes this menu. Its options and
 * right-button hooks are empty, so the left button is the only control it wires.
 */
package ch.miretec.ilp.android.config.phone;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.masterview.fragments.toc.phone.SearchPhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;

public class ILPSearchPhoneMenu extends ILPAbstractPhoneMenu {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.container_menu, null);
		
		this.leftMenuButton = (ImageButton) view.findViewById(R.id.nav_back);
		this.rightMenuButton = (ImageButton) view.findViewById(R.id.menu_options);
		
		initLeftMenuButton();
		initRightMenuButton();
		
		// When this menu has arguments, the same Bundle is passed to the search fragment.
		SearchPhoneFragment searchFragment = new SearchPhoneFragment();
		if(getArguments() != null){
			searchFragment.setArguments(getArguments());
		}
		// commit only schedules the transaction, so the search fragment is attached after this
		// method returns the inflated view that holds R.id.container.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.container, searchFragment);
		transaction.commit();
		
		//set title
		((TextView) view.findViewById(R.id.menu_title)).setText(getTitle());
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void initOptionsHolder() {
		//No action bar items necessary
	}

	@Override
	protected void drawOptions() {
		//No action bar items necessary
	}


	@Override
	protected void initLeftMenuButton() {
		Bitmap image = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();
		leftMenuButton.setImageBitmap(image);
		
		// Back removes this menu through removeSubMenu.
		leftMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//remove itself from stack
				removeSubMenu(ILPSearchPhoneMenu.this);
			}
		});

	}
	@Override
	protected void initRightMenuButton() {
		//No action bar items necessary
	}
	@Override
	protected String getTitle() {
		return LocalizedString.getInstance().lookup("label.toolitem.search");
	}

}
