/*
 * Stores and looks up account rows in the call95040 SQLite table through DBHelper. add inserts the
 * jid, account name, password and display name of an Account95040. getItemByJid returns the first
 * row for a jid with a usable name and password. Both methods fetch the database handle again on
 * each call.
 */
package com.pelvevik.sip263.sip;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevik.mobile.dao.DBHelper;

public class Call95040Dao {
	private static final String TAG = Call95040Dao.class.getSimpleName();
	
	private SQLiteDatabase dbOperator = null;
	private DBHelper dbHelper = null;	
	
	public Call95040Dao(Context context) {		
		dbHelper = new DBHelper(context);		
	}
	
	/**
	 * Any exception is caught inside, so the caller gets no signal whether the row was written.
	 */
	public void add(Account95040 account){	
		try {
			String jid = account.getJid();
			String accoutName = account.getAccountName();
			String password = account.getPassword();
			String displayName = account.getDisplayName();
			account.getSmsCode();
			
			dbOperator = dbHelper.getSQliteDatabase();
			
			String sql = "insert into call95040(jid,account_name,password,display_name) values(?,?,?,?)";
			Object[] args = new Object[] {jid,accoutName,password,displayName}; 
			dbOperator.execSQL(sql, args);
		} catch (Exception e) {
			
		}
	} 
	
	/**
	 * Returns null when no row matches, or when every matching row has a null or empty account
	 * name or password.
	 */
	public Account95040 getItemByJid(String jid){
		Account95040 account95040 = null;
		
		dbOperator = dbHelper.getSQliteDatabase();
		
		String sql = "select * from call95040 where jid = ?";
		Cursor cur = dbOperator.rawQuery(sql, new String[] {String.valueOf(jid)});
		cur.moveToFirst();
		
		// Rows that fail the check are skipped with moveToNext; the first row that passes ends the
		// loop by break.
		while (!cur.isAfterLast()){
			String accountName = cur.getString(cur.getColumnIndex("account_name"));
			String password = cur.getString(cur.getColumnIndex("password"));
			String displayName = cur.getString(cur.getColumnIndex("display_name"));
			if (accountName != null && password != null && !accountName.equalsIgnoreCase("")  && !password.equalsIgnoreCase("")) {
				
				account95040 = new Account95040();
				account95040.setJid(jid);
				account95040.setAccountName(accountName);
				account95040.setPassword(password);
				account95040.setDisplayName(displayName);
				
				break;
			}else{
				cur.moveToNext();
				continue;
			}
		}			
		cur.close();
		
		return account95040;
	}
}
