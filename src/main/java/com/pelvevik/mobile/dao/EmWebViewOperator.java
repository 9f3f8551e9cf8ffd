/*
 * Reads the WebView cookie database as a single shared instance to fetch one cookie for the
 * signed-in user. Its name is "cid_" plus the jid with '@' replaced by '_'. createIntance must run
 * before getInstance, or getInstance returns null. The helper's create and upgrade hooks do
 * nothing, so the class only reads a cookies table that already exists.
 */
package com.pelvevik.mobile.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.pelvevik.mobile.util.LogTool;

/**
 * 
 * 获得webview的cookies
 *
 */
public class EmWebViewOperator {
	private static final String TAG=EmWebViewOperator.class.getSimpleName();
	private static EmWebViewOperator INSTANCE;
	private SQLiteOpenHelper dbHelper; 
	private SQLiteDatabase db; 
	String name=null;
	/**
	 * Only the first call builds the instance, and later calls with another jid are ignored.
	 */
	public static void createIntance(Context c,String jid){
		if(INSTANCE == null)
			INSTANCE = new EmWebViewOperator(c,jid);
	}
	public static EmWebViewOperator getInstance(){
		return INSTANCE;
	}
	private EmWebViewOperator(Context c,String name){
		// For example, "user@host" becomes "user_host", and the cookie looked up is
		// "cid_user_host".
		this.name=name.replace("@", "_");
		int version=Integer.valueOf(Build.VERSION.SDK);
		// API level 11 and up opens the Chromium cookie file and older levels open webview.db.
		// Both use schema version 11, and the level is parsed from the Build.VERSION.SDK string.
		if(version>=11)
			dbHelper=new DatebaseHelper(c,"webviewCookiesChromium.db",null,11);
		else
			dbHelper=new DatebaseHelper(c,"webview.db",null,11);
	}

	/**
	 * Returns a two-element array of name and value, which are both null when no row matches. It
	 * returns null if an exception is thrown before the array is allocated.
	 */
	public String[] getCookie() {
		LogTool.out(TAG, "getCookie()");
		Cursor cur=null;
		String []cookie=null;
		try {
			// The database is opened on first use and reused by later calls.
			if (db == null) {
				db = dbHelper.getWritableDatabase();
			}
			String sql = "select * from cookies where name = ?";
			LogTool.out(TAG, "sql="+sql);
			cur = INSTANCE.db.rawQuery(sql, new String[]{"cid_"+name});
			cookie =new String[2];
			if (cur != null && cur.moveToFirst()) {
				cookie[0] = cur.getString(cur.getColumnIndex("name"));
				cookie[1] = cur.getString(cur.getColumnIndex("value"));
				LogTool.out(TAG, "cookie cursor !=null nv[0]="+cookie[0]);
				cur.close();
			} else {
				LogTool.out(TAG, "cookie cursor null");
				cur.close();
			}
		} catch (Exception e) {
			LogTool.d(TAG, e.toString());
		} finally{
			// Closing a cursor that is already closed has no effect, so this second close is
			// harmless.
			if(cur!=null)
				cur.close();
		}
		return cookie;
	}
	private static class DatebaseHelper extends SQLiteOpenHelper {
		
		private DatebaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override 
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
		} 
		
		@Override 
		public void onCreate(SQLiteDatabase db) { 
		} 
		
	}
}
