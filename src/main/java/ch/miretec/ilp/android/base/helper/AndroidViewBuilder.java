/*
 * Returns a course's thumbnail as an Android Bitmap, falling back to a generic booklet icon; it
 * returns null when neither image exists, so callers must handle null.
 */
package ch.miretec.ilp.android.base.helper;

import android.graphics.Bitmap;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.co.ILPSettingsHelper;

public class AndroidViewBuilder {

	public Bitmap getCourseImg(ILPCourseDef aCourseDef) {
		UIImage image = ILPSettingsHelper.instance().thumbImageForCourse(aCourseDef);
		if (image == null) {
			image = ApplicationConfig.instance().getUIImageForKey("icons/content/booklet_choose.png");
		}
		return image != null ? (Bitmap) image.getObject() : null;
	}
}
