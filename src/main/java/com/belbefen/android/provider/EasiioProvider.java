/*
 * Serves the app's tables under one content authority, choosing the table from the first path
 * segment through sTables. After the path, a URI may carry a user id and then a row id. For
 * user-scoped paths these become extra WHERE terms and, on insert, a default UserId, so callers
 * can address one user's rows or one row without writing a selection. Writes that change rows
 * notify the request URI, except deletes through the silent paths. Queries register their cursor
 * on the path-level URI so that such changes reach them.
 */
package com.belbefen.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class EasiioProvider extends ContentProvider {

	private static final String TAG = "[EASIIO] EasiioProvider";

	/**
	 * Several paths share one table, for example user_id_search and user_info_tab, so such paths
	 * differ only in how scoping and notification treat them.
	 */
	private static final HashMap<String, String> sTables = new HashMap<String, String>();
	/**
	 * For these paths the second segment is never used as a user filter or as a default UserId.
	 */
	private static final List<String> sAllUsersPaths = Arrays.asList(
			"user_id_current", "user_id_search", "domain_search");
	/**
	 * Deletes through these paths send no change notification.
	 */
	private static final List<String> sSilentPaths = Arrays.asList(
			"first_clear_history", "first_clear_voip_call");

	static {
		sTables.put("user_id_current", EasiioDataStore.CurrentUserTable.TABLE_NAME);
		sTables.put("user_id_search", EasiioDataStore.UserInfoTable.TABLE_NAME);
		sTables.put("user_info_tab", EasiioDataStore.UserInfoTable.TABLE_NAME);
		sTables.put("sip_info_tab", EasiioDataStore.SipInfoTable.TABLE_NAME);
		sTables.put("sip_codec_table", EasiioDataStore.SipCodecTable.TABLE_NAME);
		sTables.put("voip_calls_setting_tab", EasiioDataStore.VoIPSettingsTable.TABLE_NAME);
		sTables.put("message_tab", EasiioDataStore.MessagesTable.TABLE_NAME);
		sTables.put("message_summary_tab", EasiioDataStore.MessagesSummaryTable.TABLE_NAME);
		sTables.put("first_clear_voip_call", EasiioDataStore.MessagesSummaryTable.TABLE_NAME);
		sTables.put("message_draft_tab", EasiioDataStore.MessagesDraftTable.TABLE_NAME);
		sTables.put("history_tab", EasiioDataStore.HistoryTable.TABLE_NAME);
		sTables.put("first_clear_history", EasiioDataStore.HistoryTable.TABLE_NAME);
		sTables.put("company_contact_tab", EasiioDataStore.CompanyUserTable.TABLE_NAME);
		sTables.put("company_group_user_tab", EasiioDataStore.CompanyGroupUserTable.TABLE_NAME);
		sTables.put("company_user_info_tab", EasiioDataStore.CompanyUserInfoTable.TABLE_NAME);
		sTables.put("comference_tab", EasiioDataStore.ConferenceTable.TABLE_NAME);
		sTables.put("conference_member_tab", EasiioDataStore.ConferenceMemberTable.TABLE_NAME);
		sTables.put("conference_chats_tab", EasiioDataStore.ConferenceChatsTable.TABLE_NAME);
		sTables.put("voice_mail_table", EasiioDataStore.VoiceMailTable.TABLE_NAME);
		sTables.put("domain_table", EasiioDataStore.DomainsTable.TABLE_NAME);
		sTables.put("domain_search", EasiioDataStore.DomainsTable.TABLE_NAME);
		sTables.put("friend_user_table", EasiioDataStore.FriendUserTable.TABLE_NAME);
		sTables.put("easiio_friends_table", EasiioDataStore.EasiioFriendsTable.TABLE_NAME);
		sTables.put("blacklist_table", EasiioDataStore.BlacklistTable.TABLE_NAME);
		sTables.put("speed_dial_table", EasiioDataStore.SpeedDialTable.TABLE_NAME);
	}

	private EasiioDbHelper mDbHelper;

	@Override
	public boolean onCreate() {
		mDbHelper = EasiioDbHelper.getInstance(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = mDbHelper.getReadableDatabase().query(getTable(uri), projection,
				getWhere(uri, selection), getWhereArgs(uri, selectionArgs), null, null, sortOrder);
		// The cursor watches the path-level URI, which also covers changes notified on user or row
		// URIs below it.
		c.setNotificationUri(getContext().getContentResolver(), UriHelper.getUri(getPath(uri)));
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri rowUri = insertRow(mDbHelper.getWritableDatabase(), uri, values);
		if (rowUri != null) {
			notifyChange(uri);
		}
		return rowUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = 0;
		// The whole batch runs in one transaction. A row that fails to insert is skipped and not
		// counted, and the rest still commit. Listeners get one notification, and only when at
		// least one row went in.
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				if (insertRow(db, uri, cv) != null) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDbHelper.getWritableDatabase().update(getTable(uri), values,
				getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDbHelper.getWritableDatabase().delete(getTable(uri),
				getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
		if (count > 0 && !sSilentPaths.contains(getPath(uri))) {
			notifyChange(uri);
		}
		return count;
	}

	private Uri insertRow(SQLiteDatabase db, Uri uri, ContentValues values) {
		String table = getTable(uri);
		// The values are copied so that the UserId added below never alters the caller's
		// ContentValues.
		ContentValues row = new ContentValues(values);
		if (isUserScoped(uri) && !row.containsKey("UserId")) {
			row.put("UserId", Long.valueOf(uri.getPathSegments().get(1)));
		}
		long rowId = db.insert(table, null, row);
		if (rowId < 0) {
			MarketLog.e(TAG, "insert into " + table + " failed: " + uri);
			return null;
		}
		// UserId is read back from the row, so the returned URI carries the caller's own UserId if
		// one was given, or 0 if there is none. For example, an insert into history_tab/5 returns
		// history_tab/5 followed by the new row id.
		Long userId = row.getAsLong("UserId");
		return UriHelper.getUri(getPath(uri), userId == null ? 0 : userId, rowId);
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * An empty path yields an empty name, which no table maps, so getTable rejects it.
	 */
	private static String getPath(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.isEmpty() ? "" : segments.get(0);
	}

	private static String getTable(Uri uri) {
		String table = sTables.get(getPath(uri));
		if (table == null) {
			MarketLog.e(TAG, "Wrong URI: " + uri);
			// Every operation passes through here, so an unmapped path fails the call with an
			// exception before the database is touched.
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		return table;
	}

	private static boolean isUserScoped(Uri uri) {
		// a user id of -1 stands for "not one user": such a URI is not scoped
		return uri.getPathSegments().size() > 1 && !sAllUsersPaths.contains(getPath(uri))
				&& !"-1".equals(uri.getPathSegments().get(1));
	}

	private static String getWhere(Uri uri, String selection) {
		StringBuilder where = new StringBuilder();
		// The caller's selection is put in parentheses so that an OR inside it cannot escape the
		// scoping terms added after it. For example, history_tab/5/12 with selection "Type = ? OR
		// Type = ?" gives "(Type = ? OR Type = ?) AND UserId = ? AND _id = ?".
		if (!TextUtils.isEmpty(selection)) {
			where.append('(').append(selection).append(')');
		}
		if (isUserScoped(uri)) {
			where.append(where.length() > 0 ? " AND " : "").append("UserId = ?");
			if (uri.getPathSegments().size() > 2) {
				where.append(" AND _id = ?");
			}
		}
		return where.length() > 0 ? where.toString() : null;
	}

	private static String[] getWhereArgs(Uri uri, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		if (isUserScoped(uri)) {
			List<String> segments = uri.getPathSegments();
			// Segments 1 and 2 are appended after the caller's args, matching the order of the
			// placeholders in getWhere. For history_tab/5/12 with args "1" and "2", the result is
			// "1", "2", "5", "12".
			args.addAll(segments.subList(1, Math.min(segments.size(), 3)));
		}
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}
}
