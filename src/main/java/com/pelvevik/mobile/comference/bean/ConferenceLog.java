/*
 * Column-name constants for a conference log record: an id, a jid, the conference size, a time,
 * backer details and a member description.
 */
package com.pelvevik.mobile.comference.bean;

public class ConferenceLog {
	
	
	public static final String ID = "_id";
	public static final String JID = "jid";
	
	public static final String CONFERENCE_SIZE = "conference_size";
	public static final String TIME = "time";
	
	public static final String BACKER_NAME = "backer_name";
	public static final String BACKER_NUMBER = "backer_number";
	public static final String BACKER_JID = "backer_jid";
	public static final String CONFERENCE_MEMEBER_DESCRIBE = "conference_memeber_describe";
	
	/**
	 * Expands to "time desc", which orders rows from the highest time value down.
	 */
	public static final String SORT_ORDER = ConferenceLog.TIME + " desc";
}
