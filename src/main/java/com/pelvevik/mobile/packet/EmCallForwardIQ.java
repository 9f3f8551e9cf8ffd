/*
 * Requests a number's call-forward policy and parses the reply. getChildElementXML always emits an
 * empty cloudpolicy query. The nested parser walks the reply, copies the callnumber and callpolicy
 * text into a new EmCallForwardIQ, and passes both values to the registered EmCallForwardListener
 * before returning the IQ.
 */
package com.pelvevik.mobile.packet;

import com.pelvevik.mobile.util.LogTool;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Description : 获取号码呼叫分转
 */
public class EmCallForwardIQ extends IQ {
    private static final String TAG = EmCallForwardIQ.class.getSimpleName();

    private String callnumber;
    private String callpolicy;
    private StringBuffer childXMLStringBuffer = new StringBuffer();

    public String getCallnumber() {
        return callnumber;
    }

    public void setCallnumber(String callnumber) {
        this.callnumber = callnumber;
    }

    public String getCallpolicy() {
        return callpolicy;
    }

    public void setCallpolicy(String callpolicy) {
        this.callpolicy = callpolicy;
    }

    @Override
    public String getChildElementXML() {
        // Clearing the reused buffer first stops repeated serialisation from appending a second
        // query.
        childXMLStringBuffer.setLength(0);
        childXMLStringBuffer.append("<query xmlns='net263:cloudpolicy:para'/>");
        return childXMLStringBuffer.toString();
    }

    public static class EmCallForwardListParser implements IQProvider {
        EmCallForwardListener getEmCallForwardListener;

        public void setGetEmCallForwardListener(EmCallForwardListener getEmCallForwardListener) {
            this.getEmCallForwardListener = getEmCallForwardListener;
        }

        /**
         * Stops at the closing query tag; a reply that lacks either element passes null for it to
         * the listener.
         */
        @Override
        public EmCallForwardIQ parseIQ(XmlPullParser parser) throws Exception {
            LogTool.out(TAG, "parseIQ()  parser.getText()=");

            EmCallForwardIQ iq = new EmCallForwardIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    if (elementName.equals("callnumber")) {
                        // nextText moves the parser to this element's end tag, so the loop resumes
                        // after it.
                        iq.callnumber = parser.nextText();
                    } else if (elementName.equals("callpolicy")) {
                        iq.callpolicy = parser.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                    done = true;
                }
            }
            // The listener is called without a null check, so setGetEmCallForwardListener must run
            // before any reply is parsed.
            getEmCallForwardListener.onGetEmCallForward(iq.callnumber, iq.callpolicy);
            return iq;
        }
    }

    public interface EmCallForwardListener {
        void onGetEmCallForward(String callNumber, String callPolicy);
    }
}
