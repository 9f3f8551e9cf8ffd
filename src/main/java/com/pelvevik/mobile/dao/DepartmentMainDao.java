/*
 * Keeps primary departments in the primary_department table as rows per jid holding |-separated
 * ids and jids text. It deletes and inserts rows for the current user; two readers split that text
 * into reversed arrays, and one returns both raw strings for a given jid. Each method fetches the
 * database from the DBHelper made in the constructor.
 */
package com.pelvevik.mobile.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.LogTool;

public class DepartmentMainDao {
	private static String TAG = DepartmentMainDao.class.getSimpleName();
	private SQLiteDatabase dbOperator = null;          //声明SQLiteDatabase对象
	
	private DBHelper dbHelper = null;                  //声明DBHelper对象
	
	public DepartmentMainDao(Context context) {
		this.dbHelper = new DBHelper(context);
	}
	
	/**
	 * 在表中删除当前用户的全部记录
	 */
	public void delPrimaryDepartment(){
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象
		
		String ownerid = EmNetManager.getInstance().getUserJid();  //获取当前用户的jid
		
		String sql = "delete from primary_department where jid = ?";  //删除当前用户的主要部门记录
		
		dbOperator.execSQL(sql, new Object[]{ownerid});        //删除记录
	}
	

	/**
	 * 插入主要部门条目
	 */
	public void addPrimaryDepartmentItem(String ids, String jids){
		
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象
		
		String ownerid = EmNetManager.getInstance().getUserJid();  //获取当前用户的jid
		
		String sql = "insert into primary_department(jid,ids,jids) values(?,?,?)"; //插入部门
		
		// Any exception from the insert is caught and discarded, so the caller is not told whether
		// the row was written.
		try{
			dbOperator.execSQL(sql, new Object[]{ownerid, ids, jids});    //插入一条部门条目;
		}catch(Exception e){
			
		}
	}
	
	/**
	 * 根据主要id进行部门信息查询,仅查询id
	 */
	public String[] getPrimaryDepartments(){
		String[] ss = null;
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象
		
		String ownerid = EmNetManager.getInstance().getUserJid();  //获取当前用户的jid
		
		String sql = "select * from primary_department where jid = ?";
		
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid)});    			//直接使用相应的SQL语句进行查询操作
		String[] groups = null;
		cur.moveToFirst();
		while(!cur.isAfterLast()){  //判断游标是否已经到了数据集的尽头
			String ids = cur.getString(cur.getColumnIndex("ids"));  //获取列名为ids的值
			LogTool.d(TAG, "ids="+ids);
			
			// A null ids column on any row closes the cursor and returns null at once; with no row
			// at all groups stays null and null is also returned.
			if(ids == null){
				cur.close();
				return ss;
			}
			// With several rows, only the last row's split ids survive the loop.
			if(ids.contains("|")){ //以|区别存储,如果含有|多条数据
				groups = ids.split("\\|");     //将|转换成,,以此将其以组存储在字符数组中   "\\|"代表着|
			}else{
				groups = new String[]{ids};
			}
			cur.moveToNext();
		}
		
		cur.close();                          //关闭指针	
		
		// Reverses in place, so stored "1|2|3" is returned as [3, 2, 1].
		if(groups !=null ){   //进行反转操作			
			int len = groups.length; 
			for(int i=0;i<len/2;i++){
				String tmp;

				tmp =groups[i];
				groups[i]=groups[len-1-i];
				groups[len-1-i] = tmp;
			}
		}
		
		ss=groups;
		return ss;
	}
	
	

	/**
	 * 根据主要id进行个人信息查询，仅查询个人的jid
	 */
	public String[] getPrimaryPersons(){
		String[] ss = null;
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象
		
		String ownerid = EmNetManager.getInstance().getUserJid();  //获取当前用户的jid
		LogTool.d(TAG, "ownerid="+ownerid);
		
		String sql = "select * from primary_department where jid = ?";
		
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid)});    			//直接使用相应的SQL语句进行查询操作
		String[] groups = null;
		cur.moveToFirst();
		while(!cur.isAfterLast()){  //判断游标是否已经到了数据集的尽头
			// Same logic as getPrimaryDepartments but over the jids column.
			String ids = cur.getString(cur.getColumnIndex("jids"));  //获取列名为jids的值
			
			LogTool.d(TAG, "ids="+ids);
			if(ids == null){
				cur.close();
				return ss;
			}
			if(ids.contains("|")){ //以|区别存储,如果含有|多条数据
				groups = ids.split("\\|");     //将|转换成,,以此将其以组存储在字符数组中   "\\|"代表着|
			}else{
				groups = new String[]{ids};
			}
			cur.moveToNext();
		}
		
		cur.close();                          //关闭指针	
		
		if(groups !=null ){   //进行反转操作			
			int len = groups.length; 
			for(int i=0;i<len/2;i++){
				String tmp;

				tmp =groups[i];
				groups[i]=groups[len-1-i];
				groups[len-1-i] = tmp;
			}
		}
		LogTool.d(TAG, "groups="+groups);
		ss=groups;
		return ss;
	}
	
	/**
	 * Reads the row for the given ownerjid, not the current user, and returns its raw ids and jids
	 * strings, unsplit and unreversed.
	 */
	public String[] getPrimaryDepartmentItems(String ownerjid){
		String[] items = new String[2];
		dbOperator = dbHelper.getSQliteDatabase();             //获取SQLiteDatabase对象
		
		String sql = "select * from primary_department where jid = ?";
		
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerjid)});    			//直接使用相应的SQL语句进行查询操作
		// On a fresh cursor moveToNext lands on the first row; if there is none both slots stay
		// null, so the result always has length 2 but may hold nulls.
		cur.moveToNext();
		if(!cur.isAfterLast()){
			items[0] = cur.getString(cur.getColumnIndex("ids"));
			items[1] = cur.getString(cur.getColumnIndex("jids"));
		}
		cur.close();      //关闭指针	
		return items;
	}
}
