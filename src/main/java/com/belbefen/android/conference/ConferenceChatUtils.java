/*
 * Parses the JSON text of a conference notification into a ConferenceNotifyBean. The four fields
 * are all required and read with getString. Any parse or number failure is logged and turned into
 * a null return, so callers only need to check for null.
 */
package com.belbefen.android.conference;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.utils.NumberHelper;

import org.json.JSONObject;

public class ConferenceChatUtils {
    private static final String TAG = "[EASIIO]ConferenceChatUtils";

    public static final String JSON_CONFERENCE = "conference";
    public static final String JSON_NAME = "name";
    public static final String JSON_DISPLAYNAME = "displayname";
    public static final String JSON_SERVERNAME = "servername";
    public static final String JSON_HOST = "host";
    public static final String JSON_HOST_ACCESS = "host_access";
    public static final String JSON_GUEST_ACCESS = "guest_access";
    public static final String JSON_GROUP = "group";
    public static final String JSON_HOSTUSERID = "hostuserid";
    public static final String JSON_DIALIN_NUMBER = "dialin_number";
    public static final String JSON_PHONE = "phone";

    public static final String JSON_NOTIFY_CONFNAME = "confname";
    public static final String JSON_NOTIFY_MEMBER = "member";
    public static final String JSON_NOTIFY_NAME = "name";
    public static final String JSON_NOTIFY_VALUE = "value";

    /**
     * Returns a filled bean, or null when the text is not valid JSON or lacks confname, member,
     * name or value; the bean created before parsing is thrown away on failure.
     */
    public static ConferenceNotifyBean readConferenceNotifyByJSON(String in_jsonstr) {
        ConferenceNotifyBean cn = null;

        try {
            cn = new ConferenceNotifyBean();

            JSONObject jo = new JSONObject(in_jsonstr);

            cn.confname = jo.getString(JSON_NOTIFY_CONFNAME);

            // The member id arrives as a string and must still parse as a long after
            // NumberHelper.formatNumber, otherwise Long.valueOf throws and the whole result is
            // null.
            cn.member = Long.valueOf(NumberHelper.formatNumber(jo.getString(JSON_NOTIFY_MEMBER)));

            cn.name = jo.getString(JSON_NOTIFY_NAME);

            cn.value = jo.getString(JSON_NOTIFY_VALUE);
        } catch (Exception e) {
            MarketLog.e(TAG, "readConferenceNotifyByJSON failed, e : " + e.toString());
            cn = null;
        }

        return cn;
    }
}
