/*
 * Mutable postal-address record of public string fields, with no behavior or validation.
 */
package com.belbefen.android.contacts;

public class AddressContact {
	public String country;
	public String region;
	public String city;
	public String street;
	public String postcode;
	public String type;
	public String formatted_address = null;
}
