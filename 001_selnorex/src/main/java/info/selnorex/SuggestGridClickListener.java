/*
 * The grid has no header, so a clicked position indexes suggestItems directly; the item's third
 * field, its link, opens with ACTION_VIEW.
 */
package info.selnorex;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

/** Opens the link of the game whose grid cell was clicked. */
public class SuggestGridClickListener implements AdapterView.OnItemClickListener {
	private final MoreGameActivity activity;

	public SuggestGridClickListener(MoreGameActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String[] item = activity.suggestItems.get(position);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item[2])));
	}
}
