/*
 * Removes plus signs when the number starts with one, then a leading 0086 prefix, then every
 * hyphen.
 */
package com.pelvevik.mobile.call;

public class CallFilter {
	public static String filterNumber(String number) {
		if ('+' == number.charAt(0)) {
			number = number.replace("+", "");
		}

		if (number.indexOf("0086") == 0) {
			number = number.substring(4, number.length());
		}

		if (number.contains("-")) {
			number = number.replace("-", "");
		}

		return number;
	}
}
