package com.belbefen.android.api;

import android.content.Context;

/**
 * Invitations into the user's organization and removals from it.
 */
public class OrgMemberAPI {

	/** Code for a failed invitation without a reply; the invite screen shows it as a network error. */
	private static final int INVITE_NETWORK_ERROR = 2;

	/** On failure code: 1 failed, 3 no such user, 4 not an admin, 5 already invited, 6 already a member. */
	public static void inviteMember(Context context, String mobileNumber, IResponseListener listener) {
		FormRequest.send(EasiioURLs.getInviteMemberUrl(),
				FormRequest.userParams(context, APIConstants.ORG_MEMBER_PARAM.MOBILE_NUMBER, mobileNumber),
				APIConstants.REQUES_TAG.ORG_INVITE_MEMBER_TAG, listener, INVITE_NETWORK_ERROR);
	}

	public static void removeMember(Context context, String memberEasiioId, IResponseListener listener) {
		FormRequest.send(EasiioURLs.getRemoveMemberUrl(),
				FormRequest.userParams(context, APIConstants.ORG_MEMBER_PARAM.MEMBER_EASIIO_ID, memberEasiioId),
				APIConstants.REQUES_TAG.ORG_REMOVE_MEMBER_TAG, listener);
	}

	/** msg is the raw reply, read by InvitationUtils.getInvitationListByResponse. */
	public static void checkMemberInvite(Context context, IResponseListener listener) {
		FormRequest.send(EasiioURLs.getCheckMemberInviteUrl(), FormRequest.userParams(context),
				APIConstants.REQUES_TAG.ORG_CHECK_INVITE_TAG, listener);
	}

	public static void acceptInvite(Context context, int invitationId, boolean accept, IResponseListener listener) {
		FormRequest.send(EasiioURLs.getAcceptInviteUrl(),
				FormRequest.userParams(context,
						APIConstants.ORG_MEMBER_PARAM.INVITE_ID, String.valueOf(invitationId),
						APIConstants.ORG_MEMBER_PARAM.FLAG, accept ? "1" : "0"),
				APIConstants.REQUES_TAG.ORG_ACCEPT_INVITE_TAG, listener);
	}
}
