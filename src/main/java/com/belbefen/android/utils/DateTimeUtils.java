/*
 * Formats millisecond time stamps as text in the default locale and time zone. One relative label
 * picks its format by which calendar day the time falls on.
 */
package com.belbefen.android.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamp labels of lists, chats and details.
 */
public class DateTimeUtils {

	private static String format(String pattern, long ms) {
		// A new formatter is made on each call, so no formatter instance is shared between
		// threads.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
	}

	/**
	 * "yyyy-MM-dd HH:mm".
	 */
	public static String getDateTimeLabel(long ms) {
		return format("yyyy-MM-dd HH:mm", ms);
	}

	/**
	 * Today: the time "HH:mm"; yesterday: the system's word for it; otherwise the date
	 * "yyyy-MM-dd".
	 */
	public static String getRelativeDateLabel(long ms) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(ms);
		Calendar day = Calendar.getInstance();
		if (sameDay(then, day)) {
			return format("HH:mm", ms);
		}
		// Stepping back a day crosses year ends. On January 1 the calendar becomes December 31 of
		// the year before, which sameDay then compares by year and day of year.
		day.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(then, day)) {
			return DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
		}
		return format("yyyy-MM-dd", ms);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getFormatTimeStr(long ms) {
		return format("yyyy-MM-dd HH:mm:ss", ms);
	}

	public static String getCurrentTimeStr() {
		return getFormatTimeStr(System.currentTimeMillis());
	}
}
