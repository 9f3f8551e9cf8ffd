/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls. Standard Base64 alphabet, on java.util.Base64.
 */
package org.jivesoftware.smack.util;

public class Base64 {

	/**
	 * One line, no line breaks; null stays null.
	 */
	public static String encodeBytes(byte[] source) {
		if (source == null) {
			return null;
		}
		// Smack's encodeBytes breaks lines every 76 characters by default; this one never does.
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodes standard Base64 text, ignoring line breaks and other white space; null when the text
	 * is null or not Base64.
	 */
	public static byte[] decode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
