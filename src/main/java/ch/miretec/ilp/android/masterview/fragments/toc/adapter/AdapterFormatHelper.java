/*
 * Styles a table-of-contents row for a topic or an exercise by applying font, text size, text
 * color and background color to the row's views. Each value comes from the ILPSettingsHelper
 * singleton, looked up under a key derived from the item. Both methods run the same order of
 * steps: resolve the key and font, apply the typeface and size, pick a text color, then set a
 * background only when settings supply one. The class holds no state; the caller owns and passes
 * in the views.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.adapter;

import static ch.miretec.ilp.android.base.helper.AndroidResourceHelper.asAndroidColor;
import static ch.miretec.ilp.android.base.helper.AndroidResourceHelper.asTypeface;

import android.view.View;
import android.widget.TextView;

import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.fo.UIFont;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.SharingModel.SharingType;
import ch.miretec.ilp.co.ILPSettingsHelper;

public class AdapterFormatHelper {

	/**
	 * The title and text views always get the same typeface, size and color. Only the background
	 * is applied to the separate background view.
	 */
	static public void formatTopicTitle(ILPTopic topic, TextView baseCellTitle, TextView baseCellText, View cellMainBackgroundView) {
		ILPIssueDef issue = topic.getIssue();
		String key = ILPSettingsHelper.instance().tocPropertyNameForTopic(topic);
		
		UIFont font = ILPSettingsHelper.instance().tocFontForTopic(topic);

		baseCellTitle.setTypeface(asTypeface(font));
		baseCellText.setTypeface(asTypeface(font));

		// A point size of 0 or below skips setTextSize, so the views keep whatever size they
		// already had, including one left over from an earlier bind.
		if (font.getPointSize() > 0) {
			baseCellTitle.setTextSize(font.getPointSize());
			baseCellText.setTextSize(font.getPointSize());
		}

		UIColor textColor;
		// isUserTopic returns a Boolean wrapper, so a null result counts as not a user topic
		// instead of failing when it is unboxed.
		if (topic.isUserTopic() != null && topic.isUserTopic()) {

			// User topics skip settings entirely. A topic whose sharing-type code equals
			// SHARING_TYPE_RECEIVED gets one fixed color, and any other user topic, including one
			// with a null sharing type, gets the other fixed color.
			if (topic.getSharingType() != null && topic.getSharingType().intValue() == SharingType.SHARING_TYPE_RECEIVED.getCode()) {
				textColor = new UIColor(0.7f, 0.30f, 1.0f, 1.0f);
			} else {
				textColor = new UIColor(0.2f, 0.3f, 1.0f, 1.0f);
			}

		} else {
			textColor = ILPSettingsHelper.instance()
					.textColorFromProperty_issue_defaultColor(key, issue, UIColor.blackColor());
		}

		baseCellText.setTextColor(asAndroidColor(textColor));
		baseCellTitle.setTextColor(asAndroidColor(textColor));

		// The null default means no background is configured. In that case the background view is
		// left untouched and keeps its previous color.
		UIColor backgroundColor = ILPSettingsHelper.instance()
				.backgroundColorFromProperty_issue_defaultColor(key, issue, null);
		if (backgroundColor != null) {
			cellMainBackgroundView.setBackgroundColor(asAndroidColor(backgroundColor));

		}

	}

	/**
	 * Same sequence as formatTopicTitle, but exercises have no user-specific case, so the text
	 * color always comes from settings, with black as the default.
	 */
	static public void formatExerciseTitle(ILPExercise exercise, TextView baseCellTitle, TextView baseCellText, View cellMainBackgroundView) {
		ILPIssueDef issue = exercise.getIssue();
		String key = ILPSettingsHelper.instance().tocPropertyNameForExercise(exercise);

		UIFont font = ILPSettingsHelper.instance().tocFontForExercise(exercise);

		baseCellTitle.setTypeface(asTypeface(font));
		baseCellText.setTypeface(asTypeface(font));

		if (font.getPointSize() > 0) {
			baseCellTitle.setTextSize(font.getPointSize());
			baseCellText.setTextSize(font.getPointSize());
		}

		UIColor textColor = ILPSettingsHelper.instance().textColorFromProperty_issue_defaultColor(key, issue, UIColor.blackColor());
		baseCellText.setTextColor(asAndroidColor(textColor));
		baseCellTitle.setTextColor(asAndroidColor(textColor));

		UIColor backgroundColor = ILPSettingsHelper.instance().backgroundColorFromProperty_issue_defaultColor(key, issue, null);
		if (backgroundColor != null) {
			cellMainBackgroundView.setBackgroundColor(asAndroidColor(backgroundColor));

		}
	}

}
