/*
 * Reads the user id and balance from a balance reply, passes both to the listener if one is set,
 * and returns an empty GetBalance. The listener can be replaced after construction. Either value
 * stays null when its element carries no text.
 */
package com.pelvevik.mobile.packet;

import com.pelvevik.mobile.util.LogTool;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetUserBalanceParser implements IQProvider {
	
	private GetUserBalanceListener listener = null;
	
	private static final String TAG = "EmNetManager";
	
	public GetUserBalanceParser(GetUserBalanceListener listener) {
		this.listener = listener;
	}
		
    /** 
     * Sets the GetUserBalanceListener. 
     * 
     * @param listener the GetUserBalanceListener. 
     */  
	public void SetGetUserBalanceListener(GetUserBalanceListener listener) {
		this.listener = listener;
	}
	
	@Override
	public GetBalance parseIQ(XmlPullParser parser) throws Exception {
		
		// The result carries no parsed data; values reach callers only through the listener.
		GetBalance getBalance = new GetBalance(null);
		
		
		String userId = null;
		
		String balance = null;
		
		String tagName = null;
		
		// Moves past the current event first, so the loop starts at the next event.
		parser.next();
		int eventType = parser.getEventType();

		boolean done = false;

		while (!done) {

			// Start tag
			if (eventType == XmlPullParser.START_TAG) {
				LogTool.out(TAG, "\nStart tag " + parser.getName());
				tagName = parser.getName();
			}

			// End tag
			else if (eventType == XmlPullParser.END_TAG) {
				LogTool.out(TAG, "\nEnd tag " + parser.getName());
				// Parsing ends at the closing query tag even if no balance text was seen.
				if ("query".equals(parser.getName())) {
					break;
				}
			}

			// Text
			else if (eventType == XmlPullParser.TEXT) {
				LogTool.out(TAG, "\nText " + parser.getText());

				if (tagName != null) {
					if (tagName.equals("userid")) {
						userId = parser.getText();
					} else if(tagName.equals("balance")) {
						balance = parser.getText();
						// Balance is expected after userid; for example, userid u1 then balance
						// 12.5 reports ("u1", "12.5") and stops.
						done = true;
					}
				}
			}

			eventType = parser.next();

		}

		if(listener != null) {
			listener.onBalanceAchieved(userId, balance);
		}

		return getBalance;
	}
}
