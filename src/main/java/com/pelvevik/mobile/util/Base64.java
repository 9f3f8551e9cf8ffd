/*
 * Turns bytes into standard Base64 text and Base64 text back into a UTF-8 string, both through
 * java.util.Base64.
 */
package com.pelvevik.mobile.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with the standard alphabet, for the registration gateway's payloads.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes the text (line breaks allowed) and returns the bytes read as UTF-8.
	 */
	public static String decode(String str) {
		// The MIME decoder skips any character outside the alphabet, line breaks included.
		byte[] bytes = java.util.Base64.getMimeDecoder().decode(str);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
