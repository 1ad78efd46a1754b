/*
 * Column lists for contacts-provider queries; getContactByPhoneId reads CONTACTS_PHONE_PROJECTION
 * by position, so reordering it shifts which value each index returns.
 */
package com.belbefen.android.contacts;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProjection {

	/**
	 * sort_key is given as a raw column name, with no contract constant.
	 */
	public static final String[] CONTACTS_PHONE_PROJECTION = new String[] {
		Phone._ID,
		Phone.CONTACT_ID,
		Phone.NUMBER,
		Phone.TYPE,
		Phone.DISPLAY_NAME,
		Phone.PHOTO_ID,
		"sort_key"
	};

	public static class PersonalContacts {
		public static final String[] PERSONAL_CONTACTS_SUMMARY_PROJECTION = new String[] {
			Contacts._ID,
			Contacts.DISPLAY_NAME,
			Contacts.STARRED,
			Contacts.HAS_PHONE_NUMBER,
			Contacts.PHOTO_ID,
			Contacts.LOOKUP_KEY,
			"sort_key"
		};
	}
}
