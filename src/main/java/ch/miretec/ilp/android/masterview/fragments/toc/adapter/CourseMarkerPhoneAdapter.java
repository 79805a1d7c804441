/*
 * Backs a list of notes with one course_marker_phone_row per ILPNote, showing an access path, a
 * title and a marker text. Rows are recycled through a ViewHolder stored in the view's tag. A note
 * attached to a topic is filled from that topic; any other note is filled from its exercise. The
 * marker text background is the note's annotation color at 35% alpha.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.vc.ILPNoteTocViewController;

import java.util.List;

public class CourseMarkerPhoneAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The constructor keeps this list by reference, and updateNotes refills the same list, so the
	 * caller's list changes as well.
	 */
	private List<ILPNote> noteItems;
	private ILPNoteTocViewController viewController;

	public CourseMarkerPhoneAdapter(Context context, ILPNoteTocViewController vc, List<ILPNote> rowItems) {
		this.context = context;
		this.noteItems = rowItems;
		this.viewController = vc;
	}

	/* private view holder class */
	private class ViewHolder {
		TextView txtAccessPath;
		TextView topicTitle;
		TextView markerText;
	}

	/**
	 * A row is inflated and its three views looked up only when no recycled view is offered. A
	 * recycled view reuses the holder already in its tag.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.course_marker_phone_row, null);

			holder = new ViewHolder();
			holder.txtAccessPath = (TextView) convertView.findViewById(R.id.access_path);
			holder.topicTitle = (TextView) convertView.findViewById(R.id.topic_title);
			holder.markerText = (TextView) convertView.findViewById(R.id.marker_text);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A note with no topic is treated as an exercise note, so getExercise must then be
		// non-null.
		ILPNote rowItem = (ILPNote) getItem(position);

		if (rowItem.getTopic() != null) {
			fillHolderForTopics(holder, rowItem);
		} else {
			fillHolderForExercises(holder, rowItem);
		}

		if (rowItem.getTopic() != null) {
			fillHolderForTopics(holder, rowItem);
		} else {
			fillHolderForExercises(holder, rowItem);
		}

		// uiColor selects an AnnotationColor entry, whose hex string becomes a UIColor. Its alpha
		// is then replaced with 0.35 before it is converted to an Android int color.
		UIColor backgroundColorOriginal = UIColor.colorWithHexString(ILPNote.AnnotationColor.get(rowItem.uiColor()).getHexString());
		UIColor backgroundColor = backgroundColorOriginal.colorWithAlphaComponent(0.35f);
		holder.markerText.setBackgroundColor(backgroundColor.asIntColor());
		return convertView;
	}

	private void fillHolderForTopics(ViewHolder holder, ILPNote rowItem) {
		holder.txtAccessPath.setText(rowItem.getTopic().getAccessPath());
		holder.topicTitle.setText(rowItem.getTopic().getTitle());
		holder.markerText.setText(rowItem.getText());
	}

	/**
	 * For exercise notes, all three texts come from the exercise: its id, its title and its text.
	 */
	private void fillHolderForExercises(ViewHolder holder, ILPNote rowItem) {
		holder.txtAccessPath.setText(rowItem.getExercise().getExerciseId());
		holder.topicTitle.setText(rowItem.getExercise().getTitle());
		holder.markerText.setText(rowItem.getExercise().getText());
	}

	@Override
	public int getCount() {
		return noteItems.size();
	}

	@Override
	public Object getItem(int position) {
		return noteItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal element. With items [a, b, a], position 2 yields id 0,
		// the same as position 0.
		return noteItems.indexOf(getItem(position));
	}

	/**
	 * Replaces the contents in place without notifying observers, so the list view shows the
	 * change only after notifyDataSetChanged. Passing the adapter's own list empties it, because
	 * clear runs before addAll.
	 */
	public void updateNotes(List<ILPNote> notes) {
		noteItems.clear();
		noteItems.addAll(notes);
	}
}
