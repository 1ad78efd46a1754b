/*
 * Parses JSON replies from the account and provisioning services into UserInfo, SipInfo and
 * SipCodec objects, checks user input with regular expressions, and rewrites dialled numbers by
 * domain. The parsers mostly return null or a default status when the JSON is malformed instead of
 * throwing. parseAndSaveUserInfoByJSON is the only method that writes state: it stores the parsed
 * profile through UserInfoDAO, may clear company users, and always sends a completion broadcast.
 * The number formatters and display-name lookup read the current domain id or user id from the
 * provider layer, so their output depends on stored account state.
 */
package com.belbefen.android.account;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.domain.DomainDAO;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUtils {
    
    private static final String TAG = "[EASIIO] UserInfoUtils";

    /**
     * Results of parseUserPhoneStatus; ERROR is also its result when the reply cannot be parsed or
     * the status string is neither "online" nor "offline".
     */
    public static final int STATUS_MOBILE_ERROR = 0;
    public static final int STATUS_MOBILE_ONLINE = 1;
    public static final int STATUS_MOBILE_OFFLINE = 2;

    public static final int USER_LOGIN_TYPE_NORMAL = 0;
    public static final int USER_LOGIN_TYPE_SIGNUP = 1;
    
    /**
     * JSON keys read from the login reply by getLoginInfo.
     */
    private final static String LOGIN_REFRESH_TOKEN = "refresh_token";
    private final static String LOGIN_ACCESS_TOKEN = "access_token";
    
    /**
     * Builds a UserInfo from the given credentials and the two tokens in the login JSON. If the
     * JSON cannot be parsed or either token key is absent, getString throws and the method logs
     * and returns null, so a non-null result always carries both tokens.
     */
    public static UserInfo getLoginInfo(Context context, String username, String user_password, String result) {
        UserInfo userInfo = null;
        try {
            
            JSONObject jsonObject = new JSONObject(result);
            userInfo = new UserInfo();
            
            userInfo.user_name = username;
            userInfo.user_password = user_password;
            
            userInfo.refresh_token = jsonObject.getString(LOGIN_REFRESH_TOKEN);
            userInfo.access_token = jsonObject.getString(LOGIN_ACCESS_TOKEN);
            
        } catch (Exception e) {
            MarketLog.e(TAG, "Save login info failed : " + e.toString());
            userInfo = null;
        }
        return userInfo;
    }
    
    /**
     * Parses the provisioning JSON into a SipInfo. All five top-level fields and the "sip_proxies"
     * array are required; any missing one makes the whole result null. Only the first three
     * proxies are copied into the numbered slots, so a reply with five proxies fills slots 1 to 3
     * and drops the rest, and an empty array leaves all proxy fields unset.
     */
    public static SipInfo getProvisionInfo(Context context, String result) {
        
        SipInfo sipInfo = null;
        
        try {
            
            JSONObject jsonObject = new JSONObject(result);
            
            sipInfo = new SipInfo();
            
            sipInfo.sip_password = jsonObject.getString("sip_passwd");
            sipInfo.sip_phone = jsonObject.getString("phone");
            sipInfo.sip_realm = jsonObject.getString("sip_realm");
            sipInfo.sip_authid = jsonObject.getString("sip_authid");
            sipInfo.sip_user_name = jsonObject.getString("username");
            
            JSONArray proxies = jsonObject.getJSONArray("sip_proxies");
            
            // Each block needs host, transport and port; a proxy missing any of them throws and
            // nulls the whole SipInfo.
            if (proxies.length() > 0) {
                JSONObject data = proxies.getJSONObject(0);
                sipInfo.sip_proxies_host1 = data.getString("host");
                sipInfo.sip_proxies_transport1 = data.getString("transport");
                sipInfo.sip_proxies_port1 = data.getString("port");
            }
            
            if (proxies.length() > 1) {
                JSONObject data = proxies.getJSONObject(1);
                sipInfo.sip_proxies_host2 = data.getString("host");
                sipInfo.sip_proxies_transport2 = data.getString("transport");
                sipInfo.sip_proxies_port2 = data.getString("port");
            }
            
            if (proxies.length() > 2) {
                JSONObject data = proxies.getJSONObject(2);
                sipInfo.sip_proxies_host3 = data.getString("host");
                sipInfo.sip_proxies_transport3 = data.getString("transport");
                sipInfo.sip_proxies_port3 = data.getString("port");
            }
            
        } catch (Exception e) {
            MarketLog.e(TAG, "Save provision info failed : " + e.toString());
            sipInfo = null;
        }
        
        return sipInfo;
    }
    
    /**
     * Reads response.codecs into a list, keeping array order. A codec entry without "codec" or
     * "priority" gets an empty string for that field rather than failing. An empty array gives an
     * empty list; a parse error gives null, because the catch resets the list before the finally
     * returns it.
     */
    public static List<SipCodec> getSipCodecListByJSON(String result) {

        List<SipCodec> codecList = null;
        try {
            codecList = new ArrayList<SipCodec>();

            JSONObject ob = new JSONObject(result);
            JSONObject response = ob.getJSONObject("response");
            JSONArray jsonArray = response.getJSONArray("codecs");

            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    SipCodec codec = new SipCodec();
                    codec.codec = (obj.has("codec")) ? obj.getString("codec") : "";
                    codec.priority = (obj.has("priority")) ? obj.getString("priority") : "";

                    codecList.add(codec);
                }
            }

        } catch (Exception e) {
            MarketLog.e(TAG, "getSipCodecListByJSON failed ex : " + e.getLocalizedMessage());
            codecList = null;
        } finally {
            return codecList;
        }
    }
    
    /**
     * True for ten-digit ids that start with 788 or 799, such as 7880000001; null or empty input
     * returns false before the pattern runs.
     */
    public static boolean isUserId(String user)
    {
        if (TextUtils.isEmpty(user)) {
            return false;
        }
        
        String pattern = "^(788\\d{7})|(799\\d{7})$";

        Pattern p = Pattern.compile(pattern);

        Matcher m = p.matcher(user);

        return m.matches();
    }
    
    /**
     * Extensions are exactly four digits, so "0123" passes and "123" or "12a4" do not.
     */
    public static boolean isExtNumber(String user) {
        if (TextUtils.isEmpty(user) || !TextUtils.isDigitsOnly(user) || user.length() != 4) {
            return false;
        }

        return true;
    }
    
    /**
     * Accepts 10 or 11 plain digits, 11 digits after "+1", or 13 digits starting "861" with an
     * optional leading "+". The input must be non-null, since Pattern.matcher throws on null.
     */
    public static boolean isPhoneNumber(String user)
    {
        String pattern = "^(1[0-9]{10})|(\\d{10})|(\\+1[0-9]{10})|(861[0-9]{10})|(\\d{11})|(\\+861[0-9]{10})$";

        Pattern p = Pattern.compile(pattern);

        Matcher m = p.matcher(user);

        return m.matches();
    }
    
    /**
     * Accepts exactly 10 digits, or 11 digits starting with 1; the second case also matches
     * \d{11}-style numbers only when the first digit is 1. Input must be non-null.
     */
    public static boolean isPhoneCorrect(String user)
    {
        String pattern = "^([0-9]{10})|(1[0-9]{10})$";

        Pattern p = Pattern.compile(pattern);

        Matcher m = p.matcher(user);

        return m.matches();
    }
    
    /**
     * Eleven digits with a leading 1, e.g. 13800000000.
     */
    public static boolean isChinesePhone(String user) {
        String pattern = "^(1[0-9]{10})$";

        Pattern p = Pattern.compile(pattern);

        Matcher m = p.matcher(user);

        return m.matches();
    }
    
    /**
     * Password rule: 8 to 20 ASCII letters or digits; any symbol or space fails.
     */
    public static boolean isPasswordCorrect(String user)
    {
        String pattern = "^[a-zA-Z0-9]{8,20}$";

        Pattern p = Pattern.compile(pattern);

        Matcher m = p.matcher(user);

        return m.matches();
    }
    
    /**
     * Local part is runs of letters or digits, each optionally followed by one separator from the
     * bracket class, and must end on a letter or digit; the domain is one or more labels with at
     * most one inner hyphen each, then a top-level part of two or more letters.
     */
    public static boolean isEmail(String user)
    {
        String pattern = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";

        Pattern p = Pattern.compile(pattern);

        Matcher m = p.matcher(user);

        return m.matches();
    }
    
    /**
     * Adds "+" only to a 13-character number starting "86", e.g. "8613800000000" becomes
     * "+8613800000000"; everything else is returned unchanged, and null or empty becomes "".
     */
    public static String formatCallNumber(String callNumber) {

        if (TextUtils.isEmpty(callNumber)) {
            return "";
        }
        
        if (callNumber.startsWith("86") && callNumber.length() == 13) {
            callNumber = "+" + callNumber;
        }

        return callNumber;
    }

    /**
     * Strips the country prefix for conference calls unless the number is a user id or the domain
     * id is 9. "8613800000000" (13 chars) and "+8613800000000" (14 chars) both become
     * "13800000000"; other lengths are left alone.
     */
    public static String formatConferenceCallNumber(Context context, String callNumber) {

        if (TextUtils.isEmpty(callNumber)) {
            return "";
        }

        if (UserInfoUtils.isUserId(callNumber)) {
            return callNumber;
        }
        
        int domainID = DomainDAO.getDomainId(context);

        if(domainID == 9)
            return callNumber;

        try {

            if (callNumber.startsWith("86") && callNumber.length() == 13) {
                callNumber = callNumber.replaceFirst("86", "");
            } else if (callNumber.startsWith("+86") && callNumber.length() == 14) {
                callNumber = callNumber.replace("+86", "");
            }

        } catch (Exception e) {
        }
        return callNumber;
    }

    /**
     * Rewrites a leading "+" for dial-in: "+8613800000000" becomes "8613800000000" in domain 9 and
     * "008613800000000" elsewhere. replace acts on every "+", not just the first.
     */
    public static String formatConferenceDialinNumber(Context context, String callNumber) {

        if (TextUtils.isEmpty(callNumber)) {
            return "";
        }

        int domainID = DomainDAO.getDomainId(context);

        try {
            if (callNumber.startsWith("+")) {
                if(domainID == 9)
                    callNumber = callNumber.replace("+", "");
                else
                    callNumber = callNumber.replace("+", "00");
            }

        } catch (Exception e) {
        }
        return callNumber;
    }

    /**
     * Prepares a number for the call-control layer. User ids and four-character numbers are
     * checked before punctuation is removed, so "1 23" is not treated as an extension.
     */
    public static String formatPhoneNumberInCallControl(Context context, String callNumber) {

        if (TextUtils.isEmpty(callNumber)) {
            return "";
        }

        // extension: not format
        if (UserInfoUtils.isUserId(callNumber) || callNumber.length() == 4) {
            return callNumber;
        }

        // remove useless characters ()- and whitespace character
        callNumber = callNumber.replaceAll("[\\s\\-\\(\\)]", "");

        int domainID = DomainDAO.getDomainId(context);

        // In domain 9 anything up to 11 characters is dialled as is, and longer numbers get "011"
        // prepended, e.g. a 12-digit "861380000000" becomes "011861380000000".
        if (domainID == 9) {
            if (callNumber.length() <= 11) {
                return callNumber;
            } else {
                return "011" + callNumber;
            }
        } else {
            try {

                // Both "86…" and "+86…" forms are rewritten to a "0086" prefix. Because the result
                // then starts with 0, the mobile pattern below cannot match it again, so the
                // prefix is never doubled.
                if (callNumber.startsWith("86") && callNumber.length() == 13) {
                    callNumber = callNumber.replaceFirst("86", "0086");
                } else if (callNumber.startsWith("+86") && callNumber.length() == 14) {
                    callNumber = callNumber.replace("+86", "0086");
                }

                // Bare 11-digit numbers starting 13, 14, 15 or 18 get "0086" added, e.g.
                // "13800000000" becomes "008613800000000"; other numbers pass through unchanged.
                String pattern = "^[1](3|4|5|8)\\d{9}$";

                Pattern p = Pattern.compile(pattern);

                Matcher m = p.matcher(callNumber);

                if (m.matches()) {
                    callNumber = "0086" + callNumber;
                }
                return callNumber;

            } catch (Exception e) {
            }

            return callNumber;
        }
    }

    /**
     * Reads response.data.userid. Because the return sits in finally, any exception, not only a
     * JSONException, ends with null returned; only JSONException prints a stack trace.
     */
    public static String getUserIdByEmailOrPhoneJSON(String jsonStr) {
        String user_id = null;
        
        try {
            JSONObject data_obj = new JSONObject(jsonStr);
            
            JSONObject response_obj = data_obj.getJSONObject("response");
            
            JSONObject data = response_obj.getJSONObject("data");
            
            user_id = data.getString("userid");

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return user_id;
        }
    }
    
    /**
     * Derives a UUID string from the device and user: the high 64 bits are the hash of the Android
     * ID, sign-extended from int, and the low 64 bits are the hash of "userId@deviceId" shifted
     * left 32, so the low 32 bits are always zero. The same user on the same device always yields
     * the same id.
     */
    public static String getPJSIPInstanceId(long userId) {
        
        Context mContext = EasiioApp.getContextEasiio();
        
        String user_id = String.valueOf(userId) + "@" + DeviceUtils.getDeviceId();
        
        // String concatenation turns a null Android ID into the text "null", so hashCode is never
        // called on null.
        String m_szDevIdShort = "" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 

        UUID deviceUuid = new UUID(m_szDevIdShort.hashCode(), ((long)user_id.hashCode() << 32) );
        
        String uniqueInstanceId = deviceUuid.toString();

        String PJSIPInstanceId = new String(uniqueInstanceId);
        
        return PJSIPInstanceId;
    }
    
    // parse user phone status json
    public static int parseUserPhoneStatus(String jsonStr) {

        // Starts as STATUS_MOBILE_ERROR and stays so on parse failure, an empty endpoints array,
        // or an unknown status.
        int user_phone_status = 0; // status error

        try {
            JSONObject data_obj = new JSONObject(jsonStr);

            JSONObject response = data_obj.getJSONObject("response");
            JSONArray data = response.getJSONArray("endpoints");

            if (data != null && data.length() > 0) {
                // Only the first endpoint's mobile1_status is consulted; later endpoints are
                // ignored.
                JSONObject obj = data.getJSONObject(0);
                String mobile1_status = obj.getString("mobile1_status");

                if (mobile1_status.equals("online")) {
                    user_phone_status = STATUS_MOBILE_ONLINE;
                } else if (mobile1_status.equals("offline")) {
                    user_phone_status = STATUS_MOBILE_OFFLINE;
                }
            }
        } catch (Exception e) {
            MarketLog.e(TAG, "parseUserPhoneStatus failed , e : " + e.toString());
        } finally {
            return user_phone_status;
        }
    }
    
    /**
     * Parses response.user, saves it for user_id through UserInfoDAO, and reports success. Missing
     * ids default to -1, most flags to 0 and ims_cfwd_offline to 2. Whatever happens, the finally
     * sends ACTION_COMPLETE_SYNC_USER_INFO, even on the early return false from the contact-info
     * block, so listeners must check stored data rather than assume success.
     */
    public static boolean parseAndSaveUserInfoByJSON(Context context, long user_id, String user_str)
    {
        boolean result = false;
        
        try {
            JSONObject root = new JSONObject(user_str);

            if (root != null) {
                UserInfo user_info = new UserInfo();

                JSONObject response = root.getJSONObject("response");

                JSONObject obj = response.getJSONObject("user");
                
                String firstName = (obj.has("firstname")) ? obj.getString("firstname") : "";
                String lastName = (obj.has("lastname")) ? obj.getString("lastname") : "";

                user_info.user_head_image = (obj.has("headimage")) ? obj.getString("headimage") : "";
                
                user_info.contact_id = (obj.has("id")) ? obj.getInt("id") : -1;

                user_info.pstn_auth = (obj.has("pstn_auth")) ? obj.getInt("pstn_auth") : 0;

                user_info.call_center_auth = (obj.has("call_center_auth")) ? obj.getInt("call_center_auth") : 0;
                user_info.conference_auth = (obj.has("conference_auth")) ? obj.getInt("conference_auth") : 0;
                user_info.fax_auth = (obj.has("fax_auth")) ? obj.getInt("fax_auth") : 0;
                user_info.easiio_pstn_auth = (obj.has("easiio_pstn")) ? obj.getInt("easiio_pstn") : 0;

                user_info.splash_screen_bg = (obj.has("splash_screen_bg")) ? obj.getString("splash_screen_bg") : "";

                user_info.org_id = (obj.has("org_id")) ? obj.getInt("org_id") : -1;
                user_info.register_flag = (obj.has("register_flag")) ? obj.getInt("register_flag") : 0;
                
                user_info.manager_level = (obj.has("permission")) ? obj.getInt("permission") : 0;
                
                user_info.free_org_flag = (obj.has("free_org_flag")) ? obj.getInt("free_org_flag") : 0;
                user_info.company_type = (obj.has("company_type")) ? obj.getInt("company_type") : 0;
                user_info.ims_share_status = (obj.has("ims_share_status")) ? obj.getInt("ims_share_status") : 0;
                user_info.ims_cfwd_onffline = (obj.has("ims_cfwd_offline")) ? obj.getInt("ims_cfwd_offline") : 2;
                user_info.dnd_status = (obj.has("dnd_status")) ? obj.getInt("dnd_status") : 0;
                user_info.dev_bind = (obj.has("dev_bind")) ? obj.getInt("dev_bind") : 0;
                user_info.svp3300_bind = (obj.has("svp3300_bind")) ? obj.getInt("svp3300_bind") : 0;

                // A failure here returns false before anything is saved; the outer finally still
                // broadcasts.
                try {
                    JSONObject dataObject = (obj.has("contactinfo")) ? obj.getJSONObject("contactinfo") : null;
                    if (dataObject != null) {
                        JSONArray phoneArray = (dataObject.has("Phone")) ? dataObject.getJSONArray("Phone") : null;

                        if (phoneArray != null && phoneArray.length() > 0) {
                            for (int i = 0; i < phoneArray.length(); i++) {
                                JSONObject phoneObject = phoneArray.getJSONObject(i);

                                if (phoneObject != null) {
                                    String phoneLabel = (phoneObject.has("phoneLabel")) ? phoneObject
                                            .getString("phoneLabel") : "";

                                    // Labels other than ext, easiiophone, phone and mobile are
                                    // skipped; if a label repeats, the last entry in the array
                                    // wins.
                                    if (phoneLabel.equals("ext")) {
                                        user_info.ext = phoneObject.has("phoneNumber") ? phoneObject
                                                .getString("phoneNumber") : "";
                                    } else if (phoneLabel.equals("easiiophone")) {
                                        user_info.easiio_phone = phoneObject.has("phoneNumber") ? phoneObject
                                                .getString("phoneNumber") : "";
                                    } else if (phoneLabel.equals("phone")) {
                                        user_info.phone = phoneObject.has("phoneNumber") ? phoneObject
                                                .getString("phoneNumber") : "";
                                    } else if (phoneLabel.equals("mobile")) {
                                        user_info.mobile = phoneObject.has("phoneNumber") ? phoneObject
                                                .getString("phoneNumber") : "";
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    MarketLog.e(TAG, "syncUserInfo parse contact info failed, e : " + e.toString());
                    return false;
                }

                // Joins the name parts with one space when both exist, e.g. "Ann" and "Lee" give
                // "Ann Lee"; if only one exists it is used alone, and if neither exists the
                // display name is "".
                StringBuilder strBuilder = new StringBuilder();

                if (!TextUtils.isEmpty(firstName)) {
                    if (!TextUtils.isEmpty(lastName)) {
                        strBuilder.append(firstName);
                        strBuilder.append(" ");
                        strBuilder.append(lastName);
                    } else {
                        strBuilder.append(firstName);
                    }
                } else if (!TextUtils.isEmpty(lastName)) {
                    strBuilder.append(lastName);
                }

                user_info.user_display_name = strBuilder.toString();

                // The profile is saved before the company data is cleared, so a failure in
                // clearing still leaves the new profile stored but result false.
                UserInfoDAO.updateUserInfo(context, user_id, user_info);
                
                // clear old company user & reset corp contact update time
                if (user_info.free_org_flag == 1) {
                    CompanyDAO.clearCompanyUser(context);
                    EasiioProviderHelper.updateContactsUpdateTime(context, "");
                }
                result = true;
            }

        } catch (Exception e) {
            MarketLog.e(TAG, "syncUserInfo failed, e : " + e.toString());
        } finally {
            context.sendBroadcast(new Intent("com.belbefen.android.action.ACTION_COMPLETE_SYNC_USER_INFO"));
        }
        
        return result;
    }
    
    // check if the current user has conference auth
    public static boolean hasConferenceAuth(Context context) {

        // Only a stored value of exactly 1 counts as conference permission; 0, 2 or any other
        // value is false.
        int permission = EasiioProviderHelper.getConferenceAuth(context);

        if (permission == 1) {
            return true;
        }

        return false;
    }

    /**
     * Falls back in order: the stored profile's display name, then the company user record for the
     * current id, then the numeric user id as text, so the result is never empty.
     */
    public static String getUserDisplayName(Context context) {

        String display_name = "";
        long userId = EasiioProviderHelper.getCurrentUserId(context);

        UserInfo user_info = UserInfoDAO.getUserInfo(context);

        if (user_info != null) {
            display_name = user_info.user_display_name;
        }

        if (TextUtils.isEmpty(display_name)) {

            CompanyUser user = null;

            user = CompanyDAO.getCompanyUserByEasiioId(context, userId, String.valueOf(userId));

            if (user != null && TextUtils.isEmpty(display_name)) {
                display_name = user.display_name;
            }

            if (TextUtils.isEmpty(display_name)) {
                display_name = String.valueOf(userId);
            }
        }

        return display_name;
    }
    
    public static boolean hasAccountSupportP2P(String str) {
    	// P2P support is decided only by the "788503" prefix of the given id; null or empty gives
    	// false.
    	return TextUtils.isEmpty(str) ? false : str.startsWith("788503");
    }
    
    public static boolean isStarnetAccount() {
        // Checks the decimal form of the current user id for the "788501" prefix.
        String accountId = String.valueOf(EasiioProviderHelper
                .getCurrentUserId(EasiioApp.getContextEasiio()));
        return TextUtils.isEmpty(accountId) ? false : accountId.startsWith("788501");
    }
}
