/*
 * Turns MoreGameActivity's suggestItems and suggestIcons, two parallel lists read at the same
 * position, into grid cells. getCount uses suggestItems alone, so both lists need the same length.
 */
package info.selnorex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.selnorex.game.snes_bssupermariousa3.R;

/** The cells of the more-games grid: each game's icon and name. */
public class SuggestGridAdapter extends BaseAdapter {
	private final MoreGameActivity activity;
	/**
	 * A 122-unit row on a 240-unit-wide screen, scaled to the real width: at 480 px, 480 / 240 *
	 * 122 = 244, less 2 gives 242 px.
	 */
	private final int cellHeight;

	public SuggestGridAdapter(MoreGameActivity activity) {
		this.activity = activity;
		// the row height of showSuggestList less the grid's vertical spacing
		cellHeight = (int) (AppStorage.screenWidth / 240.0f * 122.0f) - 2;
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
		View cell = convertView;
		// Only newly inflated cells get the fixed height; recycled cells already carry it.
		if (cell == null) {
			cell = activity.inflater.inflate(R.layout.suggest_grid_item, parent, false);
			cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, cellHeight));
		}
		String[] item = activity.suggestItems.get(position);
		((ImageView) cell.findViewById(R.id.suggest_icon)).setImageBitmap(activity.suggestIcons
		        .get(position));
		((TextView) cell.findViewById(R.id.suggest_name)).setText(item[0]);
		return cell;
	}
}
