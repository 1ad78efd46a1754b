package com.belbefen.android.utils;

import android.text.TextUtils;

import com.belbefen.android.ringout.CallLogUtils;

/**
 * Phone number normalising and small number formats.
 */
public class NumberHelper {

	/**
	 * The form history and message rows are keyed by: spaces, '-', '(' and ')' are removed, and a
	 * 13-digit number starting with the country code 86 gets a leading '+'. User ids (10 digits)
	 * and numbers without a country code keep their digits. Null gives "".
	 */
	public static String formatPhoneNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return "";
		}
		String result = number.replaceAll("[\\s\\-\\(\\)]", "");
		if (result.startsWith("86") && result.length() == 13) {
			result = "+" + result;
		}
		return result;
	}

	/**
	 * Keeps only the digits, so the result parses as a number.
	 */
	public static String formatNumber(String number) {
		if (number == null) {
			return "";
		}
		return number.replaceAll("[^0-9]", "");
	}

	public static boolean isNumeric(String str) {
		return !TextUtils.isEmpty(str) && str.matches("[0-9]+");
	}

	public static String LeftPad_Tow_Zero(long value) {
		return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
	}

	/**
	 * A voice mail duration in seconds as "hh:mm:ss".
	 */
	public static String parseTime(long seconds) {
		return CallLogUtils.getLength(seconds);
	}
}
