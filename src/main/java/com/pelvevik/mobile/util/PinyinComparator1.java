/*
 * Orders contacts by their order letter and, when the letters are equal, by full pinyin, comparing
 * both with String.compareTo; neither value may be null.
 */
package com.pelvevik.mobile.util;

import com.pelvevik.mobile.bean.MobileContacts;

import java.util.Comparator;

public class PinyinComparator1 implements Comparator <MobileContacts> {
	public int compare(MobileContacts o1, MobileContacts o2) {
		String str1 = o1.getOrderLetter();
		String str2 = o2.getOrderLetter();
		int values = str1.compareTo(str2);
		if (values == 0) {
			str1 = o1.getPinYin();
			str2 = o2.getPinYin();
			values = str1.compareTo(str2);
		}
		return values;
	}
}
