/*
 * A RadioGroup that, once inflated, gives its children left, middle and right segment backgrounds
 * and, only for the group with id corr_group, sets every child's clickable state to the group's
 * enabled state. onFinishInflate does both steps once, and onClick repeats the clickable step each
 * time it is called.
 */
package ch.miretec.ilp.android.base.dlg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import ch.miretec.ilp.android.base.R;

public class SegmentedRadioGroup extends RadioGroup implements View.OnClickListener {

	public SegmentedRadioGroup(final Context context) {
		super(context);
	}

	public SegmentedRadioGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.changeButtonsImages();
		this.onClick(this.getRootView());
	}

	private void changeButtonsImages() {

		int count = super.getChildCount();

		// With zero or one child nothing changes. With three children, index 0 gets the left,
		// index 1 the middle and index 2 the right background; with two, no middle background is
		// used.
		if (count > 1) {
			this.getChildAt(0).setBackgroundResource(R.drawable.segment_radio_left);

			for (int i = 1; i < count - 1; i++) {
				this.getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
			}

			this.getChildAt(count - 1).setBackgroundResource(R.drawable.segment_radio_right);
		}
	}

	@Override
	public void onClick(View view) {

		if (this.getId() == R.id.corr_group) {

			int radioCount = super.getChildCount();

			if (this.isEnabled()) {
				for (int i = 0; i < radioCount; i++) {
					this.getChildAt(i).setClickable(true);
				}
			} else {
				for (int i = 0; i < radioCount; i++) {
					this.getChildAt(i).setClickable(false);
				}
			}
		}
	}
}
