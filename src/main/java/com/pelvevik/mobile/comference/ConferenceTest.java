/*
 * Logs each key of the given map, one line per key, using the key's toString() in HashMap
 * iteration order.
 */
package com.pelvevik.mobile.comference;

import com.pelvevik.mobile.util.LogTool;

import java.util.HashMap;
import java.util.Iterator;

public class ConferenceTest {
	private static final String TAG = ConferenceTest.class.getSimpleName();
	
	@SuppressWarnings({ "rawtypes" })
	public static void testMap(HashMap map){
		Iterator iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			LogTool.out(TAG, iterator.next().toString());
		}
	}
}
