/*
 * Shows AndroidTabBarHolder entries as course rows, each with the holder's display name and its
 * "off" image, on the navigation_row_item color. A ViewHolder is created when a row is inflated
 * and read back from the tag on every bind.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.masterview.R;

import java.util.List;

public class CourseSelectionPhoneAdapter extends BaseAdapter {
	private Context context;
	private List<AndroidTabBarHolder> rowItems;
	private float defaultFontSize;

	public CourseSelectionPhoneAdapter(Context context, List<AndroidTabBarHolder> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
	}

	/* private view holder class */
	private class ViewHolder {
		TextView courseTitle;
		ImageView courseImage;
		RelativeLayout row;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is taken straight from the list, so an out-of-range position fails here before
		// any view work.
		AndroidTabBarHolder rowItem = rowItems.get(position);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.course_row, null);
			ViewHolder holder = new ViewHolder();
			holder.courseTitle = (TextView) convertView.findViewById(R.id.courseTitle);
			holder.courseImage = (ImageView) convertView.findViewById(R.id.courseImage);
			holder.row = (RelativeLayout) convertView.findViewById(R.id.course_row);

			convertView.setTag(holder);

		}

		// The holder is read from the tag in both paths, which relies on every reused row having
		// been inflated by this adapter.
		ViewHolder holder = (ViewHolder) convertView.getTag();

		holder.courseTitle.setText(rowItem.getDisplayName());
		holder.courseImage.setImageBitmap(rowItem.getImageOff());

		// The background is reset on every bind, so a recycled row cannot keep another row's
		// styling.
		holder.row.setBackgroundResource(R.color.navigation_row_item);

		return convertView;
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
		// A null list or a position past the end yields id 0. Otherwise the first equal element's
		// index is returned. For example, position 5 with three items gives 0.
		if ( rowItems != null && position < rowItems.size() ) 
			return rowItems.indexOf(getItem(position));
		else 
			return 0;
	}

}
