/*
 * Phone menu that lists the resource media types of the current issue (topic images, exercise
 * images, videos, audio, documents) plus a go-to-chapter action, and loads the chosen type into a
 * resource detail view controller. onCreate sets up an ILPResourceFilter for the issue and looks
 * up the controller. onCreateView builds the holders, wires the list and draws it, and
 * onViewCreated then clicks the first enabled type. Each type action asks the filter for that
 * type's group reference and hands its groups and references to the controller. The filter decides
 * which types appear and which of them are enabled.
 */
package ch.miretec.ilp.android.config.phone;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.config.phone.AndroidOptionMenuHolder.OnActionOptionsHolderAction;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPResource.MediaType;
import ch.miretec.ilp.vc.ILPResourceDetailViewController;
import ch.miretec.ilp.view.ILPResourceFilter;

public class ILPResourcesPhoneMenu extends ILPAbstractPhoneMenu{
	
	private static ILogger logger = ILPLogManager.getLogger(ILPResourcesPhoneMenu.class);

	/**
	 * One holder per resource type. They are built once in initOptionsHolder and reused by every
	 * drawOptions call, which only resets their enabled flag.
	 */
	private AndroidOptionMenuHolder topicImageHolder;

	private AndroidOptionMenuHolder exerciseImageHolder;

	private AndroidOptionMenuHolder videoHolder;

	private AndroidOptionMenuHolder audioHolder;

	private AndroidOptionMenuHolder documentHolder;
	
	private AndroidOptionMenuHolder goToChapterOption;
	
	/**
	 * Stored only in onCreate. It stays null when the lookup there threw or found nothing, and
	 * then getRessourceViewController searches again on each call.
	 */
	private ILPResourceDetailViewController detailViewController;

	/**
	 * Owned by this menu and configured in onCreate for the current issue. drawOptions and every
	 * type action read from it.
	 */
	private ILPResourceFilter resourceFilter = new ILPResourceFilter();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These three steps run in onCreate, before onCreateView, so drawOptions queries a filter
		// that is already configured for the issue.
		resourceFilter.setCurrentIssue(getCurrentIssue());
		resourceFilter.initAvailableResourceGroups(getCurrentIssue());		
		resourceFilter.configureResourceGroups();
		
		try{
			// This can return null without throwing. A ClassCastException from a view controller
			// of another type lands in the catch and leaves the field null.
			detailViewController = getRessourceViewController();
		}catch(Exception e){
			logger.warn("Could not create topic action list, reason: " + e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.ebook_phone_menu, null);
		
		this.leftMenuButton = (ImageButton) view.findViewById(R.id.nav_back);
		this.rightMenuButton = (ImageButton) view.findViewById(R.id.menu_options);
		
		// Holders must exist before drawOptions, which calls setEnabled on them and adds them to
		// the list. The list view setup also comes first because drawOptions invalidates that
		// view.
		initOptionsHolder();
		initOptionListView();
		initLeftMenuButton();
		
		getCurrentIssue();
		drawOptions();
		
		//set title
		((TextView) view.findViewById(R.id.menu_title)).setText(getTitle());
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Opens the first enabled resource type (between the overview and actions headers) as soon
		// as the view exists, so the detail area has content right away. A failure is only logged.
		// The return skips super.onViewCreated, which therefore runs only when no type is enabled.
		for(int i = 1; !optionsList.get(i).isSection(); i++){
			if(optionsList.get(i).isEnabled()){
				try{
					// Goes through the listener set in initOptionListView, so the type's action
					// runs and the selection moves as if the row were tapped. getView builds a
					// fresh row only to pass as the clicked view.
					optionsListView.performItemClick(optionsListView.getAdapter().getView(i, null, null), i, optionsListView.getItemIdAtPosition(i));
				}catch(Exception e){
					logger.warn("Could not open first resource type in list programmatically, reason: " + e);
				}
				return;
			}
		}
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	protected void initOptionListView() {
		super.initOptionListView();
		
		// Single choice mode keeps at most one row checked.
		optionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				AndroidOptionMenuHolder holder = optionsList.get(position);
				if(holder != null){
					holder.onOptionClick();
					// Rows that have a sub-options fragment leave the current selection as it is.
					// setSelection is skipped when the clicked row is already selected.
					if(!holder.isHasSubOptionsFragment() && optionsListView.getSelectedItemPosition() != position){
						optionsListView.setSelection(position);
					}
				}
			}
		});
	}
	
	@Override
	protected void initOptionsHolder() {
		super.initOptionListView();
		
		OnActionOptionsHolderAction topicImageAction = new OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				// Every type action follows this pattern. The filter's group reference for the
				// media type supplies the groups and references, and the controller is fetched at
				// click time, so a controller found after onCreate can still be used.
				ILPResourceFilter.ResourceGroupReference groupRef = resourceFilter.getResourceGroupReferenceForType(MediaType.IMAGE_TOPIC);
				
				ILPResourceDetailViewController detailViewController = getRessourceViewController();
				detailViewController.loadResourcesOfIssue(currentIssue, 
						groupRef.getResourceGroups(), 
						groupRef.getResourceReferences(),
						true,
						false);
			}
		};
		topicImageHolder = new AndroidOptionMenuHolder("tooltip.resources.images.topics", "icons/phone/resource_topic_phone.png", false, topicImageAction);
		
		OnActionOptionsHolderAction exerciseImageAction = new OnActionOptionsHolderAction() {
			
			@Override
			public void onClick() {
				ILPResourceFilter.ResourceGroupReference groupRef = resourceFilter.getResourceGroupReferenceForType(MediaType.IMAGE_EXERCISE);

				ILPResourceDetailViewController detailViewController = getRessourceViewController();
				detailViewController.loadResourcesOfIssue(currentIssue, 
						groupRef.getResourceGroups(), 
						groupRef.getResourceReferences(),
						true,
						false);
			}
		};
		exerciseImageHolder = new AndroidOptionMenuHolder("tooltip.resources.images.exercises", "icons/phone/resource_exercise_phone.png", false, exerciseImageAction);
		
		OnActionOptionsHolderAction videoAction = new OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				ILPResourceFilter.ResourceGroupReference groupRef = resourceFilter.getResourceGroupReferenceForType(MediaType.VIDEO);

				ILPResourceDetailViewController detailViewController = getRessourceViewController();
				detailViewController.loadResourcesOfIssue(currentIssue, 
						groupRef.getResourceGroups(), 
						groupRef.getResourceReferences(),
						true,
						false);
			}
		};
		videoHolder = new AndroidOptionMenuHolder("tooltip.resources.videos", "icons/phone/resource_video_phone.png", false, videoAction);
		
		OnActionOptionsHolderAction audioAction = new OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				ILPResourceFilter.ResourceGroupReference groupRef = resourceFilter.getResourceGroupReferenceForType(MediaType.AUDIO);

				ILPResourceDetailViewController detailViewController = getRessourceViewController();
				detailViewController.loadResourcesOfIssue(currentIssue, 
										groupRef.getResourceGroups(), 
										groupRef.getResourceReferences(),
										true,
										false);
			}
		};
		audioHolder = new AndroidOptionMenuHolder("tooltip.resources.audios", "icons/phone/resource_audio_phone.png", false, audioAction);
		
		OnActionOptionsHolderAction documentAction = new OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				ILPResourceFilter.ResourceGroupReference groupRef = resourceFilter.getResourceGroupReferenceForType(MediaType.DOCUMENT);
				
				ILPResourceDetailViewController detailViewController = getRessourceViewController();
				detailViewController.loadResourcesOfIssue(currentIssue, 
										groupRef.getResourceGroups(), 
										groupRef.getResourceReferences(),
										true,
										false);
			}
		};
		documentHolder = new AndroidOptionMenuHolder("tooltip.resources.documents", "icons/phone/resource_document_phone.png", false, documentAction);
		
		OnActionOptionsHolderAction goToChapterAction = new OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				// A new issue menu is created on each click and pushed with addSubMenu.
				ILPIssuePhoneMenu issueMenu = new ILPIssuePhoneMenu();
		        addSubMenu(issueMenu);
			}
		};
		goToChapterOption = new AndroidOptionMenuHolder("label.phone.ebook.menu.gotochapter", "icons/phone/viewContent_phone.png", true, goToChapterAction);
	}

	@Override
	protected void drawOptions() {
		// The list is rebuilt from scratch, so repeated calls never duplicate rows.
		optionsList.clear();

		// Label-only holders act as section headers. onViewCreated relies on this one being at
		// index 0 and stops its scan at the actions header.
		optionsList.add(new AndroidOptionMenuHolder("label.phone.ebook.menu.overview"));
		// A type can be shown yet disabled. Example: with only VIDEO and DOCUMENT shown, the list
		// is overview, video, document, actions, go to chapter (indices 0 to 4), and onViewCreated
		// scans indices 1 and 2.
		if(resourceFilter.isResourceTypeShow(MediaType.IMAGE_TOPIC)){
			//Is filtered out?
			topicImageHolder.setEnabled(resourceFilter.isResourceTypeEnabled(MediaType.IMAGE_TOPIC));
			optionsList.add(topicImageHolder);
		}
		if(resourceFilter.isResourceTypeShow(MediaType.IMAGE_EXERCISE)){
				exerciseImageHolder.setEnabled(resourceFilter.isResourceTypeEnabled(MediaType.IMAGE_EXERCISE));
			optionsList.add(exerciseImageHolder);
		}
		if(resourceFilter.isResourceTypeShow(MediaType.VIDEO)){
			videoHolder.setEnabled(resourceFilter.isResourceTypeEnabled(MediaType.VIDEO));
			optionsList.add(videoHolder);
		}
		if(resourceFilter.isResourceTypeShow(MediaType.AUDIO)){
			audioHolder.setEnabled(resourceFilter.isResourceTypeEnabled(MediaType.AUDIO));
			optionsList.add(audioHolder);
		}
		if(resourceFilter.isResourceTypeShow(MediaType.DOCUMENT)){
			documentHolder.setEnabled(resourceFilter.isResourceTypeEnabled(MediaType.DOCUMENT));
			optionsList.add(documentHolder);
		}
		
		optionsList.add(new AndroidOptionMenuHolder("label.phone.ebook.menu.actions"));
		optionsList.add(goToChapterOption);
		
		// The adapter is told about the new rows, and the visible rows are redrawn so that changed
		// enabled flags take effect.
		optionsAdapter.notifyDataSetChanged();
		optionsListView.invalidateViews();
	}
	
	
	@Override
	protected void initLeftMenuButton() {
		Bitmap image = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();
		leftMenuButton.setImageBitmap(image);
		
		// Back pops this menu through removeSubMenu.
		leftMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//remove itself from stack
				removeSubMenu(ILPResourcesPhoneMenu.this);
			}
		});
	}
	@Override
	protected void initRightMenuButton() {
		Bitmap image = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/options_phone.png").getObject();
		rightMenuButton.setVisibility(View.VISIBLE);
		rightMenuButton.setImageBitmap(image);
		
		// Opens a new exercise actions menu as a sub-menu on each click.
		rightMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ILPExerciseActionsPhoneMenu actionMenu = new ILPExerciseActionsPhoneMenu();
				addSubMenu(actionMenu);
			}
		});
	}
	@Override
	protected String getTitle() {
		return LocalizedString.getInstance().lookup("label.toolitem.resources");
	}

	/**
	 * Returns the stored controller when onCreate found one. Otherwise only a
	 * PhoneFullscreenFragment with a visible inner fragment yields a controller, which is cast to
	 * the resource type, and every other case returns null. A result found here is not stored in
	 * the field.
	 */
	protected ILPResourceDetailViewController getRessourceViewController() {
		if(detailViewController != null){
			return detailViewController;
		}else{
			Fragment topFragment = getCurrentVisibleHolderFragment();
			if(topFragment instanceof PhoneFullscreenFragment){
				PhoneFullscreenFragment fulScreenFragment = (PhoneFullscreenFragment) topFragment;
				if(fulScreenFragment.getCurrentVisibleFragment() != null){
					// Throws ClassCastException if the visible fragment's controller is of another
					// type.
					return (ILPResourceDetailViewController)(fulScreenFragment.getCurrentVisibleFragment()).getViewController();
				}else{
					return null;
				}
			}else{
				return null;
			}
		}
		
	}
	
}
