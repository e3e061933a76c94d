package info.selnorex;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

/** Opens the link of the game whose list row was clicked; the list's positions count the grid header. */
public class SuggestListClickListener implements AdapterView.OnItemClickListener {
	private final MoreGameActivity activity;

	public SuggestListClickListener(MoreGameActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int index = position - activity.suggestList.getHeaderViewsCount();
		if (index < 0) {
			return;
		}
		String[] item = activity.suggestItems.get(index);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item[2])));
	}
}
