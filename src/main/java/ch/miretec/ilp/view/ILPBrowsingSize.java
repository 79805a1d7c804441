package ch.miretec.ilp.view;

import ch.miretec.ilp.base.fo.UIWebView;

/**
 * capsulates sizes of browsing web-display area
 */
public class ILPBrowsingSize {
	// capsulated sizes
	private int windowWidth;
	private int scrollWidth;
	private int bodyWidth;
	private int pageWidth; // used for fixed-layout

	/**
	 * constructor
	 * @param uiWebView
	 *            the UIWebView to read values from
	 */
	public ILPBrowsingSize(UIWebView uiWebView) {
		// The cast truncates any fraction, e.g. 767.9 becomes 767.
		this.windowWidth = (int)uiWebView.getSize().width;
		this.scrollWidth = uiWebView.getScrollWidth();
		this.bodyWidth = uiWebView.getBodyWidth();
		this.pageWidth = uiWebView.getFixedLayoutPageWidth();
	}

	/**
	 * Values are stored without checks; use areValuesComplete before relying on them.
	 */
	public ILPBrowsingSize(int windowWidth, int scrollWidth, int bodyWidth, int pageWidth) {
		this.windowWidth = windowWidth;
		this.scrollWidth = scrollWidth;
		this.bodyWidth = bodyWidth;
		this.pageWidth = pageWidth;
	}

	/**
	 * verifies that all necessary values are set, where pageWidth is optional
	 * @param includePageWith
	 *            true, if pageWidth has to be set as well
	 * @return true, if values sufficient
	 */
	public boolean areValuesComplete(boolean includePageWith) {
		// Zero or negative counts as unset. pageWidth is only required when includePageWith is
		// true, so a value of 0 passes without fixed layout.
		if (includePageWith) {
			return windowWidth > 0 && scrollWidth > 0 && bodyWidth > 0 && pageWidth > 0;
		}
		return  windowWidth > 0 && scrollWidth > 0 && bodyWidth > 0;
	}

	public int getWindowWidth() {
		return windowWidth;
	}

	public void setWindowWidth(int windowWidth) {
		this.windowWidth = windowWidth;
	}

	public int getScrollWidth() {
		return scrollWidth;
	}

	public void setScrollWidth(int scrollWidth) {
		this.scrollWidth = scrollWidth;
	}

	public int getBodyWidth() {
		return bodyWidth;
	}

	public void setBodyWidth(int bodyWidth) {
		this.bodyWidth = bodyWidth;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}
}
