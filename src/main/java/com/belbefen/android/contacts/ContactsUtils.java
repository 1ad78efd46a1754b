/*
 * Reads the phone's contacts provider and the app's own company-user and friend tables to turn a
 * number or id into a ContactBinding or a display record. The sync methods rebuild a binding from
 * current data and hand it with the stored one to compare, which decides NOT_CHANGED or CHANGED by
 * display name and head image; INVALID_RECORD marks a stored row that cannot be checked. Provider
 * queries close their cursor in finally and log instead of throwing, so callers get null or an
 * empty list on failure.
 */
package com.belbefen.android.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.lanvazo.android.config.Brands;
import com.lanvazo.android.config.Build;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsDAO;

import java.util.ArrayList;
import java.util.List;

public class ContactsUtils {

	private static final String TAG = "[EASIIO] ContactsUtils";

	public static final Uri Uri_People = Contacts.CONTENT_URI;

	/**
	 * Result of a sync: bind is never null when built by newSync, and syncState tells how it
	 * relates to the stored row.
	 */
	public static class BindSync {
		public enum State {
			NOT_CHANGED, CHANGED, INVALID_RECORD
		}

		public ContactBinding bind;
		public State syncState;
	}

	public static Uri getPeopleUri() {
		return Contacts.CONTENT_URI;
	}

	public static Uri getContactPhoneUri() {
		return Phone.CONTENT_URI;
	}

	/**
	 * Looks the number up in the phone's contacts. Null for an empty number; otherwise a binding
	 * whose hasContact tells whether a contact holds the number, and which a failed lookup leaves
	 * not valid.
	 */
	public static ContactBinding bindContactByNumber(Context context, String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		ContactBinding bind = new ContactBinding();
		bind.originalNumber = number;
		bind.phoneNumber = number;
		// -1 marks no phone contact until a lookup row fills it.
		bind.contact_id = -1;
		bind.isValid = true;
		Cursor c = null;
		try {
			// The number is URI-encoded into the filter path so characters such as '#' or '+' stay
			// part of it.
			c = context.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID,
							PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.DATA_ID },
					null, null, null);
			// Only the first matching row is used when several contacts share the number.
			if (c != null && c.moveToFirst()) {
				bind.hasContact = true;
				bind.isPersonalContact = true;
				bind.contact_id = c.getLong(0);
				bind.displayName = c.getString(1);
				bind.photoId = c.getLong(2);
				bind.phoneNumberTag = Phone.getTypeLabel(context.getResources(), c.getInt(3),
						c.getString(4)).toString();
				bind.phoneId = c.getLong(5);
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "bindContactByNumber failed: " + e.toString());
			// isValid false, not null, tells callers the lookup failed rather than found nothing;
			// syncBind then keeps the stored row.
			bind.isValid = false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return bind;
	}

	/**
	 * Binds the stored row's number again (company user, friend, then phone contact) and tells
	 * whether its name or head image changed.
	 */
	public static BindSync syncBind(Context context, long userId, ContactBinding stored) {
		// A missing row, one flagged invalid, or one without its original number cannot be
		// rechecked.
		if (stored == null || !stored.isValid || TextUtils.isEmpty(stored.originalNumber)) {
			return newSync(stored, BindSync.State.INVALID_RECORD);
		}
		String number = stored.originalNumber;
		// App-side records win over the phone's contacts; the phone lookup runs only when none of
		// them knows the number.
		ContactBinding fresh = bindCompanyOrFriend(context, userId, number);
		if (fresh == null) {
			fresh = bindContactByNumber(context, number);
			// A failed provider query keeps the stored binding as NOT_CHANGED instead of wiping
			// it.
			if (!fresh.isValid) {
				return newSync(stored, BindSync.State.NOT_CHANGED);
			}
			if (!fresh.hasContact) {
				// A clean miss becomes null so compare can tell whether the stored binding must be
				// cleared.
				fresh = null;
			}
		}
		return compare(stored, fresh);
	}

	public static BindSync syncBindCompanyUser(Context context, long userId, ContactBinding stored) {
		if (stored == null || TextUtils.isEmpty(stored.easiioId)) {
			return newSync(stored, BindSync.State.INVALID_RECORD);
		}
		ContactBinding fresh = null;
		// friend_type 0 reads the company table and 1 the friends table; any other type is left
		// NOT_CHANGED without a check.
		if (stored.friend_type == 0) {
			CompanyUser user = CompanyDAO.getCompanyUserSyncInfoByEasiioId(context, userId, stored.easiioId);
			if (user != null) {
				fresh = newBinding(stored.easiioId, user.display_name, user.head_image, true);
			}
		} else if (stored.friend_type == 1) {
			EasiioFriendBean friend = EasiioFriendsDAO.getEasiioFriendsByEasiioId(context, userId, stored.easiioId);
			if (friend != null) {
				fresh = newBinding(stored.easiioId, friend.display_name, friend.head_image, true);
			}
		} else {
			return newSync(stored, BindSync.State.NOT_CHANGED);
		}
		if (fresh == null) {
			// The id no longer resolves in the chosen table, so the stored row is reported
			// invalid.
			return newSync(stored, BindSync.State.INVALID_RECORD);
		}
		// Reaching here means the id resolved, so the fresh binding counts as holding a contact
		// before compare.
		fresh.hasContact = true;
		return compare(stored, fresh);
	}

	public static BindSync syncBindForGroupChat(Context context, long userId, ContactBinding stored) {
		if (stored == null || TextUtils.isEmpty(stored.easiioId)) {
			return newSync(stored, BindSync.State.INVALID_RECORD);
		}
		// Group members are keyed by easiioId, which is passed where bindCompanyOrFriend expects a
		// number.
		ContactBinding fresh = bindCompanyOrFriend(context, userId, stored.easiioId);
		if (fresh != null) {
			// Only a resolved id counts as a contact; null still goes to compare, which may clear
			// the stored binding.
			fresh.hasContact = true;
		}
		return compare(stored, fresh);
	}

	/**
	 * Logs a sync result; the binding part is left out when bind is null.
	 */
	public static void bindSyncTrace(Context context, BindSync sync, String tag, String prefix, long recordId) {
		ContactBinding bind = sync.bind;
		MarketLog.d(tag, prefix + "bind sync [" + recordId + "] " + sync.syncState
				+ (bind == null ? "" : ": " + bind.originalNumber + " -> " + bind.displayName
						+ " (contact " + bind.contact_id + ", company " + bind.isCompany + ")"));
	}

	private static ContactBinding bindCompanyOrFriend(Context context, long userId, String number) {
		// Lookup order: company user by id, company user by contact number, EasiioFriendsDAO by
		// id, then FriendsDAO; the first hit wins and every hit is built with isCompany true.
		CompanyUser user = CompanyDAO.getCompanyUserSyncInfoByEasiioId(context, userId, number);
		if (user == null) {
			user = CompanyDAO.getCompanyUserSyncInfoByContactNumber(context, userId, number);
		}
		if (user != null) {
			return newBinding(number, user.display_name, user.head_image, true);
		}
		EasiioFriendBean easiioFriend = EasiioFriendsDAO.getEasiioFriendsByEasiioId(context, userId, number);
		if (easiioFriend != null) {
			return newBinding(number, easiioFriend.display_name, easiioFriend.head_image, true);
		}
		FriendBean friend = FriendsDAO.getFriendBeanByEasiioId(context, userId, number);
		if (friend != null) {
			return newBinding(number, friend.friend_name, friend.friend_head_image, true);
		}
		return null;
	}

	private static ContactBinding newBinding(String number, String name, String headImage, boolean isCompany) {
		ContactBinding bind = new ContactBinding();
		bind.originalNumber = number;
		bind.phoneNumber = number;
		bind.displayName = name;
		bind.headImage = headImage;
		bind.isCompany = isCompany;
		bind.contact_id = -1;
		bind.isValid = true;
		return bind;
	}

	private static BindSync newSync(ContactBinding bind, BindSync.State state) {
		BindSync sync = new BindSync();
		// A null stored row is replaced with an empty binding, so sync.bind is never null.
		sync.bind = bind == null ? new ContactBinding() : bind;
		// Backfills phoneNumber from originalNumber when only the latter is set.
		if (sync.bind.phoneNumber == null) {
			sync.bind.phoneNumber = sync.bind.originalNumber;
		}
		sync.syncState = state;
		return sync;
	}

	private static BindSync compare(ContactBinding stored, ContactBinding fresh) {
		if (fresh == null) {
			// Nothing found now and nothing bound before means no change.
			if (!stored.hasContact && !stored.isCompany) {
				return newSync(stored, BindSync.State.NOT_CHANGED);
			}
			// Something was bound before but not now: the result drops the name and company flag,
			// keeps the number and head image, and is CHANGED.
			return newSync(newBinding(stored.originalNumber, null, stored.headImage, false),
					BindSync.State.CHANGED);
		}
		// Fields the fresh lookup doesn't know are carried over from the stored row so rewriting
		// it keeps them.
		fresh.easiioId = stored.easiioId;
		fresh.friend_type = stored.friend_type;
		// Empty and null compare equal: a stored name "" against a fresh null is NOT_CHANGED,
		// while "Sales" against "Sales Team" is CHANGED.
		boolean same = TextUtils.equals(emptyToNull(stored.displayName), emptyToNull(fresh.displayName))
				&& TextUtils.equals(emptyToNull(stored.headImage), emptyToNull(fresh.headImage));
		return newSync(fresh, same ? BindSync.State.NOT_CHANGED : BindSync.State.CHANGED);
	}

	private static String emptyToNull(String s) {
		return TextUtils.isEmpty(s) ? null : s;
	}

	/**
	 * Null when the number is empty, the lookup fails, or no contact holds it.
	 */
	public static ContactShowInfo getContactByPhone(Context context, String number) {
		ContactBinding bind = bindContactByNumber(context, number);
		if (bind == null || !bind.hasContact) {
			return null;
		}
		ContactShowInfo info = new ContactShowInfo();
		info.id = bind.phoneId;
		info.contact_id = bind.contact_id;
		info.display_name = bind.displayName;
		info.photo_id = bind.photoId;
		info.user_id = number;
		info.contact_content = number;
		info.contact_label = bind.phoneNumberTag;
		return info;
	}

	public static ContactShowInfo getContactByPhoneId(Context context, long phoneId) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Phone.CONTENT_URI,
					ContactsProjection.CONTACTS_PHONE_PROJECTION, Phone._ID + " = ?",
					new String[] { String.valueOf(phoneId) }, null);
			// Null when no phone row has that id.
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			ContactShowInfo info = new ContactShowInfo();
			// Indices follow CONTACTS_PHONE_PROJECTION: 0 row id, 1 contact id, 2 number, 3 type,
			// 4 name, 5 photo id.
			info.id = c.getLong(0);
			info.contact_id = c.getLong(1);
			info.user_id = c.getString(2);
			info.contact_content = info.user_id;
			// Only the type decides the label here, since no custom label column is passed.
			info.contact_label = getPhoneNumberTag(context, c.getInt(3));
			info.display_name = c.getString(4);
			info.photo_id = c.getLong(5);
			return info;
		} catch (Exception e) {
			MarketLog.e(TAG, "getContactByPhoneId failed: " + e.toString());
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static ContactInfo getContactInfoByContactId(Context context, long contactId) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
					new String[] { Contacts.DISPLAY_NAME, Contacts.PHOTO_ID }, null, null, null);
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			ContactInfo info = new ContactInfo();
			info.contactId = contactId;
			info.displayName = c.getString(0);
			info.photoId = c.getLong(1);
			// The first cursor is closed before the variable is reused, so the finally block has
			// only the second one left to close.
			c.close();
			c = context.getContentResolver().query(Data.CONTENT_URI,
					new String[] { Organization.COMPANY, Organization.DEPARTMENT, Organization.TITLE },
					Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					new String[] { String.valueOf(contactId), Organization.CONTENT_ITEM_TYPE }, null);
			// The organization row is optional; without it the name and photo are still returned,
			// and only the first such row is read.
			if (c != null && c.moveToFirst()) {
				info.companyName = c.getString(0);
				info.department = c.getString(1);
				info.jobTitle = c.getString(2);
			}
			return info;
		} catch (Exception e) {
			MarketLog.e(TAG, "getContactInfoByContactId failed: " + e.toString());
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static Bitmap getContactInfoPhoto(Context context, long photoId) {
		// Zero or negative ids mean no photo and skip the query.
		if (photoId <= 0) {
			return null;
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(ContentUris.withAppendedId(Data.CONTENT_URI, photoId),
					new String[] { Photo.PHOTO }, null, null, null);
			// A photo row may carry no blob; that case returns null like a missing row.
			if (c != null && c.moveToFirst() && c.getBlob(0) != null) {
				byte[] data = c.getBlob(0);
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "getContactInfoPhoto failed: " + e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	public static Bitmap getContactPhoto(Context context, long photoId, String number) {
		// With no photo id, a number lookup may supply one; an unmatched number leaves it
		// non-positive, which gives null.
		if (photoId <= 0 && !TextUtils.isEmpty(number)) {
			ContactBinding bind = bindContactByNumber(context, number);
			if (bind != null && bind.hasContact) {
				photoId = bind.photoId;
			}
		}
		return getContactInfoPhoto(context, photoId);
	}

	public static List<TaggedContactPhoneNumber> getPersonalContactPhoneNumbers(Context context, long contactId) {
		List<TaggedContactPhoneNumber> list = new ArrayList<TaggedContactPhoneNumber>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
							Phone.DISPLAY_NAME, Phone.LOOKUP_KEY, Phone.IS_SUPER_PRIMARY },
					Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) }, null);
			// A null cursor ends the loop at once, giving an empty list.
			while (c != null && c.moveToNext()) {
				TaggedContactPhoneNumber number = new TaggedContactPhoneNumber();
				number.id = c.getLong(0);
				number.phone_id = number.id;
				number.contact_id = contactId;
				number.originalNumber = c.getString(1);
				number.numberTag = Phone.getTypeLabel(context.getResources(), c.getInt(2),
						c.getString(3)).toString();
				number.displayName = c.getString(4);
				number.lookup_key = c.getString(5);
				// A nonzero IS_SUPER_PRIMARY marks the number the user set as default.
				number.isDefault = c.getInt(6) != 0;
				list.add(number);
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "getPersonalContactPhoneNumbers failed: " + e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	public static List<EmailContact> getEmailAddresses(Context context, long contactId) {
		List<EmailContact> list = new ArrayList<EmailContact>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Email.CONTENT_URI,
					new String[] { Email.ADDRESS, Email.TYPE, Email.LABEL, Email.DISPLAY_NAME },
					Email.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) }, null);
			while (c != null && c.moveToNext()) {
				EmailContact email = new EmailContact();
				email.emailAddress = c.getString(0);
				email.emailTag = Email.getTypeLabel(context.getResources(), c.getInt(1),
						c.getString(2)).toString();
				email.displayName = c.getString(3);
				email.contactId = contactId;
				list.add(email);
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "getEmailAddresses failed: " + e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	public static String getPhoneNumberTag(Context context, long phoneType) {
		// The type is narrowed to int, and no custom label is supplied.
		return Phone.getTypeLabel(context.getResources(), (int) phoneType, null).toString();
	}

	/**
	 * The local contacts named so; with withPhoneOnly, only those that hold a phone number.
	 */
	public static List<Long> lookupContactIDByName(Context context, String name, boolean withPhoneOnly) {
		List<Long> ids = new ArrayList<Long>();
		// An empty name returns an empty list without querying.
		if (TextUtils.isEmpty(name)) {
			return ids;
		}
		Cursor c = null;
		try {
			// Exact match on display name, passed as a bound argument; with withPhoneOnly,
			// HAS_PHONE_NUMBER must also be 1.
			c = context.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts._ID },
					Contacts.DISPLAY_NAME + " = ?" + (withPhoneOnly ? " AND " + Contacts.HAS_PHONE_NUMBER + " = 1" : ""),
					new String[] { name }, null);
			while (c != null && c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "lookupContactIDByName failed: " + e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ids;
	}

	public static Intent getCreateNewContactIntent(Context context, String name, String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
		if (!TextUtils.isEmpty(name)) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		}
		// The number is put even when empty, unlike the name.
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		return intent;
	}

	public static Intent getAddToContactIntent(Context context, String number) {
		// Insert-or-edit lets the user pick an existing contact or create one for the number.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		return intent;
	}

	public static void startContactInfoActivity(Context context, long id, int type) {
		startContactInfoActivity(context, String.valueOf(id), type);
	}

	public static void startContactInfoActivity(Context context, String id, int type) {
		Intent intent = new Intent();
		// The activity class is chosen by brand at run time and named as a string, so renaming
		// either class breaks this without a compile error.
		intent.setClassName(context, Build.APP_BRAND == Brands.BRAND_STAR
				? "com.belbefen.android.contacts.ContactInfoActivityForStarnet"
				: "com.belbefen.android.contacts.ContactInfoActivity");
		intent.putExtra(EasiioConstants.EXTRA_CONTACT_PERSON_ID, id);
		intent.putExtra(EasiioConstants.EXTRA_CONTACT_INFO_TYPE, type);
		context.startActivity(intent);
	}
}
