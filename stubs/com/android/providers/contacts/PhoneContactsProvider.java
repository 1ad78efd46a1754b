/*
 * Plain stand-in for the phone's own contacts and call log providers (authorities
 * com.android.contacts and call_log), which are the device's and not the app's. It holds in memory
 * what is put in it, one contact per raw contact, with the URIs and columns the app reads, writes
 * and deletes: contacts, raw_contacts, data, data/phones, data/emails, phone_lookup and calls.
 * The host registers it as the phone does (AppHost.install()).
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, RAW_CONTACTS = 3, RAW_CONTACT = 4, DATA = 5, DATUM = 6,
			PHONES = 7, EMAILS = 8, PHONE_LOOKUP = 9, CALLS = 10, CALL = 11;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String c = ContactsContract.AUTHORITY;
		MATCHER.addURI(c, "contacts", CONTACTS);
		MATCHER.addURI(c, "contacts/#", CONTACT);
		MATCHER.addURI(c, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(c, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(c, "data", DATA);
		MATCHER.addURI(c, "data/#", DATUM);
		MATCHER.addURI(c, "data/phones", PHONES);
		MATCHER.addURI(c, "data/emails", EMAILS);
		MATCHER.addURI(c, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
		MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL);
	}

	private static final String DATA_COLUMNS = "data1,data2,data3,data4,data5,data6,data7,data8,data9,data10,"
			+ "data11,data12,data13,data14,data15,raw_contact_id,mimetype,is_primary,is_super_primary";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
						+ " sort_key TEXT, starred INTEGER DEFAULT 0, photo_id INTEGER DEFAULT 0, lookup TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
						+ " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12,"
						+ " data13, data14, data15 BLOB)");
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
						+ " numbertype INTEGER, numberlabel TEXT, type INTEGER, duration INTEGER DEFAULT 0,"
						+ " date INTEGER, new INTEGER DEFAULT 1)");
				db.execSQL("CREATE VIEW view_contacts AS SELECT contacts.*, EXISTS (SELECT 1 FROM data WHERE"
						+ " raw_contact_id = contacts._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE
						+ "') AS has_phone_number FROM contacts");
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, display_name,"
						+ " sort_key, starred, photo_id, lookup FROM data JOIN contacts ON contacts._id = raw_contact_id");
				db.execSQL("CREATE VIEW view_lookup AS SELECT contact_id AS _id, display_name, photo_id, starred,"
						+ " lookup, data1 AS number, data2 AS type, data3 AS label, _id AS data_id FROM view_data"
						+ " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String view;
		String where = null;
		switch (match(uri)) {
		case CONTACTS:
			view = "view_contacts";
			break;
		case CONTACT:
		case RAW_CONTACT:
			view = "view_contacts";
			where = "_id = " + ContentUris.parseId(uri);
			break;
		case DATA:
			view = "view_data";
			break;
		case DATUM:
			view = "view_data";
			where = "_id = " + ContentUris.parseId(uri);
			break;
		case PHONES:
			view = "view_data";
			where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
			break;
		case EMAILS:
			view = "view_data";
			where = "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
			break;
		case PHONE_LOOKUP:
			view = "view_lookup";
			where = "data_id IN (" + TextUtils.join(",", lookup(db, uri.getLastPathSegment())) + ")";
			break;
		case CALLS:
			view = "calls";
			break;
		default:
			view = "calls";
			where = "_id = " + ContentUris.parseId(uri);
		}
		Cursor c = db.query(view, projection, and(where, selection), selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	private static List<Long> lookup(SQLiteDatabase db, String number) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = db.rawQuery("SELECT data_id, number FROM view_lookup", null);
		while (c.moveToNext()) {
			if (PhoneNumberUtils.compare(number, c.getString(1))) {
				ids.add(c.getLong(0));
			}
		}
		c.close();
		return ids;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id;
		switch (match(uri)) {
		case RAW_CONTACTS:
			ContentValues contact = new ContentValues();
			if (values.containsKey("starred")) {
				contact.put("starred", values.getAsInteger("starred"));
			}
			id = db.insertOrThrow("contacts", "display_name", contact);
			// The lookup key is the contact's row id as text, unlike the Android contacts
			// provider, which builds its own lookup keys instead of reusing the id.
			db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", new Object[] { String.valueOf(id), id });
			break;
		case DATA:
			ContentValues row = new ContentValues();
			for (String column : DATA_COLUMNS.split(",")) {
				if (values.containsKey(column) && column.equals("data15")) {
					row.put(column, values.getAsByteArray(column));
				} else if (values.containsKey(column)) {
					row.put(column, values.getAsString(column));
				}
			}
			id = db.insertOrThrow("data", null, row);
			String mimetype = values.getAsString("mimetype");
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
				String name = values.getAsString(StructuredName.DISPLAY_NAME);
				if (name == null) {
					name = TextUtils.join(" ", new String[] { nonNull(values.getAsString(StructuredName.GIVEN_NAME)),
							nonNull(values.getAsString(StructuredName.FAMILY_NAME)) }).trim();
				}
				db.execSQL("UPDATE contacts SET display_name = ?, sort_key = ? WHERE _id = ?",
						new Object[] { name, name, values.getAsLong("raw_contact_id") });
			} else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
				db.execSQL("UPDATE contacts SET photo_id = ? WHERE _id = ?", new Object[] { id, values.getAsLong("raw_contact_id") });
			}
			break;
		case CALLS:
			id = db.insertOrThrow("calls", null, values);
			break;
		default:
			throw new IllegalArgumentException("insert not supported: " + uri);
		}
		changed(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int type = match(uri);
		String table = type == CALLS || type == CALL ? "calls" : type == DATA || type == DATUM ? "data" : "contacts";
		String where = type == CONTACT || type == RAW_CONTACT || type == DATUM || type == CALL
				? "_id = " + ContentUris.parseId(uri) : null;
		int n = mHelper.getWritableDatabase().update(table, values, and(where, selection), selectionArgs);
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int n;
		switch (match(uri)) {
		case CONTACTS:
		case CONTACT:
		case RAW_CONTACTS:
		case RAW_CONTACT:
			List<Long> ids = new ArrayList<Long>();
			Cursor c = db.query("view_contacts", new String[] { "_id" },
					and(uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : null, selection),
					selectionArgs, null, null, null);
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
			c.close();
			db.delete("data", "raw_contact_id IN (" + TextUtils.join(",", ids) + ")", null);
			n = db.delete("contacts", "_id IN (" + TextUtils.join(",", ids) + ")", null);
			break;
		case DATA:
		case DATUM:
			n = db.delete("data", and(uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : null, selection),
					selectionArgs);
			break;
		case CALLS:
		case CALL:
			n = db.delete("calls", and(uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : null, selection),
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("delete not supported: " + uri);
		}
		changed(uri);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI in this stub, unlike the Android contacts and call log
		// providers, which return a MIME type for the URIs they serve.
		return null;
	}

	private static int match(Uri uri) {
		int type = MATCHER.match(uri);
		if (type == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("unknown URI " + uri);
		}
		return type;
	}

	private static String and(String a, String b) {
		if (TextUtils.isEmpty(a)) {
			return TextUtils.isEmpty(b) ? null : b;
		}
		return TextUtils.isEmpty(b) ? a : a + " AND (" + b + ")";
	}

	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		}
	}
}
