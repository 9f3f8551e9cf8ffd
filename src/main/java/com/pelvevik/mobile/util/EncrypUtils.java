/*
 * Encodes and decodes a string by XOR-ing each character with the character at the same position
 * in a repeating key. Because XOR undoes itself, decipeStr(encryStr(s)) returns s.
 */
package com.pelvevik.mobile.util;

/**
 *异或加密工具
 */
public class EncrypUtils {
	
	public static final String KEY = "12345";
	
	/**
	 * 加密算法
	 * 
	 * @param src
	 * @return
	 */
	public static String encryStr(String src) {
		// 将字符串改成字符数组
		char[] cArrays = src.toCharArray();
		char[] cResult = new char[cArrays.length];
		for (int i = 0; i < cArrays.length; i++) {
			// The key repeats every KEY.length() characters: with a 5-character key, index 7 uses
			// KEY.charAt(2). A null src throws before this point.
			char c = (char) (cArrays[i] ^ KEY.charAt(i % KEY.length()));
			cResult[i] = c;
		}
		
		String result=new String(cResult);
		return result;
	}

	/**
	 * 解密算法
	 * 
	 * @param src
	 * @return
	 */
	public static String decipeStr(String src) {
		char[] cArrays = src.toCharArray();
		char[] cResult = new char[cArrays.length];
		for (int i = 0; i < cArrays.length; i++) {
			// This is the same XOR as in encryStr, so one pass reverses the other.
			char c = (char) (cArrays[i] ^ KEY.charAt(i % KEY.length()));
			cResult[i] = c;
		}
		String result=new String(cResult);
		return result;
	}
}
