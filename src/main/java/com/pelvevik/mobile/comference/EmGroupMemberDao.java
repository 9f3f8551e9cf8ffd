package com.pelvevik.mobile.comference;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevik.mobile.dao.DBHelper;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.LogTool;

public class EmGroupMemberDao {
	private static final String TAG = EmGroupMemberDao.class.getSimpleName();
	private SQLiteDatabase  dbOperator = null;
	private DBHelper dbHelper = null;
	public EmGroupMemberDao(Context context){
		dbHelper = new DBHelper(context);			
	}

	/**
	 * 根据指定的群成员JID读取对应群成员的群名片
	 * @param jid 群成员JID
	 * @return 群名片，未找到时为空字符串
	 */
	public String getMemberNick(String jid)
	{
		String nick = "";
		// The database handle is kept in a field and reused on each call.
		dbOperator = dbHelper.getSQliteDatabase();
		String sql = "select nick from groupmember where ownerid = ? and jid = ?";
		
		Cursor cur = dbOperator.rawQuery(sql, new String[] {
			String.valueOf(EmNetManager.getInstance().getUserJid()), String.valueOf(jid) });
		cur.moveToFirst();
		// If several rows match, the last one wins. With no row, the result is the empty string.
		// The cursor is closed once the rows have been read.
		while (cur.isAfterLast() == false) {
			nick = cur.getString(cur.getColumnIndex("nick"));
			cur.moveToNext();
		}
		cur.close();
		LogTool.out(TAG, "nick="+nick);
		return nick;
	}
}
