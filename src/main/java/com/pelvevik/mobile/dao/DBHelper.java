/*
 * Defines and opens the SQLite file that holds chat history, sessions, roster and call-log tables,
 * and keeps one writable handle in a static field shared by every instance. On a fresh install
 * onCreate builds all fourteen tables. When the stored schema is older than version 14, onUpgrade
 * adds columns to existing tables step by step and then calls onCreate, whose "if not exists"
 * statements create any table the old file lacks. DAOs such as ChatHistoryDao call
 * getSQliteDatabase rather than opening the database themselves.
 */
package com.pelvevik.mobile.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_CHAT = "chathistory.personal.db";
	private static final int DATABSE_VERSION = 14;
	/**
	 * Static, so the first instance that opens the database sets the handle that all later
	 * DBHelper instances return.
	 */
	private static SQLiteDatabase db;
	
	/**
	 * Opens the writable database on the first call only and returns the cached handle after that.
	 */
	public SQLiteDatabase getSQliteDatabase(){
		if(db == null){
			db = getWritableDatabase();	
		}
		return db;
	}
	
	public DBHelper(Context context) {
		// Passing 14 makes the framework call onUpgrade whenever the file on disk carries a lower
		// version.
		super(context, DATABASE_CHAT, null, DATABSE_VERSION);
	}

	/**
	 * role holds 0 for a message this user sent and 1 for a received one. date holds the
	 * zero-padded text written by ChatHistoryDao, and ownerid scopes rows to the logged-in
	 * account.
	 */
	private static final String CHATHISTORYTABLE_CREATE = 
			"create table if not exists chathistory("
			+"jid TEXT NOT NULL,"
			+"content TEXT,"
			+"date TEXT NOT NULL,"
			+"role INTEGER NOT NULL,"
			+"contenttype INTEGER,"//0 text/1 image
			+"ownerid TEXT NOT NULL);";
	
	/**
	 * name and chatjid identify the sender of a received group message. Rows written by
	 * ChatHistoryDao leave name empty.
	 */
	private static final String GROUPTABLE_CREATE = 
			"create table if not exists groupchathistory("
			+"gid TEXT NOT NULL,"
			+"content TEXT,"
			+"date TEXT NOT NULL,"
			+"name TEXT,"
			+"role INTEGER NOT NULL,"
			+"chatjid TEXT NOT NULL,"
			+"ownerid TEXT NOT NULL);";
	
	private static final String LATEST_CREATE = "create table if not exists latest("
			+"id TEXT NOT NULL,"//聊天对象的业务账号
			+"type INTEGER NOT NULL,"//会话类型,0标识单次聊天，1表示群聊
			+"ownerid TEXT NOT NULL);";
	
	private static final String SESSION_CREATE = 
			"create table if not exists session("
			+"jid TEXT NOT NULL,"//会话jid
			+"type INTEGER NOT NULL,"//会话类型:0single/1group
			+"role INTEGER NOT NULL,"//区别会话的本人还是对方
			+"ownerid TEXT NOT NULL,"//本人jid
			+"chattype TEXT NOT NULL,"
			+"date TEXT NOT NULL,"//网络收到的最新会话时间
			+"chatjid TEXT,"//发送会话的 对方jid
			+"sessioncontent TEXT NOT NULL,"//会话的内容,包括图片，文字
			+"contenttype INTEGER,"
			+"sessionname TEXT NOT NULL,"//会话名
			+"msgnum INTEGER);";
	
	/**
	 * These ALTER statements are run only by onUpgrade, for files older than version 11.
	 */
	private static final String SESSIONTABLE_UPDATE =
			"ALTER TABLE session ADD COLUMN contenttype INTEGER";
	private static final String SESSIONTABLE_UPDATE_2 = 
			"ALTER TABLE session ADD COLUMN msgnum INTEGER";
	
	private static final String CHATHISTORY_UPDATE = 
			"ALTER TABLE CHATHISTORY ADD COLUMN contenttype INTEGER";

	/*查找群名称表*/
	private static final String GROUP_CREATE = "create table if not exists groupinfo("
			+"groupid TEXT NOT NULL,"		//群账号
			+"name TEXT,"					//群名称
			+"ownerid TEXT NOT NULL);";		//本人jid
	
	
	/*查找群内成员表*/
	private static final String GROUPMEMBER_CREATE = "create table if not exists groupmember("
			+"groupid TEXT NOT NULL,"		//群账号
			+"jid TEXT NOT NULL,"			//成员账号
			+"nick TEXT,"					//nick(userName)
			+"role TEXT,"
			+"ownerid TEXT NOT NULL);";		//本人jid
	
	/*通讯录的存储*/
	private static final String ROSTER_CREATE = "create table if not exists roster("
			+"jid TEXT NOT NULL,"			//通讯录用户账号
			+"user TEXT NOT NULL,"			//通讯录昵称
			+"name TEXT,"					//通讯录用户名
			+"mobile TEXT,"					//通讯录用户手机号
			+"itemtop TEXT,"				//是否为置顶用户
			+"telephone TEXT,"				//通讯录用户电话
			+"picVer TEXT DEFAULT '',"				//图像版本号
			+"sign TEXT DEFAULT '',"				//签名
			+"email TEXT DEFAULT '',"			//邮箱
			+"title TEXT DEFAULT '',"			//职级
			+"orgUnit TEXT DEFAULT '',"			//所属单位
			+"groups TEXT);";				//组编号(判断是否为常用联系人)
	
	/*primary_department的存储*/
	private static final String PRIMARY_DEPARTMENT_CREATE = "create table if not exists primary_department("
			+"jid TEXT NOT NULL,"			//通讯录用户账号
			+"ids TEXT,"					//通讯录部门ID
			+"jids TEXT);";					//本人jid
	
	/*department_roster的存储*/
	private static final String ROSTER_DEPARTMENT_CREATE = "create table if not exists department_roster("
			+"jid TEXT NOT NULL,"			//通讯录部门用户账号
			+"id TEXT NOT NULL,"			//通讯录部门用户编号
			+"sum INTEGER,"					//通讯录部门用户总数
			+"name TEXT,"					//通讯录部门用户昵称
			+"ids TEXT,"					//通讯录部门用户部门id
			+"jids TEXT);";					//本人jid
	private static final String UNIONROSTER_UPDATE = 
			"ALTER TABLE union_roster ADD COLUMN sum INTEGER";
	
	/*union_roster的存储*/
	private static final String ROSTER_UNION_CREATE = "create table if not exists union_roster("
			+"jid TEXT NOT NULL,"			//通讯录联合用户账号
			+"id TEXT NOT NULL,"			//通讯录联合用户编号
			+"name TEXT,"					//通讯录联合用户昵称
			+"sum INTEGER,"					//通讯录联合用户总数
			+"jids TEXT);";					//本人jid
	private static final String DEPARTMENTROSTERTABLE_UPDATE = 
			"ALTER TABLE department_roster ADD COLUMN sum INTEGER";
	
	/*95040话单表的存储*/
	private static final String CALL_95040_CREATE = "create table if not exists call95040("
			+"jid TEXT NOT NULL,"			//用户账号
			+"account_name TEXT,"			//用户号码
			+"password TEXT,"				//用户密码
			+"display_name TEXT);";			//显示名称（暂不设置）
	
	/**
	 * _id autoincrement gives each call-log row a unique, increasing key.
	 */
	private static final String CALL_95040_CALL_LOG = "create table if not exists call95040log("
			+"_id integer primary key autoincrement,"
			+"jid TEXT NOT NULL,"			//本人账号
			+"number TEXT NOT NULL,"		//对方账号（群账号/对方号码）
			+"name TEXT,"					//对方名称
			+"time long,"					//通话时间
			+"call_type integer,"			//通话类型：呼入/呼出
			+"call_state integer,"
			+"call_size integer);";
	
	/**
	 *	多方通话记录表 
	 */
	private static final String CONFERENCE_CALL_LOG = "create table if not exists conferencecalllog("
			+"_id integer primary key autoincrement,"
			+"jid TEXT NOT NULL,"			//本人账号
			+"backer_jid TEXT,"				//群主persona账号
			+"backer_name TEXT NOT NULL,"	//群主名称
			+"backer_number TEXT NOT NULL,"	//群主号码
			+"conference_size integer,"		//conference通话人数
			+"conference_memeber_describe TEXT NOT NULL," // 项目经理、产品经理等conference通话的成员
			+"time long);";					//通话时间
	
	/**
	 * 多方通话人信息
	 */
	private static final String CONFERENCE_PERSON_LOG = "create table if not exists conferencepersonlog("
			+"_id integer primary key autoincrement,"
			+"jid TEXT NOT NULL,"			//本人账号
			+"time long,"					//通话时间（用于索引）	
			+"person_jid TEXT,"				//通话人persona账号（非业务账号）
			+"person_name TEXT NOT NULL,"	//通话人名称
			+"person_number TEXT NOT NULL,"	//通话人号码
			+"type integer);";				//通话人类型
	
	/**
	 * Every statement uses "create table if not exists", so this method can run again from
	 * onUpgrade without failing on tables that already exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CHATHISTORYTABLE_CREATE);
		db.execSQL(GROUPTABLE_CREATE);
		db.execSQL(LATEST_CREATE);
		db.execSQL(SESSION_CREATE);
		db.execSQL(GROUP_CREATE);
		db.execSQL(GROUPMEMBER_CREATE);
		db.execSQL(ROSTER_CREATE);
		db.execSQL(PRIMARY_DEPARTMENT_CREATE);
		db.execSQL(ROSTER_DEPARTMENT_CREATE);
		db.execSQL(ROSTER_UNION_CREATE);
		db.execSQL(CALL_95040_CREATE);
		db.execSQL(CALL_95040_CALL_LOG);
		db.execSQL(CONFERENCE_CALL_LOG);
		db.execSQL(CONFERENCE_PERSON_LOG);
	}

	/*数据库升级*/
	private static final String GROUPCHATHISTORY_ADD_COLUMN_CHATJID = "ALTER TABLE groupchathistory ADD COLUMN chatjid TEXT";
	private static final String ROSTER_ADD_COLUMN_PICVER = "ALTER TABLE roster ADD COLUMN picVer TEXT";
	private static final String ROSTER_ADD_COLUMN_SIGN = "ALTER TABLE roster ADD COLUMN sign TEXT";
	private static final String ROSTER_ADD_COLUMN_EMAIL = "ALTER TABLE roster ADD COLUMN email TEXT";
	private static final String ROSTER_ADD_COLUMN_TITLE = "ALTER TABLE roster ADD COLUMN title TEXT";
	private static final String ROSTER_ADD_COLUMN_ORGUNIT = "ALTER TABLE roster ADD COLUMN orgUnit TEXT";
	private static final String ROSTER_ADD_COLUMN_HEADPATH = "ALTER TABLE roster ADD COLUMN headPath TEXT";
	private static final String CALL95040LOG_ADD_COLUMN_CALLSIZE = "ALTER TABLE call95040log ADD COLUMN call_size INTEGER";
	
	/**
	 * The steps add up in order, so a file at version 10 runs all three blocks, while a file at
	 * version 12 runs only the block for versions below 13. Each block adds only columns; new
	 * tables come from the closing onCreate call.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//当前版本号14
		if(newVersion>oldVersion){
			if(oldVersion<11){
				db.execSQL(SESSIONTABLE_UPDATE);
				db.execSQL(DEPARTMENTROSTERTABLE_UPDATE);
				db.execSQL(UNIONROSTER_UPDATE);
				db.execSQL(CHATHISTORY_UPDATE);
				
				db.execSQL(SESSIONTABLE_UPDATE_2);
			}
			
			if(oldVersion<12){
				db.execSQL(ROSTER_ADD_COLUMN_PICVER);
				db.execSQL(ROSTER_ADD_COLUMN_SIGN);
				db.execSQL(ROSTER_ADD_COLUMN_EMAIL);
				db.execSQL(ROSTER_ADD_COLUMN_TITLE);
				db.execSQL(ROSTER_ADD_COLUMN_ORGUNIT);
				
				db.execSQL(GROUPCHATHISTORY_ADD_COLUMN_CHATJID);
			}
			
			if(oldVersion<13){		//版本号13
				db.execSQL(CALL95040LOG_ADD_COLUMN_CALLSIZE);
			}
		}
		// Runs after the ALTER steps so that any table missing from the old file is created with
		// the current schema.
		onCreate(db);
	}

}
