/*
 * Stores chat messages for the logged-in account in a local SQLite database and reads them back as
 * EmContactChatView.ITEMRECORD lists. One-to-one messages go to table chathistory and group
 * messages to groupchathistory; the int type argument picks the table, with 0 meaning one-to-one.
 * Every method gets its handle from the DBHelper made in the Context constructor. Writes and reads
 * are scoped by ownerid, the current user jid from EmNetManager, so several accounts can share one
 * database file. Dates are stored as zero-padded text, which the limited queries sort on to get
 * the newest rows first.
 */
package com.pelvevik.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevik.mobile.inter.EmChatInterface;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.widget.EmContactChatView;
import com.pelvevik.mobile.widget.EmContactChatView.ITEMRECORD;
import com.pelvevik.mobile.widget.EmContactChatView.ROLE;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class ChatHistoryDao implements EmChatInterface{

	/**
	 * Refilled from dbHelper at the start of every method before use, so no method depends on a
	 * handle left by an earlier call.
	 */
	private SQLiteDatabase dbOperator = null;
	private DBHelper dbHelper=null;
	public ChatHistoryDao(){
		
	}
	
	/**
	 * dbHelper is set only here, and every data method reads it.
	 */
	public ChatHistoryDao(Context context){
		dbHelper = new DBHelper(context);
	}
	
	/**
	 * A type of 0 writes a one-to-one row keyed by the peer jid; any other value writes a group
	 * row keyed by the group id in jid. Role is always stored as 0 (sent by this user), because
	 * only local sends pass through here.
	 */
	public void addLocalChatHistory(String jid,String chatcontent,Calendar c,int type,int contentType){ 
		
		dbOperator = dbHelper.getSQliteDatabase();
		
		String ownerid = EmNetManager.getInstance().getUserJid();
		
		// zero-padded "yyyy-MM-dd HH:mm:ss"
		String month = null;
		// Calendar months start at 0, so a month index of 2 becomes 3 and then "03"; each field
		// below is padded the same way so every date string has the same width.
		if(c.get(Calendar.MONTH)+1 < 10){
			month = String.format("0%d", c.get(Calendar.MONTH)+1);
		}else{
			month = String.format("%d", c.get(Calendar.MONTH)+1);
		}
		String day = null;
		if(c.get(Calendar.DAY_OF_MONTH) < 10){
			day = String.format("0%d", c.get(Calendar.DAY_OF_MONTH));
		}else{
			day = String.format("%d", c.get(Calendar.DAY_OF_MONTH));
		}
		String hour = null;
		if(c.get(Calendar.HOUR_OF_DAY) < 10){
			hour = String.format("0%d", c.get(Calendar.HOUR_OF_DAY));
		}else{
			hour = String.format("%d", c.get(Calendar.HOUR_OF_DAY));
		}
		String min = null;
		if(c.get(Calendar.MINUTE) < 10){
			min = String.format("0%d", c.get(Calendar.MINUTE));
		}else{
			min = String.format("%d", c.get(Calendar.MINUTE));
		}
		String second = null;
		if(c.get(Calendar.SECOND) < 10){
			second = String.format("0%d", c.get(Calendar.SECOND));
		}else{
			second = String.format("%d", c.get(Calendar.SECOND));
		}
		// A fixed-width "yyyy-MM-dd HH:mm:ss" string sorts as text in time order, which the "order
		// by date desc" queries rely on and which the readers parse back with the same pattern.
		String daterecord = String.format("%d-%s-%s %s:%s:%s",c.get(Calendar.YEAR),month,day,hour,min,second);
		
		//如果是chat聊天
		if(type == 0) {		
			ContentValues args = new ContentValues();
			args.put("jid", jid);//这里的jid代表对方的账号
			args.put("content", chatcontent);
			args.put("date", daterecord);
			args.put("role", 0);//0代表local,1代表peer，0是本人发出，1是收到别人发的
			args.put("contenttype", contentType);
			args.put("ownerid", ownerid);
			dbOperator.insert("chathistory", null, args);
		}else{//如果是groupchat聊天
			// groupchathistory has no contenttype column, so contentType is not stored on this
			// path.
			ContentValues args = new ContentValues();
			args.put("gid", jid);//这里的jid代表对方的群账号
			args.put("chatjid", ownerid);//这里的chatjid代表本人的账号
			args.put("content", chatcontent);
			args.put("date", daterecord);
			args.put("role", 0);//0代表local,1代表peer，0是本人发出，1是收到别人发的
			args.put("chatjid", ownerid);
			args.put("ownerid", ownerid);
			dbOperator.insert("groupchathistory", null, args);
		}
		
	}
	
	/**
	 * Deletes every row for that peer or group with no ownerid filter, so rows stored for other
	 * accounts are removed as well. A type of 0 targets chathistory, and any other value targets
	 * groupchathistory.
	 */
	public void delDatabaseItemByJid(String jid,int type){
		dbOperator = dbHelper.getSQliteDatabase();
		String sql;
		if(type == 0) {
			sql = "delete from chathistory where jid = ?";
		}else{
			sql = "delete from groupchathistory where gid = ?";
		}
		dbOperator.execSQL(sql, new Object[]{String.valueOf(jid)});
	}
	
	/**
	 * Returns the whole one-to-one history with this peer for the current owner. The query has no
	 * ORDER BY, so SQL does not fix the row order.
	 */
	public List<ITEMRECORD> getChatHistoryByJid(String jid){
		
		dbOperator = dbHelper.getSQliteDatabase();
		String ownerid = EmNetManager.getInstance().getUserJid();

		List<ITEMRECORD> temp = new ArrayList<ITEMRECORD>();
		
		String sql = "select * from chathistory where jid = ? and ownerid = ?";
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid)});
		
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cur.moveToFirst();
		while(cur.isAfterLast() == false){
			String content = cur.getString(cur.getColumnIndex("content"));
			String recorddate = cur.getString(cur.getColumnIndex("date"));
			String chatjid = cur.getString(cur.getColumnIndex("jid"));
			int role = cur.getInt(cur.getColumnIndex("role"));
			int contentType = cur.getInt(cur.getColumnIndex("contenttype"));
			ROLE rl;
			// A stored 1 maps to PEER, and every other value, including the 0 written by
			// addLocalChatHistory, maps to LOCAL.
			if(role == 1) 
				rl = ROLE.PEER;
			else
				rl = ROLE.LOCAL;
			
			// If the stored date fails to parse, the exception is swallowed and the item keeps the
			// current time from getInstance.
			Calendar c = Calendar.getInstance(); 
			try 
			{ 
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			Date date = format.parse(recorddate); 
			c.setTime(date); 
			} 
			catch (Exception e) 
			{ 

			} 
			EmContactChatView.ITEMRECORD item = new EmContactChatView.ITEMRECORD(rl, c, content,
					contentType,chatjid);
			
			temp.add(item);
			cur.moveToNext();
		}
		cur.close();
		
		return temp;
	}

	/**
	 * Same mapping as the single-argument overload, but it returns at most num rows, newest first.
	 */
	public List<ITEMRECORD> getChatHistoryByJid(String jid,int num){
		
		dbOperator = dbHelper.getSQliteDatabase();
		String ownerid = EmNetManager.getInstance().getUserJid();
		
		List<ITEMRECORD> temp = new ArrayList<ITEMRECORD>();
		
		// num is formatted into the SQL text rather than bound. In SQLite a negative LIMIT means
		// no upper bound.
		String sql = String.format("select * from chathistory where jid = ? and ownerid = ? order by date desc limit %d", num);
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid)});
		
		cur.moveToFirst();
		while(cur.isAfterLast() == false){
			String content = cur.getString(cur.getColumnIndex("content"));
			String recorddate = cur.getString(cur.getColumnIndex("date"));
			String chatjid = cur.getString(cur.getColumnIndex("jid"));
			int role = cur.getInt(cur.getColumnIndex("role"));
			int contentType = cur.getInt(cur.getColumnIndex("contenttype"));
			ROLE rl;
			if(role == 1) 
				rl = ROLE.PEER;
			else
				rl = ROLE.LOCAL;
			
			Calendar c = Calendar.getInstance(); 
			try 
			{ 
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			Date date = format.parse(recorddate); 
			c.setTime(date); 
			} 
			catch (Exception e) 
			{ 

			} 
			EmContactChatView.ITEMRECORD item = new EmContactChatView.ITEMRECORD(rl, c, content,
					contentType,chatjid);
			
			temp.add(item);
			cur.moveToNext();
		}
		cur.close();
		
		return temp;
	}
	
	/**
	 * Reads group history for the current owner with no ORDER BY. Each row is mapped to a LOCAL or
	 * a PEER item depending on the stored role.
	 */
	public List<EmContactChatView.ITEMRECORD> getChatHistoryByGid(String gid){
		dbOperator = dbHelper.getSQliteDatabase();
		String ownerid = EmNetManager.getInstance().getUserJid();
		
		List<ITEMRECORD> temp = new ArrayList<ITEMRECORD>();
		
		String sql = "select * from groupchathistory where gid = ? and ownerid = ?";
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(gid), String.valueOf(ownerid)});
		cur.moveToFirst();
		while(cur.isAfterLast() == false){
			
			String content = cur.getString(cur.getColumnIndex("content"));
			String recorddate = cur.getString(cur.getColumnIndex("date"));
			String chatjid = cur.getString(cur.getColumnIndex("chatjid"));
			int role = cur.getInt(cur.getColumnIndex("role"));
			ROLE rl;
			if(role == 1) 
				rl = ROLE.PEER;
			else
				rl = ROLE.LOCAL;
			
			Calendar c = Calendar.getInstance(); 
			try 
			{ 
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			Date date = format.parse(recorddate); 
			c.setTime(date); 
			} 
			catch (Exception e) 
			{ 
			}
			
			// Items sent by this user need no sender details, so they use the three-argument
			// constructor. Received items also carry the sender's name from the name column and
			// the sender's jid from chatjid.
			if(rl == ROLE.LOCAL){
				EmContactChatView.ITEMRECORD item = new EmContactChatView.ITEMRECORD(rl, c, content);
				temp.add(item);
			}else{
				String name = cur.getString(cur.getColumnIndex("name"));
				EmContactChatView.ITEMRECORD item = new EmContactChatView.ITEMRECORD(name, rl, c, content,chatjid);
				temp.add(item);
				
			}

			cur.moveToNext();
		}
		cur.close();
		return temp;
	}
	
	/**
	 * Group counterpart of the limited one-to-one query: at most num rows, newest first by the
	 * text date.
	 */
	public List<EmContactChatView.ITEMRECORD> getChatHistoryByGid(String gid,int num){
		
		dbOperator = dbHelper.getSQliteDatabase();
		String ownerid = EmNetManager.getInstance().getUserJid();
		
		List<ITEMRECORD> temp = new ArrayList<ITEMRECORD>();
		
		String sql = String.format("select * from groupchathistory where gid = ? and ownerid = ? order by date desc limit %d", num);
		Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(gid), String.valueOf(ownerid)});
		cur.moveToFirst();
		while(cur.isAfterLast() == false){
			
			String content = cur.getString(cur.getColumnIndex("content"));
			String recorddate = cur.getString(cur.getColumnIndex("date"));
			String chatjid = cur.getString(cur.getColumnIndex("chatjid"));
			int role = cur.getInt(cur.getColumnIndex("role"));
			ROLE rl;
			if(role == 1) 
				rl = ROLE.PEER;
			else
				rl = ROLE.LOCAL;
			Calendar c = Calendar.getInstance(); 
			try 
			{ 
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			Date date = format.parse(recorddate); 
			c.setTime(date); 
			} 
			catch (Exception e) 
			{ 
			}
			
			if(rl == ROLE.LOCAL){
				EmContactChatView.ITEMRECORD item = new EmContactChatView.ITEMRECORD(rl, c, content);
				temp.add(item);
			}else{
				String name = cur.getString(cur.getColumnIndex("name"));
				EmContactChatView.ITEMRECORD item = new EmContactChatView.ITEMRECORD(name, rl, c, content,chatjid);
				temp.add(item);
				
			}

			cur.moveToNext();
		}
		cur.close();
		
		return temp;
	}
	
	/**
	 * Passes incoming messages straight to the EmDBOperator singleton; this class stores nothing
	 * itself here.
	 */
	@Override
	public void HandleChatMessage(Message message) {
		EmDBOperator.getInstance().HandleChatMessage(message);
	}

}
