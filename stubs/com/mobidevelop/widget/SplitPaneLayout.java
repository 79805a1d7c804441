// Stand-in for com.mobidevelop.widget.SplitPaneLayout (served only under another package as an AAR): two children side by side, split by a percentage, with a splitter bar between.
package com.mobidevelop.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the panes out side by side only and handles no touch events, so the splitter cannot be
 * dragged. The library's layout, by contrast, can also split vertically and lets the user move the
 * splitter.
 */
public class SplitPaneLayout extends ViewGroup {

	private int splitterSize;
	private boolean splitterVisible = true;
	private float splitterPositionPercent = 0.5f;
	private View.OnLayoutChangeListener pendingListener;
	private final Paint splitterPaint = new Paint();

	public SplitPaneLayout(Context context) {
		this(context, null);
	}

	/**
	 * No splitter attributes are read from attrs, so the splitter's size and position come only
	 * from the defaults and the setters. The library's layout reads them from the XML.
	 */
	public SplitPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		splitterSize = (int) (8 * context.getResources().getDisplayMetrics().density);
		splitterPaint.setColor(Color.GRAY);
		setWillNotDraw(false);
	}

	public int getSplitterSize() {
		return splitterSize;
	}

	public void setSplitterSize(int size) {
		splitterSize = Math.max(0, size);
		requestLayout();
	}

	public void setSplitterVisibility(boolean visible) {
		splitterVisible = visible;
		requestLayout();
		invalidate();
	}

	public float getSplitterPositionPercent() {
		return splitterPositionPercent;
	}

	public void setSplitterPositionPercent(float percent) {
		splitterPositionPercent = Math.max(0f, Math.min(1f, percent));
		requestLayout();
	}

	/** As setSplitterPositionPercent(float); the listener is told once the panes are laid out anew. */
	public void setSplitterPositionPercent(float percent, View.OnLayoutChangeListener listener) {
		pendingListener = listener;
		setSplitterPositionPercent(percent);
	}

	private int visibleSplitter() {
		return splitterVisible ? splitterSize : 0;
	}

	/** Width of the first pane for the given total width. */
	private int firstWidth(int width) {
		return Math.round((width - visibleSplitter()) * splitterPositionPercent);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int first = firstWidth(width);
		int second = Math.max(0, width - first - visibleSplitter());
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (getChildCount() > 0) {
			getChildAt(0).measure(MeasureSpec.makeMeasureSpec(first, MeasureSpec.EXACTLY), h);
		}
		if (getChildCount() > 1) {
			getChildAt(1).measure(MeasureSpec.makeMeasureSpec(second, MeasureSpec.EXACTLY), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int first = firstWidth(width);
		if (getChildCount() > 0) {
			getChildAt(0).layout(0, 0, first, height);
		}
		if (getChildCount() > 1) {
			getChildAt(1).layout(first + visibleSplitter(), 0, width, height);
		}
		if (pendingListener != null) {
			View.OnLayoutChangeListener listener = pendingListener;
			pendingListener = null;
			listener.onLayoutChange(this, l, t, r, b, l, t, r, b);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (visibleSplitter() > 0) {
			int first = firstWidth(getWidth());
			canvas.drawRect(first, 0, first + visibleSplitter(), getHeight(), splitterPaint);
		}
	}
}
