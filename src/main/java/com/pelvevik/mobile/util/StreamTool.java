/*
 * Copies a whole stream into a byte array in 1 KB reads, and wraps a string's UTF-8 bytes in an
 * in-memory stream.
 */
package com.pelvevik.mobile.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class StreamTool {

	/**
	 * Reads the stream to its end.
	 */
	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// Ends only when read returns -1, so an open socket blocks here until the peer closes; the
		// caller still closes in.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * A stream of the text's UTF-8 bytes.
	 */
	public static InputStream convertStr2Stream(String str) {
		try {
			return new ByteArrayInputStream(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
