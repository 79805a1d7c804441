/*
 * Android-side tab holder that pairs a tab's ImageView with on and off bitmaps and with the
 * Fragment showing its perspective. Selecting or deselecting swaps the bitmap and the view's
 * selected state. remove detaches the fragment from its activity at once.
 */
package ch.miretec.ilp.android.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.widget.ImageView;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.view.ILPTabBarHolder;

public class AndroidTabBarHolder extends ILPTabBarHolder {
	private static ILogger logger = ILPLogManager.getLogger(AndroidTabBarHolder.class);
	private ImageView imageView;
	private Fragment perspectiveFragment;
	/**
	 * keepFragmentAlive starts false and active starts true; neither is read within this class.
	 */
	private boolean keepFragmentAlive = false;
	private Bitmap imageOn;
	private Bitmap imageOff;
	private boolean active = true;

	public AndroidTabBarHolder(ImageView imageView, String perspectiveId) {
		this.setPerspectiveId(perspectiveId);
		this.imageView = imageView;
	}

	/**
	 * The two-argument constructor leaves both bitmaps null, so select and deselect then pass null
	 * to setImageBitmap.
	 */
	public AndroidTabBarHolder(ImageView imageView, Bitmap on, Bitmap off, String perspectiveId) {
		this(imageView, perspectiveId);
		this.imageOn = on;
		this.imageOff = off;
	}

	public void deselectImageView() {
		imageView.setSelected(false);
		imageView.setImageBitmap(this.imageOff);
	}

	public void selectImageView() {
		imageView.setSelected(true);
		imageView.setImageBitmap(this.imageOn);
	}

	public ImageView getImageView() {
		return this.imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public Fragment getPerspectiveFragment() {
		return this.perspectiveFragment;
	}

	public void setPerspectiveFragment(Fragment perspectiveFragment) {
		this.perspectiveFragment = perspectiveFragment;
	}

	public boolean isKeepFragmentAlive() {
		return this.keepFragmentAlive;
	}

	public void setKeepFragmentAlive(boolean keepFragmentAlive) {
		this.keepFragmentAlive = keepFragmentAlive;
	}

	public void remove() {
		try {
			// Skipped when there is no fragment or it is not attached to an activity, since the
			// FragmentManager comes from that activity.
			if (this.perspectiveFragment != null && this.perspectiveFragment.getActivity() != null) {
				FragmentManager fm = this.perspectiveFragment.getActivity().getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(this.perspectiveFragment);
				// Allowing state loss lets the removal run even after the activity saved its
				// state, where commit would throw. Executing pending transactions makes the
				// removal finish before remove returns.
				ft.commitAllowingStateLoss();
				fm.executePendingTransactions();
			}
		} catch (Exception e) {
			// Any failure is only logged as a warning, so callers cannot tell whether the fragment
			// went away.
			logger.warn("Could not remove fragment, reason: " + e);
		}
	}

	@Override
	public String toString() {
		return "AndroidTabBarHolder [getCourseId()=" + getCourseId() + ", getCourseReference()=" + getCourseReference() + ", getPerspectiveId()="
				+ getPerspectiveId() + "]";
	}

	public Bitmap getImageOn() {
		return this.imageOn;
	}

	public Bitmap getImageOff() {
		return this.imageOff;
	}

	public void setImageOn(Bitmap imageOn) {
		this.imageOn = imageOn;
	}

	public void setImageOff(Bitmap imageOff) {
		this.imageOff = imageOff;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

}
