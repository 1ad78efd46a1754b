package com.belbefen.android.api;

import android.content.Context;

import com.belbefen.android.messages.MessageFileDetail;
import com.belbefen.android.messages.MessageFileUtils;
import com.belbefen.android.provider.EasiioProviderHelper;

/**
 * The documents the server keeps for the user, the company and the user's groups.
 */
public class FilesAPI {

	public interface OnGetServerFilesListListener {
		void onGetServerFiles(MessageFileDetail fileDetail);
	}

	/** The listener gets the parsed lists, or null when they could not be fetched. */
	public static void getServerFilesList(Context context, final OnGetServerFilesListListener listener) {
		FormRequest.send(EasiioURLs.getServerFilesListUrl(),
				FormRequest.userParams(context,
						APIConstants.CUSTOM_PARAM.ORG_ID, String.valueOf(EasiioProviderHelper.getOrgId(context))),
				APIConstants.REQUES_TAG.GET_SERVER_FILES_TAG, new IResponseListener() {
					@Override
					public void onResponseResult(boolean success, int code, String msg) {
						MessageFileDetail detail = success ? MessageFileUtils.parseServerFiles(msg) : null;
						if (listener != null) {
							listener.onGetServerFiles(detail);
						}
					}
				});
	}
}
