/*
 * Uploads a list of mobile contacts and reports the outcome. The request wraps mobileList in an
 * add-contact query. The filter matches any EmSendMobileListIQ packet, and the parser reads the
 * reply, decides success from a mobile element and tells an optional FinishSendMobileListListener.
 */
package com.pelvevik.mobile.packet;

import com.pelvevik.mobile.util.LogTool;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class EmSendMobileListIQ extends IQ {
	private static final String TAG = EmSendMobileListIQ.class.getSimpleName();
	private StringBuffer childXMLStringBuffer = new StringBuffer();
	private String mobileList;

	public String getMobileList() {
		return mobileList;
	}

	public void setMobileList(String mobileList) {
		this.mobileList = mobileList;
	}

	@Override
	public String getChildElementXML() {
		childXMLStringBuffer.setLength(0);
		childXMLStringBuffer.append("<query xmlns='net263:add:contact'>");
		// mobileList is inserted unescaped, so it must already be well-formed child XML.
		childXMLStringBuffer.append(mobileList);
		childXMLStringBuffer.append("</query>");
		LogTool.out(TAG, "getChildElementXML()");
		return childXMLStringBuffer.toString();
	}

	/**
	 * 过滤
	 */
	public static class GetCall95040Filter implements PacketFilter {
		@Override
		public boolean accept(Packet packet) {
			LogTool.out(TAG, "packet.getClass().getSimpleName()=" + packet.getClass().getSimpleName());
			// Matches by type only, whatever the packet's content or id.
			return EmSendMobileListIQ.class.isInstance(packet);
		}
	}

	/**
	 * 解析
	 */
	public static class EmSendMobileListParser implements IQProvider {
		private FinishSendMobileListListener l;

		public void setListener(FinishSendMobileListListener l) {
			LogTool.out(TAG, "setListener()");
			this.l = l;
		}

		@Override
		public EmSendMobileListIQ parseIQ(XmlPullParser parser) throws Exception {
			LogTool.out(TAG, "parseIQ()  parser.getText()=");

			EmSendMobileListIQ iq = new EmSendMobileListIQ();
			boolean done = false;
			// Success needs a mobile element; reaching the closing query tag first means failure.
			boolean success=false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("mobile")) {
						// nextText returns the text, or an empty string for an empty element, so
						// any mobile element counts and ends the loop at once.
						if (parser.nextText() != null) {
							success=true;
							done=true;
						}
					}
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
					done = true;
				}
			}
			if(success){
				LogTool.out(TAG, "导入联系人成功");
				// The listener is optional; with none set, the outcome is only logged.
				if(l!=null){
					l.onFinishSendMobileListListener();
				}
			}else{
				LogTool.out(TAG, "导入联系人失败");
				if(l!=null){
					l.onFailure("导入联系人失败");
				}
			}
			return iq;
		}
	}

	public interface FinishSendMobileListListener {
		public void onPreExecute();
		public void onFinishSendMobileListListener();
		public void onFailure(String promat);
	}
}
