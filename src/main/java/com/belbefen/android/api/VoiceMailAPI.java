/*
 * Wraps three voicemail calls to the server, each sent as a form request with the user's
 * parameters and answered once through an optional listener from the response callback. Fetching a
 * page parses and saves it before telling the listener, while delete and mark-read report only
 * whether the server's reply says a row was affected.
 */
package com.belbefen.android.api;

import android.content.Context;
import android.content.Intent;

import com.belbefen.android.EasiioConstants;
import com.belbefen.android.voicemail.VoiceMailUtils;
import com.belbefen.android.voicemail.VoicePage;

/**
 * The user's voicemail box on the server.
 */
public class VoiceMailAPI {

	/**
	 * Result codes passed to OnGetVoiceMailCompleteListener; success means a page was parsed, not
	 * merely that the request returned.
	 */
	private static final int GET_VOICE_MAIL_SUCCESS = 0;
	private static final int GET_VOICE_MAIL_FAILED = 1;

	public interface OnGetVoiceMailCompleteListener {
		void onGetVoiceMailComplete(int resultCode, VoicePage page);
	}

	public interface OnDeleteVoiceMailCompleteListener {
		void onDeleteVoiceMailComplete(boolean isDelete);
	}

	public interface OnSetVoiceMailReadCompleteListener {
		void onSetVoiceMailReadComplete(boolean isSuccess);
	}

	/**
	 * Saves one page of voicemail (offset 0 replaces the stored list) and broadcasts
	 * ACTION_COMPLETE_SYNC_VOICE_MAIL. resultCode is GET_VOICE_MAIL_FAILED when no page was read.
	 */
	public static void getVoiceMail(final Context context, final long userId, final int offset, int pageSize,
			final OnGetVoiceMailCompleteListener listener) {
		FormRequest.send(EasiioURLs.getVoiceMailUrl(),
				FormRequest.userParams(context,
						APIConstants.CUSTOM_PARAM.EASIIO_ID, String.valueOf(userId),
						"offset", String.valueOf(offset),
						"pagesize", String.valueOf(pageSize)),
				APIConstants.REQUES_TAG.GET_VOICE_MAIL_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						// Parsing runs only for a successful response, and a null page from the
						// parser counts the same as a failed request below.
						VoicePage page = success ? VoiceMailUtils.parseVoiceMailAndSave(context, userId, msg, offset == 0) : null;
						if (page != null) {
							// The broadcast follows saving, so receivers that reread stored
							// voicemail see the new page.
							context.sendBroadcast(new Intent(EasiioConstants.ACTION_COMPLETE_SYNC_VOICE_MAIL));
						}
						if (listener != null) {
							listener.onGetVoiceMailComplete(page != null ? GET_VOICE_MAIL_SUCCESS : GET_VOICE_MAIL_FAILED, page);
						}
					}
				});
	}

	public static void deleteVoiceMail(Context context, long voiceId, final OnDeleteVoiceMailCompleteListener listener) {
		FormRequest.send(EasiioURLs.getDeleteVoiceMailUrl(),
				FormRequest.userParams(context, "id", String.valueOf(voiceId)),
				APIConstants.REQUES_TAG.DELETE_VOICE_MAIL_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						// The success flag is not consulted here; the outcome rests on a non-null
						// body that isAffectedInServer accepts.
						boolean deleted = msg != null && VoiceMailUtils.isAffectedInServer(msg);
						if (listener != null) {
							listener.onDeleteVoiceMailComplete(deleted);
						}
					}
				});
	}

	public static void makeReadVoiceMail(Context context, long voiceId, final OnSetVoiceMailReadCompleteListener listener) {
		FormRequest.send(EasiioURLs.getReadVoiceMailUrl(),
				FormRequest.userParams(context, "id", String.valueOf(voiceId)),
				APIConstants.REQUES_TAG.READ_VOICE_MAIL_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						// Same rule as delete: a null body gives false, otherwise the body alone
						// decides.
						boolean marked = msg != null && VoiceMailUtils.isAffectedInServer(msg);
						if (listener != null) {
							listener.onSetVoiceMailReadComplete(marked);
						}
					}
				});
	}
}
