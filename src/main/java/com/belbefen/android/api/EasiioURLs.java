/*
 * Builds each endpoint address by appending a fixed name to one of three bases. staticApi uses the
 * constant Build.STATIC_API_URL. restApi and phpApi read the domain row from DomainDAO on every
 * call, so each address follows the domain stored at the moment it is requested, and nothing is
 * cached here. getCheckUpdatesUrl alone returns a complete configured address.
 */
package com.belbefen.android.api;

import com.belbefen.android.domain.DomainDAO;
import com.lanvazo.android.config.Build;

/**
 * Server addresses. The calls made before login use the fixed Build.STATIC_API_URL; the others use
 * the current user's domain row: restapi for the token-style replies, php_restapi for the ones
 * wrapped in "response".
 */
public class EasiioURLs {

	/**
	 * Plain concatenation: the name is appended as is, so the base must carry any trailing
	 * separator. For example, a base ending in "/" plus "SyncDomains" gives ".../SyncDomains".
	 */
	private static String staticApi(String name) {
		return Build.STATIC_API_URL + name;
	}

	/**
	 * Read on each call, so once the stored domain changes, the next request goes to the new host
	 * without anything being rebuilt.
	 */
	private static String restApi(String name) {
		return DomainDAO.getDomainRestapiUrl() + name;
	}

	/**
	 * The same per-call lookup on the domain's php_restapi base; CompanyAPI, CallControlAPI and
	 * ConferenceNewAPI's directory calls use this family.
	 */
	private static String phpApi(String name) {
		return DomainDAO.getDomainPhpRestapiUrl() + name;
	}

	/**
	 * The fixed-base group: signup, password reset by code and domain sync read no stored domain
	 * row.
	 */
	public static String getVerifyCodeUrl() { return staticApi("SignupGetVerifyCode"); }
	public static String getRegisterUrl() { return staticApi("SignupRegister"); }
	public static String sendResetPasswordCodeUrl() { return staticApi("SendResetPasswordCode"); }
	public static String getResetPasswordByVerifyCodeUrl() { return staticApi("ResetPasswordByVerifyCode"); }
	public static String getSyncDomainsUrl() { return staticApi("SyncDomains"); }
	/**
	 * Not built from a base: the configured address is returned whole, with no endpoint name
	 * appended.
	 */
	public static String getCheckUpdatesUrl() { return Build.APP_CHECK_VERSION_URL; }

	/**
	 * The restapi group starts here; login and provisioning are resolved against the stored domain
	 * row like every call below.
	 */
	public static String getLoginUrl() { return restApi("NewLogin"); }
	public static String getSyncProvisionUrl() { return restApi("SyncProvision"); }
	public static String getSyncSipCodecUrl() { return restApi("SyncSipCodec"); }
	public static String getOfflineMessagesUrl() { return restApi("GetOfflineMessages"); }
	/**
	 * These five are the room-control calls: ConferenceNewAPI sends them the access token from
	 * roomParams and reads their replies through errno.
	 */
	public static String getConferenceDetailWithTokenUrl() { return restApi("GetConferenceDetailWithToken"); }
	public static String getDeleteConferenceWithTokenUrl() { return restApi("DeleteConferenceWithToken"); }
	public static String getDeleteConferenceMemberWithTokenUrl() { return restApi("DeleteConferenceMemberWithToken"); }
	public static String getDoActionForConferenceUrl() { return restApi("DoActionForConference"); }
	public static String getDoActionForConferenceMemberUrl() { return restApi("DoActionForConferenceMember"); }

	/**
	 * The php_restapi group: these replies are the ones wrapped in "response", and most of the
	 * app's calls live here.
	 */
	public static String getSyncUserInfoUrl() { return phpApi("SyncUserInfo"); }
	public static String getPushTokenIntoRedisUrl() { return phpApi("PushTokenIntoRedis"); }
	public static String getDeleteTokenFromRedisUrl() { return phpApi("DeleteTokenFromRedis"); }
	public static String getSaveSuggestionUrl() { return phpApi("SaveSuggestion"); }
	public static String getOfflineForwardUrl() { return phpApi("OpenOrCloseOfflineForward"); }
	public static String getResetPasswordUrl() { return phpApi("ResetPassword"); }
	/**
	 * Backs CompanyAPI.syncCompanyUser2; the endpoint name is sent exactly as written.
	 */
	public static String getSyncCompanyUserUrl() { return phpApi("SyncCompanyUser2"); }
	public static String getSyncCompanyUserStatusUrl() { return phpApi("SyncCompanyUserStatus"); }
	public static String getCompanyUserInfoUrl() { return phpApi("GetCompanyUserInfo"); }
	public static String getAddFriendUserUrl() { return phpApi("AddNewFriendUser"); }
	public static String getDeleteFriendUserUrl() { return phpApi("DeleteFriendUser"); }
	public static String getSyncFriendUserUrl() { return phpApi("SyncCompanyFriendUser"); }
	public static String getSearchEasiioFriendsUrl() { return phpApi("SearchEasiioFriends"); }
	public static String getConferenceProvisionUrl() { return phpApi("GetConferenceProvision"); }
	public static String getCreateConferenceUrl() { return phpApi("CreateNewConference"); }
	public static String getUpdateConferenceUrl() { return phpApi("UpdateConference"); }
	public static String getDeleteConferenceUrl() { return phpApi("DeleteConference"); }
	public static String getAddConferenceMembersUrl() { return phpApi("AddConferenceMembers"); }
	public static String getDeleteConferenceMembersUrl() { return phpApi("DeleteConferenceMembers"); }
	public static String getAddSingleConferenceMemberUrl() { return phpApi("AddSingleConferenceMember"); }
	public static String getDeleteSingleConferenceMemberUrl() { return phpApi("DeleteSingleConferenceMember"); }
	/**
	 * One address backs all three syncConferenceInfoAndMember overloads.
	 */
	public static String getSyncConferenceUrl() { return phpApi("SyncConferenceInfoAndMember"); }
	public static String getSendMessageToGroupUrl() { return phpApi("SendMessageToGroup"); }
	/**
	 * Backs both CallControlAPI.makeCallWhithAllphone overloads.
	 */
	public static String getMakeCallUrl() { return phpApi("MakeCallWhithAllphone"); }
	public static String getServerFilesListUrl() { return phpApi("GetServerFilesList"); }
	public static String getShareIMSUrl() { return phpApi("ShareIMS"); }
	public static String getShareIMSMembersUrl() { return phpApi("GetShareIMSMembers"); }
	public static String getDeleteShareIMSMemberUrl() { return phpApi("DeleteShareIMSMember"); }
	public static String getSendMessageUrl() { return phpApi("SendMessage"); }
	public static String getInviteMemberUrl() { return phpApi("InviteMember"); }
	public static String getRemoveMemberUrl() { return phpApi("RemoveMember"); }
	public static String getCheckMemberInviteUrl() { return phpApi("CheckMemberInvite"); }
	public static String getAcceptInviteUrl() { return phpApi("AcceptInvite"); }
	public static String getAddBlacklistUrl() { return phpApi("AddBlacklist"); }
	public static String getRemoveBlacklistUrl() { return phpApi("RemoveBlacklist"); }
	public static String getBlacklistUrl() { return phpApi("GetBlacklist"); }
	public static String getAddSpeedDialUrl() { return phpApi("AddSpeedDial"); }
	public static String getUpdateSpeedDialUrl() { return phpApi("UpdateSpeedDial"); }
	public static String getRemoveSpeedDialUrl() { return phpApi("RemoveSpeedDial"); }
	public static String getSpeedDialUrl() { return phpApi("GetSpeedDial"); }
	public static String getUpdateDNDUrl() { return phpApi("UpdateDND"); }
	public static String getBindSVP3300Url() { return phpApi("BindSVP3300"); }
	public static String getUnBindSVP3300Url() { return phpApi("UnBindSVP3300"); }
	public static String getVoiceMailUrl() { return phpApi("GetVoiceMail"); }
	public static String getDeleteVoiceMailUrl() { return phpApi("DeleteVoiceMail"); }
	public static String getReadVoiceMailUrl() { return phpApi("MakeReadVoiceMail"); }
	public static String getVoiceMailFileUrl() { return phpApi("GetVoiceMailFile"); }
	public static String getUploadHeadImageUrl() { return phpApi("UploadHeadImage"); }
}
