/*
 * Data holder for one codec name and its priority, both as strings.
 */
package com.belbefen.android.account;

public class SipCodec {
	public String codec ;
	public String priority ;
}
