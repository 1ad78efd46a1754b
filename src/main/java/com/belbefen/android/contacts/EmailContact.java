/*
 * Labelled email entry; refreshCompanyUser sets every field except contactId.
 */
package com.belbefen.android.contacts;

public class EmailContact {
	public String emailAddress;
	public String emailTag;
	public String displayName;
	public long contactId;
}
