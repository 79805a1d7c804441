/*
 * Phone menu for a scenario view that picks between two option sets, depending on static flags of
 * ScenarioViewPhoneFragment. When any of its appearance, marker, post-it or exit flags is set, it
 * lists editing actions filtered by feature access, plus a finish-scenario option. Otherwise it
 * lists only the my-scenarios and more-scenarios options. The note, exit and both scenario-list
 * actions post named events on eventBroker, while appearance and marker colors push sub-menus.
 * initOptionsHolder must run before drawOptions, because drawOptions adds the holders it builds.
 */
package ch.miretec.ilp.android.config.phone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import ch.miretec.ilp.android.config.phone.AndroidOptionMenuHolder.OnActionOptionsHolderAction;
import ch.miretec.ilp.android.detailview.fragments.phone.ScenarioViewPhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;

import java.util.HashMap;
import java.util.Map;

public class ILPScenarioPhoneMenu extends ILPAbstractPhoneMenu{

	private AndroidOptionMenuHolder appearanceOption;
	private AndroidOptionMenuHolder addNoteOption;
	private AndroidOptionMenuHolder markerColorOption;
	private AndroidOptionMenuHolder exitOptionHolder;
	private AndroidOptionMenuHolder myScenariosOption;
	private AndroidOptionMenuHolder moreScenariosOption;
	private AndroidOptionMenuHolder createScenarioOption;


	@Override
	protected void initOptionsHolder() {
		/* appearance */
		OnActionOptionsHolderAction appearanceAction = new OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				AppearanceActionMenu appearanceMenu = new AppearanceActionMenu();
				Bundle args = new Bundle();
				// The appearance sub-menu gets the current issue's course reference, course id and
				// issue id as string arguments, so currentIssue must be set when the row is
				// clicked.
				args.putString("courseRef", currentIssue.getCourse().getReference());
				args.putString("courseId", currentIssue.getCourse().getCourseId());
				args.putString("issueId", currentIssue.getIssueId());
				appearanceMenu.setArguments(args);
				addSubMenu(appearanceMenu);
			}
		};
		appearanceOption = new AndroidOptionMenuHolder("label.appearance.setup", "icons/phone/editFontsize_phone.png", true, appearanceAction);
		
		/* Add Notes */
		OnActionOptionsHolderAction addNoteAction = new OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				
				//execute action in view	
				Map<String, Object> args = new HashMap<String, Object>();
				// The note request goes out as an ebookaction event with action set to note. The
				// menu is then closed through a second event rather than
				// closeRightNavigationDrawer.
				args.put("action", "note");
				eventBroker.post("ebookaction", args);
				eventBroker.post("closeRightMenu");
			}
		};
		addNoteOption = new AndroidOptionMenuHolder("label.tooltip.postit", "icons/phone/viewNotes_phone.png", false, addNoteAction);
	
		OnActionOptionsHolderAction markerColorAction = new OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				MarkerActionMenu markerActionpMenu = new MarkerActionMenu();
				addSubMenu(markerActionpMenu);
				closeRightNavigationDrawer();
			}
		};
		markerColorOption = new AndroidOptionMenuHolder("label.phone.ebook.menu.markerColors", "icons/phone/editMark_phone.png", true, markerColorAction);
		
		
		/* Finish scenario */
		OnActionOptionsHolderAction exitAction = new OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				// The finishScenario event carries an empty map.
				HashMap<String, Object> args = new HashMap<String, Object>();
				//close scenario
				eventBroker.post("finishScenario", args);
				closeRightNavigationDrawer();
			}
		};
		exitOptionHolder = new AndroidOptionMenuHolder("label.phone.scenario.menu.finish", "icons/scenario/scenario_exit_off_phone.png", false, exitAction);
		
		OnActionOptionsHolderAction myScenariosPopUpAction = new OnActionOptionsHolderAction() {
			
			@Override
			public void onClick() {
				HashMap<String, Object> args = new HashMap<String, Object>();
				eventBroker.post("myScenarios", args);
				
				closeRightNavigationDrawer();
			}
		};
		myScenariosOption = new AndroidOptionMenuHolder("scenario.administration.own.header", "icons/sidebar/scenario_off.png", false, myScenariosPopUpAction);
		
		OnActionOptionsHolderAction moreScenariosPopUpAction = new OnActionOptionsHolderAction() {
			
			@Override
			public void onClick() {
				HashMap<String, Object> args = new HashMap<String, Object>();
				eventBroker.post("moreScenarios", args);
				
				closeRightNavigationDrawer();
			}
		};
		moreScenariosOption = new AndroidOptionMenuHolder("scenario.administration.import.header", "icons/sidebar/scenario_off.png", false, moreScenariosPopUpAction);
	}

	@Override
	protected void drawOptions() {
		// The list is cleared first, so each call rebuilds it.
		optionsList.clear();
		
		//Full index menu are enabled!
		if(ScenarioViewPhoneFragment.showAppearance || ScenarioViewPhoneFragment.showMarker || ScenarioViewPhoneFragment.showPostit || ScenarioViewPhoneFragment.showExit){
			
			// The master view setting matters only for the early return below. With it off and no
			// feature granted, the list holds just the exit option, with no header.
			final boolean masterViewDisabled = ApplicationConfig.instance().getBoolean("ILPView.masterview.disabled", false);
			final boolean isAddNotesAccessEnabled = ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_ADD_NOTES);
			final boolean isFontSizeAccessEnabled = ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_FONT_SIZE);
			final boolean isBookmarkAccessEnabled = ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_BOOKMARK);
			final boolean isMarkerSettingsAccessEnabled = ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_MARKER_SETTINGS);
			
			// With the master view disabled and none of the four features granted, the list stays
			// empty. The adapter is notified before this early return.
			if(masterViewDisabled &&
					!isAddNotesAccessEnabled && 
					!isFontSizeAccessEnabled && 
					!isBookmarkAccessEnabled && 
					!isMarkerSettingsAccessEnabled){
				optionsAdapter.notifyDataSetChanged();
				return;
			}
			// The header appears when any of the four features is granted. Bookmark access counts
			// here, although no bookmark row is added.
			if(isAddNotesAccessEnabled || 
					isBookmarkAccessEnabled || 
					isFontSizeAccessEnabled || 
					isMarkerSettingsAccessEnabled){
				optionsList.add(new AndroidOptionMenuHolder("label.phone.ebook.menu.actions"));
			}
			
			// Example: with marker settings and add notes granted, the rows are actions header,
			// marker colors, add note, exit.
			if(isMarkerSettingsAccessEnabled){
				optionsList.add(markerColorOption);
			}
			if(isAddNotesAccessEnabled){
				optionsList.add(addNoteOption);
			}
			if(isFontSizeAccessEnabled){
				optionsList.add(appearanceOption);
			}
			// Exit is listed whenever the full branch gets past the early return.
			optionsList.add(exitOptionHolder);
		
		}else{
			//Limited menu are enabled!
			optionsList.add(myScenariosOption);
			optionsList.add(moreScenariosOption);
		}
		
		optionsAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initLeftMenuButton() {
		// The left button shows the main content icon and only closes the drawer; it does not pop
		// a sub-menu.
		Bitmap image = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/mainContent_phone.png").getObject();
		leftMenuButton.setImageBitmap(image);
		
		leftMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRightNavigationDrawer();
			}
		});
		
	}
	@Override
	protected void initRightMenuButton() {
		// INVISIBLE hides the button but keeps its layout space.
		rightMenuButton.setVisibility(View.INVISIBLE);
	}
}
