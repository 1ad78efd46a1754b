/*
 * Holds the SIP account settings for one account: credentials, realm, phone, up to three proxies
 * and a codec list. Each proxy is three parallel fields (host, transport, port) with suffix 1 to
 * 3, and the PROXIES_NUM constants name those slot numbers.
 */
package com.belbefen.android.account;

import java.util.List;

public class SipInfo {
	public String instance_id;
	public String sip_authid;
	public String sip_user_name;
	public String sip_realm;
	public String sip_password;
	public String sip_phone;
	public String sip_proxies_host1;
	public String sip_proxies_transport1;
	public String sip_proxies_port1;
	public String sip_proxies_host2;
	public String sip_proxies_transport2;
	public String sip_proxies_port2;
	public String sip_proxies_host3;
	public String sip_proxies_transport3;
	public String sip_proxies_port3;
	/**
	 * Not a column of SipInfoProjection, so it is filled apart from the cursor columns.
	 */
	public List<SipCodec> codec_list ;
	public static final int PROXIES_NUM_1 = 1;
	public static final int PROXIES_NUM_2 = 2;
	public static final int PROXIES_NUM_3 = 3;

	/**
	 * Transport values are kept as these uppercase strings, and ports are strings too, not ints.
	 */
	public static final String TRANSPORT_UDP = "UDP";
	public static final String TRANSPORT_TCP = "TCP";
	public static final String TRANSPORT_TLS = "TLS";
	
	/**
	 * Joins the credential and proxy fields in a fixed order; instance_id and codec_list are left
	 * out.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("sip_password=").append(sip_password)
				.append(", sip_phone=").append(sip_phone).append(", sip_realm=")
				.append(sip_realm).append(", sip_authid=").append(sip_authid)
				.append(", sip_user_name=").append(sip_user_name).append(
						", sip_proxies_host1=").append(sip_proxies_host1)
				.append(", sip_proxies_transport1=").append(
						sip_proxies_transport1).append(
						", sip_proxies_port1=").append(sip_proxies_port1)
				.append(", sip_proxies_host2=").append(sip_proxies_host2)
				.append(", sip_proxies_transport2=").append(
						sip_proxies_transport2).append(
						", sip_proxies_port2=").append(sip_proxies_port2)
				.append(", sip_proxies_host3=").append(sip_proxies_host3)
				.append(", sip_proxies_transport3=").append(
						sip_proxies_transport3).append(
						", sip_proxies_port3=").append(sip_proxies_port3);
		return buffer.toString();
	}

}
