/*
 * Plain holder for one company's identity, description, postal address, and conference, fax and
 * phone numbers, all as strings.
 */
package com.belbefen.android.contacts.company;

public class CompanyBean {
	public String id;
	public String org_name;
	public String name;
	public String description;

	public String province;
	public String city;
	public String zipcode;
	public String country;
	public String street;

	public String conference;
	public String fax;
	public String phone;
}
