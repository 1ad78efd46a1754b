/*
 * Builds a mailto compose intent with the recipients, plus subject and body only when they are
 * non-null, and starts the mail app; when no app handles it, the failure is only logged and the
 * call returns normally.
 */
package com.belbefen.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvazo.android.logging.MarketLog;

/**
 * Opens the mail app with a new message to the given addresses.
 */
public class EmailSender {
	private static final String TAG = "[EASIIO] EmailSender";

	public static void sendEmail(Context context, String[] to, String subject, String body) {
		// ACTION_SENDTO with an empty "mailto:" URI offers only mail apps; the recipients travel
		// in EXTRA_EMAIL, not in the URI.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MarketLog.w(TAG, "No mail app: " + e.getMessage());
		}
	}
}
