/*
 * Adapts a list of AndroidTabBarHolder entries to course rows that show a title and an icon.
 * getView reuses rows through a ViewHolder tag and marks the row at selectedIndex with the on icon
 * and the pressed background. setSelectedItem only changes that index and does not refresh the
 * list.
 */
package ch.miretec.ilp.android.config.phone;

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
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.util.List;

public class CourseTocAdapter extends BaseAdapter {

    private static ILogger logger = ILPLogManager.getLogger(CourseTocAdapter.class);

    private Context context;
    private List<AndroidTabBarHolder> courses;
    /**
     * -1 means no row is highlighted, because no position equals it.
     */
    private int selectedIndex = -1;


    public CourseTocAdapter(Context context, List<AndroidTabBarHolder> courses) {
        this.context = context;
        this.courses = courses;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        AndroidTabBarHolder data = this.courses.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a newly inflated row gets a holder; a reused view already carries one in its tag,
        // so the view lookups are not repeated.
        if (view == null) {
            view = inflater.inflate(R.layout.course_row, null);

            ViewHolder holder = new ViewHolder();
            holder.courseTitle = (TextView) view.findViewById(R.id.courseTitle);
            holder.courseImage = (ImageView) view.findViewById(R.id.courseImage);
            holder.row = (RelativeLayout) view.findViewById(R.id.course_row);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.courseTitle.setText(data.getDisplayName());

        // Every row is restyled on each bind, so a reused row that was highlighted goes back to
        // the off icon and normal background.
        if (position == selectedIndex) {
            holder.courseImage.setImageBitmap(data.getImageOn());
            holder.row.setBackgroundResource(R.color.bg_list_item_pressed_color);
        } else {
            holder.courseImage.setImageBitmap(data.getImageOff());
            holder.row.setBackgroundResource(R.color.navigation_row_item);
        }

        return view;
    }

    /**
     * The new highlight shows only after the list rebinds its rows, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedItem(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return this.courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the first index of an equal entry. With distinct entries it equals the
        // position; if position 2 holds the same object as position 0, its id is 0. Positions at
        // or past the size give 0.
        if(this.courses != null && position < courses.size()) {
            return this.courses.indexOf(getItem(position));
        }
        return 0;
    }

    private class ViewHolder {
        TextView courseTitle;
        ImageView courseImage;
        RelativeLayout row;
    }
}
