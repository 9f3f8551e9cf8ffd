/*
 * Both public methods walk the string one char at a time and ask toPinyin for each char's reading,
 * all through one pinyin4j output format set up once when the class loads.
 */
package com.pelvevik.mobile.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese characters to pinyin, lower case and without tones (ü as v). Characters that have no
 * pinyin are kept, lower-cased. A character with several readings gets the first.
 */
public class EmHZ2PY {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * The full pinyin, e.g. "张三" gives "zhangsan".
	 */
	public static String getPinYin(String src) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			String py = toPinyin(c);
			// Other chars stay in place, so "张A1" gives "zhanga1".
			sb.append(py != null ? py : String.valueOf(c).toLowerCase());
		}
		return sb.toString();
	}

	/**
	 * The initials, e.g. "张三" gives "zs".
	 */
	public static String getPinYinHeadChar(String src) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			String py = toPinyin(c);
			// Only the reading's first letter is kept: "张A" gives "za".
			sb.append(py != null ? py.charAt(0) : Character.toLowerCase(c));
		}
		return sb.toString();
	}

	/**
	 * Returns null both when pinyin4j has no reading, as for letters and digits, and when it
	 * rejects the format; callers treat null as "keep the char".
	 */
	private static String toPinyin(char c) {
		String[] all;
		try {
			all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
		// An empty array or an empty first reading also counts as none, so getPinYinHeadChar's
		// charAt(0) never meets an empty string.
		if (all == null || all.length == 0 || all[0] == null || all[0].length() == 0) {
			return null;
		}
		return all[0];
	}
}
