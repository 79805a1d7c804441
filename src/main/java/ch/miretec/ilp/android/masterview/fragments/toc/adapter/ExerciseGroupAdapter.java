/*
 * Spinner adapter for exercise groups. The closed view and the drop-down entries both show each
 * group's localized plural name. It overrides count, item and id, so rowItems rather than
 * ArrayAdapter's own storage is the data source.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.miretec.ilp.book.mo.ILPExercise;

import java.util.List;

public class ExerciseGroupAdapter extends ArrayAdapter {
	private Context context;
	private List<ILPExercise.ExerciseGroup> rowItems;

	public ExerciseGroupAdapter(Context context, List<ILPExercise.ExerciseGroup> rowItems) {
		// Only a layout is passed, so ArrayAdapter's internal list stays empty. The overrides
		// below supply every item from rowItems instead.
		super(context, android.R.layout.simple_spinner_item);
		this.context = context;
		this.rowItems = rowItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call and convertView is ignored, so nothing is recycled.
		View output = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		String text = rowItems.get(position).localizedPluralName();
		((TextView) output.findViewById(android.R.id.text1)).setText(text);
		return output;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Drop-down entries use the platform's drop-down layout instead of the closed item's
		// layout, with the same text.
		View output = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		String text = rowItems.get(position).localizedPluralName();
		((TextView) output.findViewById(android.R.id.text1)).setText(text);
		return output;
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever the list's order changes.
		return position;
	}

}
