package com.belbefen.android.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names for sort keys, search and T9 keys: lower case, no tone digits, 'v' for u-umlaut.
 * Characters without a Hanyu reading are kept (letters lower-cased).
 */
public class PinYinUtils {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * The first reading of a character, or null when it has none.
	 */
	private static String pinyin(char c) {
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			return readings == null || readings.length == 0 ? null : readings[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}

	/**
	 * "张三" gives "zhangsan", "Tom Li" gives "tom li". Never null.
	 */
	public static String getPinYin(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			String py = pinyin(c);
			sb.append(py != null ? py : String.valueOf(Character.toLowerCase(c)));
		}
		return sb.toString();
	}

	public static String getPinYinHeadChar(String str) {
		return getPinYinHeadChar(str, false);
	}

	/**
	 * The initials: one per Chinese character and one per word of other characters. "张三" gives
	 * "zs" ("z s" with spaces), "Tom Li" gives "tl" ("t l").
	 */
	public static String getPinYinHeadChar(String str, boolean withSpaces) {
		StringBuilder sb = new StringBuilder();
		if (str == null) {
			return "";
		}
		boolean inWord = false;
		for (char c : str.toCharArray()) {
			String py = pinyin(c);
			if (py != null) {
				append(sb, py.charAt(0), withSpaces);
				inWord = false;
			} else if (Character.isWhitespace(c)) {
				inWord = false;
			} else if (!inWord) {
				append(sb, Character.toLowerCase(c), withSpaces);
				inWord = true;
			}
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, char initial, boolean withSpaces) {
		if (withSpaces && sb.length() > 0) {
			sb.append(' ');
		}
		sb.append(initial);
	}
}
