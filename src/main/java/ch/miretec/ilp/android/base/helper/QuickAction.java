package ch.miretec.ilp.android.base.helper;

import android.widget.PopupWindow;

/**
 * Small popup shown next to a view for a short notice; AndroidViewHelper keeps one for its notice.
 */
public class QuickAction extends PopupWindow {
}
