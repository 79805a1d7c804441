/*
 * Shows a list of strings and gives each one its index in the constructor's list as a stable item
 * id.
 */
package ch.miretec.ilp.android.base.helper;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * A simpler implementation of an {@link ArrayAdapter} that also considers ids.
 */

public class SimpleArrayAdapter extends ArrayAdapter<String> {

	HashMap<String, Integer> map = new HashMap<String, Integer>();

	public SimpleArrayAdapter(Context context, int textViewResourceId,
							  List<String> objects) {
		super(context, textViewResourceId, objects);
		for (int i = 0; i < objects.size(); ++i) {
			// With duplicate strings the later index wins, e.g. ["a","b","a"] gives "a" id 2 at
			// both positions.
			this.map.put(objects.get(i), i);
		}
	}

	@Override
	public long getItemId(int position) {
		String item = this.getItem(position);
		return this.map.get(item);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
