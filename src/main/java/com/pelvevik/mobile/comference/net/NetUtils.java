/*
 * Stateless static helpers around HttpURLConnection. requestString builds either the target url
 * with a query through mapParamsToUrl or a form body through encodeParams, sets timeouts and
 * caller headers, reads the whole body into memory, and decodes it with the charset named in
 * Content-Type or UTF-8. Every failure is logged and turned into a null return, so a network error
 * and a non-200 status both give null.
 */
package com.pelvevik.mobile.comference.net;

import com.pelvevik.mobile.util.LogTool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP requests of the conference API.
 */
public class NetUtils {

	private static final String TAG = NetUtils.class.getSimpleName();
	/**
	 * Milliseconds, used for both connect and read.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Sends the request and returns the response body, or null on any failure or a status other
	 * than 200. GET puts the parameters into the url's query; any other method sends them as a
	 * form body. headers may be null.
	 */
	public static String requestString(String url, Map<String, Object> params,
			Map<String, String> headers, String method) {
		HttpURLConnection conn = null;
		try {
			boolean get = "GET".equalsIgnoreCase(method);
			String target = get ? mapParamsToUrl(url, params) : url;
			conn = (HttpURLConnection) new URL(target).openConnection();
			// The method is upper-cased, so "post" and "POST" behave alike.
			conn.setRequestMethod(method.toUpperCase());
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Caller headers are applied first; for non-GET requests the Content-Type set below
			// replaces any caller value.
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (!get) {
				// The body is encoded before the output stream opens; a null or empty params map
				// sends an empty body.
				byte[] body = encodeParams(params).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			// Only 200 passes; 204, or a redirect that is not followed, also yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogTool.out(TAG, "requestString() status=" + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
			// Example: "text/html; charset=GBK" decodes as GBK, and a header without a charset
			// decodes as UTF-8.
			return out.toString(charsetOf(conn.getContentType()));
		} catch (Exception e) {
			LogTool.out(TAG, "requestString() e=" + e.toString());
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early null returns.
				conn.disconnect();
			}
		}
	}

	/**
	 * The url with the parameters appended as a URL-encoded query: url?k=v&k2=v2.
	 */
	public static String mapParamsToUrl(String url, Map<String, Object> params) {
		String query = encodeParams(params);
		// With no parameters the url is returned untouched, with no trailing '?'.
		if (query.length() == 0) {
			return url;
		}
		// Example: url "a" with {k=v} gives "a?k=v"; "a?x=1" gives "a?x=1&k=v".
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
	}

	/**
	 * k=v pairs joined with '&', UTF-8 URL-encoded; a null value is sent empty.
	 */
	private static String encodeParams(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// The separator goes before every pair except the first.
				if (sb.length() > 0) {
					sb.append('&');
				}
				Object value = entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				// URLEncoder uses form encoding, so a space becomes '+' and the value "a b" is
				// sent as a+b.
				sb.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is required on every Java platform, so this branch is not reached in practice.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					// Example: ' Charset="utf-8"' yields utf-8; the prefix test ignores case, and
					// quotes and spaces are dropped.
					return part.substring("charset=".length()).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}
}
