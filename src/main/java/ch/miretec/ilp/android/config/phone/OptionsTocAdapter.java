/*
 * Builds the rows of an option menu list from a list of holders passed in at construction. getView
 * chooses one of two row layouts for each position. A section entry shows only its display name.
 * An option entry shows an icon, a title and, if it opens sub options, an indicator image looked
 * up through ApplicationConfig by the key given to the constructor. Disabled options are drawn
 * dimmed, and every call inflates a new row without reusing convertView.
 */
package ch.miretec.ilp.android.config.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.util.List;

public class OptionsTocAdapter extends BaseAdapter {

    private static ILogger logger = ILPLogManager.getLogger(OptionsTocAdapter.class);

    private Context context;
    /**
     * Assigned, not copied, so the adapter reads the caller's list; getCount and getItem expect it
     * to be non-null.
     */
    private List<AndroidOptionMenuHolder> masterOptions;
    /**
     * Key for the indicator image that ApplicationConfig returns for options with sub options.
     */
    private String moreOptionImageKey;

    public OptionsTocAdapter(Context context, List<AndroidOptionMenuHolder> masterOptions, String moreOptionImageKey) {
        this.context = context;
        this.masterOptions = masterOptions;
        this.moreOptionImageKey = moreOptionImageKey;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AndroidOptionMenuHolder menuHolder = this.masterOptions.get(position);
        // Section entries get their own layout and skip the image, indicator and enabled-state
        // handling below.
        if (menuHolder.isSection()) {
            return getViewForSection(parent, menuHolder);
        }
        return getViewForOptions(parent, menuHolder);
    }

    private View getViewForSection(ViewGroup parent, AndroidOptionMenuHolder menuHolder) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = mInflater.inflate(R.layout.master_options_section_row, parent, false);

        TextView optionTitleText = vi.findViewById(R.id.section_title);
        optionTitleText.setText(menuHolder.getDisplayName());
        return vi;
    }

    private View getViewForOptions(ViewGroup parent, AndroidOptionMenuHolder menuHolder) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = mInflater.inflate(R.layout.master_options_row, parent, false);

        TextView optionTitleText = vi.findViewById(R.id.optionTitle);
        ImageView optionImage = vi.findViewById(R.id.optionImage);
        ImageView moreIndicator = vi.findViewById(R.id.more_options_indicator);
        optionTitleText.setText(menuHolder.getDisplayName());
        if (menuHolder.getImageOff() != null) {
            optionImage.setImageBitmap(menuHolder.getImageOff());
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            optionImage.setVisibility(View.INVISIBLE);
        }
        if (menuHolder.isHasSubOptionsFragment()) {

            // A failed lookup or cast is only logged, so the indicator keeps the visibility and
            // image the layout gives it.
            try {
                final Bitmap object =
                    (Bitmap) ApplicationConfig.instance().getUIImageForKey(moreOptionImageKey).getObject();
                moreIndicator.setVisibility(View.VISIBLE);
                moreIndicator.setImageBitmap(object);
            } catch (Exception ex) {
                logger.warn("Could not set image for sub options, reason: " + ex);
            }
        } else {
            moreIndicator.setVisibility(View.GONE);
        }

        if (!menuHolder.isEnabled()) {
            // An image alpha of 100 out of 255 is about 39% opacity, so disabled icons are fainter
            // than the title at 0.6.
            optionImage.setImageAlpha(100);
            moreIndicator.setImageAlpha(100);
            optionTitleText.setAlpha(0.6f);
        } else {
            optionImage.setImageAlpha(255);
            moreIndicator.setImageAlpha(255);
            optionTitleText.setAlpha(1f);
        }
        return vi;
    }

    @Override
    public int getCount() {
        return this.masterOptions.size();
    }

    @Override
    public Object getItem(int position) {
        return this.masterOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (this.masterOptions == null) {
            return 0;
        }

        if (position < this.masterOptions.size()) {
            // indexOf returns the first equal holder, so if the list holds a duplicate, a later
            // position gets the earlier one's id. A null list or a position past the end gives 0.
            return this.masterOptions.indexOf(this.getItem(position));
        } else {
            return 0;
        }
    }
}
