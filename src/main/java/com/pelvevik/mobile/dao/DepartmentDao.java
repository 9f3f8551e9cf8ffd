/*
 * Stores and reads department rows in the department_roster table, each row keyed by the current
 * user's jid from EmNetManager together with a department id. The insert methods create rows.
 * addDepartmentItemid and addDepartmentItemjid read a row's ids or jids text and write it back
 * with a new value appended after a | separator. The two getters split that text back into arrays.
 * Every method first fetches the database from the DBHelper built in the constructor and keeps it
 * in dbOperator.
 */
package com.pelvevik.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevik.mobile.bean.DBDepartment;
import com.pelvevik.mobile.util.EmNetManager;

import java.util.ArrayList;
import java.util.List;

public class DepartmentDao {
	
	/**
	 * Reassigned from dbHelper at the start of every method, so no method relies on another having
	 * run first.
	 */
	private SQLiteDatabase dbOperator = null;          //声明SQLiteDatabase对象
	
	private DBHelper dbHelper = null;                  //声明DBHelper对象
	
	public DepartmentDao(Context context) {
		this.dbHelper = new DBHelper(context);
	}
	
	/**
	 * 在表中删除当前用户的全部记录
	 */
	public void delDepartment(){
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象
		
		String ownerid = EmNetManager.getInstance().getUserJid();  //获取当前用户的jid
		
		// Only rows whose jid column matches the current user are removed; other users'
		// departments stay.
		String sql = "delete from department_roster where jid = ?";  //删除当前用户的部门记录
		
		dbOperator.execSQL(sql, new Object[]{ownerid});        //删除记录
	}

	/**
	 * 插入部门条目
	 */
	public void addDepartmentItemAtOnce(Integer id, String name,Integer sum, String ids, String jids){
		
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象
		
		String ownerid = EmNetManager.getInstance().getUserJid();  //获取当前用户的jid
		
		// Writes the whole row at once, with ids and jids already in the |-separated form the
		// getters split; the owner jid goes in the second column.
		String sql = "insert into department_roster(id,jid,name,ids,jids,sum) values(?,?,?,?,?,?)"; //插入部门
		dbOperator.execSQL(sql, new Object[]{id, ownerid, name, ids, jids, sum});    //插入一条部门条目
	}
	
	/**
	 * 插入部门条目
	 */
	public void addDepartmentItem(Integer id, String name){
		
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象
		
		String ownerid = EmNetManager.getInstance().getUserJid();  //获取当前用户的jid
		
		// ids, jids and sum are left unset, so ids and jids start out null and the first append in
		// addDepartmentItemid or addDepartmentItemjid writes the bare value with no leading |.
		String sql = "insert into department_roster(id,jid,name) values(?,?,?)"; //插入部门
		dbOperator.execSQL(sql, new Object[]{id, ownerid, name});    //插入一条部门条目
	}
	
	/**
	 * 插入部门ids
	 */
	public void addDepartmentItemid(Integer id, Integer subid){
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象
		String ownerid = EmNetManager.getInstance().getUserJid();  //获取当前用户的jid
		String sql = "select * from department_roster where jid = ? and id = ?";
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid), String.format("%d", id)});    //直接使用相应的SQL语句进行查询操作
		String saveids = null;
		cur.moveToFirst();
		// If several rows match, each pass overwrites saveids, so only the last row's ids plus
		// subid is kept; with no matching row saveids stays null and the update below, using the
		// same filter, changes nothing.
		while(!cur.isAfterLast()){  //判断游标是否已经到了数据集的尽头
			String ids = cur.getString(cur.getColumnIndex("ids"));
			if(ids == null){
					saveids = String.format("%d", subid);
			}else{
					saveids = ids;					//在已有的ids后追加，以|分隔
					// For example stored ids "3|5" and subid 9 give "3|5|9".
					saveids += String.format("|%d", subid);
			}
			cur.moveToNext();
		}
		cur.close();
		//更新该部门的ids
		ContentValues values = new ContentValues();
		values.put("ids", saveids);
		dbOperator.update("department_roster",values,"jid=? and id=?",new String[]{ownerid,String.format("%d", id)});
	}
	
	/**
	 * 插入部门jids
	 */
	public void addDepartmentItemjid(Integer id, String jid){
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象
		String ownerid = EmNetManager.getInstance().getUserJid();  //获取当前用户的jid
		String sql = "select * from department_roster where jid = ? and id = ?";
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid), String.format("%d", id)});    //直接使用相应的SQL语句进行查询操作
		String saveids = null;
		cur.moveToFirst();
		// Same append as addDepartmentItemid but on the jids text column with a string value; for
		// example stored "a" and jid "b" give "a|b".
		while(!cur.isAfterLast()){  //判断游标是否已经到了数据集的尽头
			String ids = cur.getString(cur.getColumnIndex("jids"));
			if(ids == null){
					saveids = String.format("%s", jid);
			}else{
					saveids = ids;					//在已有的jids后追加，以|分隔
					saveids += String.format("|%s", jid);
			}
			cur.moveToNext();
		}
		cur.close();
		//更新该部门的jids
		ContentValues values = new ContentValues();
		values.put("jids", saveids);
		dbOperator.update("department_roster",values,"jid=? and id=?",new String[]{ownerid,String.format("%d", id)});
	}
	
	
	/**
	 * 根据id进行查询
	 */
	public DBDepartment getDBDepartment(String id){
		// Always returns a DBDepartment with id set to the argument; when no row matches for the
		// current user, no other field is assigned.
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象

		DBDepartment dbdepartment = new DBDepartment();			//创建一个dbdepartment
		
		dbdepartment.id = id;
		
		String ownerid = EmNetManager.getInstance().getUserJid();  //获取当前用户的jid
		
		String sql = "select * from department_roster where jid = ? and id = ?";
		
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid), String.valueOf(id)});    			//直接使用相应的SQL语句进行查询操作
		cur.moveToFirst();
		
		// When several rows match, each pass overwrites the same object, so the last row read
		// wins.
		while(!cur.isAfterLast()){  //判断游标是否已经到了数据集的尽头
			String name = cur.getString(cur.getColumnIndex("name"));  //获取列名为name的值
			
			String ids = cur.getString(cur.getColumnIndex("ids"));  //获取列名为ids的值

			String jids = cur.getString(cur.getColumnIndex("jids"));  //获取列名为jids的值
			
			Integer sum = cur.getInt(cur.getColumnIndex("sum"));  //获取列名为sum的值
			
			String[] idgroups = null; //声明id组
			
			// A null ids column leaves idgroups null rather than an empty array; split needs the
			// escaped \\| because it takes a regular expression.
			if(ids != null){
				if(ids.contains("|")){ //以|区别存储,如果含有|多条数据
					idgroups = ids.split("\\|");     //将|转换成,,以此将其以组存储在字符数组中   "\\|"代表着|
				}else{
					idgroups = new String[]{ids}; 		//仅含有一个id	
				}
			}
			
			String[] jidgroups = null; //声明jid组
			
			if(jids != null){
				if(jids.contains("|")){ //以|区别存储,如果含有|多条数据
					jidgroups = jids.split("\\|");     //将|转换成,,以此将其以组存储在字符数组中   "\\|"代表着|
				}else{
					jidgroups = new String[]{jids}; 		//仅含有一个jid	
				}
			}
			
			// Only jids are reversed, not ids, so later appended jids come first; for example
			// "a|b|c" becomes [c, b, a] after len/2 = 1 swap, with the middle element left in
			// place.
			if(jidgroups !=null ){   //进行反转操作			
				int len = jidgroups.length; 
				for(int i=0;i<len/2;i++){
					String tmp;

					tmp =jidgroups[i];
					jidgroups[i]=jidgroups[len-1-i];
					jidgroups[len-1-i] = tmp;
				}
			}
			
			dbdepartment.name = name;       //仅保留一条
			dbdepartment.sum = sum;					//仅保留一条

			dbdepartment.ids = idgroups;			
			dbdepartment.jids = jidgroups;

			// idsValue and jidsValue hold the stored text as read, unsplit and unreversed.
			dbdepartment.idsValue = ids;			
			dbdepartment.jidsValue = jids;			
			
			cur.moveToNext();
		}
		cur.close();                          //关闭指针

		return dbdepartment;
	}
	
	/**
	 * 根据id进行部门信息查询
	 */
	public List<DBDepartment> getDBDepartments(String ownerjid,String departmentIds){
		List<DBDepartment> dbDepartments = new ArrayList<DBDepartment>();
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象

		//以|分隔的id逐个作为参数绑定，生成对应数量的占位符
		String[] departmentIdArray = departmentIds.split("\\|");
		// For example departmentIds "3|7" gives departmentIdArray [3, 7], selectionArgs [ownerjid,
		// 3, 7] and placeholders "?,?"; an empty string splits to one empty element, so one
		// placeholder bound to "" is still produced.
		String[] selectionArgs = new String[departmentIdArray.length + 1];
		// Filters by the supplied ownerjid rather than the current user's jid used by the other
		// methods here.
		selectionArgs[0] = String.valueOf(ownerjid);
		StringBuilder placeholders = new StringBuilder();
		for(int i=0;i<departmentIdArray.length;i++){
			if(i > 0){
				placeholders.append(',');
			}
			placeholders.append('?');
			selectionArgs[i + 1] = departmentIdArray[i];
		}
		
		String sql = "select * from department_roster where jid = ? and id IN (" + placeholders + ")";
		
		Cursor cur = dbOperator.rawQuery(sql, selectionArgs);    			//直接使用相应的SQL语句进行查询操作
		cur.moveToFirst();
		
		while(!cur.isAfterLast()){  //判断游标是否已经到了数据集的尽头
			String id = cur.getString(cur.getColumnIndex("id"));  //获取列名为id的值
			
			String name = cur.getString(cur.getColumnIndex("name"));  //获取列名为name的值
			
			String ids = cur.getString(cur.getColumnIndex("ids"));  //获取列名为ids的值

			String jids = cur.getString(cur.getColumnIndex("jids"));  //获取列名为jids的值
			
			Integer sum = cur.getInt(cur.getColumnIndex("sum"));  //获取列名为sum的值
			
			String[] idgroups = null; //声明id组
			
			if(ids != null){
				if(ids.contains("|")){ //以|区别存储,如果含有|多条数据
					idgroups = ids.split("\\|");     //将|转换成,,以此将其以组存储在字符数组中   "\\|"代表着|
				}else{
					idgroups = new String[]{ids}; 		//仅含有一个id	
				}
			}
			
			String[] jidgroups = null; //声明jid组
			
			if(jids != null){
				if(jids.contains("|")){ //以|区别存储,如果含有|多条数据
					jidgroups = jids.split("\\|");     //将|转换成,,以此将其以组存储在字符数组中   "\\|"代表着|
				}else{
					jidgroups = new String[]{jids}; 		//仅含有一个jid	
				}
			}
			
			// Same in-place reversal as in getDBDepartment, applied to each row's jids.
			if(jidgroups !=null) {   //进行反转操作			
				int len = jidgroups.length; 
				for(int i=0;i<len/2;i++){
					String tmp;

					tmp = jidgroups[i];
					jidgroups[i] = jidgroups[len-1-i];
					jidgroups[len-1-i] = tmp;
				}
			}
			
			DBDepartment dbdepartment = new DBDepartment();			//创建一个dbdepartment
			
			dbdepartment.id = id;
			dbdepartment.name = name;			
			dbdepartment.sum = sum;
			dbdepartment.ids = idgroups;			
			dbdepartment.jids = jidgroups;			
			dbdepartment.idsValue = ids;			
			dbdepartment.jidsValue = jids;	
			
			dbDepartments.add(dbdepartment);
			
			cur.moveToNext();
		}
		cur.close();                          //关闭指针

		return dbDepartments;
	}
	
}
