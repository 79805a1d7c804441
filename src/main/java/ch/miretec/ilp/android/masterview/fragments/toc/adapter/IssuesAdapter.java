/*
 * Lists issue definitions in a picker row, one title per issue, styled by the issue's state. An
 * issue that is granted or an excerpt, has loaded topics or exercises, and is not transient is
 * shown in black, with the current issue in bold. Transient issues use a configured section color
 * and a text size 1.3 times the base. All other issues are gray. The base text size is captured
 * from the first row bound and reused for every later row.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTransientIssueDef;

import java.util.List;

public class IssuesAdapter extends BaseAdapter {
	
	private List<ILPIssueDef>	rowItems;
	private Context context;
	/**
	 * Zero means not captured yet. It holds the text size in pixels.
	 */
	private float defaultFontSize;
	
	public IssuesAdapter(final Context context, final List<ILPIssueDef> items) {
		this.context = context;
		this.rowItems = items;
	}

	public View getView(final int position, final View convertView, final ViewGroup parent) {
		
		final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final ILPIssueDef issue;
		final ViewHolder holder;
		final View rowView;
		
		if (convertView == null) {
			// Inflated without a parent, so the row root's layout params from XML are not applied.
			rowView = inflater.inflate(R.layout.dialog_custom_row, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) rowView.findViewById(R.id.text1);
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		
		issue = (ILPIssueDef) this.getItem(position);
		holder.txtTitle.setText(issue.getTitle());
		
		final boolean isTransientIssue 		= issue instanceof ILPTransientIssueDef;
		// The non-short-circuit & evaluates both helper checks on every bind.
		final boolean garantedAndLoaded 	= ILPBookHelper.hasIssueBeenGrantedOrExcerpt(issue) & ILPBookHelper.hasIssueTopicsOrExercisesLoaded(issue);
		
		if (garantedAndLoaded & !isTransientIssue) {

			holder.txtTitle.setTextColor(Color.BLACK);

			// Set the current issue to be bold if it is the same
			final ILPIssueDef currentIssue = ILPBookRegistry.instance().getCurrentIssue();
			if (currentIssue != null && currentIssue.equals(issue)) {
				holder.txtTitle.setTypeface(null, Typeface.BOLD);
			} else {
				holder.txtTitle.setTypeface(null, Typeface.NORMAL);
			}
			
		} else {
			if (isTransientIssue) {
				final UIColor color = ApplicationConfig.instance().getUIColorForKey("ILPView.color.sectionIssue", "#000000");
				holder.txtTitle.setTextColor(color.asIntColor());
			} else {
				holder.txtTitle.setTextColor(Color.GRAY);
			}
			holder.txtTitle.setTypeface(null, Typeface.NORMAL);
		}
		
		// The base is captured before any scaling and then reused. Because every bind sets the
		// size explicitly, a recycled row shown earlier at 1.3 times is reset; with a 20px base,
		// transient rows get 26px and others 20px.
		if (this.defaultFontSize == 0) {
			this.defaultFontSize = holder.txtTitle.getTextSize();
		}
		
		final float newTextSize;
		if (isTransientIssue) {
			newTextSize = this.defaultFontSize * 1.3f;
		} else {
			newTextSize = this.defaultFontSize;
		}
		holder.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		
		return rowView;
	}

	public int getCount() {
		// A null list shows no rows; getItem does not guard against null.
		if (this.rowItems != null) {
			return this.rowItems.size();
		}
		return 0;
	}

	public Object getItem(final int position) {
		return this.rowItems.get(position);
	}

	public long getItemId(final int position) {
		// The id is the index of the first equal element, so equal issues share an id.
		return this.rowItems.indexOf(this.getItem(position));
	}

	/**
	 * Private class to keep the issue title view 
	 *
	 */
	private class ViewHolder {
		TextView txtTitle;
	}
}
