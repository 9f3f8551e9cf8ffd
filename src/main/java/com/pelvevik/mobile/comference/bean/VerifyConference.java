/*
 * Pulls the sessionId string out of a JSON reply and returns null when the text is not a JSON
 * object or lacks that key.
 */
package com.pelvevik.mobile.comference.bean;

import org.json.JSONObject;

public class VerifyConference {

	private static final String SESSIONID_KEY = "sessionId" ;
	private String sessionId;
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public static VerifyConference parseJson2Bean(String json){
		VerifyConference verify = null ;
		try{
			JSONObject jsonObject = new JSONObject(json);
			// getString throws JSONException when sessionId is absent, and the catch below turns
			// that into a null result.
			String sessionId = jsonObject.getString(SESSIONID_KEY);
			if(sessionId!=null){
				verify = new VerifyConference() ;
				verify.setSessionId(sessionId);
			}
		}catch(Exception e){
			verify = null ;
		}
		return verify ;
	}
}
