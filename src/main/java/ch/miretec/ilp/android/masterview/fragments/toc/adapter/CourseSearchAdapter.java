/*
 * Lists search results. Each row shows the full title of the matching topic and the matching
 * sentence, with the first case-insensitive occurrence of the search text in bold. Rows are
 * recycled through a ViewHolder in the view tag, and updateSearchItems refills the constructor's
 * list in place.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.search.ILPSearchItem;

import java.util.List;

public class CourseSearchAdapter extends BaseAdapter {
	private Context context;
	private List<ILPSearchItem> rowItems;
	private static ILogger logger = ILPLogManager.getLogger(CourseSearchAdapter.class);

	public CourseSearchAdapter(Context context, List<ILPSearchItem> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
	}

	/* private view holder class */
	private class ViewHolder {
		TextView txtTitle;
		TextView txtNoteText;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.course_search_phone_row, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
			holder.txtNoteText = (TextView) convertView.findViewById(R.id.textSearch);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		ILPSearchItem rowItem = (ILPSearchItem) getItem(position);

		// A missing topic or title is only logged, so a recycled row keeps the title from its
		// previous item.
		try {
			holder.txtTitle.setText(rowItem.getTopic().getFullTitle());
		} catch (Exception ex) {
			logger.warn("Could not get topic title: " + ex.getMessage());
		}
		holder.txtTitle.setTextColor(context.getResources().getColor(R.color.font_light_bg));

		String text = rowItem.getMatchingSentenceInPlainText();
		SpannableString spannable = new SpannableString(text);
		// Both strings are lowercased so the match ignores case. The offsets found are then
		// applied to the original text, which lines up while lowercasing keeps the length.
		// Example: with text "Heat Transfer basics" and search "transfer", startPos is 5 and
		// endPos is 13, so "Transfer" is bolded.
		String searchText = rowItem.getSearchText().toLowerCase();

		int startPos = text.toLowerCase().indexOf(searchText);

		// When there is no match, the sentence is shown without any bold span.
		if (startPos != -1) {
			int endPos = startPos + searchText.length();

			spannable.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		holder.txtNoteText.setText(spannable, TextView.BufferType.SPANNABLE);

		// The selector background is reapplied on every bind, so recycled rows always show the
		// item's pressed and selected states.
		convertView.setBackgroundResource(R.drawable.list_item_selector);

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
		// The first equal item's index is used, so duplicate results share an id.
		return rowItems.indexOf(getItem(position));
	}

	/**
	 * Replaces the items in place without notifying observers. The caller must trigger the
	 * refresh.
	 */
	public void updateSearchItems(List<ILPSearchItem> items) {
		rowItems.clear();
		rowItems.addAll(items);
	}
}
