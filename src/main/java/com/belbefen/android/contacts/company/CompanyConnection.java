/*
 * Plain pair that links a contact id to a group id, both as ints.
 */
package com.belbefen.android.contacts.company;

public class CompanyConnection {
	public int contact_id;
	public int group_id;
}
