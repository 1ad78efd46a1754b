/*
 * Holds the fixed values used when talking to the server API: integer tags that tell one request
 * from another, operating-system codes, per-feature string keys used as request parameter names,
 * and conference action words. Everything is a compile-time constant inside a nested static class,
 * so callers write APIConstants.GROUP.NAME, and nothing here holds state or needs initialising.
 * Several groups repeat the same key strings, such as easiio_id and org_id, as separate constants.
 */
package com.belbefen.android.api;

/**
 * EasiioPBX服务器API常用参数
 *
 */
public class APIConstants {
	
	/**
	 * 操作系统类型
	 */
	public static class OS_TYPE {
		/**
		 * Values for the os_type key declared in CUSTOM_PARAM.
		 */
		public static final int TYPE_IOS = 0;
		public static final int TYPE_ANDROID = 1;
	}
	
	/**
	 * request tag	
	 */
	public static final class REQUES_TAG{
		/**
		 * No two tags in this class share a value, so a tag alone tells requests apart, and any
		 * new tag must take an unused number. The numbers fall in feature ranges: 10xxx account,
		 * contacts, voicemail and offline messages; 20xxx conference; 30000 domain sync; 40xxx
		 * password and verify code; 50000 SIP status; 60000 server files; 70000 feedback; 80xxx
		 * organisation, push token, forwarding, blacklist, speed dial, DND, binding and IMS share;
		 * 90xxx provisioning and codecs.
		 */
		public static final int USER_INFO_TAG2			= 10023;		//获取用户信息tag2
		public static final int NEW_LOGIN_TAG			= 10014;		//用户登录
		public static final int RESET_PASSWORD_BY_VERIFY_CODE_TAG		= 40001;		//验证验证码和手机号更改密码
		public static final int GET_COMPANY_USER_INFO_TAG	= 10015;		//获取公司成员信息
		public static final int GET_COMPANY_CONTACTS_UPDATE_TIME_TAG 	= 10016; 		//获取公司通讯录更新时间标记
		public static final int ADD_COMPANY_CONTACTS_FRIEND_TAG			= 10017;		//添加公司通讯录好友
		public static final int DELETE_COMPANY_CONTACTS_FRIEND_TAG		= 10018;		//删除公司通讯录好友
		public static final int GET_COMPANY_CONTACTS_FRIEND_TAG			= 10019;		//获取公司通讯录好友
		public static final int SIGNUP_GET_VERIFY_CODE_TAG	= 10020;		//注册：获取验证码
		public static final int SIGNUP_REGISTER_TAG			= 10021;		//注册
		public static final int SEARCH_FRIENDS_TAG				= 10022;		//搜索好友
		public static final int GET_USER_SIP_STATUS_TAG 		= 50000;		//获取sip服务器注册状态
		public static final int RESET_PASSWORD_TAG				= 40000;
		public static final int GET_SERVER_FILES_TAG			= 60000;
		public static final int SAVE_SUGGESTION_TAG				= 70000;
		public static final int ORG_INVITE_MEMBER_TAG			= 80000;
		public static final int ORG_REMOVE_MEMBER_TAG			= 80001;
		public static final int ORG_CHECK_INVITE_TAG			= 80002;
		public static final int ORG_ACCEPT_INVITE_TAG			= 80003;
		public static final int PUSH_TOKEN_INTO_REDIS_TAG		= 80020;
		public static final int DELETE_TOKEN_FROM_REDIS_TAG		= 80021;
		public static final int FORWARD_OFFLINE_TAG				= 80030;
		/**
		 * In the 80xxx range each feature takes its own block of ten, with add, remove, get and
		 * update as consecutive values. For example, blacklist uses 80040 to 80042 and speed dial
		 * uses 80050 to 80053.
		 */
		public static final int BLACKLIST_ADD_TAG				= 80040;
		public static final int BLACKLIST_REMOVE_TAG			= 80041;
		public static final int BLACKLIST_GET_TAG				= 80042;
		public static final int SPEED_DIAL_ADD_TAG				= 80050;
		public static final int SPEED_DIAL_REMOVE_TAG			= 80051;
		public static final int SPEED_DIAL_UPDATE_TAG			= 80052;
		public static final int SPEED_DIAL_GET_TAG				= 80053;
		public static final int DND_UPDATE_TAG					= 80060;
		public static final int BIND_SVP3300_TAG				= 80070;
		public static final int UNBIND_SVP3300_TAG				= 80071;
		public static final int IMS_SHARE_SHARE_TAG				= 80010;
		public static final int IMS_SHARE_GET_TAG				= 80011;
		public static final int IMS_SHARE_DELETE_TAG			= 80012;
		public static final int NEW_GET_PROVISION_TAG			= 90001;
		public static final int NEW_GET_SIPCODEC_TAG			= 90002;
		/**
		 * USER_INFO_TAG (10006) and USER_INFO_TAG2 (10023) are separate values, so the two
		 * user-info requests stay distinguishable.
		 */
		public static final int USER_INFO_TAG					= 10006;
		public static final int COMPANY_SYNC_TAG				= 10005;
		public static final int COMPANY_SYNC_STATUS_TAG			= 10007;
		public static final int SYNC_DOMAINS_TAG 				= 30000;
		public static final int SEND_VERIFY_CODE_TAG			= 40002;
		public static final int GET_OFFLINE_MESSAGE_TAG			= 10008;		//获取离线消息
		public static final int MAKE_CALL_WITH_ALLPHONE_TAG		= 10009;		//使用所有分机拨打电话
		public static final int GET_PBX_APP_UPDATES_TAG			= 10010;		//获取pbx app的更新
		public static final int GET_VOICE_MAIL_TAG				= 10011;		//获取VoiceMail列表
		public static final int DELETE_VOICE_MAIL_TAG			= 10012;		//删除VoiceMail列表
		public static final int READ_VOICE_MAIL_TAG				= 10013;		//阅读VoiceMail列表
		public static final int CONFERENCE_GET_PROVISION_TAG	= 20000;
		public static final int CONFERENCE_CREATE_NEW_TAG		= 20001;
		public static final int CONFERENCE_UPDATE_TAG			= 20002;
		public static final int CONFERENCE_DELETE_TAG			= 20003;
		public static final int CONFERENCE_ADD_NEW_MEMBER_TAG	= 20004;
		public static final int CONFERENCE_UPDATE_MEMBER_TAG	= 20005;
		public static final int CONFERENCE_DELETE_MEMBER_TAG	= 20006;
		public static final int CONFERENCE_SYNC_TAG				= 20007;
		/**
		 * This constant lacks the _TAG suffix but is still a request tag in the conference range.
		 */
		public static final int CONFERENCE_SEND_MSG_TO_GROUP	= 20008;
		public static final int ADD_CONF_MEMBER_IN_CONF_TAG		= 20009;
		public static final int DO_ACTION_IN_CONF_TAG			= 20010;
		public static final int GET_CONFERENCE_DETAIL_TAG		= 20011;
		public static final int DELETE_CONFERENCE_MEMBER_TAG	= 20012;
		public static final int DELETE_CONFERENCE_TAG			= 20013;
		/**
		 * Conference tags run without gaps from 20000 to 20015.
		 */
		public static final int CONFERENCE_ADD_NEW_MEMBERS_TAG 	= 20014;
		public static final int CONFERENCE_DELETE_MEMBERS_TAG	= 20015;
	}
	
	
	/**
	 * 用户自定义参数
	 */
	public static class CUSTOM_PARAM {
		/**
		 * These strings are the parameter names put on the wire. Editing a value changes what the
		 * server receives, not just the Java name.
		 */
		public static final String EASIIO_ID		= "easiio_id";
		public static final String USER_ID			= "user_id";
		/**
		 * username here differs from user_name in SAVE_SUGGESTION_PARAMS; each request should take
		 * its key from its own group.
		 */
		public static final String USER_NAME		= "username";
		public static final String ORG_ID			= "org_id";
		public static final String FLAG				= "flag";		// 标识变量
		public static final String OS_TYPE			= "os_type";
		public static final String PHONE_MAC		= "phone_mac";
		public static final String REGISTRATION_ID	= "registration_id";
	}
	
	/**
	 * 分享通话参数
	 */
	public static class IMS_SHARE_PARAM {
		/**
		 * Same strings as the matching CUSTOM_PARAM keys, but declared separately, so changing one
		 * group leaves the other as it is.
		 */
		public static final String ORG_ID			= "org_id";
		public static final String EASIIO_ID		= "easiio_id";
		public static final String MOBILE_NUMBER	= "mobile_number";
		public static final String USER_SHARED		= "user_shared";
		
	}
	
	/**
	 * 设置相关参数
	 */
	public static class SETTINGS_PARAM {
		public static final String PHONE_NUMBERS			= "phone_numbers";
		public static final String NUMBERS_CALL_NUMBERS		= "numbers_call_numbers";
		/**
		 * call_number is also the field read from each speed_dial entry in the user-info reply,
		 * while that reply carries the short number under number rather than short_number.
		 */
		public static final String CALL_NUMBER				= "call_number";
		public static final String SHORT_NUMBER				= "short_number";
	}
	
	/**
	 * 联系人操作相关参数
	 */
	public static class COMPANY_CONTACTS_PARAMS {
		public static final String EASIIO_ID				= "easiio_id";
		public static final String FRIEND_EASIIO_ID			= "friend_easiio_id";
		public static final String FRIEND_NAME				= "friend_name";
	}
	
	/**
	 * 组织/家庭成员列表操作相关参数
	 *
	 */
	public static class ORG_MEMBER_PARAM {
		public static final String EASIIO_ID		= "easiio_id";
		public static final String MEMBER_EASIIO_ID	= "member_easiio_id";
		public static final String MOBILE_NUMBER	= "mobile_number";
		public static final String INVITE_ID		= "invite_id";
		public static final String FLAG				= "flag";
	}
	
	/**
	 * 搜索好友参数
	 */
	public static class SEARCH_FRIENDS_PARAM {
		public static final String EASIIO_ID		= "easiio_id";
		public static final String ORG_ID			= "org_id";
		public static final String NUMBERS			= "numbers";
	}
	
	/**
	 * 注册
	 */
	public static class SIGNUP_PARAMS {
		 // phone
		public static final String PHONE_NUMBER		= "phone";	
		// verify code
		public static final String VERIFY_CODE		= "verify_code";	
		// last name
		public static final String LAST_NAME		= "lastname";	
		// first name
		public static final String FIRST_NAME		= "firstname";	
		// password
		public static final String PASSWORD			= "password";	
		// password repeat
		public static final String REPEAT_PASSWORD	= "password_repeat";
	}
	
	/**
	 * 用户反馈相关参数
	 */
	public static class SAVE_SUGGESTION_PARAMS {
		public static final String EASIIO_ID						= "easiio_id";
		public static final String USER_NAME						= "user_name";
		public static final String DEVICE_INFO						= "device_info";
		public static final String ORG_ID							= "org_id";
		public static final String CONTACT							= "contact";
		public static final String APP_VERSION						= "app_version";
		public static final String APP_BRAND						= "app_brand";
		public static final String CONTENT							= "content";
	}
	
	/**
	 * 重设密码
	 */
	public static class RESET_PASSWORD_PARAMS {
		/**
		 * Unlike every other group in this class, the easiio id key here is easiioid, with no
		 * underscore.
		 */
		public static final String EASIIO_ID					= "easiioid";
		public static final String PHONE						= "phone";
		public static final String OLD_PASS						= "oldpass";
		public static final String NEW_PASS						= "newpass";
		public static final String VERIFY_CODE					= "verify_code";
	}
	
	/**
	 * 会议参数
	 */
	public static final class CONFERENCE_API_PARAMS{
		/**
		 * easiio_id and password repeat strings that other groups also declare.
		 */
		public static final String EASIIO_ID			= "easiio_id";
		public static final String CONF_ID				= "conf_id";
		public static final String RECURRING			= "recurring";

		public static final String HOST_ACCESS			= "host_access";
		public static final String GUEST_ACCESS			= "guest_access";
	
		public static final String TYPE					= "type";
		public static final String ACTION				= "action";
		public static final String DATA					= "data";
		public static final String MESSAGE				= "message";
		public static final String DISPLAY_NAME			= "display_name";
		public static final String PHONE_NUMBER			= "phone_number";
		public static final String EMAIL				= "email";
		public static final String IS_GROUP_CHAT		= "is_group_chat";
		public static final String GROUP_UUID			= "group_uuid";
		public static final String CONF_NAME			= "conf_name";
		public static final String SERVER_CONF_NAME		= "server_conf_name";
		public static final String DIALIN_NUMBER		= "dialin_number";
		public static final String TOKEN				= "token";
		public static final String PASSWORD				= "password";
	}
	
	/**
	 * 会议请求动作参数
	 */
	public static class CONFERENCE_ACTION{
		/**
		 * Every action value is its constant's name in lower case. Apart from LOCK and UNLOCK,
		 * most verbs repeat in families by suffix (none, GUEST, LAST and ALL), and HUP appears as
		 * HUPGUEST, HUPLAST, HUP and HUPALL.
		 */
		public static final String LOCK			= "lock";
		public static final String UNLOCK		= "unlock";
		public static final String MUTE			= "mute";
		public static final String UNMUTE		= "unmute";
		public static final String TMUTE		= "tmute";
		public static final String UNDEAF		= "undeaf";
		public static final String DEAF			= "deaf";	
		public static final String KICK			= "kick";
		
		public static final String MUTEGUEST	= "muteguest";
		public static final String UNMUTEGUEST	= "unmuteguest";
		public static final String TMUTEGUEST	= "tmuteguest";
		public static final String UNDEAFGUEST	= "undeafguest";
		public static final String DEAFGUEST	= "deafguest";
		public static final String KICKGUEST	= "kickguest";
		public static final String HUPGUEST		= "hupguest";
		
		public static final String MUTELAST		= "mutelast";
		public static final String UNMUTELAST	= "unmutelast";
		public static final String TMUTELAST	= "tmutelast";
		public static final String UNDEAFLAST	= "undeaflast";
		public static final String DEAFLAST		= "deaflast";	
		public static final String KICKLAST		= "kicklast";
		public static final String HUPLAST		= "huplast";
		
		public static final String MUTEALL		= "muteall";
		public static final String UNMUTEALL	= "unmuteall";
		public static final String TMUITEALL	= "tmuiteall";
		public static final String UNDEAFALL	= "undeafall";
		public static final String DEAFALL		= "deafall";	
		public static final String KICKALL		= "kickall";
		/**
		 * HUP is the only suffix-less hup form, and it is declared among the ALL constants rather
		 * than with LOCK and KICK.
		 */
		public static final String HUP			= "hup";
		public static final String HUPALL		= "hupall";
	}
}
