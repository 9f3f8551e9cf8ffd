/*
 * Keeps the recent-contacts list for each owner in the latest table. Adding replaces the owner's
 * whole list, deleting removes a single id, and reading returns the stored rows in reverse order.
 * Each record's type is stored as its enum ordinal.
 */
package com.pelvevik.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.util.EmNetManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * @filename: LatestDao.java
 * @Description: Latest数据库操作
 */
public class LatestDao {
	private SQLiteDatabase dbOperator = null;
	private DBHelper dbHelper = null;
	
	public LatestDao(Context context) {
		dbHelper = new DBHelper(context);
	}
	

	/**
	 * @method_name: addLatestItems
	 * @return_type: void
	 * @methodDescription: 数据库中保留最近联系人;数据库中删除latest,然后全部更新
	 */
	public void addLatestItems(Collection<LatestRecord> items,
			String ownerid) {
		dbOperator = dbHelper.getSQliteDatabase();
		//delete
		String sql = "delete from latest where ownerid = ?";
	    dbOperator.execSQL(sql, new Object[]{ownerid});
		//insert
	    for (LatestRecord item : items) {
			ContentValues args = new ContentValues();
			args.put("id", item.id);
			args.put("ownerid", ownerid);
			// The ordinal is stored, so reordering the enum constants would change how existing
			// rows are read back.
			args.put("type", item.type.ordinal());
			dbOperator.insert("latest", null, args);
		}
	    
	}
	

	/**
	 * @method_name: delLatestItem
	 * @return_type: void
	 * @methodDescription: 数据库中delete指定id的最近联系人
	 */
	public void delLatestItem(
			String id) {
		dbOperator = dbHelper.getSQliteDatabase();
		// This method takes the owner from the current session, while the add and get methods take
		// it as a parameter.
		String ownerid = EmNetManager.getInstance().getUserJid();
		String sql = "delete from latest where ownerid = ? and id = ?";
        dbOperator.execSQL(sql, new Object[]{ownerid, id});
	    
	}
	
	/**
	 * @method_name: getDBLatestItems
	 * @return_type: Collection<LatestRecord>
	 * @methodDescription: 获取数据库中最近联系人;
	 */
	public List<LatestRecord> getDBLatestItems(
			String ownerid) {
		dbOperator = dbHelper.getSQliteDatabase();
		List<LatestRecord> items = new ArrayList<LatestRecord>();
		String sql = "select * from latest where ownerid = ?";
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid)});
		
		// Rows are read in the order the cursor returns them, since the query has no ORDER BY.
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			String id = cur.getString(cur.getColumnIndex("id"));
			int type = cur.getInt(cur.getColumnIndex("type"));
			LatestRecord item = new LatestRecord(id,type);
			items.add(item);
			
			cur.moveToNext();
		}
		cur.close();
		/*
		 * 逆序
		 */
		List<LatestRecord> newitems = new ArrayList<LatestRecord>();
		// Reverses the list, so rows read as A, B, C are returned as C, B, A.
		int length=items.size();
		for (int i=length-1;i>=0;i--) {
			LatestRecord item = items.get(i);
			newitems.add(item);
		}
		return newitems;
	}
	
}
