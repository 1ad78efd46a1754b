package com.belbefen.android.whatsup;

import android.content.Context;

import com.belbefen.android.messages.MessagesUtils;

public class WhatsUpUtils {

	/**
	 * Unread messages of the user; 0 when there are none or the count failed.
	 */
	public static int getAllUnreadCount(Context context, long userId) {
		return Math.max(0, MessagesUtils.getUnreadMessagesNumber(context, userId));
	}
}
