/*
 * Plain holder for one contact detail entry: owner, label, content and T9 search keys.
 */
package com.belbefen.android.contacts.company;

public class CompanyUserInfo {
	public int contact_type;
	public int contact_id;
	
	public String name;
	public String head_image;
	
	public String label;
	public String content;
	public String t9;
	public String t9_all;
	public String t9_first;
	
}
