/*
 * Holds the app's shared keys and values: intent action names and extra keys for broadcasts and
 * activity launches, preference keys, notification ids, request and result codes, and two avatar
 * sizes in pixels. Only the two avatar sizes run code, calling DensityUtils.dp_px when the class
 * is first initialized. Every other field has a literal initializer, which makes it a compile-time
 * constant. Java copies such values into each class that reads them, so changing one here needs a
 * full rebuild, and reading one does not initialize this class.
 */
package com.belbefen.android;

import com.belbefen.android.utils.DensityUtils;

/**
 * Only static members are declared, so callers read fields through the class name. The implicit
 * public constructor is still available, though no member needs an instance.
 */
public class EasiioConstants {
	
	/**
	 * The app type values are plain ints. 0 and 1 must stay distinct so that a comparison against
	 * either one selects a single branch.
	 */
	public static final int APP_TYPE_EASIIO = 0;
	public static final int APP_TYPE_STARNET = 1;

    public static final String FILE_PROTOCOL = "file://";
    
    public static final String CRITTERCISM_USER_ID = "user_id";
    
    /**
     * A request code is matched by value when an activity result comes back. It must differ from
     * any other request code used by the same activity, or the two results cannot be told apart.
     */
    public static final int ACTIVITY_REQUEST_CODE_RINGOUT_CALL = 2014;
    
    /**
     * The three ringout results are 1, 2 and 4. None equals another, so each can be matched on its
     * own. Code that handles these results must name every value it expects.
     */
    public static final int RINGOUT_RESULT_OK = 1;
    public static final int RINGOUT_RESULT_FAIL = 2;
    public static final int RINGOUT_RESULT_FAILED = 4;
    
    /**
     * These preference keys are matched as whole strings, suffix included. Changing any character
     * makes values saved under the old key unreachable, and the check then behaves as if nothing
     * had been stored.
     */
    public static final String EASIIO_IS_FIRST_OPEN = "easiio_is_first_openV2.0.0";
    public static final String EASIIO_IS_FIRST_OPEN_AND_LOGIN = "easiio_is_first_open_loginV2.0.0";
    
    public static final String EASIIO_SHARED_PREFERENCES_CONSTANTS = "easiio_shared_preferences_constants";
    public static final String EASIIO_USE_TCP_FOR_REGISTER_PJSIP = "easiio_use_tcp_for_register_pjsip";
    
    /**
     * These strings all begin with '*' and end with '#'. Any comparison against them is exact, so
     * spacing or case must match character for character.
     */
    public static final String USE_TCP_TYPE = "*tcp#";
    public static final String INIT_DOMAINS_ID = "*7880078802#";
    public static final String SEND_LOG_ID = "*7880078801#";
    public static final String MODIFY_ECHO_TYPE = "*7880078803#";
    public static final String CHANGE_ENVIRONMENT_ID = "*7880078800#";
    public static final String EASIIO_LOGCAT_FILE_NAME = "easiio_logcat_file_name";
	
	/**
	 * Unlike the rest of the class, these two are not compile-time constants. Each is computed
	 * once, from whatever DensityUtils.dp_px returns when this class first initializes, and it
	 * then stays fixed for the life of the process. Reading either field is what triggers that
	 * initialization.
	 */
	public static final int AVATAR_WIDTH_HEIGHT = DensityUtils.dp_px(50);
	public static final int AVATAR_ROUND_LENGTH = DensityUtils.dp_px(5);


	
	
    /**
     * Custom action strings carry the package-qualified prefix so that they do not clash with
     * actions defined by other apps. A sender and a receiver must use the identical full string
     * for a broadcast to reach its receiver.
     */
    public final static String ACTION_NETWORK_STATE_CHANGED = "com.belbefen.android.action.ACTION_NETWORK_STATE_CHANGED";
    public final static String ACTION_ACTIVITY_FINISH = "com.belbefen.android.action.ACTION_ACTIVITY_FINISH";
    
	public final static String ACTION_CHECK_INVITE = "com.belbefen.android.action.ACTION_CHECK_INVITE";
	public final static String ACTION_REMOVE_ORG = "com.belbefen.android.action.ACTION_REMOVE_ORG";
	public final static String ACTION_HANDUP = "com.belbefen.android.action.ACTION_HANDUP";
    public final static String ACTION_RESTART_LOG = "com.belbefen.android.action.ACTION_RESTART_LOG";
    public final static String ACTION_RELOGIN_TO_FINISH = "com.belbefen.android.action.ACTION_RELOGIN_TO_FINISH";

	public final static String ACTION_VOIP_MISSED_INCOMING_CALL = "com.belbefen.android.action.ACTION_VOIP_MISSED_INCOMING_CALL";
	public final static String ACTION_VOIP_START_INCOMING_CALL = "com.belbefen.android.action.ACTION_VOIP_START_INCOMING_CALL";
	public final static String ACTION_VOIP_STOP_INCOMING_CALL = "com.belbefen.android.action.ACTION_VOIP_STOP_INCOMING_CALL";

	public final static String ACTION_VOIP_CALL_CHANGED = "com.belbefen.android.action.ACTION_VOIP_CALL_CHANGED";
	public final static String ACTION_VOIP_CALLS_SETTING_CHANGE = "com.belbefen.android.action.ACTION_VOIP_CALLS_SETTING_CHANGE";
    
    public final static String ACTION_COMPLETE_LOGOUT = "com.belbefen.android.action.ACTION_COMPLETE_LOGOUT";
    public final static String ACTION_COMPLETE_RELOGIN = "com.belbefen.android.action.ACTION_COMPLETE_RELOGIN";
	
	public final static String ACTION_UPDATE_GROUP_CHATS_LIST = "com.belbefen.android.action.ACTION_UPDATE_GROUP_CHATS_LIST";
	public final static String ACTION_UPDATE_FRIENDS_CONTACTS = "com.belbefen.android.action.ACTION_UPDATE_FRIENDS_CONTACTS";
	
	/**
	 * The field name and its string value are spelled differently. Receivers match on the value,
	 * so renaming the field leaves matching unchanged, while editing the value breaks it.
	 */
	public final static String ACTION_THRID_APP_CALL = "com.belbefen.android.action.ACTION_THIRD_APP_CALL";
	public final static String ACTION_UPDATE_HISTORY_LIST = "com.belbefen.android.action.ACTION_UPDATE_HISTORY_LIST";

	/**
	 * These two values are platform-defined action strings rather than app-defined ones. They must
	 * match the Android framework's spelling exactly, so they cannot take the app prefix.
	 */
	public final static String ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE";
	public final static String ACTION_NEW_OUTGOING_CALL = "android.intent.action.NEW_OUTGOING_CALL";
	public final static String ACTION_NEW_VOICE_MAIL = "com.belbefen.android.action.ACTION_NEW_VOICE_MAIL";
	public final static String ACTION_NEW_IMS_SHARE = "com.belbefen.android.action.ACTION_NEW_IMS_SHARE";
    public final static String ACTION_SELECT_CONTACT = "com.belbefen.android.action.ACTION_SELECT_CONTACT";
	public final static String ACTION_COMPLETE_SYNC_USER_INFO = "com.belbefen.android.action.ACTION_COMPLETE_SYNC_USER_INFO";
	public final static String ACTION_COMPLETE_SYNC_VOICE_MAIL = "com.belbefen.android.action.ACTION_COMPLETE_SYNC_VOICE_MAIL";

	public final static String ACTION_COMPLETE_SYNC_COMPANY_USER = "com.belbefen.android.action.ACTION_COMPLETE_SYNC_COMPANY_USER";
	public final static String ACTION_COMPLETE_SYNC_EASIIO_FRIENDS = "com.belbefen.android.action.ACTION_COMPLETE_SYNC_EASIIO_FRIENDS";
	public final static String ACTION_COMPLETE_GETPROVISION = "com.belbefen.android.action.ACTION_COMPLETE_GETPROVISION";
	
	public final static String ACTION_COMPLETE_LOGIN_FOR_PJSIP_SERVICE = "com.belbefen.android.action.ACTION_COMPLETE_LOGIN_FOR_PJSIP_SERVICE";
	
	public final static String ACTION_GET_NEW_MESSAGE = "com.belbefen.android.action.ACTION_GET_NEW_MESSAGE";

	
	
	
	/******************************* BroadCast Messages ********************************************/
	public final static String ACTION_UPDATE_GROUP_CHAT = "com.belbefen.android.action.ACTION_UPDATE_GROUP_CHAT";
	/**
	 * The actions below follow the same prefix rule. Each string names one kind of event, so two
	 * events sharing a string would be delivered to each other's receivers.
	 */
	public final static String ACTION_LEAVE_GROUP_CHAT = "com.belbefen.android.action.ACTION_LEAVE_GROUP_CHAT";
	public final static String ACTION_UPDATE_MESSAGES_LIST = "com.belbefen.android.action.ACTION_UPDATE_MESSAGES_LIST";
	public final static String ACTION_UPDATE_LOCAL_CONTACTS = "com.belbefen.android.action.ACTION_UPDATE_LOCAL_CONTACTS";

	public final static String ACTION_UPDATE_CONTACT_STATUS = "com.belbefen.android.action.ACTION_UPDATE_CONTACT_STATUS";
	
	public final static String ACTION_SEND_MESSAGE_COMPLETE = "com.belbefen.android.action.ACTION_SEND_MESSAGE_COMPLETE";
	
	public final static String ACTION_SELECT_CONTACT_FOR_CREATE_NEW_BIZ_CARD = "com.belbefen.android.action.ACTION_SELECT_CONTACT_FOR_CREATE_NEW_BIZ_CARD";

	public final static String ACTION_CREATE_CONFERENCE = "com.belbefen.android.action.ACTION_CREATE_CONFERENCE";
	public final static String ACTION_ACCEPT_CONFERENCE_INVITE = "com.belbefen.android.action.ACTION_ACCEPT_CONFERENCE_INVITE";
	
	public final static String ACTION_CREATE_GROUP_CHAT = "com.belbefen.android.action.ACTION_CREATE_GROUP_CHAT";
	public final static String ACTION_ACCEPT_GROUP_CHAT_INVITE = "com.belbefen.android.action.ACTION_ACCEPT_GROUP_CHAT_INVITE";
    
    public final static String ACTION_SHOW_TOAST = "com.belbefen.android.action.ACTION_SHOW_TOAST";

	/**
	 * Extra keys index values inside an Intent. A sender and its receiver must read and write
	 * through the same constant, because a mismatched key just returns nothing or a default.
	 */
	public final static String EXTRA_SHORTCUT_TYPE = "com.belbefen.android.extra.EXTRA_SHORTCUT_TYPE";
	public final static String EXTRA_SHORTCUT_ID = "com.belbefen.android.extra.EXTRA_SHORTCUT_ID";
	public final static String EXTRA_SHORTCUT_USER_ID = "com.belbefen.android.extra.EXTRA_SHORTCUT_USER_ID";
	
	public final static String EXTRA_IS_LOGOUT_BY_OTHER_DEVICE = "com.belbefen.android.extra.EXTRA_IS_LOGOUT_BY_OTHER_DEVICE";
	
	public final static String EXTRA_SELECT_CONTACT_TITLE = "com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TITLE";
	public final static String EXTRA_SELECT_CONTACT_TYPE = "com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TYPE";
	public final static String EXTRA_SELECT_NUMBER = "com.belbefen.android.extra.EXTRA_SELECT_NUMBER";
	public final static String EXTRA_SELECT_NAME = "com.belbefen.android.extra.EXTRA_SELECT_NAME";
	public final static String EXTRA_FORWARD_MESSAGE_ID = "com.belbefen.android.extra.EXTRA_FORWARD_MESSAGE_ID";
	
	public final static String EXTRA_HISTORY_CONTACT = "com.belbefen.android.extra.EXTRA_HISTORY_CONTACT";
	public final static String EXTRA_USER_LOGIN_TYPE = "com.belbefen.android.extra.EXTRA_USER_LOGIN_TYPE";
	
	/**
	 * Some extra keys omit the ".extra." path segment that most of the others use. Always use the
	 * field itself instead of rebuilding a key from the usual pattern.
	 */
	public final static String EXTRA_NOTIFICATION_TYPE = "com.belbefen.android.EXTRA_NOTIFICATION_TYPE";
	
	public final static String EXTRA_LOGIN_SHOW_DIALOG = "com.belbefen.android.EXTRA_LOGIN_SHOW_DIALOG";
	public final static String EXTRA_REMIND_RESET_PASSWORD = "com.belbefen.android.extra.EXTRA_REMIND_RESET_PASSWORD";
    public final static String EXTRA_SINGLE_SELECT_CONTACT = "com.belbefen.android.EXTRA_SINGLE_SELECT_CONTACT";
    /**
     * These two keys carry lists of contacts. If both are sent for one selection, a reader has to
     * keep entries from the two lists aligned by position.
     */
    public final static String EXTRA_SELECT_CONTACT_ID_ARRAY_LIST = "com.belbefen.android.EXTRA_SELECT_CONTACT_ID_ARRAY_LIST";
    public final static String EXTRA_SELECT_CONTACT_NUMBER_ARRAY_LIST = "com.belbefen.android.EXTRA_SELECT_CONTACT_NUMBER_ARRAY_LIST";

	public final static String EXTRA_VIEW_FILE_FROM_ID = "com.belbefen.android.EXTRA_VIEW_FILE_FROM_ID";
	public final static String EXTRA_VIEW_FILE_FROM_TYPE = "com.belbefen.android.EXTRA_VIEW_FILE_FROM_TYPE";

    public final static String EXTRA_SEND_FILES_LIST = "com.belbefen.android.EXTRA_SEND_FILES_LIST";
    public final static String EXTRA_TYPE_REBIND_CONTACT = "com.belbefen.android.EXTRA_TYPE_REBIND_CONTACT";
	public final static String EXTRA_CONTACT_PERSON_ID = "com.belbefen.android.extra.EXTRA_CONTACT_PERSON_ID";
	public final static String EXTRA_VOIP_CALL_TO_UUID = "com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_UUID";
	public final static String EXTRA_VOIP_CALL_DOMAIN = "com.belbefen.android.extra.EXTRA_VOIP_CALL_DOMAIN";
	public final static String EXTRA_VOIP_CALL_TO_NUMBER = "com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NUMBER";
	public final static String EXTRA_VOIP_CALL_TO_NAME = "com.belbefen.android.extra.EXTRA_VOIP_CALL_TO_NAME";
	public final static String EXTRA_VOIP_HAS_VIDEO = "com.belbefen.android.extra.EXTRA_VOIP_HAS_VIDEO";
	public final static String EXTRA_VOIP_WITH_HEADER = "com.belbefen.android.extra.EXTRA_VOIP_WITH_HEADER";
	/**
	 * A separate key from the individual call-to fields above it, so an incoming-call payload and
	 * an outgoing-call target do not overwrite each other in the same Intent.
	 */
	public final static String EXTRA_VOIP_INCOMING_CALL_INFO = "com.belbefen.android.extra.EXTRA_VOIP_INCOMING_CALL_INFO";
	
	public final static String EXTRA_VOIP_CALL_COUNT = "com.belbefen.android.extra.EXTRA_VOIP_CALL_COUNT";

    public final static String EXTRA_SEND_MESSAGE_LOCAL_MSG_ID = "com.belbefen.android.extra.EXTRA_SEND_MESSAGE_LOCAL_MSG_ID";

	public final static String EXTRA_TOAST_CONTENT = "com.belbefen.android.extra.EXTRA_TOAST_CONTENT";

	public final static String EXTRA_RW40_DEVICE = "com.belbefen.android.extra.EXTRA_RW40_DEVICE";
	public final static String EXTRA_RW40_BIND_FLAG = "com.belbefen.android.extra.EXTRA_RW40_BIND_FLAG";
	public final static String EXTRA_RW40_USER_ID = "com.belbefen.android.extra.EXTRA_RW40_USER_ID";
	public final static String EXTRA_RW40_BIND_UUID = "com.belbefen.android.extra.EXTRA_RW40_BIND_UUID";
	public final static String EXTRA_RW40_BIND_RESULT = "com.belbefen.android.extra.EXTRA_RW40_BIND_RESULT";

	public final static String EXTRA_MESSAGE_IMAGE_NAME = "com.belbefen.android.extra.EXTRA_MESSAGE_IMAGE_NAME";
	public final static String EXTRA_GET_NEW_MESSAGE_OPPOSITE_USER_ID = "com.belbefen.android.extra.EXTRA_GET_NEW_MESSAGE_OPPOSITE_USER_ID";
	public final static String EXTRA_MESSAGE_OPPOSITE_USER_ID = "com.belbefen.android.extra.EXTRA_MESSAGE_OPPOSITE_USER_ID";
    public final static String EXTRA_PUSH_MESSAGE_ID = "com.belbefen.android.extra.EXTRA_PUSH_MESSAGE_ID";

	public final static String EXTRA_DOWNLOAD_NEW_APP_URL = "com.belbefen.android.EXTRA_DOWNLOAD_NEW_APP_URL";
	
	public final static String EXTRA_USER_INFO_NAME = "com.belbefen.android.extra.EXTRA_USER_INFO_NAME";
	public final static String EXTRA_USER_INFO_PASSWORD = "com.belbefen.android.extra.EXTRA_USER_INFO_PASSWORD";
	public final static String EXTRA_MESSAGE_PDF_URL = "com.belbefen.android.extra.EXTRA_MESSAGE_PDF_URL";
	
	public final static String EXTRA_CONTACTS_SCREEN_TYPE = "com.belbefen.android.EXTRA_CONTACTS_SCREEN_TYPE";
	public final static String EXTRA_CONFERENCE_CHAT_GROUP_ID = "com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID";
	public final static String EXTRA_CONTACTS_GROUP_ID = "com.belbefen.android.EXTRA_CONTACTS_GROUP_ID";
	
	public final static String EXTRA_CREATE_CONF_GROUP_ID = "com.belbefen.android.EXTRA_CREATE_CONF_GROUP_ID";
	public final static String EXTRA_CREATE_CONF_CONTACT = "com.belbefen.android.EXTRA_CREATE_CONF_CONTACT";
	public final static String EXTRA_IS_EDIT_CONFERENCE_GROUP_ID = "com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE_GROUP_ID";
	public final static String EXTRA_IS_EDIT_CONFERENCE = "com.belbefen.android.EXTRA_IS_EDIT_CONFERENCE";
	public final static String EXTRA_CONFERENCE_INVITE_CONFERENCE_JSON_STR = "com.belbefen.android.EXTRA_CONFERENCE_INVITE_CONFERENCE_JSON_STR";
	public final static String EXTRA_IMS_SHARE_DISPLAY_NAME = "com.belbefen.android.extra.EXTRA_IMS_SHARE_DISPLAY_NAME";
	public final static String EXTRA_VOICE_MAIL_ID = "com.belbefen.android.EXTRA_VOICE_MAIL_ID";

	public final static String EXTRA_IS_EASIIO_CONTACT = "com.belbefen.android.extra.EXTRA_IS_EASIIO_CONTACT";

	public final static String EXTRA_LOGIN_COMPLETE_STATUS = "com.belbefen.android.extra.EXTRA_LOGIN_COMPLETE_STATUS";
    public final static String EXTRA_IS_FORGOT_PASSWORD = "com.belbefen.android.EXTRA_IS_FORGOT_PASSWORD";
	public final static String EXTRA_CONTACT_INFO_TYPE = "com.belbefen.android.extra.EXTRA_CONTACT_INFO_TYPE";
	
	public final static String EXTRA_EASIIO_FRIENDS_EASIIO_ID = "com.belbefen.android.EXTRA_EASIIO_FRIENDS_EASIIO_ID";

	public final static String EXTRA_CREATE_NEW_BIZ_CARD_CONTACT_ID = "com.belbefen.android.EXTRA_CREATE_NEW_BIZ_CARD_CONTACT_ID";
	
	public final static String EXTRA_THIRD_APP_CALL_NUMBER = "com.belbefen.android.extra.EXTRA_THIRD_APP_CALL_NUMBER";
	
	
	
	
    
	/**
	 * Android's NotificationManager replaces a posted notification that has the same id, so these
	 * ids must stay distinct. The gaps between 1, 20, 30 and 40 leave room, but any new id must
	 * avoid every existing one.
	 */
	public final static int NOTIFICATION_ID_CALL_UPDATE = 1;

	public final static int NOTIFICATION_ID_UNREAD_MESSAGES = 20;

	public final static int NOTIFICATION_ID_MISSED_CALL = 30;
    
	public final static int NOTIFICATION_ID_MISSED_CONFERENCE = 40;
	
	
	/**
	 * A table name and a set of lower-case, underscore-separated field keys. Records already
	 * written under these exact strings are found only while the strings stay unchanged.
	 */
	public final static String PARSE_REPLY_TABLE_NAME = "Reply";

	public final static String PARSE_REPLY_CONTACT = "reply_contact";
	public final static String PARSE_REPLY_CONTENT = "reply_content";
	public final static String PARSE_REPLY_TIME = "reply_time";
	public final static String PARSE_CURRENT_CALLER_ID = "current_caller_id";
	public final static String PARSE_USER_NAME = "user_name";
	public final static String PARSE_ANDROID_LEVEL = "android_level";
	public final static String PARSE_ANDROID_VERSION = "android_version";
	/**
	 * The last key in the group. Adding a field here without matching it on the reading side
	 * leaves that field written but never read.
	 */
	public final static String PARSE_DEVICE = "device";
}
