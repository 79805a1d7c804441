/*
 * Extends ILPItemTocAdapter to mix aggregated-note rows into a table of contents. Note rows show a
 * settings-provided image and a toc title. Issues, topics and exercises are drawn by helpers
 * inherited from the superclass. getItemViewType and getViewTypeCount declare two row types, so
 * the list recycles note rows and other rows separately. Any item no branch can draw falls back to
 * the superclass getView after a warning.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.co.ILPSettingsHelper;

import java.util.List;

public class CourseNoteTocAdapter extends ILPItemTocAdapter {

	private static final int VIEW_TYPE_NOTE = 0;
	private static final int VIEW_TYPE_TOPIC = 1;

	private static ILogger logger = ILPLogManager.getLogger(CourseNoteTocAdapter.class);

	public CourseNoteTocAdapter(Context context, List<AbstractCoreDataModel> content) {
		super(context, content, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		// The view type comes from the item's class, as in getItemViewType. Type 1 covers issues,
		// topics and exercises, tested in that order, so an item matching several classes is drawn
		// as an issue.
		int type = getItemViewType(position);
		Object rowItem = getItem(position);
		if (type == VIEW_TYPE_NOTE) {
			result = getViewForNote((ILPTransientAggregatedNote) rowItem, convertView, parent);
		} else if (type == VIEW_TYPE_TOPIC) {
			if (rowItem instanceof ILPIssueDef) {
				result = getViewForIssue(convertView, parent, rowItem);
			} else if (rowItem instanceof ILPTopic) {
				result = getViewForTopic(position, convertView, parent);
			} else if (rowItem instanceof ILPExercise) {
				result = getViewForExercise(convertView, position, rowItem);
			}
		}

		// This is reached when a type-1 item is none of the three handled classes, or when a
		// helper returns null.
		if (result == null) {
			logger.warn("No appropriate view found for model " + rowItem);
			result = super.getView(position, convertView, parent);
		}

		return result;
	}

	private View getViewForNote(ILPTransientAggregatedNote note, View convertView, ViewGroup parent) {
		ViewHolderNote viewHolder;
		// The tag check reuses a row only if it was built for a note. Otherwise a new row is
		// inflated against the parent with attachToRoot false, so the parent's layout params apply
		// without adding the row to it.
		if (convertView != null && convertView.getTag() instanceof ViewHolderNote) {
			viewHolder = (ViewHolderNote) convertView.getTag();
		} else {
			viewHolder = new ViewHolderNote();

			LayoutInflater inflater = LayoutInflater.from(this.context);
			convertView = inflater.inflate(R.layout.course_note_toc_row_note, parent, false);

			viewHolder.noteImage = (ImageView) convertView.findViewById(R.id.note_image);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(viewHolder);

		}

		// Any failure is logged and the row is still returned. For example, a null image fails at
		// getObject before the title is set, so a recycled row keeps its previous image and title.
		try {
			UIImage img = ILPSettingsHelper.instance().tocImageForNote(note);
			viewHolder.noteImage.setImageBitmap((Bitmap) img.getObject());
			viewHolder.title.setText(note.getTocTitle());
		} catch (Exception ex) {
			logger.error("Could not build note row for note " + note.toString() + " reason: " + ex);
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		if (getItem(position) instanceof ILPTransientAggregatedNote) {
			return VIEW_TYPE_NOTE;
		} else {
			return VIEW_TYPE_TOPIC;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns (0 and 1). The list
		// expects each type to lie between 0 and this count minus one.
		return 2;
	}

	private static class ViewHolderNote {
		ImageView noteImage;
		TextView title;
	}

}
