/*
 * Parses company-directory JSON responses into model objects, hands them to storage or to the
 * in-memory status holder, and maps numeric presence codes to drawable, string and color values.
 * parseCompanyUserJSONAndSave flattens one response into a single CompanyUser list that mixes
 * users (contact_type 0), groups (1) and devices (2), builds a separate CompanyConnection list of
 * user-to-group links, and passes both to CompanyDAO.saveCompanyUser in one call.
 * parseCompanyContactStatusAndSave builds CompanyUserStatus entries and passes them to
 * CompanyUserStatus.updateCompanyUserStatusMap. The presence helpers share the 0–3 code scheme
 * described on getCompanyContactStatusImgRes. getCompanyByJson reads one flat company object into
 * a CompanyBean.
 */
package com.belbefen.android.contacts.company;

import android.content.Context;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.search.SearchUtils;
import com.belbefen.android.utils.PinYinUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyUtils {

    public static final String ONLINE = "online";
    public static final String OFFLINE = "offline";
    
    private static final String TAG = "[EASIIO]CompanyUtils";

    /**
     * Key names read from the server JSON. Lookups are case-sensitive, so EMAIL "Email" and PHONE
     * "Phone" (arrays inside contactinfo) are different keys from PHONE_L "phone" (a plain string
     * on groups and company objects). Users and devices read their image from HEADIMAGE, groups
     * from HEAD_IMAGE2.
     */
    public static final class JSON {
        public static final String RESPONSE = "response";
        public static final String STATUS = "status";
        public static final String CODE = "code";
        public static final String UPDATE_TIME = "update_time";
        public static final String USERS = "users";
        public static final String GROUPS = "groups";
        public static final String USERGROUPS = "usergroups";
        public static final String DEVICES = "devices";
        public static final String ORGANIZATION = "organization";

        public static final String ID = "id";
        public static final String DISPLAYNAME = "displayname";
        public static final String FIRSTNAME = "firstname";
        public static final String LASTNAME = "lastname";
        public static final String PERMISSION = "permission";
        public static final String USERID = "userid";
        public static final String DEPARTMENT = "department";
        public static final String HEADIMAGE = "headimage";
        public static final String TITLE = "title";
        public static final String CONTACTINFO = "contactinfo";
        public static final String EMAIL = "Email";
        public static final String EMAILLABEL = "emailLabel";
        public static final String EMAILADDRESS = "emailAddress";
        public static final String PHONE = "Phone";
        public static final String PHONELABEL = "phoneLabel";
        public static final String PHONENUMBER = "phoneNumber";
        public static final String NAME = "name";
        public static final String WEIGHT = "weight";
        public static final String GROUP_ID = "group_id";
        public static final String GROUP_WEIGHT = "group_weight";
        public static final String DESCRIPTION = "description";
        public static final String ADMIN_ID = "admin_id";
        public static final String PARENT_GROUP_ID = "parent_group_id";
        public static final String EXT = "ext";
        public static final String PHONE_L = "phone";
        public static final String HEAD_IMAGE2 = "head_image";
        public static final String USER_ID = "user_id";
        public static final String EASIIO_ID = "easiio_id";
        public static final String ENDPOINTS = "endpoints";
        public static final String MOBILE1_STATUS = "mobile1_status";
        public static final String HARDPHONE1_STATUS = "hardphone1_status";
        public static final String DEVICE_NAME = "device_name";
        public static final String DEVICE_STATUS = "device_status";

        public static final String FAX = "fax";
        public static final String CONFERENCE = "conference";
        public static final String STREET = "street";
        public static final String CITY = "city";
        public static final String PROVINCE = "province";
        public static final String COUNTRY = "country";
        public static final String ZIPCODE = "zipcode";
        public static final String TOP_GROUP_NAME = "top_group_name";
    }
    
    /**
     * Returns the update_time string only when the whole parse and the save both finish without an
     * exception. It returns null when status is not "ok", when code is 1, when update_time is
     * missing or empty, or when anything throws, including saveCompanyUser itself. A null result
     * therefore means nothing new was stored.
     */
    public static String parseCompanyUserJSONAndSave(Context context, String response) {
        MarketLog.i(TAG, "parseCompanyUserJSONAndSave... ");
        String timestamp = null;
        try {
            // The payload must wrap everything in a top-level "response" object; if that object is
            // absent, the JSONException lands in the outer catch and the method returns null.
            JSONObject responseObj = new JSONObject(response).getJSONObject(JSON.RESPONSE);
            String status = responseObj.getString(JSON.STATUS);
            if(!status.equals("ok")) {
                return timestamp;
            }
            // A missing code is read as -1, so only an explicit code of 1 stops the parse. Any
            // other value, or no code at all, continues.
            int code = responseObj.has(JSON.CODE) ? responseObj.getInt(JSON.CODE) : -1;
            if(code == 1) {
                return timestamp;
            }
            timestamp = responseObj.has(JSON.UPDATE_TIME) ? responseObj.getString(JSON.UPDATE_TIME) : null;
            MarketLog.w(TAG, "parseCompanyUserJSONAndSave time stamp = " + timestamp);
            // This TextUtils is the Apache HTTP one, whose isEmpty is true for both null and a
            // zero-length string.
            if(TextUtils.isEmpty(timestamp)) {
                return null;
            }
            
            List<CompanyUser> list = new ArrayList<CompanyUser>();
            
            JSONArray userJA = null;
            JSONArray groupJA = null;
            JSONArray connectionJA = null;
            JSONArray devicesJA = null;

            // Each section is read in its own try. A missing or non-array section leaves its
            // variable null and its loop below is skipped, while the other sections still parse
            // and get saved.
            try {
                userJA = responseObj.getJSONArray(JSON.USERS);
            }catch(Exception e) {}
            try {
                groupJA = responseObj.getJSONArray(JSON.GROUPS);
            }catch(Exception e) {}
            try {
                connectionJA = responseObj.getJSONArray(JSON.USERGROUPS);
            }catch(Exception e) {}
            try {
                devicesJA = responseObj.getJSONArray(JSON.DEVICES);
            }catch(Exception e) {
                e.printStackTrace();
            }
            // The organization is written to the provider before any user is parsed, so it stays
            // updated even if a later step fails and the method returns null. When the key is
            // absent, "" is passed, and a failure in this step is ignored.
            try{
                String org = responseObj.has(JSON.ORGANIZATION) ? responseObj.getString(JSON.ORGANIZATION) : "";
                EasiioProviderHelper.updateCompanyInfo(context, org);
            }catch(Exception e) {}
            
            // The per-user reads outside the inner try blocks are unguarded: a non-numeric id, or
            // a user with no contactinfo object, throws to the outer catch and aborts the save for
            // the whole response.
            if(userJA != null && userJA.length() > 0) {
                for(int i = 0; i < userJA.length(); i++) {
                    
                    CompanyUser info = new CompanyUser();
                    JSONObject jobj = userJA.getJSONObject(i);
                    if(jobj == null)
                        continue;
                    
                    info.contact_type = 0;
                    info.contact_id = jobj.has(JSON.ID) ? jobj.getInt(JSON.ID) : -1;
                    info.group_id = jobj.has(JSON.GROUP_ID) ? jobj.getInt(JSON.GROUP_ID) : -1;
                    info.display_name = jobj.has(JSON.DISPLAYNAME) ? jobj.getString(JSON.DISPLAYNAME) : "";
                    info.first_name = jobj.has(JSON.FIRSTNAME) ? jobj.getString(JSON.FIRSTNAME) : "";
                    info.last_name = jobj.has(JSON.LASTNAME) ? jobj.getString(JSON.LASTNAME) : "";
                    // Builds the shown name as "first last(displayname)". For example, "Li", "Wei"
                    // and "lw" give "Li Wei(lw)". An empty first name drops the space, giving
                    // "Wei(lw)", and an empty displayname drops the parentheses. The composed
                    // value overwrites display_name and feeds the pinyin and T9 keys below.
                    String name1 = TextUtils.isEmpty(info.first_name) ? "" : info.first_name;
                    String name2 = TextUtils.isEmpty(info.last_name) ? "" : info.last_name;
                    StringBuilder sb = new StringBuilder(name1);
                    if(!TextUtils.isEmpty(name1))
                        name2 = " " + name2;
                    sb.append(name2);
                    if(!TextUtils.isEmpty(info.display_name))
                        sb.append("(").append(info.display_name).append(")");
                    info.display_name = sb.toString();
                    
                    // Defaults: permission 0, and weight 100 taken from group_weight. Groups
                    // instead read weight from the "weight" key with a default of 200.
                    info.manager_level = jobj.has(JSON.PERMISSION) ? jobj.getInt(JSON.PERMISSION) : 0;
                    info.weight = jobj.has(JSON.GROUP_WEIGHT) ? jobj.getInt(JSON.GROUP_WEIGHT) : 100;
                    info.contact_easiio_id = jobj.has(JSON.USERID) ? jobj.getString(JSON.USERID) : "";
                    info.department = jobj.has(JSON.DEPARTMENT) ? jobj.getString(JSON.DEPARTMENT) : "";
                    info.head_image = jobj.has(JSON.HEADIMAGE) ? jobj.getString(JSON.HEADIMAGE) : "";
                    info.title = jobj.has(JSON.TITLE) ? jobj.getString(JSON.TITLE) : "";
                    
                    //contact info
                    List<CompanyUserInfo> infolist = new ArrayList<CompanyUserInfo>();
                    
                    //email & phone
                    JSONObject jcinfo = jobj.getJSONObject(JSON.CONTACTINFO);
                    // Email entries get contact_type 1. An entry is dropped when its address is
                    // empty or the literal string "null". A failure inside the email array is
                    // logged and skips the remaining emails, but the user is still saved. Unlike
                    // phone entries, email entries carry no name, image or T9 keys.
                    if(jcinfo.has(JSON.EMAIL)) {
                        try {
                            JSONArray emailJA = jcinfo.getJSONArray(JSON.EMAIL);
                            if(emailJA != null && emailJA.length() > 0) {
                                for(int j = 0; j < emailJA.length(); j++) {
                                    JSONObject obj = emailJA.getJSONObject(j);
                                    CompanyUserInfo contactinfo = new CompanyUserInfo();
                                    contactinfo.contact_id = info.contact_id;
                                    contactinfo.contact_type = 1;
                                    contactinfo.label = obj.has(JSON.EMAILLABEL) ? obj.getString(JSON.EMAILLABEL) : "";
                                    contactinfo.content = obj.has(JSON.EMAILADDRESS) ? obj.getString(JSON.EMAILADDRESS) : "";
                                    if(!TextUtils.isEmpty(contactinfo.content) && !contactinfo.content.equals("null")) {
                                        infolist.add(contactinfo);
                                    }
                                }
                            }
                        }catch(Exception e){
                            MarketLog.e(TAG, "parseCompanyUserJSONAndSave Parse email failed, e : " + e.getLocalizedMessage());
                        }
                    }
                    
                    // The search keys come from the composed display_name. The full pinyin
                    // spelling and the spaceless head characters are each mapped to keypad digits.
                    // The userid entry and every phone entry share these keys, so T9 search can
                    // match any of them.
                    String spellAll = PinYinUtils.getPinYin(info.display_name);
                    String t9All = SearchUtils.charToT9(spellAll);
                    
                    String spellFirst = PinYinUtils.getPinYinHeadChar(info.display_name, true);
                    spellFirst = TextUtils.isEmpty(spellFirst) ? "" : spellFirst.replace(" ", "");
                    String t9First = SearchUtils.charToT9(spellFirst); 
                    
                    // Every user gets exactly one "userid" entry, with contact_type 0, even when
                    // userid is empty. It sits after the emails and before the phones in
                    // contact_info_list.
                    CompanyUserInfo userId = new CompanyUserInfo();
                    userId.contact_id = info.contact_id;
                    userId.contact_type = 0;
                    userId.label = "userid";
                    userId.content = info.contact_easiio_id;
                    userId.name = info.display_name;
                    userId.head_image = info.head_image;
                    userId.t9_all = t9All;
                    userId.t9_first = t9First;
                    infolist.add(userId);
                    
                    // Phone entries use contact_type 0 and the same empty/"null" filter as emails,
                    // and they copy the user's name, image and T9 keys. A label exactly equal to
                    // "ext" also sets the user's ext, and if several entries match, the last one
                    // wins.
                    if(jcinfo.has(JSON.PHONE)) {
                        try {
                            JSONArray phoneJA = jcinfo.getJSONArray(JSON.PHONE);
                            if(phoneJA != null && phoneJA.length() > 0) {
                                for(int j = 0; j < phoneJA.length(); j++) {
                                    JSONObject obj = phoneJA.getJSONObject(j);
                                    CompanyUserInfo contactinfo = new CompanyUserInfo();
                                    contactinfo.contact_id = info.contact_id;
                                    contactinfo.contact_type = 0;
                                    contactinfo.label = obj.has(JSON.PHONELABEL) ? obj.getString(JSON.PHONELABEL) : "";
                                    contactinfo.content = obj.has(JSON.PHONENUMBER) ? obj.getString(JSON.PHONENUMBER) : "";
                                    if(!TextUtils.isEmpty(contactinfo.content) && !contactinfo.content.equals("null")) {
                                        
                                        contactinfo.name = info.display_name;
                                        contactinfo.head_image = info.head_image;
                                        contactinfo.t9_all = t9All;
                                        contactinfo.t9_first = t9First;
                                        
                                        infolist.add(contactinfo);
                                        //set contact ext
                                        if(contactinfo.label.equals("ext"))
                                            info.ext = contactinfo.content;
                                    }
                                }
                            }
                        }catch(Exception e){
                            MarketLog.e(TAG, "parseCompanyUserJSONAndSave Parse phone failed, e : " + e.getLocalizedMessage());
                        }
                    }
                    
                    info.contact_info_list = infolist;
                    
                    list.add(info);
                }
            }
            //group
            if(groupJA != null && groupJA.length() > 0) {
                for(int i = 0; i < groupJA.length(); i++) {
                    JSONObject jobj = groupJA.getJSONObject(i);
                    if(jobj == null)
                        continue;
                    
                    CompanyUser info = new CompanyUser();
                    info.contact_type = 1;
                    info.contact_id = jobj.has(JSON.ID) ? jobj.getInt(JSON.ID) : -1;
                    info.parent_id = jobj.has(JSON.PARENT_GROUP_ID) ? jobj.getInt(JSON.PARENT_GROUP_ID) : -1;
                    info.admin_id = jobj.has(JSON.ADMIN_ID) ? jobj.getInt(JSON.ADMIN_ID) : -1;
                    info.weight = jobj.has(JSON.WEIGHT) ? jobj.getInt(JSON.WEIGHT) : 200;
                    info.first_name = jobj.getString(JSON.NAME);
                    info.display_name = info.first_name;
                    info.description = jobj.has(JSON.DESCRIPTION) ? jobj.getString(JSON.DESCRIPTION) : "";
                    info.group_ext = jobj.has(JSON.EXT) ? jobj.getString(JSON.EXT) : "";
                    info.group_phone = jobj.has(JSON.PHONE_L) ? jobj.getString(JSON.PHONE_L) : "";
                    info.head_image = jobj.has(JSON.HEAD_IMAGE2) ? jobj.getString(JSON.HEAD_IMAGE2) : "";
                    
                    list.add(info);
                }
            }
            
            //connection
            List<CompanyConnection> connectionInfoList = new ArrayList<CompanyConnection>();
            // Connection ids are read as strings and converted with Integer.valueOf, so both
            // numeric and string-typed ids are accepted. A conversion failure is swallowed and the
            // entry is still added to the list.
            if(connectionJA != null && connectionJA.length() > 0) {
                for(int i = 0; i < connectionJA.length(); i++) {
                    JSONObject jobj = connectionJA.getJSONObject(i);
                    CompanyConnection connectionInfo = new CompanyConnection();
                    try{
                        connectionInfo.contact_id = jobj.has(JSON.USER_ID) ? Integer.valueOf(jobj.getString(JSON.USER_ID)) : -1;
                        connectionInfo.group_id = jobj.has(JSON.GROUP_ID) ? Integer.valueOf(jobj.getString(JSON.GROUP_ID)) : -1;
                    }catch(Exception e) {}
                    
                    connectionInfoList.add(connectionInfo);
                }
            }
            
            //Device
            if(devicesJA != null && devicesJA.length() > 0) {
                for(int i = 0; i < devicesJA.length(); i++) {
                    JSONObject jobj = devicesJA.getJSONObject(i);
                    if(jobj == null)
                        continue;
                    
                    CompanyUser info = new CompanyUser();
                    info.contact_type = 2;
                    try {
                        info.contact_id = Integer.valueOf(jobj.getString(JSON.ID));
                    }catch(Exception e) {
                        info.contact_id = -1;
                    }
                    info.first_name = jobj.has(JSON.NAME) ? jobj.getString(JSON.NAME) : "";
                    info.display_name = info.first_name;
                    info.contact_easiio_id = jobj.has(JSON.EASIIO_ID) ? jobj.getString(JSON.EASIIO_ID) : "";
                    info.head_image = jobj.has(JSON.HEADIMAGE) ? jobj.getString(JSON.HEADIMAGE) : "";
                    try {
                        info.device_status = Integer.valueOf(jobj.getString(JSON.DEVICE_STATUS));
                    }catch(Exception e) {
                        info.device_status = -1;
                    }
                    info.device_name = jobj.has(JSON.DEVICE_NAME) ? jobj.getString(JSON.DEVICE_NAME) : "";
                    list.add(info);
                }
            }
            
            // Reached only if nothing above threw. The DAO receives users, groups and devices
            // together in one list, told apart only by contact_type, together with the link list.
            CompanyDAO.saveCompanyUser(context, list, connectionInfoList);
        }catch(Exception e) {
            MarketLog.e(TAG, "parseCompanyUserJSONAndSave failed , e : " + e.toString());
            timestamp = null;
        }
        
        return timestamp;
    }
    
    /**
     * Description: update status of easiio users
     *
     **/
    public static void parseCompanyContactStatusAndSave(Context context, String response) {
        MarketLog.d(TAG, "parseCompanyContactStatusAndSave...");
        try {
            JSONObject responseObj = new JSONObject(response);
            JSONObject jsonObj = responseObj.getJSONObject(JSON.RESPONSE);
            String status = jsonObj.getString(JSON.STATUS);
            if(status.equals("ok")) {
                List<CompanyUserStatus> list = new ArrayList<CompanyUserStatus>();
                //Company User status
                JSONArray jsonArray = jsonObj.getJSONArray(JSON.ENDPOINTS);
                if(jsonArray != null && jsonArray.length() > 0) {
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobj = jsonArray.getJSONObject(i);
                        if(jobj==null)continue;
                        String easiioid = jobj.has(JSON.EASIIO_ID) ? jobj.getString(JSON.EASIIO_ID) : "";
                        int endpointStatus = jobj.has(JSON.STATUS) ? jobj.getInt(JSON.STATUS) : 0;
                        CompanyUserStatus info = new CompanyUserStatus(easiioid, endpointStatus);
                        list.add(info);
                    }
                }
                CompanyUserStatus.updateCompanyUserStatusMap(list);
            }
        }catch(Exception e) {
            MarketLog.e(TAG, "parseCompanyContactStatusAndSave failed , e : " + e.toString());
        }
    }

    /**
     * Description: 0-offline, 1-mobile online, 2-hard phone online, 3-hard phone and mobile online
     *
     **/
    public static int getCompanyContactStatusImgRes(int status) {
        int ret = R.drawable.icon_offline;
        switch (status) {
            case 1:
                ret = R.drawable.icon_mobile_online;
                break;
            case 2:
                ret = R.drawable.icon_hardphone_online;
                break;
            case 3:
                ret = R.drawable.icon_mobile_online;
                break;
            case 0:
            default:
                break;
        }
        return ret;
    }

    /**
     * Same code scheme as the icon mapping, but 3 has its own all_online string. Anything outside
     * 1–3 maps to offline.
     */
    public static int getCompanyContactStatusStrRes(int status) {
        int ret = R.string.offline;
        switch (status) {
            case 1:
                ret = R.string.mobile_online;
                break;
            case 2:
                ret = R.string.hardphone_online;
                break;
            case 3:
                ret = R.string.all_online;
                break;
            case 0:
            default:
                break;
        }
        return ret;
    }
    
    /**
     * Returns dark gray for every status; the argument is not read.
     */
    public static int getCompanyContactStatusColorRes(int contactStatus) {
        return android.graphics.Color.DKGRAY;
    }
    
    /**
     * Groups (type 1) return dark gray directly, users (type 0) go through the single-argument
     * overload, which also yields dark gray, and any other type, such as devices (2), gets light
     * gray.
     */
    public static int getCompanyContactStatusColorRes(int contactStatus, int contactType) {
        if(contactType == 1) {
            return android.graphics.Color.DKGRAY;
        }else if(contactType == 0) {
            return getCompanyContactStatusColorRes(contactStatus);
        }
        
        return android.graphics.Color.LTGRAY;
    }


    /**
     * Online means code 1, 2 or 3. Zero, negatives and unknown codes count as offline.
     */
    public static boolean isCompanyOnline(int status) {
        switch (status) {
            case 1:
            case 2:
            case 3:
                return true;
            case 0:
            default:
                return false;
        }
    }
    
    /**
     * Unlike the other parsers, this one reads keys straight from the top-level object, with no
     * "response" wrapper. Missing keys become "", and null is returned only when the text is not a
     * JSON object or a read throws.
     */
    public static CompanyBean getCompanyByJson(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            CompanyBean bean = new CompanyBean();
            bean.id = obj.has(JSON.ID) ? obj.getString(JSON.ID) : "";
            bean.name = obj.has(JSON.NAME) ? obj.getString(JSON.NAME) : "";
            bean.description = obj.has(JSON.DESCRIPTION) ? obj.getString(JSON.DESCRIPTION) : "";
            bean.phone = obj.has(JSON.PHONE_L) ? obj.getString(JSON.PHONE_L) : "";
            bean.fax = obj.has(JSON.FAX) ? obj.getString(JSON.FAX) : "";
            bean.conference = obj.has(JSON.CONFERENCE) ? obj.getString(JSON.CONFERENCE) : "";
            bean.street = obj.has(JSON.STREET) ? obj.getString(JSON.STREET) : "";
            bean.city = obj.has(JSON.CITY) ? obj.getString(JSON.CITY) : "";
            bean.province = obj.has(JSON.PROVINCE) ? obj.getString(JSON.PROVINCE) : "";
            bean.country = obj.has(JSON.COUNTRY) ? obj.getString(JSON.COUNTRY) : "";
            bean.zipcode = obj.has(JSON.ZIPCODE) ? obj.getString(JSON.ZIPCODE) : "";
            bean.org_name = obj.has(JSON.TOP_GROUP_NAME) ? obj.getString(JSON.TOP_GROUP_NAME) : "";
            return bean;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
