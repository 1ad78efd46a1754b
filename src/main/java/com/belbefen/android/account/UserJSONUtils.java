/*
 * Turns the server's user-info JSON reply into local records for one user id. Profile fields,
 * permission and status flags, and labelled phone numbers go into a UserInfo stored through
 * UserInfoDAO; SIP codecs, blacklist and speed-dial entries are then stored through their own
 * DAOs. The single static method reads response.status first and writes nothing unless it is "ok".
 * The user object must parse before anything is written. The codec, blacklist and speed-dial
 * sections each sit in their own try, so one bad section neither stops the others nor changes the
 * returned result.
 */
package com.belbefen.android.account;

import android.content.Context;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.settings.blacklist.BlacklistBean;
import com.belbefen.android.settings.blacklist.BlacklistDAO;
import com.belbefen.android.settings.speeddial.SpeedDialBean;
import com.belbefen.android.settings.speeddial.SpeedDialDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 解析来自服务器端返回的JSON串, 并将这些数据保存至数据库
 *
 */
public class UserJSONUtils {
	
	private static final String TAG = "[EASIIOPBX]UserJSONUtils";
	
	/**
	 * Returns false, with nothing written, for malformed JSON, a missing response, status or user
	 * key, a non-numeric value under any integer key read below, a non-ok status, or a failing
	 * contact section. Otherwise it saves the profile and returns true.
	 */
	public static boolean parseAndSaveUserInfoByJSON(Context ctx, 
													 long userId, 
													 String jsonMsg) {
		boolean result = false;
		try {
			JSONObject rootJson = new JSONObject(jsonMsg);
			JSONObject rJson = rootJson.getJSONObject("response");
			if (rJson != null) {
				String status = rJson.getString("status");
				if (status.equals("ok")) {
					UserInfo userInfo = new UserInfo();
					JSONObject userJson = rJson.getJSONObject("user");
					String userFirstName = userJson.has("firstname") ? userJson.getString("firstname") : "";
					String userLastName = userJson.has("lastname") ? userJson.getString("lastname") : "";
					userInfo.user_head_image = userJson.has("headimage") ? userJson.getString("headimage") : "";
					// Missing id and org_id default to -1 and the other integer flags default to
					// 0, except ims_cfwd_offline, which defaults to 2.
					userInfo.contact_id = userJson.has("id") ? userJson.getInt("id") : -1;
					userInfo.pstn_auth = userJson.has("pstn_auth") ? userJson.getInt("pstn_auth") : 0;
					userInfo.call_center_auth = userJson.has("call_center_auth") ? userJson.getInt("call_center_auth") : 0;
					userInfo.conference_auth = userJson.has("conference_auth") ? userJson.getInt("conference_auth") : 0;
					userInfo.fax_auth = userJson.has("fax_auth") ? userJson.getInt("fax_auth") : 0;
					userInfo.easiio_pstn_auth = userJson.has("easiio_pstn") ? userJson.getInt("easiio_pstn") : 0;
					userInfo.splash_screen_bg = userJson.has("splash_screen_bg") ? userJson.getString("splash_screen_bg") : "";
					userInfo.org_id = userJson.has("org_id") ? userJson.getInt("org_id") : -1;
					userInfo.register_flag = userJson.has("register_flag") ? userJson.getInt("register_flag") : 0;
					userInfo.manager_level = userJson.has("permission") ? userJson.getInt("permission") : 0;
					userInfo.free_org_flag = userJson.has("free_org_flag") ? userJson.getInt("free_org_flag") : 0;
					userInfo.company_type = userJson.has("company_type") ? userJson.getInt("company_type") : 0;
					userInfo.ims_share_status = userJson.has("ims_share_status") ? userJson.getInt("ims_share_status") : 0;
					userInfo.ims_cfwd_onffline = userJson.has("ims_cfwd_offline") ? userJson.getInt("ims_cfwd_offline") : 2;
					userInfo.dnd_status = userJson.has("dnd_status") ? userJson.getInt("dnd_status") : 0;
					userInfo.dev_bind = userJson.has("dev_bind") ? userJson.getInt("dev_bind") : 0;
					userInfo.svp3300_bind = userJson.has("svp3300_bind") ? userJson.getInt("svp3300_bind") : 0;
					
					// A failure here returns false before updateUserInfo runs, so the
					// already-filled UserInfo is dropped and nothing is stored.
					try {
						JSONObject userContactJson = userJson.has("contactinfo") ? userJson.getJSONObject("contactinfo") : null;
						if (userContactJson != null) {
							JSONArray phoneArray = userContactJson.has("Phone") ? userContactJson.getJSONArray("Phone") : null;
							if (phoneArray != null && phoneArray.length() > 0) {
								// Each recognised phoneLabel fills one field. A later entry with
								// the same label overwrites an earlier one, unknown labels are
								// skipped, and an entry without phoneNumber sets its field to an
								// empty string.
								for (int i = 0; i < phoneArray.length(); i++) {
									JSONObject pJson = phoneArray.getJSONObject(i);
									if (pJson != null) {
										String label = pJson.has("phoneLabel") ? pJson.getString("phoneLabel") : "";
										if (label.equals("ext")) {
											userInfo.ext = pJson.has("phoneNumber") ? pJson.getString("phoneNumber") : "";
										} else if (label.equals("easiiophone")) {
											userInfo.easiio_phone = pJson.has("phoneNumber") ? pJson.getString("phoneNumber") : "";
										} else if (label.equals("phone")) {
											userInfo.phone = pJson.has("phoneNumber") ? pJson.getString("phoneNumber") : "";
										} else if (label.equals("mobile")) {
											userInfo.mobile = pJson.has("phoneNumber") ? pJson.getString("phoneNumber") : "";
										}
									}
								}
							}
						}
					} catch (Exception ex) {
						MarketLog.e(TAG, "parseAndSaveUserInfoByJSON parse contact info failed, e : " + ex.toString());
						return false;
					}
					
					// The names are joined with one space only when both are non-empty: "Ann" and
					// "Lee" give "Ann Lee", "" and "Lee" give "Lee", and "Ann" and "" give "Ann".
					userInfo.user_display_name = userFirstName;
					if (!TextUtils.isEmpty(userInfo.user_display_name)) {
						if (!TextUtils.isEmpty(userLastName)) {
							userInfo.user_display_name += " " + userLastName;
						}
					} else {
						userInfo.user_display_name = userLastName;
					}

					// The profile is written before the optional sections, so if they fail
					// afterwards the stored profile stays and the method still returns true.
					UserInfoDAO.updateUserInfo(ctx, userId, userInfo);
					// When free_org_flag is 1, the company member data is cleared and the contacts
					// update time is reset, after the profile has been saved.
					if(userInfo.free_org_flag == 1){
						// 清除所有联系人的数据库
						CompanyDAO.clearCompanyUser(ctx);
						EasiioProviderHelper.updateContactsUpdateTime(ctx, "");
					}
					try {
						// 解析sip_settings->codecs
						List<SipCodec> sipCodecs = new ArrayList<SipCodec>();
						// getJSONObject and getJSONArray throw when sip_settings or codecs is
						// absent, which jumps to the catch below with no codec saved. Codec and
						// priority are kept as strings, "" when missing.
						JSONObject sipSettingsJson = rJson.getJSONObject("sip_settings");
						JSONArray codecArray = sipSettingsJson.getJSONArray("codecs");
						if (codecArray != null && codecArray.length() > 0) {
							for (int i = 0; i < codecArray.length(); i++) {
								JSONObject cJson = codecArray.getJSONObject(i);
								SipCodec sipCodec = new SipCodec();
								sipCodec.codec = cJson.has("codec") ? cJson.getString("codec") : "";
								sipCodec.priority = cJson.has("priority") ? cJson.getString("priority") : "";
								sipCodecs.add(sipCodec);
							}
						}
						// saveSipCodec is called only for a non-empty list, so an empty codecs
						// array causes no codec write at all.
						if (sipCodecs != null && sipCodecs.size() > 0) {
							// 存入数据库编码参数
							UserInfoDAO.saveSipCodec(ctx, sipCodecs, userId);
						}
					} catch (Exception ex) {
						MarketLog.e(TAG, "parseAndSaveUserInfoByJSON parse codec failed, ex : " + ex.getLocalizedMessage());
					}
					
					try {
						// 解析黑名单
						List<BlacklistBean> mBeans = new ArrayList<BlacklistBean>();
						// An empty blacklist array still calls saveBlacklist, with an empty list,
						// unlike the codec case. A missing blacklist key, or any entry lacking
						// phone_number or create_time, throws, and then no entry from this section
						// is saved. The number doubles as the display name.
						JSONArray blacklist = rJson.getJSONArray("blacklist");
						if (blacklist != null && blacklist.length() > 0) {
							for (int i = 0; i < blacklist.length(); i++) {
								JSONObject mJson = blacklist.getJSONObject(i);
								BlacklistBean mBeanItem = new BlacklistBean();
								mBeanItem.black_number = mJson.getString("phone_number");
								mBeanItem.create_time = mJson.getString("create_time");
								mBeanItem.display_name = mBeanItem.black_number;
								mBeans.add(mBeanItem);
							}
						}
						// 存入数据库
						BlacklistDAO.saveBlacklist(ctx, mBeans);
					} catch (Exception ex) {
						MarketLog.e(TAG, "parseAndSaveUserInfoByJSON parse black list failed, ex : " + ex.getLocalizedMessage());
					}
					
					try {
						// 解析快捷拨号
						List<SpeedDialBean> mBeans = new ArrayList<SpeedDialBean>();
						// Same pattern as the blacklist: call_number becomes dial_number and the
						// display name, number becomes short_number, and one malformed entry drops
						// the whole list.
						JSONArray speedDialArray = rJson.getJSONArray("speed_dial");
						if (speedDialArray != null && speedDialArray.length() > 0) {
							for (int i = 0; i < speedDialArray.length(); i++) {
								JSONObject mJson = speedDialArray.getJSONObject(i);
								SpeedDialBean mBeanItem = new SpeedDialBean();
								mBeanItem.dial_number = mJson.getString("call_number");
								mBeanItem.short_number = mJson.getString("number");
								mBeanItem.display_name = mBeanItem.dial_number;
								mBeans.add(mBeanItem);
							}
						}
						// 存入数据库
						SpeedDialDAO.saveSpeedDialList(ctx, mBeans);
					} catch (Exception ex) {
						MarketLog.e(TAG, "parseAndSaveUserInfoByJSON parse speed dial failed, ex : " + ex.getLocalizedMessage());
					}
					
					// Reached even if the codec, blacklist or speed-dial sections failed; those
					// failures show only in the log.
					result = true;
				}
			}
		} catch (Exception e) {
			MarketLog.e(TAG, "parseAndSaveUserInfoByJSON failed, e : " + e.toString());
			result = false;
		}
		
		return result;
	}

}
