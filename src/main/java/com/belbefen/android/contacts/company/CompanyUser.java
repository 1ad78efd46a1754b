/*
 * Plain holder for one company contact: integer type, ids, weight, manager level, admin id and
 * device status; string name, title, department, extension, group and image fields; and a list of
 * the contact's detail entries.
 */
package com.belbefen.android.contacts.company;

import java.util.List;

public class CompanyUser {
	public int contact_type;
	public int contact_id;
	public int parent_id;
	public int group_id;
	public int weight;
	public int manager_level;
	public int admin_id;
	public int device_status;
	
	public String first_name;
	public String last_name;
	public String display_name;
	public String title;
	public String department;
	public String description;
	public String ext;
	public String group_ext;
	public String group_phone;
	public String head_image;
	public String contact_easiio_id;
	public String device_name;
	
	
	public List<CompanyUserInfo> contact_info_list;
	
}
