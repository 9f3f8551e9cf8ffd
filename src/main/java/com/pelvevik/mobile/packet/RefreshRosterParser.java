/*
 * Reads nothing from the reply: it logs the call and returns a new RefreshRosterIQ with an empty
 * version, leaving the parser position unchanged.
 */
package com.pelvevik.mobile.packet;

import com.pelvevik.mobile.util.LogTool;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 刷新好友列表的xml解析
 */
public class RefreshRosterParser implements IQProvider {
    
	private static final String TAG = RefreshRosterParser.class.getSimpleName();

	@Override
	public RefreshRosterIQ parseIQ(XmlPullParser parser) throws Exception {

		LogTool.out(TAG, "RefreshRosterParser----------->parseIQ()");
		
		RefreshRosterIQ refreshRoster = new RefreshRosterIQ("");
		
		return refreshRoster;
	}
}
