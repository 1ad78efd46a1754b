/*
 * Checks the main content provider's per-user separation. Voice mail saved for one user cannot be
 * seen, marked read or deleted under another. Settings follow whichever user is current, while
 * some paths act across all users. A database upgrade keeps the rows of columns that old and new
 * tables share and drops tables that are no longer declared.
 */
package com.belbefen.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.voicemail.VoiceMailBean;
import com.belbefen.android.voicemail.VoiceMailDAO;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasiioProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/**
	 * Builds an unread voice mail (read_state 0) with the given id and caller.
	 */
	private static VoiceMailBean voiceMail(long voiceId, String caller) {
		VoiceMailBean bean = new VoiceMailBean();
		bean.voice_id = voiceId;
		bean.caller_number = caller;
		bean.read_state = 0;
		return bean;
	}

	/**
	 * Lists the caller numbers at the URI, ordered by Voice_ID and separated by spaces. The cursor
	 * is closed after reading.
	 */
	private String callers(Uri uri) {
		StringBuilder sb = new StringBuilder();
		Cursor c = resolver.query(uri, new String[] { "Caller_Number" }, null, null, "Voice_ID");
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(' ');
		}
		c.close();
		return sb.toString().trim();
	}

	@Test
	public void voiceMailSavedByTheDaoIsSeenOnlyUnderItsOwnUser() {
		final boolean[] notified = new boolean[1];
		// The observer watches the table's base URI including its descendants, so saves made under
		// either user's URI count as a change.
		resolver.registerContentObserver(UriHelper.getUri("voice_mail_table"), true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				notified[0] = true;
			}
		});
		VoiceMailDAO.saveVoiceMailInDb(context, 7001, Arrays.asList(voiceMail(91, "02011112222")), true);
		VoiceMailDAO.saveVoiceMailInDb(context, 7002, Arrays.asList(voiceMail(92, "02033334444")), true);
		assertTrue(notified[0]);

		assertEquals("02011112222", callers(UriHelper.getUri("voice_mail_table", 7001)));
		assertEquals("02033334444", callers(UriHelper.getUri("voice_mail_table", 7002)));
		assertTrue(VoiceMailDAO.hasVoiceMailUnread(context, 7001));

		// Mail 91 belongs to user 7001, so marking it read or deleting it under user 7002 reports
		// false and leaves it unread.
		assertFalse(VoiceMailDAO.updateVoiceMailAsRead(context, 7002, 91));
		assertFalse(VoiceMailDAO.deleteVoiceMail(context, 7002, 91));
		assertTrue(VoiceMailDAO.hasVoiceMailUnread(context, 7001));

		assertTrue(VoiceMailDAO.updateVoiceMailAsRead(context, 7001, 91));
		assertFalse(VoiceMailDAO.hasVoiceMailUnread(context, 7001));
		// The three-argument URI for user 7002 with 1 returns no rows.
		Cursor one = resolver.query(UriHelper.getUri("voice_mail_table", 7002, 1), null, null, null, null);
		assertEquals(0, one.getCount());
		one.close();
	}

	@Test
	public void settingsFollowTheCurrentUserAndSpecialPathsSpanAllUsers() {
		EasiioProviderHelper.setCurrentUserId(context, 7003);
		assertEquals(7003, EasiioProviderHelper.getCurrentUserId(context));
		EasiioProviderHelper.saveLastCallNumber(context, "10086");
		EasiioProviderHelper.setCurrentUserId(context, 7004);
		// The last call number is stored per user: an unseen user gets "", and switching back to
		// 7003 brings back "10086".
		assertEquals("", EasiioProviderHelper.getLastCallNumber(context));
		EasiioProviderHelper.setCurrentUserId(context, 7003);
		assertEquals("10086", EasiioProviderHelper.getLastCallNumber(context));

		UserInfo info = new UserInfo();
		info.user_name = "ann@example.org";
		assertTrue(UserInfoDAO.saveUserInfo(context, info, 7004));
		// The login name finds the user id that the info was saved under.
		assertEquals(7004, UserInfoDAO.getUserIdByLoginName(context, "ann@example.org"));

		ContentValues history = new ContentValues();
		history.put("Partner_Contact", "10086");
		resolver.insert(UriHelper.getUri("history_tab", 7005), history);
		resolver.insert(UriHelper.getUri("history_tab", 7006), history);
		final boolean[] notified = new boolean[1];
		// The observer is registered only after both inserts, so it can react only to the clear
		// that follows.
		resolver.registerContentObserver(UriHelper.getUri("first_clear_history"), true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				notified[0] = true;
			}
		});
		// The clear removes the contact's history for user 7005 alone, leaves user 7006's
		// identical row, and notifies no observer of that path.
		HistoryDAO.clearHistoryByContactForFirst(context, 7005, "10086");
		assertFalse(notified[0]);
		assertEquals(0, resolver.query(UriHelper.getUri("history_tab", 7005), null, null, null, null).getCount());
		assertEquals(1, resolver.query(UriHelper.getUri("history_tab", 7006), null, null, null, null).getCount());
	}

	@Test
	public void upgradeKeepsTheRowsOfSharedColumnsAndDropsOldTables() {
		// Builds an in-memory database shaped like an older schema: a current-user row, a voice
		// mail table with an extra column, and a table the store no longer declares.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE CurrentUserTab (_id INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER)");
		db.execSQL("INSERT INTO CurrentUserTab (UserId) VALUES (7007)");
		db.execSQL("CREATE TABLE VoiceMailTab (_id INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER,"
				+ " Voice_ID INTEGER, Caller_Number TEXT, Old_Column TEXT)");
		db.execSQL("INSERT INTO VoiceMailTab (UserId, Voice_ID, Caller_Number, Old_Column) VALUES (7007, 93, '075512345678', 'x')");
		db.execSQL("CREATE TABLE RetiredTab (_id INTEGER PRIMARY KEY)");

		// The upgrade is called directly, from version 77 to the current version, on this database
		// rather than on the helper's own one.
		EasiioDbHelper.getInstance(context).onUpgrade(db, 77, EasiioDataStore.DB_VERSION);

		Cursor c = db.rawQuery("SELECT UserId FROM CurrentUserTab", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(7007, c.getLong(0));
		c.close();
		c = db.rawQuery("SELECT Caller_Number, Read_State FROM VoiceMailTab WHERE UserId = 7007", null);
		assertTrue(c.moveToFirst());
		assertEquals("075512345678", c.getString(0));
		// Read_State exists only in the new schema, so the carried-over row has null there, while
		// Caller_Number keeps its old value.
		assertTrue(c.isNull(1));
		c.close();
		assertFalse(EasiioDbTable.listTables(db).contains("RetiredTab"));
		// After the upgrade, every table declared in sEasiioDbTables exists, and the undeclared
		// one is gone.
		assertTrue(EasiioDbTable.listTables(db).containsAll(EasiioDataStore.sEasiioDbTables.keySet()));
		db.close();
	}
}
