/*
 * Builds an IQ query with action get:balance for a user id, and parses the reply's type and
 * balance elements. The parser reads until the closing query tag, logs the values and passes them
 * to its GetCall95040BalanceListener, if one is set. GetCall95040Filter lets a packet collector
 * pick out only replies of this class.
 */
package com.pelvevik.sip263.sip;

import com.pelvevik.mobile.util.LogTool;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetCall95040BalanceIQ extends IQ {

	private static String TAG = GetCall95040BalanceIQ.class.getSimpleName();
	
	/**
	 * mType and balance are filled only by the parser, from the reply.
	 */
	private String userid;
	private String mType;
	private String balance;
	
	private StringBuffer childXMLStringBuffer = new StringBuffer();
	
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
	
	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	@Override
	public String getChildElementXML() {
		// The buffer is reused across calls, so it is emptied before the query is built again.
		childXMLStringBuffer.setLength(0);
		
		childXMLStringBuffer.append("<query xmlns='net263:im:95040' action='get:balance'>");		
		childXMLStringBuffer.append("<userid>");
		if(userid != null) {childXMLStringBuffer.append(userid);}
		childXMLStringBuffer.append("</userid>");
		childXMLStringBuffer.append("</query>");
		
		LogTool.out(TAG,"childXMLStringBuffer.toString()=" + childXMLStringBuffer.toString());
		
		return childXMLStringBuffer.toString();
	}	

	/**
	 * Its setListener must be called before a reply is parsed, or the values are only logged and
	 * returned.
	 */
	public static class Call95040Parser implements IQProvider {
		private GetCall95040BalanceListener l;
		
		public void setListener(GetCall95040BalanceListener listener){
			l = listener;
		}

		public Call95040Parser() {
				
		}

		public GetCall95040BalanceIQ parseIQ(XmlPullParser parser) throws Exception {
			LogTool.out(TAG,"GetCall95040BalanceIQ parseIQ()  parser.getText()="+parser.getText());
			GetCall95040BalanceIQ iq = new GetCall95040BalanceIQ();
			
			boolean done = false;			
			while (done == false) {
				int eventType = parser.next();
				
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					parser.getNamespace();
					// Each value is read with nextText, which moves the parser to that element's
					// end tag.
					if (elementName.equals("type")) {
						iq.mType = parser.nextText();
					}else if (elementName.equals("balance")) {
						iq.balance = parser.nextText();
					}
					
				}else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
						
			LogTool.out(TAG,"iq.mType="+iq.mType+",iq.balance="+iq.balance);
			
			//通知监听器
			if(null != l){
				// The third argument is always null from this parser.
				l.onGetCall95040BalanceListener(iq.mType,iq.balance,null);
			}
			
			return iq;
		}
		
	}
	
	
	 /** 
	   * Interface that monitors GetCall95040BalanceIQ. 
	   *  
	   */ 
	  public interface GetCall95040BalanceListener{  
	    /**
	     * Receives the raw type and balance strings; either is null when the reply lacks that
	     * element.
	     */
	    public void onGetCall95040BalanceListener(String type,String balance, String callBackData); 
	  }
	  
	  
	  /** 
	   * Interface that monitors GetCall95040BalanceIQ . 
	   *  
	   */ 
	  public interface GetCall95040BalanceUIListener{  
	    /**
	     * Has the same signature as the parser-side listener.
	     */
	    public void onGetCall95040BalanceUIListener(String type,String balance, String callBackData); 
	  }

	  
	  public static class GetCall95040Filter implements PacketFilter{

		@Override
		public boolean accept(Packet packet) {
			LogTool.out(TAG,"packet.getClass().getSimpleName()=" + packet.getClass().getSimpleName());
			// Matches this class and its subclasses only, by runtime type.
			return GetCall95040BalanceIQ.class.isInstance(packet); 

		}		  
	  }
}
