/*
 * Opens the app's single SQLite database file and builds or migrates its tables from the table
 * descriptors registered in EasiioDataStore.sEasiioDbTables. getInstance hands out one shared
 * helper. On first open, onCreate creates every registered table. On a version change, onUpgrade
 * drops tables no longer registered, migrates surviving ones through a temp table name and creates
 * new ones, all inside one transaction. The overridden database getters cache the opened handles
 * and reopen them when they are closed.
 */
package com.belbefen.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvazo.android.logging.MarketLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class EasiioDbHelper extends SQLiteOpenHelper {

	private static final String TAG = "[EASIIO] EasiioDbHelper";

	private static EasiioDbHelper mDbHelper = null;

	private static final String TEMP_SUFFIX = "_temp_";

	private SQLiteDatabase db_r = null;
	private SQLiteDatabase db_w = null;

	private EasiioDbHelper(Context context) {
		// 78 is the schema version; raising it makes the framework call onUpgrade on the next
		// open.
		super(context, "easiiopbx.db", null, 78);
	}

	/**
	 * Only the first call's context is used; later callers get the same helper whatever context
	 * they pass.
	 */
	public static synchronized EasiioDbHelper getInstance(Context context){
		if (mDbHelper == null) {
			mDbHelper = new EasiioDbHelper(context);
		}
		return mDbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Collection<EasiioDbTable> tables = EasiioDataStore.sEasiioDbTables.values();
		Iterator<EasiioDbTable> tables_it = tables.iterator();
		try {
			db.beginTransaction();
			while (tables_it.hasNext()) {
				tables_it.next().onCreate(db);
			}
			// The transaction is marked successful only after every table is created, so a failure
			// in any one rolls back all of them before the RuntimeException is thrown.
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			MarketLog.e(TAG, "onCreate(): DB creation failed:", e);
			throw new RuntimeException("DB creation failed: " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MarketLog.d(TAG, "onUpgrade(oldVersion = " + oldVersion
				+ ", newVersion = " + newVersion + ")...");
		Collection<String> old_tables = EasiioDbTable.listTables(db);
		// A database with no tables at all is built as if new instead of being migrated.
		if ((old_tables == null) || (old_tables.size() == 0)) {
			MarketLog.d(TAG,
					"onUpgrade(): no existing tables; calling onCreate()...");
			onCreate(db);
			return;
		}
		Set<String> new_tables = EasiioDataStore.sEasiioDbTables.keySet();

		try {
			db.beginTransaction();
			HashSet<String> obsolete_tables = new HashSet<String>();
			for (String table_name : old_tables) {
				if (!new_tables.contains(table_name)) {
					EasiioDbTable.dropTable(db, table_name);
					obsolete_tables.add(table_name);
				}
			}
			// Dropped names are removed so they no longer count as taken when temp table names are
			// picked below.
			old_tables.removeAll(obsolete_tables);

			for (String table_name : new_tables) {
				EasiioDbTable table_descriptor = EasiioDataStore.sEasiioDbTables.get(table_name);
				if (old_tables.contains(table_name)) {
					String temp_table_name = getTempTableName(table_name, old_tables, new_tables);
					table_descriptor.onUpgrade(db, oldVersion, newVersion, temp_table_name);
				} else {
					table_descriptor.onCreate(db);
				}
			}
			db.setTransactionSuccessful();

		} catch (Throwable e) {
			MarketLog.e(TAG, "onUpgrade(): DB upgrade failed:", e);
			throw new RuntimeException("DB upgrade failed: " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	private String getTempTableName(String tableName,
			Collection<String> oldTableNames, Set<String> newTableNames) {
		// For a table named Notes this tries Notes_temp_ first. If that name is already an old or
		// new table, a random int is appended, for example Notes_temp_5821, and this is retried
		// until the name is unused.
		String temp_name_base = tableName + TEMP_SUFFIX;
		if (oldTableNames.contains(temp_name_base)
				|| newTableNames.contains(temp_name_base)) {
			String temp_name_full = null;
			Random rnd = new Random();
			do {
				temp_name_full = temp_name_base + rnd.nextInt();
			} while (oldTableNames.contains(temp_name_full)
					|| newTableNames.contains(temp_name_full));
			temp_name_base = temp_name_full;
		}
		return temp_name_base;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (db_r == null || !db_r.isOpen()) {
			try {
				db_r = super.getReadableDatabase();
			} catch (SQLiteException e) {
				db_r = null;
				MarketLog.e(TAG, "getReadableDatabase(): Error opening", e);
				throw (e);
			}
		}
		return db_r;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// A cached handle that is read-only is replaced as well, since callers of this method
		// expect to write.
		if (db_w == null || !db_w.isOpen() || db_w.isReadOnly()) {
			try {
				db_w = super.getWritableDatabase();
			} catch (SQLiteException e) {
				db_w = null;
				MarketLog.e(TAG, "getWritableDatabase(): Error", e);
				throw (e);
			}
		}
		return db_w;
	}

}
