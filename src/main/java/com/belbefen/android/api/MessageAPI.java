package com.belbefen.android.api;

import android.content.Context;

/**
 * One-to-one messages. The server keeps each message for its recipient until the recipient fetches
 * its offline messages.
 */
public class MessageAPI {

	/** No REQUES_TAG names this call; the next free 1xxxx value is used. */
	public static final int SEND_MESSAGE_TAG = 10024;

	/** msgJson is MessageJSONUtils.createMessageJSON's text for localMsgId. */
	public static void sendMessage(Context context, String toUserId, String msgJson, long localMsgId,
			IResponseListener listener) {
		FormRequest.send(EasiioURLs.getSendMessageUrl(),
				FormRequest.userParams(context,
						"to_user_id", toUserId,
						"message", msgJson,
						"local_msg_id", String.valueOf(localMsgId)),
				SEND_MESSAGE_TAG, listener);
	}
}
