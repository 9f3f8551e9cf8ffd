/*
 * Column-name constants for per-person conference log entries: an id, a jid, a time, the person's
 * name, number and jid, and a type.
 */
package com.pelvevik.mobile.comference.bean;

public class ConferencePersonLog {

	public static final String ID = "_id";
	
	public static final String JID = "jid";
	
	public static final String TIME = "time";
	
	public static final String PERSON_NAME = "person_name";
	public static final String PERSON_NUMBER = "person_number";
	public static final String PERSON_JID = "person_jid";
	
	public static final String TYPE = "type";
}
