/*
 * Exposes read-only access to message data through a content provider. A query URI under AUTHORITY
 * is matched to one of three paths, and each path selects from the history, messages or conference
 * chats table of the shared database helper. Every query is limited to rows whose UserId equals
 * the current user id, joins the caller's selection with AND, and applies a fixed ordering before
 * any caller text. Insert, update, delete and getType do nothing and return 0 or null. Exceptions
 * while querying are logged and turned into a null cursor.
 */
package com.belbefen.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvazo.android.logging.DevLog;
import com.lanvazo.android.logging.MarketLog;

public class EasiioMessagesProvider extends ContentProvider {

	private static final String TAG = "[EASIIO] EasiioMessagesProvider";

	public static final String AUTHORITY = "com.belbefen.android.provider.easiiomessagesprovider";

	private EasiioDbHelper mDbHelper;
	
	//query
	public static final String QUERY_HISTORY = "query_history";
	private static final int QUERY_HISTORY_MATCH = 20;

	public static final String QUERY_MESSAGES_CONTENT = "query_messages_content";
	private static final int QUERY_MESSAGES_CONTENT_MATCH = 30;
	
	public static final String QUERY_CONFERENCE_CHAT_CONTENT = "query_conference_chat_content";
	private static final int QUERY_CONFERENCE_CHAT_CONTENT_MATCH = 40;


	/**
	 * Maps AUTHORITY plus a path name to its match code; any other path yields NO_MATCH, and query
	 * throws IllegalArgumentException.
	 */
	private static final UriMatcher queryUriMatcher;
	static {
		queryUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		queryUriMatcher.addURI(AUTHORITY, QUERY_HISTORY, QUERY_HISTORY_MATCH);
		queryUriMatcher.addURI(AUTHORITY, QUERY_MESSAGES_CONTENT, QUERY_MESSAGES_CONTENT_MATCH);
		queryUriMatcher.addURI(AUTHORITY, QUERY_CONFERENCE_CHAT_CONTENT, QUERY_CONFERENCE_CHAT_CONTENT_MATCH);
	}
	
	@Override
	public boolean onCreate() {
		// Gets the process-wide helper singleton, so the lock taken in query is the same object
		// every other holder of that helper sees.
		mDbHelper = EasiioDbHelper.getInstance(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		DevLog.d(TAG, "query(" + uri + ",...)");
		final int match = queryUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			MarketLog.e(TAG, "query(): Wrong URI");
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		switch (match) {
		case QUERY_HISTORY_MATCH:
			// Each query runs while holding the helper's monitor, so queries through this provider
			// are serialized with one another and with any other code locking the helper.
			synchronized (mDbHelper) {
				try {
					return queryHistory(projection, selection, selectionArgs, sortOrder);
				} catch (Exception e) {
					MarketLog.e(TAG, " queryHistory error: " + e.toString());
				}
			}
			// on failure, returns null
			break;
		case QUERY_MESSAGES_CONTENT_MATCH:
			synchronized (mDbHelper) {
				try {
					return queryMessagesContent(projection, selection, selectionArgs, sortOrder);
				} catch (Exception e) {
					MarketLog.e(TAG, " queryMessagesContent error: " + e.toString());
				}
			}
			// on failure, returns null
			break;
		case QUERY_CONFERENCE_CHAT_CONTENT_MATCH:
			synchronized (mDbHelper) {
				try {
					return queryConferenceChatContent(projection, selection, selectionArgs, sortOrder);
				} catch (Exception e) {
					MarketLog.e(TAG, " queryConferenceChatContent error: " + e.toString());
				}
			}
			break;			
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * Turns null or empty selection arguments into an empty array, which is what rawQuery
	 * receives; the number of ? placeholders in the caller's selection must match its length.
	 */
	private String[] getQueryMessagesGroupSelectionArgs(String[] selectionArgs){
        String[] arglist = new String[0];
        if(selectionArgs != null && selectionArgs.length > 0){
            arglist = selectionArgs;
        }
        return arglist;
    }
	
	private Cursor queryHistory(String[] projection, String selection, String[] selectionArgs, String sortOrder){
		SQLiteDatabase db_r = mDbHelper.getReadableDatabase();
		StringBuilder sbSelect = getSelectSQLForHistoryThread(projection);
		// The id is written into the SQL as a number literal rather than bound, so selectionArgs
		// only feed placeholders in the caller's selection.
		String user_id_where = String.valueOf(EasiioProviderHelper.getCurrentUserId(getContext()));
		sbSelect.append(" FROM ").append(EasiioDataStore.HistoryTable.getInstance().getName());
		sbSelect.append(" WHERE ").append("UserId").append(" = ").append(user_id_where);
		if(selection != null && !TextUtils.isEmpty(selection)){
			// The parentheses keep an OR inside the caller's selection from escaping the UserId
			// filter; for example, a=1 OR b=2 becomes UserId = 7 AND (a=1 OR b=2).
			sbSelect.append(" AND (").append(selection).append(") ");
		}
		// History is newest first, while messages and conference chats below sort oldest first;
		// the caller's sortOrder text is appended verbatim after this term.
		sbSelect.append(" ORDER BY ").append("Create_Time").append(" DESC ");
		if (sortOrder != null && !TextUtils.isEmpty(sortOrder)) {
			sbSelect.append(sortOrder);
		}
		return db_r.rawQuery(sbSelect.toString(),  getQueryMessagesGroupSelectionArgs(selectionArgs));
	}
	
	private StringBuilder getSelectSQLForHistoryThread(String[] projection){
		StringBuilder sbSelect = new StringBuilder(200);
		sbSelect.append("SELECT ");
		
		// A null or empty projection selects every column.
		if(projection == null || projection.length == 0){
			sbSelect.append("* ");
			return sbSelect;
		}
		
		StringBuilder sbColumnList = new StringBuilder(50);
		for(String columnName: projection){
			sbColumnList.append(", ").append(columnName);
		}
		// Projection {"Id","Body"} builds ", Id, Body"; removing the first character leaves " Id,
		// Body", giving SELECT  Id, Body without a leading comma.
		sbColumnList = sbColumnList.deleteCharAt(0);
		sbSelect.append(sbColumnList);
		return sbSelect;
	}
	
	/**
	 * Same shape as queryHistory, but over the messages table in ascending Create_Time.
	 */
	private Cursor queryMessagesContent(String[] projection, String selection, String[] selectionArgs, String sortOrder){
		SQLiteDatabase db_r = mDbHelper.getReadableDatabase();
		StringBuilder sbSelect = getSelectSQLForHistoryThread(projection);
		String user_id_where = String.valueOf(EasiioProviderHelper.getCurrentUserId(getContext()));
		sbSelect.append(" FROM ").append(EasiioDataStore.MessagesTable.getInstance().getName());
		sbSelect.append(" WHERE ").append("UserId").append(" = ").append(user_id_where);
		if(selection != null && !TextUtils.isEmpty(selection)){
			sbSelect.append(" AND (").append(selection).append(") ");
		}
		sbSelect.append(" ORDER BY ").append("Create_Time").append(" ASC ");
		if (sortOrder != null && !TextUtils.isEmpty(sortOrder)) {
			sbSelect.append(sortOrder);
		}
		return db_r.rawQuery(sbSelect.toString(),  getQueryMessagesGroupSelectionArgs(selectionArgs));
	}
	
	/**
	 * Same shape again over the conference chats table, ordered by Update_Time rather than
	 * Create_Time.
	 */
	private Cursor queryConferenceChatContent(String[] projection, String selection, String[] selectionArgs, String sortOrder){
		SQLiteDatabase db_r = mDbHelper.getReadableDatabase();
		StringBuilder sbSelect = getSelectSQLForHistoryThread(projection);
		String user_id_where = String.valueOf(EasiioProviderHelper.getCurrentUserId(getContext()));
		sbSelect.append(" FROM ").append(EasiioDataStore.ConferenceChatsTable.getInstance().getName());
		sbSelect.append(" WHERE ").append("UserId").append(" = ").append(user_id_where);
		if(selection != null && !TextUtils.isEmpty(selection)){
			sbSelect.append(" AND (").append(selection).append(") ");
		}
		sbSelect.append(" ORDER BY ").append("Update_Time").append(" ASC ");
		if (sortOrder != null && !TextUtils.isEmpty(sortOrder)) {
			sbSelect.append(sortOrder);
		}
		return db_r.rawQuery(sbSelect.toString(),  getQueryMessagesGroupSelectionArgs(selectionArgs));
	}

}
