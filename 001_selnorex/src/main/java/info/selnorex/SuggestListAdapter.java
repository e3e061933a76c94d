/*
 * Turns MoreGameActivity's parallel suggestItems and suggestIcons lists into list rows, with the
 * row count taken from suggestItems alone. Positions here leave out the list's header views, which
 * SuggestListClickListener subtracts itself.
 */
package info.selnorex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.selnorex.game.snes_bssupermariousa3.R;

/** The rows of the more-games list: each game's icon, name and description. */
public class SuggestListAdapter extends BaseAdapter {
	private final MoreGameActivity activity;

	public SuggestListAdapter(MoreGameActivity activity) {
		this.activity = activity;
	}

	public int getCount() {
		return activity.suggestItems.size();
	}

	public Object getItem(int position) {
		return activity.suggestItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is filled in again completely, so its icon, name and description are set
		// for every position.
		if (row == null) {
			row = activity.inflater.inflate(R.layout.suggest_list_item, parent, false);
		}
		String[] item = activity.suggestItems.get(position);
		((ImageView) row.findViewById(R.id.suggest_icon)).setImageBitmap(activity.suggestIcons
		        .get(position));
		((TextView) row.findViewById(R.id.suggest_name)).setText(item[0]);
		((TextView) row.findViewById(R.id.suggest_description)).setText(item[1]);
		return row;
	}
}
