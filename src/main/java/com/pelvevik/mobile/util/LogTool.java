/*
 * Gates log output by one fixed level. d forwards to out, and out returns at once whenever LEVEL
 * is below DEBUG.
 */
package com.pelvevik.mobile.util;

public class LogTool {
	public static final int LEVEL = 0; //LOG打印的级别
	
    public static final int ERROR = 1;
    public static final int WARN = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int VERBOSE = 5;
	
	/**
	 * 输出 DEBUG 信息，当前不做任何输出
	 * 
	 * @param tag
	 * @param s
	 */
	public static final void out(String tag, String s) {
		// LEVEL is 0 and DEBUG is 4, so this test is always true and the method returns without
		// logging.
		if (LEVEL < DEBUG) return;
	}
	
	public static void d(String tag,String s)
	{
	    out(tag,s);
	}
}
