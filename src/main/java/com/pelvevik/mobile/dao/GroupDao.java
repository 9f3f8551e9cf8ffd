/*
 * Stores each group and its members in the groupinfo and groupmember tables through DBHelper.
 * Every row is scoped by the signed-in jid from EmNetManager. Adding a group deletes the existing
 * rows for that group id and owner, then inserts fresh ones, so saving the same group again
 * replaces it. Deleting removes the group from both tables, and reading rebuilds an EMGroup with
 * each group's members attached.
 */
package com.pelvevik.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevik.mobile.packet.EMGroup;
import com.pelvevik.mobile.util.EmNetManager;

/**
 * 群信息的增删改查
 * 
 */
public class GroupDao{
	/**
	 * Fetched again from DBHelper at the start of each method.
	 */
	private SQLiteDatabase dbOperator = null;
	private DBHelper dbHelper = null;
	public GroupDao(Context context) {
		dbHelper = new DBHelper(context);
	}
	
	/**
	 * 增加一个群信息及其成员信息
	 */
	public void addGroupInfo(EMGroup.GROUPINFO groupinfo) {
		dbOperator = dbHelper.getSQliteDatabase();
		String ownerid = EmNetManager.getInstance().getUserJid();
		String groupid = groupinfo.getGid();
		
		/*  插入 群信息  */
		//先删除
		String sql = "delete from groupinfo where groupid = ? and ownerid = ?";
	    // Deleting first makes repeated saves of the same group id replace the rows instead of
	    // duplicating them.
	    dbOperator.execSQL(sql, new Object[]{groupid, ownerid});
		
		//再插入
		ContentValues args = new ContentValues();
		args.put("groupid", groupid);
		args.put("ownerid", ownerid);
		args.put("name", groupinfo.getName());
		
		dbOperator.insert("groupinfo", null, args);
		
		/*  插入 群成员信息  */
		//先删除
		sql = "delete from groupmember where groupid = ? and ownerid = ?";
	    dbOperator.execSQL(sql, new Object[]{groupid, ownerid});
	    //再插入
	    for (EMGroup.Item oneitem : groupinfo.getList()) { 
			args = new ContentValues();
			args.put("groupid", groupid);
			args.put("jid", oneitem.getJid());
			args.put("nick", oneitem.getNick());
			args.put("role", oneitem.getRole());
			args.put("ownerid", ownerid);
			
			dbOperator.insert("groupmember", null, args);
		}
	}
	
	/**
	 * 删除一个群通过gid
	 */
	public void delGroupInfoByGid(String gid) {
		dbOperator = dbHelper.getSQliteDatabase();
		String ownerid = EmNetManager.getInstance().getUserJid();
		
		String sql = "delete from groupinfo where groupid = ? and ownerid = ?";
	    dbOperator.execSQL(sql, new Object[]{gid, ownerid});
		
		//再删除群成员
		sql = "delete from groupmember where groupid = ? and ownerid = ?";
	    dbOperator.execSQL(sql, new Object[]{gid, ownerid});
	}
	
	/**
	 * 获取所有群信息
	 */
	public EMGroup getGroupInfo() {
		dbOperator = dbHelper.getSQliteDatabase();
		String ownerid = EmNetManager.getInstance().getUserJid();
		EMGroup emgroup = new EMGroup();
		
		String sql = "select * from groupinfo where ownerid = ?";
		// String.valueOf turns a null jid into the text "null", which is then matched literally.
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid)});
		
		// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and an
		// empty EMGroup is returned.
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			//每一个群
			String groupid = cur.getString(cur.getColumnIndex("groupid"));
			String name = cur.getString(cur.getColumnIndex("name"));

			EMGroup.GROUPINFO groupinfo = new EMGroup.GROUPINFO();
			groupinfo.setGid(groupid);
			groupinfo.setName(name);
			
			sql = "select * from groupmember where groupid = ? and ownerid = ?";
			// One member query runs per group row, scoped to the same owner.
			Cursor curMember = dbOperator.rawQuery(sql, new String[]{String.valueOf(groupid), String.valueOf(ownerid)});
			
			curMember.moveToFirst();
			while (!curMember.isAfterLast()) {
				//每一个群成员
				String memberjid = curMember.getString(curMember.getColumnIndex("jid"));
				String membernick = null;
				// getColumnIndex returns -1 when a column is absent, so nick and role stay null in
				// that case instead of throwing.
				if (curMember.getColumnIndex("nick") != -1) {
					membernick = curMember.getString(curMember.getColumnIndex("nick"));
				}
				String memberrole = null;
				if (curMember.getColumnIndex("role") != -1) {
					memberrole = curMember.getString(curMember.getColumnIndex("role"));
				}
				EMGroup.Item item = new EMGroup.Item(memberjid, membernick, memberrole);
				groupinfo.addItem(item);
				
				curMember.moveToNext();
			}
			curMember.close();
			// The group is added only after all its members are attached.
			emgroup.GroupInfoList.add(groupinfo);
			cur.moveToNext();
		}
		cur.close();
		return emgroup;
	}
}
