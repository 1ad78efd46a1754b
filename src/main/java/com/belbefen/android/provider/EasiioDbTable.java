/*
 * Base for table definitions: each subclass names its table and creates it, and onUpgrade rebuilds
 * the table while keeping the data of the columns that the new schema still has. listTables and
 * dropTable are static helpers over the whole schema.
 */
package com.belbefen.android.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class EasiioDbTable {

	private static final String TAG = "[EASIIO] EasiioDbTable";

	abstract String getName();

	abstract void onCreate(SQLiteDatabase db);

	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, String tempTableName) {
		MarketLog.d(TAG, "onUpgrade(" + getName() + ", " + oldVersion + " -> " + newVersion + ")");
		// Renaming first frees the name for onCreate. For example, old columns (_id, name, x) and
		// new columns (_id, name, y) copy _id and name, y takes its default, and x is lost with
		// the temp table.
		db.execSQL("ALTER TABLE " + getName() + " RENAME TO " + tempTableName);
		onCreate(db);
		List<String> columns = listColumns(db, getName());
		columns.retainAll(listColumns(db, tempTableName));
		// With no shared column nothing is copied, and the old rows go when the temp table is
		// dropped.
		if (!columns.isEmpty()) {
			String names = TextUtils.join(",", columns);
			db.execSQL("INSERT OR REPLACE INTO " + getName() + " (" + names + ") SELECT "
					+ names + " FROM " + tempTableName);
		}
		dropTable(db, tempTableName);
	}

	static Collection<String> listTables(SQLiteDatabase db) {
		List<String> tables = new ArrayList<String>();
		// Leaves out the tables that Android and SQLite keep for themselves.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
				+ " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
		try {
			while (c.moveToNext()) {
				tables.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return tables;
	}

	static void dropTable(SQLiteDatabase db, String tableName) {
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	private static List<String> listColumns(SQLiteDatabase db, String tableName) {
		List<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		try {
			while (c.moveToNext()) {
				columns.add(c.getString(c.getColumnIndex("name")));
			}
		} finally {
			c.close();
		}
		return columns;
	}
}
