/*
 * Reads the whole catalogue from PrefsHelper at creation and flattens it into one list of strings,
 * with a heading row per category followed by its indented game rows. It shows that list in a
 * plain ListView. The options menu leads to the more-games and about screens, and open starts this
 * screen for a result with request code 1.
 */
package info.selnorex.appcenter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import info.selnorex.AboutActivity;
import info.selnorex.MoreGameActivity;
import info.selnorex.game.snes_bssupermariousa3.R;

import java.util.ArrayList;
import java.util.List;

/** The main screen: each category of the catalogue, followed by its games. */
public class RemoteInTab extends Activity {
	private static final int MENU_MORE_GAMES = 1;
	private static final int MENU_ABOUT = 2;

	/** Opens the main screen; when it closes, AppCenter's onActivityResult ends the launcher. */
	static void open(AppCenter appCenter) {
		appCenter.startActivityForResult(new Intent(appCenter, RemoteInTab.class), 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> rows = new ArrayList<String>();
		// getGames orders rows by category and then by insertion, and the grouping below relies on
		// that order.
		Cursor cursor = new PrefsHelper(this).getGames();
		int category = -1;
		while (cursor.moveToNext()) {
			// A heading is added whenever the category id changes, so ids 3, 3, 5 give heading,
			// game, game, heading, game. The isEmpty check also covers a real id of -1 on the
			// first row.
			if (rows.isEmpty() || cursor.getInt(0) != category) {
				category = cursor.getInt(0);
				rows.add(cursor.getString(1));
			}
			rows.add("    " + cursor.getString(2));
		}
		cursor.close();
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		setContentView(list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_MORE_GAMES, Menu.NONE, R.string.menu_more_games);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_about);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_MORE_GAMES) {
			startActivity(new Intent(this, MoreGameActivity.class));
			return true;
		} else if (item.getItemId() == MENU_ABOUT) {
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
