/*
 * Builds the content URIs that EasiioProvider parses: the authority, then the path, then an
 * optional user id segment and record id segment.
 */
package com.belbefen.android.provider;

import android.net.Uri;

public class UriHelper {

	public static final String AUTHORITY = "com.belbefen.android.provider.easiioprovider";

	public static Uri getUri(String path) {
		// Leading slashes are stripped so that "/history_tab" and "history_tab" give the same URI.
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return Uri.parse("content://" + AUTHORITY + "/" + path);
	}

	public static Uri getUri(String path, long userId) {
		return Uri.withAppendedPath(getUri(path), String.valueOf(userId));
	}

	public static Uri getUri(String path, long userId, long recordId) {
		return Uri.withAppendedPath(getUri(path, userId), String.valueOf(recordId));
	}

	public static Uri getMessageUri(String path) {
		return Uri.parse("content://" + EasiioMessagesProvider.AUTHORITY + "/" + path);
	}
}
