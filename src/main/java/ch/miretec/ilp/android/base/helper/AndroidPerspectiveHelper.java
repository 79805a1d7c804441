/*
 * Switches perspectives on Android. Each perspective is a fragment owned by an
 * AndroidTabBarHolder. Selecting one adds it to the parent container if needed, hides all others,
 * shows it and marks its tab icon. initializeHelper must run before any method that uses the
 * activity, since the activity and container id are set only there. Sidebar layouts are looked up
 * lazily and cached until releaseHelper clears them. The class also builds tab bar icons and
 * separators, removes icons and fragments, and hides or shows the sidebar outside simple UI mode.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TableRow;

import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.AbstractPerspectiveHelper;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.view.ILPTabBarHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidPerspectiveHelper extends AbstractPerspectiveHelper {
	/**
	 * The portal perspective is treated specially: it may be reselected while active, keeps its
	 * icon when disableSidebar hides icons, and is the only icon given a generated view id.
	 */
	private static final String PORTAL_ITEM_PERSPECTIVE_ID = "Portal";
	private static ILogger logger = ILPLogManager.getLogger(AndroidPerspectiveHelper.class);
	private Activity activity;
	private int perspectiveParentId;
	private LinearLayout sidebar;
	private LinearLayout sidebarBottom;
	private LinearLayout sidebarTop;
	
	/**
	 * Marker interface: a visible perspective fragment implementing it is rebuilt by removing all
	 * fragments and adding it again, instead of being hidden and shown.
	 */
	public interface EbookPerspective {
		
	}
	
	/**
	 * Updates tab order from DB dependent on tabOrder (negative means no tab).
	 * 
	 */
	public void updateTabBarOrder() {
		List<ILPCourseDef> courses;
		try {
			courses = ILPCourseManager.instance().fetchCoursesHavingTopicsOrExercisesOrderedByTab();
		} catch (PersistenceException e) {
			logger.warn("Could not fetch courses ordered by tab. Keep sequence, no update of order in tabbar.");
			// On a fetch failure the tab bar is left untouched.
			return;
		}
		
		for (ILPCourseDef course : courses) {
			// A null or negative tab order means the course has no tab, so it is skipped. For
			// example, orders 2, -1 and null add only the first course. The remaining courses are
			// added in the fetched order.
			if (course.getTabOrder() == null || course.getTabOrder() < 0) {
				continue;
			}
			
			ILPViewRegistry.instance().getViewMediator().addCourseToTabbar(course, true);
		}
	}
	
	/**
	 * Must be called before any selection, fragment or sidebar method; perspectiveParentId is the
	 * container view that perspective fragments are added to.
	 */
	public void initializeHelper(Activity activity, int perspectiveParentId) {
		this.activity = activity;
		this.perspectiveParentId = perspectiveParentId;
	}
	
	/**
	 * Clears only the cached sidebar views, not the activity, so the next getter call looks them
	 * up again in the current layout.
	 */
	public void releaseHelper() {
		this.sidebar = null;
		this.sidebarTop = null;
		this.sidebarBottom = null;
	}
	
	public LinearLayout getSidebarTop() {
		// While findViewById returns null the field stays null, so the lookup is retried on every
		// call.
		if (this.sidebarTop == null) {
			this.sidebarTop = (LinearLayout)this.activity.findViewById(R.id.home);
		}
		return this.sidebarTop;
	}

	public LinearLayout getSidebar() {
		if (this.sidebar == null) {
			this.sidebar = (LinearLayout)this.activity.findViewById(R.id.scroller);
		}
		return this.sidebar;
	}
	
	public LinearLayout getSidebarBottom() {
		if (this.sidebarBottom == null) {
			this.sidebarBottom = (LinearLayout)this.activity.findViewById(R.id.sidebarBottom);
		}
		return this.sidebarBottom;
	}

	/**
	 * Show perspective with the given id
	 * 
	 * @param perspectiveId	Id of perspective intented to select
	 */
	public void selectPerspectiveWithId(String perspectiveId) {
		try {
			AndroidTabBarHolder aTabBarHolder = (AndroidTabBarHolder) ILPViewRegistry.instance().getViewMediator().holderWithPerspectiveId(perspectiveId);
			if (aTabBarHolder == null) {
				logger.error("No holder defined for " + perspectiveId);
				return;
			}
			final Fragment perspectiveFragment = aTabBarHolder.getPerspectiveFragment();

			if (perspectiveFragment == null)
			{
				logger.error("No perspective fragment defined for " + perspectiveId);
				return;
			}
			
			// Reselecting the active perspective does nothing, except for the portal, which is
			// processed again each time.
			if (perspectiveId.equals(ILPViewRegistry.instance().getActivePerspectiveId()) && !perspectiveId.equals(PORTAL_ITEM_PERSPECTIVE_ID)) {
				logger.warn("Perspective with id " + perspectiveId + " is already active");
				return;
			}
			
			if (this.activity == null) {
				logger.warn("Returning due to activity null");
				return;
			}
			
			final FragmentManager fragmentManager = this.activity.getFragmentManager();
			
			// Fragment changes run on the UI thread. When this is called from another thread they
			// are posted, so the active id, tab selection and event below may be set before the
			// fragment actually appears.
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					// A fragment that was never added also reports not hidden, so the first
					// selection of an e-book perspective takes this branch too.
					if (perspectiveFragment instanceof EbookPerspective && !perspectiveFragment.isHidden()) {
						// special handling for E-Book Perspective: all fragments
						// are removed before it is added again
						removeAndDestroyAllFragments();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.add(perspectiveParentId, perspectiveFragment, perspectiveId);
						transaction.commitAllowingStateLoss();
						// executePendingTransactions applies the commit at once, so the fragment
						// is already attached when the later checks run.
						fragmentManager.executePendingTransactions();
					} else {
						Fragment fragmentToBeRemoved = fragmentManager.findFragmentByTag(perspectiveId);
						if (fragmentToBeRemoved == null)
						{
							FragmentTransaction transaction = fragmentManager.beginTransaction();
							transaction.add(perspectiveParentId, perspectiveFragment, perspectiveId);
							transaction.commitAllowingStateLoss();
							fragmentManager.executePendingTransactions();
						}
						
						// hideAllPerspectives also hides the fragment just added, because it is
						// now attached; the show step below then makes only this one visible.
						hideAllPerspectives();
						aTabBarHolder.selectImageView();
						// The error branch is reached when the tag is not found in the fragment
						// manager or the fragment is not hidden at this point.
						if (fragmentManager.findFragmentByTag(perspectiveId) != null && perspectiveFragment.isHidden()) 
						{
							FragmentTransaction transaction = fragmentManager.beginTransaction();
							transaction.show(perspectiveFragment);
							transaction.commitAllowingStateLoss();
							fragmentManager.executePendingTransactions();
						} else {
							logger.error("No fragment shown for perspective id " + perspectiveId);
						}
					}
				}
			});
			
			// show or hide native navigation for the selected perspective
			if (ILPSettingsHelper.instance().isSimpleUI()) {
				ILPViewRegistry.instance().getViewMediator().showHideNativeNavigationForPerspective(perspectiveId, aTabBarHolder);
			}
			
			ILPViewRegistry.instance().setActivePerspectiveId(perspectiveId);
			// All icons are deselected before this holder's icon is selected, so exactly one tab
			// shows as selected.
			deselectAllTabbarItems();
			aTabBarHolder.selectImageView();
			
			Map<String, Object> eventData = new HashMap<String, Object>();
			eventData.put("id", perspectiveId);
			// Listeners receive the new perspective id under the key "id".
			ILPViewRegistry.instance().getViewMediator().postEvent("perspectiveIdChanged", eventData);
		} catch (Exception e) {
			// Any failure, including a holder that is not an AndroidTabBarHolder, is only logged.
			logger.error("Could not select perpective with id " + perspectiveId + ", reason: ", e);
		}
	}

	/**
	 * Removes every attached perspective fragment except those of holders flagged to keep their
	 * fragment alive, committing and executing each removal separately.
	 */
	private void removeAndDestroyAllFragments() {
		for (ILPTabBarHolder iholder : ILPViewRegistry.instance().getViewMediator().getHolders()) {
			AndroidTabBarHolder holder = (AndroidTabBarHolder) iholder;
			Fragment fragment = holder.getPerspectiveFragment();
			if (fragment != null && fragment.isAdded())	{
				if (!holder.isKeepFragmentAlive()) {
					FragmentManager fragmentManager = this.activity.getFragmentManager();
					logger.debug("** Removing perspective with tag " + fragment.getTag());

					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.remove(fragment);
					transaction.commitAllowingStateLoss();
					fragmentManager.executePendingTransactions();
				}
			}
		}
	}

	/**
	 * Deselects every tab icon and hides all attached perspective fragments in one transaction,
	 * applied immediately.
	 */
	private void hideAllPerspectives() {
		FragmentManager fragmentManager = this.activity.getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (ILPTabBarHolder iholder : ILPViewRegistry.instance().getViewMediator().getHolders()) {
			AndroidTabBarHolder holder = (AndroidTabBarHolder) iholder;
			holder.deselectImageView();
			Fragment fragment = holder.getPerspectiveFragment();
			if (fragment != null && fragment.isAdded()) {
				transaction.hide(fragment);
				logger.debug("** Hiding perspective with tag " + fragment.getTag());
			}
		}
		transaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
	}

	@SuppressWarnings("deprecation")
	public Space createToolbarSeparator() {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float scale = metrics.density;
		Space space = new Space(activity);
		TableRow.LayoutParams spacerLayoutParams = new TableRow.LayoutParams();
		spacerLayoutParams.weight = 1;
		// The height is 20 density-independent pixels converted to pixels, so density 2.0 gives 40
		// px; weight 1 lets the separator take spare width in a table row.
		spacerLayoutParams.height = (int)(20*scale);
		space.setLayoutParams(spacerLayoutParams);
		return space;
	}

	public AndroidTabBarHolder createTabBarHolder(String perspectiveId, String description, Bitmap selectedBitmap, Bitmap deselectedBitmap, String associatedPerspective) {
		return createTabBarHolder(perspectiveId, description, selectedBitmap, deselectedBitmap, associatedPerspective, null);
	}
	
	public AndroidTabBarHolder createTabBarHolder(String perspectiveId, String description, Bitmap selectedBitmap, Bitmap deselectedBitmap, String associatedPerspective, String displayName) {
		ImageView imageView = createToolbarItem(perspectiveId, description, selectedBitmap, deselectedBitmap);
		
		AndroidTabBarHolder holder = new AndroidTabBarHolder(imageView, selectedBitmap, deselectedBitmap, associatedPerspective);
		if (displayName != null) {
			holder.setDisplayName(displayName);
		}
		return holder;
	}

	@SuppressWarnings("deprecation")
	private ImageView createToolbarItem(String perspectiveId, String description, Bitmap selectedBitmap, Bitmap deselectedBitmap) {
		ImageView imageView = new ImageView(activity);
		// Every icon is tagged with its perspective id, and removeToolbarItem finds icons by that
		// tag.
		if (perspectiveId.equals(PORTAL_ITEM_PERSPECTIVE_ID)) {
			imageView.setId(View.generateViewId());
		}
		imageView.setTag(perspectiveId);
		imageView.setContentDescription(description);
		
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float scale = metrics.density;
		// A 1 dp top margin, truncated to whole pixels: density 1.5 gives 1 px, density 3.0 gives
		// 3 px.
		int margin = (int)(1*scale);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, margin, 0, 0);
		layoutParams.width = layoutParams.height = activity.getResources().getDimensionPixelOffset(R.dimen.tabBar_size);
		
		imageView.setLayoutParams(layoutParams);
		// A newly created view is not selected, so the deselected bitmap is shown at first.
		imageView.setImageBitmap(imageView.isSelected() ? selectedBitmap : deselectedBitmap);
		return imageView;
	}
	
	public void removeToolbarItem(String perspectiveId) {
		LinearLayout sidebar = this.getSidebar();
		// The lookup runs on the calling thread; only the removal is posted to the UI thread.
		ImageView toolItem = (ImageView) sidebar.findViewWithTag(perspectiveId);
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				sidebar.removeView(toolItem);
			}
		});
	}

	public void updatePortalIcon(boolean isOn) {
	}

	@Override
	public void deselectAllTabbarItems() {
		Collection<ILPTabBarHolder> holders = ILPViewRegistry.instance().getViewMediator().getHolders();
		for (ILPTabBarHolder iholder : holders) {
			AndroidTabBarHolder aHolder = (AndroidTabBarHolder)iholder;
			aHolder.deselectImageView();
		}
	}

	@Override
	public void disableSidebar(boolean hideTabbarIcons) {
		try {
			// In simple UI mode both sidebar methods do nothing.
			if (!SystemHelper.isUseSimpleUI()) {
				if (hideTabbarIcons) {
					Collection<ILPTabBarHolder> holders = ILPViewRegistry.instance().getViewMediator().getHolders();
					for (ILPTabBarHolder iholder : holders) {
						// Hides every tab icon except the portal's; the sidebar container stays
						// visible.
						if (!iholder.getPerspectiveId().equals(PORTAL_ITEM_PERSPECTIVE_ID)) {
							AndroidTabBarHolder aHolder = (AndroidTabBarHolder)iholder;
							aHolder.getImageView().setVisibility(View.GONE);						
						}
					}			
				} else {
					// Without icon hiding, the whole sidebar container is hidden: the view three
					// levels above the home layout. An exception from a missing view or an
					// unexpected cast is caught and logged.
					LinearLayout homeIcon = (LinearLayout)activity.findViewById(R.id.home);
					ViewParent subctn = homeIcon.getParent();
					ViewParent sidebarParent = subctn.getParent();
					ViewGroup sidebarCtn = (ViewGroup)sidebarParent.getParent();
					sidebarCtn.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			logger.error("Could not disable sidebar", e);
		}
	}

	@Override
	public void enableSidebar() {
		try {
			if (!SystemHelper.isUseSimpleUI()) {
				LinearLayout homeIcon = (LinearLayout)activity.findViewById(R.id.home);
				ViewParent subctn = homeIcon.getParent();
				ViewParent sidebarParent = subctn.getParent();
				ViewGroup sidebarCtn = (ViewGroup)sidebarParent.getParent();
				sidebarCtn.setVisibility(View.VISIBLE);
				// Shows the container and every icon, undoing either disableSidebar mode.
				Collection<ILPTabBarHolder> holders = ILPViewRegistry.instance().getViewMediator().getHolders();
				for (ILPTabBarHolder iholder : holders) {
					AndroidTabBarHolder aHolder = (AndroidTabBarHolder)iholder;
					aHolder.getImageView().setVisibility(View.VISIBLE);						
				}
			}
		} catch (Exception e) {
			logger.error("Could not enable sidebar", e);
		}
	}
	
	public void removeFragmentForHolder(AndroidTabBarHolder holder) {
		Fragment fragmentToRemove = holder.getPerspectiveFragment();
		if (fragmentToRemove != null && fragmentToRemove.isAdded()) {
			FragmentManager fragmentManager = this.activity.getFragmentManager();
			logger.debug("** Removing perspective with tag " + fragmentToRemove.getTag());

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(fragmentToRemove);
			// Unlike the private removal, this commit is not executed immediately, so the fragment
			// may still be attached right after the call returns.
			transaction.commitAllowingStateLoss();
		}
	}

}
