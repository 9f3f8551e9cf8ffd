/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls (plus the address helpers this library uses itself).
 */
package org.jivesoftware.smack.util;

import java.util.Random;

public class StringUtils {

	private static final Random random = new Random();
	private static final char[] numbersAndLetters =
			"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	/**
	 * Escapes &lt; &gt; &amp; " and ' for XML text and attribute values; null stays null.
	 */
	public static String escapeForXML(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(string.length() + 16);
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			switch (ch) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			default:
				out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * "user@domain/resource" -> "user@domain"; null stays null.
	 */
	public static String parseBareAddress(String address) {
		if (address == null) {
			return null;
		}
		int slash = address.indexOf('/');
		return slash < 0 ? address : address.substring(0, slash);
	}

	public static String randomString(int length) {
		// A length of 0 gives an empty string and a negative one throws
		// NegativeArraySizeException, where Smack's randomString returns null for any length below
		// 1.
		char[] buf = new char[length];
		synchronized (random) {
			for (int i = 0; i < length; i++) {
				buf[i] = numbersAndLetters[random.nextInt(numbersAndLetters.length)];
			}
		}
		return new String(buf);
	}
}
