package info.selnorex.appcenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The catalogue that loadAppData stores: the games of each category, in SQLite. */
class PrefsHelper {
	private static SQLiteDatabase db;

	PrefsHelper(Context context) {
		// one connection at a time: the main screen's replaces the launcher's
		if (db != null) {
			db.close();
		}
		db = context.openOrCreateDatabase("catalogue.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS games (category INTEGER, category_name TEXT, name TEXT, PRIMARY KEY (category, name))");
	}

	static void onFirstInstall() {
		db.delete("games", null, null);
	}

	static void shutdown() {
		db.close();
	}

	void addGame(CategoryInfo category, String name) {
		ContentValues values = new ContentValues();
		values.put("category", category.id);
		values.put("category_name", category.name);
		values.put("name", name);
		db.insertWithOnConflict("games", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Rows of category, category_name and name, each category's games together. */
	Cursor getGames() {
		return db.query("games", new String[] { "category", "category_name", "name" }, null, null, null, null, "category, rowid");
	}
}
