package com.belbefen.android.api.downloadupload;

import java.security.MessageDigest;

/**
 * Helpers for the message-file store, where each sender's files sit under an MD5 of the sender's id.
 */
public class DownloadUploadUtils {

	/** Lower-case hex MD5 of the user id's text, or "" when it can't be computed. */
	public static String getMD5UserId(String userId) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(userId).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
