package com.pelvevik.mobile.bean;

public class EmCallLog {
	

	public static final String CALLLOG_ID = "_id";
	/**
	 * Type: INTEGER (int) The date of the call log entry, in milliseconds since the epoch
	 */
	public static final String CALLLOG_TIME = "time";
	
	/**
	 * Type: TEXT<br>
	 * The contact's name person's the jid
	 */
	public static final String CALLLOG_JID = "jid";
	/**
	 * Type: TEXT<br>
	 * The contact's name person's the name
	 */
	public static final String CALLLOG_NAME = "name";
	
	/**
	 * Type: INTEGER (long)<br>
	 * The contact's name person's the number
	 */
	public static final String CALLLOG_NUMBER = "number";
	
	/**
	 * The type of the call
	 */
	public static final String CALLLOG_CALL_TYPE = "call_type";
	
	/**
	 * The state of the call
	 */
	public static final String CALLLOG_CALL_STATE = "call_state";
	
	/**
	 * Newest calls first.
	 */
	public static final String CALLLOG_SORT_ORDER = "time desc";
	
	/**
	 * Bind one argument, the jid.
	 */
	public static final String CALLLOG_SELECTION_ALL = CALLLOG_JID + "=?";
	
	/**
	 * Bind two arguments in order: call state first, then jid.
	 */
	public static final String CALLLOG_SELECTION_UNGET = CALLLOG_CALL_STATE + "=? and " + CALLLOG_JID +"=?";

}
