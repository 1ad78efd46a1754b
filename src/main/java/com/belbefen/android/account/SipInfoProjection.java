/*
 * Column names and matching cursor indexes for reading SIP settings. Each *_INDEX constant must
 * equal the position of its name in PROJECTION, so a column added or moved in the array needs its
 * index updated too.
 */
package com.belbefen.android.account;

public class SipInfoProjection {
	/**
	 * The order here sets the cursor column order; for example, SIP_Proxies_Port3 is at position
	 * 14, which SIP_PROXIES_PORT3_INDEX must match.
	 */
	public static final String[] PROJECTION = { "_id", // 0
			"SIP_Authid", // 1
			"SIP_Password", // 2
			"SIP_Phone", // 3
			"SIP_Realm", // 4
			"SIP_User_Name", // 5
			"SIP_Proxies_Host1",// 6
			"SIP_Proxies_Transport1", // 7
			"SIP_Proxies_Port1",// 8
			"SIP_Proxies_Host2", // 9
			"SIP_Proxies_Transport2",// 10
			"SIP_Proxies_Port2",// 11
			"SIP_Proxies_Host3",// 12
			"SIP_Proxies_Transport3",// 13
			"SIP_Proxies_Port3"// 14
	};

	/**
	 * Index 0 is the "_id" row key, not a SipInfo field.
	 */
	public static final int ID_INDEX = 0;
	public static final int SIP_AUTHID_INDEX = 1;
	public static final int SIP_PASSWORD_INDEX = 2;
	public static final int SIP_PHONE_INDEX = 3;
	public static final int SIP_REALM_INDEX = 4;
	public static final int SIP_USER_NAME_INDEX = 5;
	public static final int SIP_PROXIES_HOST1_INDEX = 6;
	public static final int SIP_PROXIES_TRANSPORT1_INDEX = 7;
	public static final int SIP_PROXIES_PORT1_INDEX = 8;
	public static final int SIP_PROXIES_HOST2_INDEX = 9;
	public static final int SIP_PROXIES_TRANSPORT2_INDEX = 10;
	public static final int SIP_PROXIES_PORT2_INDEX = 11;
	public static final int SIP_PROXIES_HOST3_INDEX = 12;
	public static final int SIP_PROXIES_TRANSPORT3_INDEX = 13;
	public static final int SIP_PROXIES_PORT3_INDEX = 14;

}
