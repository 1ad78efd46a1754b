package com.belbefen.android.utils;

import android.text.TextUtils;

/**
 * Search matching on names, their pinyin and numbers. Keys come lower case with spaces removed.
 */
public class CharUtils {

	/**
	 * True when the name, lower case with or without its spaces, contains the key, or when the
	 * initials or the full pinyin, with or without spaces, start with it.
	 */
	public static boolean alphaMatch(String name, String spellAll, String spellFirst, String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		if (name != null) {
			String lower = name.toLowerCase();
			if (lower.contains(key) || lower.replaceAll(" ", "").contains(key)) {
				return true;
			}
		}
		return startsWith(spellFirst, key) || startsWith(spellAll, key);
	}

	private static boolean startsWith(String spell, String key) {
		return spell != null && (spell.startsWith(key) || spell.replaceAll(" ", "").startsWith(key));
	}

	public static boolean isNumeric(String str) {
		return NumberHelper.isNumeric(str);
	}

	/**
	 * True when the digits of the number contain the key.
	 */
	public static boolean numberMatch(String number, String key) {
		return number != null && !TextUtils.isEmpty(key) && NumberHelper.formatNumber(number).contains(key);
	}
}
