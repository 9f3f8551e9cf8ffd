/*
 * Builds a text message whose extension block lists destination numbers, the sender number, the
 * send time and an id. The constructor sets a fixed subject and the body, and toXML later deletes
 * the exact subject element this produces from the final stanza.
 */
package com.pelvevik.mobile.packet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;

public class SMSMessage extends Message {

    //目标手机
    private ArrayList<String> mDestinationMobileList = null;
    
    //自己的手机
    private String mSourceMobile = null;
    
    //id号码，默认为固定值
    private String mId = "90b73921-e4a1-45a3-8d68-7610472518f2";
    
    public SMSMessage() {

    }
    
    /**
     * Starts with an empty list, so the destinations passed here are appended to it.
     */
    public SMSMessage(ArrayList<String> destinationMobileList, String sourceMobile, String body) {
    	mDestinationMobileList = new ArrayList<String>();
    	mSourceMobile = sourceMobile;
    	SetDestinationMobileList(destinationMobileList);
    	setSubject("IM/SMS");
    	setBody(body);
    }
    
    /**
     * 设置目的手机列表，此方法可以调用多次，新的列表会自动加入目的手机列表中
     * @param destinationMobileList
     */
    public void SetDestinationMobileList(ArrayList<String> destinationMobileList) {
    	if (mDestinationMobileList == null) {
    		mDestinationMobileList = new ArrayList<String>();
    	}
    	// The argument must be non-null because it is iterated directly; null entries are skipped.
    	for (String destMobile : destinationMobileList) {
			if (destMobile != null) {
				mDestinationMobileList.add(destMobile);
			}
		}
    }
    
    
    public void SetSourceMobile(String sourceMobile) {
    	mSourceMobile = sourceMobile;
    }
    
    public void SetID(String id) {
    	mId = id;
    }
    @Override
    public String getExtensionsXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<dst-mobilelist>");
        
        // Numbers are joined by ";", so ["138", "139"] gives "138;139".
        if (mDestinationMobileList != null) {
        	int size = mDestinationMobileList.size();
        	if (size > 0) {
	        	for (int item = 0; item < size; item++) {
	        		String destMobile = mDestinationMobileList.get(item);
	        		if (destMobile != null) {
	        			buf.append(destMobile);
	        			if (item != size - 1) {
	        				buf.append(";");
	        			}
	        		}
	        	}
        	}
        }
        buf.append("</dst-mobilelist>");
        
        buf.append("<src-mobile>");
        buf.append(mSourceMobile);
        buf.append("</src-mobile>");
        
        // The time is taken when the XML is built, not when the message is created, and uses the
        // default time zone.
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = dateFormat.format(now);
        buf.append("<time>");
        buf.append(time);
        buf.append("</time>");
        
        
        buf.append("<id>");
        // Holds the fixed default unless SetID has replaced it.
        buf.append(mId);
        buf.append("</id>");
        
        return buf.toString();
    }
    
    

    
    /**
     * 去掉消息xml中的 subject 节点
     */
  
    @Override
    public String toXML() {
    	
    	String messageXml = super.toXML();
    	
		// Removed only when the serialized subject matches this text exactly, including the
		// language attribute; any other subject or language stays in place.
		String deleteStr = "<subject xml:lang='zh'>IM/SMS</subject>";
		StringBuilder stringBuilder = new StringBuilder(messageXml);
		
		int startIndex = stringBuilder.indexOf(deleteStr);
		if (startIndex >= 0) {
			stringBuilder.delete(startIndex, deleteStr.length()+startIndex);
		}
		return stringBuilder.toString();
		

    }
}
