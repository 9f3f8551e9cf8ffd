/*
 * Orders friend entries stored as HashMaps by their "orderLetter" string, breaking ties by their
 * "py" string. Every element must be such a map with non-null strings under both keys, or the cast
 * or comparison throws.
 */
package com.pelvevik.mobile.util;

import java.util.Comparator;
import java.util.HashMap;

public class PinyinComparatorFriend implements Comparator<Object> {
	public int compare(Object o1, Object o2) {
		HashMap<String, Object> hm1 = (HashMap<String, Object>) o1;
		HashMap<String, Object> hm2 = (HashMap<String, Object>) o2;

		String str1 = (String) hm1.get("orderLetter");
		String str2 = (String) hm2.get("orderLetter");

		String pyStr1 = (String) hm1.get("py");
		String pyStr2 = (String) hm2.get("py");

		int values = str1.compareTo(str2);
		if (values == 0) {
			values = pyStr1.compareTo(pyStr2);
		}
		return values;
	}
}
