/*
 * Stores contacts in the roster table, where the jid column holds the owner's jid and the user
 * column holds the contact. Group names are saved as one '|'-joined string and split back into
 * separate names when read. The lookup methods build RosterPacket.Item objects from the same
 * columns. Only the two list methods restore groups; the single-contact lookup leaves them out.
 */
package com.pelvevik.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevik.mobile.util.EmNetManager;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

public class RosterDao {
	private SQLiteDatabase dbOperator = null;
	private DBHelper dbHelper = null;
	int i = 1;
    
	public RosterDao(Context context) {
		dbHelper = new DBHelper(context);
	}
	
	/**
	 * 清除本地当前用户的所有联系人
	 */
	public void deleteRosterItems() {
		dbOperator = dbHelper.getSQliteDatabase();
		String ownerid = EmNetManager.getInstance().getUserJid();
		// The jid column is the owner, so this removes every contact of the current user.
		String sql = "delete from roster where jid = ?";
	    dbOperator.execSQL(sql, new Object[]{ownerid});
	}

	/**
	 * 增加一个联系人
	 */
	public void addRosterItem(String user, String name, String mobile, String telephone, String itemtop, String groups) {
		// Opens the database directly with getWritableDatabase, while the other methods go through
		// getSQliteDatabase.
		dbOperator = dbHelper.getWritableDatabase();
		String ownerid = EmNetManager.getInstance().getUserJid();
		
		ContentValues args = new ContentValues();
		args.put("jid", ownerid);
		args.put("user", user);
		args.put("name", name);
		args.put("itemtop", itemtop);
		
		// A null mobile, telephone or groups value is left out of the insert, so those columns
		// take their defaults. itemtop is written even when it is null.
		if (mobile != null) {
			args.put("mobile", mobile);
		}
		if (telephone != null) {
			args.put("telephone", telephone);
		}
		if (groups != null) {
			args.put("groups", groups);
		}
		
		dbOperator.insert("roster", null, args);
	}
	
	public RosterPacket.Item getRosterItem(String jid) {
		RosterPacket.Item item = null;
		dbOperator = dbHelper.getSQliteDatabase();
		String ownerid = EmNetManager.getInstance().getUserJid();
		
		String sql = "select * from roster where jid = ? and user = ?";
		// Matches the owner in jid and the contact in user, and returns the first match or null.
		// Groups are not loaded here.
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid), String.valueOf(jid)});
		
		cur.moveToFirst();
		if (!cur.isAfterLast()) {
			String user = cur.getString(cur.getColumnIndex("user"));
			String name = cur.getString(cur.getColumnIndex("name"));
			String mobile = cur.getString(cur.getColumnIndex("mobile"));
			String telephone = cur.getString(cur.getColumnIndex("telephone"));
			String itemtop = cur.getString(cur.getColumnIndex("itemtop"));
			
			item = new RosterPacket.Item(user,name, mobile, telephone, itemtop);
		}
		cur.close();
		return item;
	}
	
	/**
	 * 获取所有联系人
	 */
	public List<RosterPacket.Item> getRosterItems() {
		dbOperator = dbHelper.getSQliteDatabase();
		List<RosterPacket.Item> list = new ArrayList<RosterPacket.Item>();
		String ownerid = EmNetManager.getInstance().getUserJid();
		
		String sql = "select * from roster where jid = ?";
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid)});
		
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			String user = cur.getString(cur.getColumnIndex("user"));
			String name = cur.getString(cur.getColumnIndex("name"));
			String mobile = cur.getString(cur.getColumnIndex("mobile"));
			String telephone = cur.getString(cur.getColumnIndex("telephone"));
			String itemtop = cur.getString(cur.getColumnIndex("itemtop"));
			String tmpgroup = cur.getString(cur.getColumnIndex("groups"));
			String[] groups = null;
			// Rows with null groups are listed with no group.
			if (tmpgroup != null)
			{
				/**
				 * 由于以"|"为分割，其中可能存在不止一个组，所以假如|之后找不到，意味着只有一个组的情况，从而不需要分割
				 */
				if (tmpgroup.contains("|")) {
					// For example, "a|b" becomes ["a", "b"]. A value without '|' is added whole,
					// and split drops trailing empties, so "a|" gives ["a"].
					groups = cur.getString(cur.getColumnIndex("groups")).split("\\|");
				}
				
				RosterPacket.Item item = new RosterPacket.Item(user, name, mobile, telephone, itemtop);
				if (groups != null)	{
					for (String group : groups) {
						item.addGroupName(group);
					}
				}else{
					item.addGroupName(tmpgroup);
				}
				list.add(item);
			} else {
				list.add(new RosterPacket.Item(user, name, mobile, telephone, itemtop));
			}
			cur.moveToNext();
		}
		cur.close();
		return list;
	}
	
	/**
	 * 获取指定联系人
	 */
	public List<RosterPacket.Item> getRosterItemsByIds(String ownerjid, String personIds) {
		List<RosterPacket.Item> list = new ArrayList<RosterPacket.Item>();
		dbOperator = dbHelper.getSQliteDatabase();
		// personIds 以"|"分隔，如 "1000|1001"
		String[] ids = personIds.split("\\|", -1);
		StringBuilder placeholders = new StringBuilder();
		for (int k = 0; k < ids.length; k++) {
			// Builds one placeholder per id. For example, "1000|1001" gives "?,?", with the
			// arguments [owner, "1000", "1001"].
			placeholders.append(k == 0 ? "?" : ",?");
		}
		String[] selectionArgs = new String[ids.length + 1];
		selectionArgs[0] = String.valueOf(ownerjid);
		// The owner goes first to match the order of the placeholders in the SQL.
		System.arraycopy(ids, 0, selectionArgs, 1, ids.length);
		// Only placeholders are concatenated into the SQL, and all values are passed as bound
		// arguments.
		String sql = "select * from roster where (jid = ?) and (user IN (" + placeholders + "))";
		Cursor cur = dbOperator.rawQuery(sql, selectionArgs);
		
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			String user = cur.getString(cur.getColumnIndex("user"));
			String name = cur.getString(cur.getColumnIndex("name"));
			String mobile = cur.getString(cur.getColumnIndex("mobile"));
			String telephone = cur.getString(cur.getColumnIndex("telephone"));
			String itemtop = cur.getString(cur.getColumnIndex("itemtop"));
			String tmpgroup = cur.getString(cur.getColumnIndex("groups"));
			String[] groups = null;
			if (tmpgroup != null)
			{
				/**
				 * 由于以"|"为分割，其中可能存在不止一个组，所以假如|之后找不到，意味着只有一个组的情况，从而不需要分割
				 */
				if (tmpgroup.contains("|")) {
					// Group splitting works the same way as in getRosterItems.
					groups = cur.getString(cur.getColumnIndex("groups")).split("\\|");
				}
				
				RosterPacket.Item item = new RosterPacket.Item(user, name, mobile, telephone, itemtop);
				if (groups != null)	{
					for (String group : groups) {
						item.addGroupName(group);
					}
				}
				else{
					item.addGroupName(tmpgroup);
				}
				list.add(item);
			} else {
				list.add(new RosterPacket.Item(user, name, mobile, telephone, itemtop));
			}
			cur.moveToNext();
		}
		cur.close();
		return list;
	}
}
