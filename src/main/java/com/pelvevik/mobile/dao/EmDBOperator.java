/*
 * Reads and writes the app's local SQLite tables for the logged-in account: roster contacts,
 * department and union group tables, group info and members, and one-to-one and group chat
 * history. A single shared instance holds the database handle that DBHelper opens on the first
 * getInstance call, and every method then works through that handle. Nearly every statement is
 * scoped by the current user's JID from EmNetManager (column jid in roster tables, ownerid in chat
 * and group tables), so several accounts can share one database. Values built into SQL text go
 * through sqliteEscape, while some methods bind them with ? placeholders instead. A contact's
 * groups are stored as one "|"-joined string and split back when read.
 */
package com.pelvevik.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.GroupInfo.Member;
import com.pelvevik.mobile.bean.GroupInfo.RosterType;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.PersonInfo.STATETYPE;
import com.pelvevik.mobile.bean.VCardInfo;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmHZ2PY;
import com.pelvevik.mobile.util.EmNetManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.RosterPacket.Item;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smackx.packet.VCard;

public class EmDBOperator {
	private Context mCtx = null;
	private DBHelper dbHelper;
	/**
	 * Lazily created shared instance; the context passed on the first getInstance call fixes the
	 * helper and database used from then on.
	 */
	private static EmDBOperator instance = null;
	private SQLiteDatabase db;
	int i = 1;

	private EmDBOperator(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Only the first call builds the instance and opens the database; later calls ignore ext and
	 * return the existing object, so the query methods rely on db being set here.
	 */
	public static EmDBOperator getInstance(Context ext) {
		if (instance == null) {
			instance = new EmDBOperator(ext);
			instance.dbHelper = new DBHelper(ext);
			instance.db = instance.dbHelper.getSQliteDatabase();
		}
		return instance;
	}

	/**
	 * With no instance yet, falls back to the application context held in EmApplication.mContext.
	 */
	public static EmDBOperator getInstance() {
		return (null == instance) ? EmDBOperator
				.getInstance(EmApplication.mContext) : instance;
	}

	/**
	 * 获取本地数据库中所有Roster
	 */
	public List<RosterPacket.Item> getRosterItems() {
		// Builds one Item per roster row of the current account, in cursor order, reading only the
		// basic contact columns plus the groups string.
		List<RosterPacket.Item> l = new ArrayList<RosterPacket.Item>();
		String ownerid = EmNetManager.getInstance().getUserJid();

		String sql = String.format("select * from roster where jid = '%s'",
				sqliteEscape(ownerid));
		Cursor cur = db.rawQuery(sql, null);

		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			String user = cur.getString(cur.getColumnIndex("user"));
			String name = cur.getString(cur.getColumnIndex("name"));
			String mobile = cur.getString(cur.getColumnIndex("mobile"));
			String telephone = cur.getString(cur.getColumnIndex("telephone"));
			String itemtop = cur.getString(cur.getColumnIndex("itemtop"));
			String tmpgroup = cur.getString(cur.getColumnIndex("groups"));
			String groups[] = null;
			if (tmpgroup != null) {
				// A groups value without "|" is a single group name and is added whole; with "|"
				// it is split, so "A|B" yields groups A and B. The pipe is escaped because split
				// takes a regular expression.
				if (tmpgroup.contains("|")) {
					groups = cur.getString(cur.getColumnIndex("groups")).split(
							"\\|");
				}
				
				Item item = new Item(user, name, mobile, telephone, itemtop);
				if(groups != null){
					for (String g : groups) {
						item.addGroupName(g);
					}
				}else{
					item.addGroupName(tmpgroup);
				}
				
				l.add(item);
			} else {
				// Rows whose groups column is null get an Item with no group names.
				l.add(new Item(user, name, mobile, telephone, itemtop));
			}
			cur.moveToNext();
		}
		cur.close();
		return l;
	}

	/**
	 * 获取本地数据库中Roster总数
	 */
	public int getRosterItemsCount() {
		int count = 0;
		String ownerid = EmNetManager.getInstance().getUserJid();

		String sql = String.format(
				"select count(*) from roster where jid = '%s'", sqliteEscape(ownerid));
		Cursor cur = db.rawQuery(sql, null);
		// count(*) returns a single row, so count stays 0 only if that row cannot be read.
		if (cur.moveToNext())
			count = cur.getInt(0);
		cur.close();
		return count;
	}

	/**
	 * 获取本地数据库中所有Roster
	 * 
	 * @param ownerjid
	 *            登录用户JID
	 */
	public HashMap<String, PersonInfo> getDBMapRoster(String ownerjid) {
		// Maps each roster user JID to a PersonInfo; if two rows share a user, the later row
		// replaces the earlier one in the map. Every entry starts with state ONLINE.
		HashMap<String, PersonInfo> dbMapRoster = new HashMap<String, PersonInfo>();
		String sql = String.format("select * from roster where jid = '%s'",
				sqliteEscape(ownerjid));
		Cursor cur = db.rawQuery(sql, null);
		String user = null;
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
			user = cur.getString(cur.getColumnIndex("user"));
			String name = cur.getString(cur.getColumnIndex("name"));
			String mobile = cur.getString(cur.getColumnIndex("mobile"));
			String telephone = cur.getString(cur.getColumnIndex("telephone"));
			String itemtop = cur.getString(cur.getColumnIndex("itemtop"));

			String groups = cur.getString(cur.getColumnIndex("groups"));
			String picver = cur.getString(cur.getColumnIndex("picVer"));
			String sign = cur.getString(cur.getColumnIndex("sign"));
			String email = cur.getString(cur.getColumnIndex("email"));
			String title = cur.getString(cur.getColumnIndex("title"));
			String unit = cur.getString(cur.getColumnIndex("orgUnit"));

			PersonInfo pInfo = new PersonInfo(user, name, mobile, telephone,
					sign, STATETYPE.ONLINE, itemtop);
			// A VCard is attached only when picVer is non-empty, so rows without a picture version
			// carry no card even if sign, email or title are stored.
			if (picver != null && picver.length() > 0) {
				VCard card = new VCard();
				card.setFrom(user);
				card.setOrganizationUnit(unit);
				card.setTitle(title);
				card.setPicVer(picver);
				card.setDescription(sign);
				card.setEmailWork(email);
				pInfo.setSmackVCard(card);
			}
			pInfo.setUnitFromGroups(groups);
			// Full pinyin and the initial letters of the name are stored alongside the person,
			// both derived from the display name.
			pInfo.setPinYin(EmHZ2PY.getPinYin(name));
			pInfo.setHeaderPinYin(EmHZ2PY.getPinYinHeadChar(name));
			dbMapRoster.put(user, pInfo);
		}
		cur.close();
		return dbMapRoster;
	}

	/**
	 * 往数据库中添加一条Roster
	 */
	public void addRosterItem(String user, String name, String mobile,
			String telephone, String itemtop, String groups) {
		// Inserts one row for the current account; null mobile, telephone or groups are left out
		// of the values, so those columns take their table defaults.
		String ownerid = EmNetManager.getInstance().getUserJid();
		ContentValues args = new ContentValues();
		args.put("jid", ownerid);
		args.put("user", user);
		args.put("name", name);
		args.put("itemtop", itemtop);
		if (mobile != null)
			args.put("mobile", mobile);
		if (telephone != null)
			args.put("telephone", telephone);
		if (groups != null)
			args.put("groups", groups);
		db.insert("roster", null, args);
	}

	// 将双向订阅的roster拼成 insert ... select ... union all 语句批量插入，每300条执行一次
	public void addRosterPatch(Collection<Item> rosterCollection) {
		// Only items with subscription type both are written. size is decreased for each skipped
		// item, so tempCount == size marks the last kept item when no skipped items follow it.
		// Example: 650 kept items run as batches of 300, 300 and 50.
		String ownerid = EmNetManager.getInstance().getUserJid();

		StringBuffer sqlBuffer = new StringBuffer(
				"insert into roster(jid,user,name,itemtop,mobile,telephone,groups) ");
		int count = 0, tempCount = 0, size = rosterCollection.size();
		for (Item item : rosterCollection) {
			if (item.getItemType() != ItemType.both) {
				size--;
				continue;
			}
			String groups = null;
			for (String group : item.getGroupNames()) {
				// Each group name is escaped, then joined with a trailing "|" that is trimmed
				// afterwards, so groups X and Y become "X|Y".
				group = sqliteEscape(group);

				if (groups == null) {
					groups = group + "|";
				} else {
					groups += group + "|";
				}
			}
			if (groups != null)
				groups = groups.substring(0, groups.length() - 1);
			count++;
			tempCount++;
			String user = sqliteEscape(item.getUser());
			String name = sqliteEscape(item.getName());
			// Each item adds one "select
			// 'owner','user','name','itemtop','mobile','telephone','groups' union all " clause;
			// empty mobile, telephone or groups become empty strings here rather than NULL.
			sqlBuffer.append("select '" + sqliteEscape(ownerid) + "','" + user + "','"
					+ name + "','" + item.getItemtop());
			if (!TextUtils.isEmpty(item.getMobile())) {
				sqlBuffer.append("','" + sqliteEscape(item.getMobile()));
			} else {
				sqlBuffer.append("','");
			}
			if (!TextUtils.isEmpty(item.getTelephone())) {
				sqlBuffer.append("','" + sqliteEscape(item.getTelephone()));
			} else {
				sqlBuffer.append("','");
			}
			if (!TextUtils.isEmpty(groups)) {
				sqlBuffer.append("','" + groups);
			} else {
				sqlBuffer.append("','");
			}
			sqlBuffer.append("' union all ");
			// A batch runs when it reaches 300 rows or when the last counted item is added; count
			// is reset but tempCount keeps counting across batches.
			if (count == 300 || tempCount == size) {
				count = 0;
				String sql = sqlBuffer.toString();
				// The trailing "union all" left by the last clause is cut off, otherwise the
				// statement would end in an incomplete union.
				sql = sql.substring(0, sql.lastIndexOf("union all"));
				db.execSQL(sql);

				// Starts a fresh insert header for the next batch.
				sqlBuffer = new StringBuffer(
						"insert into roster(jid,user,name,itemtop,mobile,telephone,groups) ");
			}
		}
		// 末尾若有被跳过的条目，最后一批不会在循环中执行，这里补充写入
		if (count > 0) {
			// Reached only when skipped items came after the last kept one, so the tempCount ==
			// size check never fired for the final partial batch.
			String sql = sqlBuffer.toString();
			sql = sql.substring(0, sql.lastIndexOf("union all"));
			db.execSQL(sql);
		}
	}

	/**
	 * 根据user获取对应的roster对象
	 * 
	 * @return 返回roster对象
	 */
	public Item getRosterItem(String user) {
		// Returns the first row for this user under the current account, with only the five basic
		// fields, or null when no row matches.
		Item item = null;
		String ownerid = EmNetManager.getInstance().getUserJid();

		String sql = String
				.format("select * from roster where jid = '%s' and user = '%s'",
						sqliteEscape(ownerid), sqliteEscape(user));
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			String u = cur.getString(cur.getColumnIndex("user"));
			String name = cur.getString(cur.getColumnIndex("name"));
			String mobile = cur.getString(cur.getColumnIndex("mobile"));
			String telephone = cur.getString(cur.getColumnIndex("telephone"));
			String itemtop = cur.getString(cur.getColumnIndex("itemtop"));

			// The columns are read before the cursor is closed, and the loop exits straight away,
			// so only one row is used.
			cur.close();
			item = new Item(u, name, mobile, telephone, itemtop);
			break;
		}
		return item;
	}

	/**
	 * Like a single entry of getDBMapRoster, but the VCard here also carries the mobile and
	 * telephone as work CELL and VOICE phones. Returns null when the user has no roster row.
	 */
	public PersonInfo getPerson(String user) {
		String ownerid = EmNetManager.getInstance().getUserJid();
		PersonInfo personInfo = null;
		String sql = String
				.format("select * from roster where jid = '%s' and user = '%s'",
						sqliteEscape(ownerid), sqliteEscape(user));
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			String u = cur.getString(cur.getColumnIndex("user"));
			String name = cur.getString(cur.getColumnIndex("name"));
			String mobile = cur.getString(cur.getColumnIndex("mobile"));
			String telephone = cur.getString(cur.getColumnIndex("telephone"));
			String itemtop = cur.getString(cur.getColumnIndex("itemtop"));
			String picver = cur.getString(cur.getColumnIndex("picVer"));
			String sign = cur.getString(cur.getColumnIndex("sign"));
			String email = cur.getString(cur.getColumnIndex("email"));
			String title = cur.getString(cur.getColumnIndex("title"));
			String unit = cur.getString(cur.getColumnIndex("orgUnit"));

			cur.close();
			personInfo = new PersonInfo(u, name, mobile, telephone, sign,
					STATETYPE.ONLINE, itemtop);
			if (picver != null && picver.length() > 0) {
				VCard card = new VCard();
				card.setFrom(u);
				card.setOrganizationUnit(unit);
				card.setTitle(title);
				card.setPicVer(picver);
				card.setDescription(sign);
				card.setEmailWork(email);
				card.setPhoneWork("CELL", mobile);
				card.setPhoneWork("VOICE", telephone);
				personInfo.setSmackVCard(card);
			}
			break;
		}

		return personInfo;
	}

	/**
	 * Returns the unit from the first group that starts with the enterprise address list prefix,
	 * or "" when there is no row or no such group.
	 */
	public String getRosterItemUnit(String user) {
		String unitName = "";
		String ownerid = EmNetManager.getInstance().getUserJid();
		String sql = String
				.format("select groups from roster where jid = '%s' and user = '%s'",
						sqliteEscape(ownerid), sqliteEscape(user));
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			String groups = cur.getString(cur.getColumnIndex("groups"));
			if (groups != null) {
				String[] gs = null;
				if (groups.contains("|")) {
					gs = groups.split("\\|");
				} else {
					gs = new String[] { groups };
				}
				for (String g : gs) {
					if (g.startsWith("Enterprise Address List(Reserve)")) {
						// Example: "Enterprise Address List(Reserve)::Dept::Sales$12" splits on
						// "::" to last part "Sales$12", and cutting at "$" gives "Sales".
						String[] units = g.split("::");
						if (units.length > 0) {
							String unit = units[units.length - 1];
							int index = unit.indexOf("$");
							if (index != -1) {
								unit = unit.substring(0, index);
							}
							unitName = unit;
						}
						break;
					}
				}
			}
			cur.close();
			break;
		}
		return unitName;
	}

	/**
	 * 删除当前用户在roster表中的数据
	 */
	public void deleteRosterItems() {
		// Removes roster rows of the current account only; other accounts' rows stay.
		String ownerid = EmNetManager.getInstance().getUserJid();
		String sql = String.format("delete from roster where jid = '%s'",
				sqliteEscape(ownerid));
		db.execSQL(sql);
	}

	/**
	 * 获取roster对应的组
	 */
	public String[] getRosterEntryUnionGroup(String user) {
		// Collects the user's enterprise address list groups from the roster row, then appends the
		// name of every union_roster group that lists the user.
		String ownerid = EmNetManager.getInstance().getUserJid();

		String sql = "select groups from roster where jid=? and user=?";
		Cursor cur = db.rawQuery(sql, new String[] { ownerid, user });
		boolean hasRow = cur.moveToFirst();
		String groups[] = null;
		String tempGroup = hasRow ? cur.getString(cur.getColumnIndex("groups")) : null;
		if (tempGroup != null) {
			if (tempGroup.contains("|")) {
				groups = cur.getString(cur.getColumnIndex("groups")).split(
						"\\|");
			} else {
				groups = new String[] { cur.getString(cur
						.getColumnIndex("groups")) };
			}
		}

		// tempGroup is reused as the "|"-joined result. When it stays empty, each union name still
		// gets a leading "|", so the returned array begins with an empty element; with nothing
		// found it is [""].
		tempGroup = "";
		if (groups != null) {
			for (String str : groups) {
				if (str.startsWith("Enterprise Address List(Reserve)")) {
					tempGroup += str + "|";
				}
			}
		}

		if (!TextUtils.isEmpty(tempGroup))
			tempGroup = tempGroup.substring(0, tempGroup.lastIndexOf("|"));

		sql = "select name,jids from union_roster where jid = ? and jids like ?";
		cur.close();
		// The LIKE pattern only narrows the rows. The loop below then splits jids on "|" and needs
		// an exact match, so "a@x" is not counted inside "ba@x".
		cur = db.rawQuery(sql, new String[] { ownerid, "%" + user + "%" });

		if (db.isOpen()) {
			while (cur.moveToNext()) {
				String jids = cur.getString(cur.getColumnIndex("jids"));
				String jidsList[] = null;
				if (jids.contains("|")) {
					jidsList = jids.split("\\|");
				} else {
					jidsList = new String[] { jids };
				}
				for (String tempJids : jidsList) {
					if (user.equals(tempJids)) {
						tempGroup += "|"
								+ cur.getString(cur.getColumnIndex("name"));
						break;
					}
				}
			}
		}
		String allGroup[] = tempGroup.split("\\|");
		cur.close();
		return allGroup;
	}

	/**
	 * 清除本地数据库中部门及联合组数据
	 */
	public void clearData() {
		// Clears the current account's rows in the department and union group tables; roster and
		// chat tables are untouched.
		String ownerid = EmNetManager.getInstance().getUserJid();
		String[] sqls = {
				String.format(
						"delete from primary_department where jid = '%s'",
						sqliteEscape(ownerid)),
				String.format("delete from department_roster where jid = '%s'",
						sqliteEscape(ownerid)),
				String.format("delete from union_roster where jid = '%s'",
						sqliteEscape(ownerid)) };
		for (int i = 0; i < sqls.length; i++)
			db.execSQL(sqls[i]);
	}

	/***
	 * 将收到的消息存入单聊或群聊记录
	 */
	public void HandleChatMessage(Message message) {
		// Stores an incoming message with a body as a received record; messages without a body are
		// dropped. The peer is the sender with any "/resource" part removed.
		String ownerid = EmNetManager.getInstance().getUserJid();
		String userid = message.getFrom();

		int index = 0;
		// A message from this fixed server address is filed under the JID supplied by
		// EmMainActivity; index stays 0, so that value is used whole as the peer.
		if ("chatserver.example".equals(userid)) {
			userid = EmMainActivity.instance.getIM_SMS_jid();
		} else {
			index = userid.indexOf("/");
		}

		if (message.getBody() != null) {

			String peerjid = "";
			if (index > 0) {
				peerjid = userid.substring(0, index);
			} else {
				peerjid = userid;
			}

			String chatcontent = message.getBody();
			chatcontent = ChatContentUtil.convertXmlStr(chatcontent);
			chatcontent = ChatContentUtil.getChatContent(chatcontent);
			String daterecord = message.getDate();
			// Without a message date, local time is written as year-month-day hour:minute:second
			// with each field padded to two digits, so month 3 becomes "03".
			if (daterecord == null) {
				Calendar c = Calendar.getInstance();
				String month, day, hour, minute, second;
				if (c.get(Calendar.MONTH) + 1 < 10)
					month = String.format("0%d", c.get(Calendar.MONTH) + 1);
				else
					month = String.format("%d", c.get(Calendar.MONTH) + 1);

				if (c.get(Calendar.DATE) < 10)
					day = String.format("0%d", c.get(Calendar.DATE));
				else
					day = String.format("%d", c.get(Calendar.DATE));

				if (c.get(Calendar.HOUR_OF_DAY) < 10)
					hour = String.format("0%d", c.get(Calendar.HOUR_OF_DAY));
				else
					hour = String.format("%d", c.get(Calendar.HOUR_OF_DAY));

				if (c.get(Calendar.MINUTE) < 10)
					minute = String.format("0%d", c.get(Calendar.MINUTE));
				else
					minute = String.format("%d", c.get(Calendar.MINUTE));

				if (c.get(Calendar.SECOND) < 10)
					second = String.format("0%d", c.get(Calendar.SECOND));
				else
					second = String.format("%d", c.get(Calendar.SECOND));

				daterecord = String.format("%d-%s-%s %s:%s:%s",
						c.get(Calendar.YEAR), month, day, hour, minute, second);
			}
			
			// Chat and normal messages go to chathistory under the peer bare JID; every other type
			// is treated as group chat.
			if (message.getType() == Type.chat || message.getType() == Type.normal) {
				ContentValues args = new ContentValues();
				args.put("jid", peerjid);
				args.put("content", chatcontent);
				args.put("date", daterecord);
				args.put("role", 1);   	//1接收消息，2发送消息
				args.put("ownerid", ownerid);
				
				db.insert("chathistory", null, args);
			} else {
				// Example: from "g1@conf/Alice::alice" with owner "me@host" gives name "Alice",
				// chatjid "alice@host" and gid "g1". Without a "::" part, chatjid is empty.
				String[] parts = userid.split("/");
				String[] names = parts.length > 1 ? parts[1].split("::") : new String[] { "" };
				String chatJid = names.length > 1 ? names[1] + ownerid.substring(ownerid.indexOf("@")) : "";
				String[] groupids = peerjid.split("@");
				ContentValues args = new ContentValues();
				args.put("gid", groupids[0]);
				args.put("content", chatcontent);
				args.put("date", daterecord);
				args.put("name", names[0]);
				args.put("role", 1); 	//1接收消息，2发送消息
				args.put("chatjid", chatJid);
				args.put("ownerid", ownerid);
				db.insert("groupchathistory", null, args);
			}
		}
	}

	/**
	 * Returns "" when the database is closed or the contact has no row; a stored NULL comes back
	 * as null.
	 */
	public String getPicVerByJid(String jid) {
		String picVer = "";
		String ownerJid = EmNetManager.getInstance().getUserJid();
		if (!db.isOpen()) {
			return picVer;
		} else {
			Cursor cur = db
					.rawQuery(
							"select picVer from roster where jid = ? and user = ?",
							new String[] { ownerJid, jid });
			if (cur.moveToNext()) {
				picVer = cur.getString(cur.getColumnIndex("picVer"));
			}
			cur.close();
		}
		return picVer;
	}

	/**
	 * Returns null when the database is closed or the contact is not in the current account's
	 * roster.
	 */
	public VCardInfo getVCardInfoByJid(String jid) {
		VCardInfo vCardInfo = null;
		String ownerJid = EmNetManager.getInstance().getUserJid();
		if (!db.isOpen()) {
			return vCardInfo;
		} else {
			Cursor cur = db
					.rawQuery(
							"select name,picVer,sign,telephone,mobile,email,title,orgUnit from roster where jid = ? and user = ?",
							new String[] { ownerJid, jid });
			if (cur.moveToNext()) {
				vCardInfo = new VCardInfo();
				vCardInfo.setJid(jid);
				vCardInfo.setName(cur.getString(cur.getColumnIndex("name")));
				vCardInfo.setPicVer(cur.getString(cur.getColumnIndex("picVer")));
				vCardInfo.setSign(cur.getString(cur.getColumnIndex("sign")));
				vCardInfo.setPhoneNo(cur.getString(cur
						.getColumnIndex("telephone")));
				vCardInfo.setMobileNo(cur.getString(cur
						.getColumnIndex("mobile")));
				vCardInfo.setMail(cur.getString(cur.getColumnIndex("email")));
				vCardInfo.setRole(cur.getString(cur.getColumnIndex("title")));
				vCardInfo.setDepartment(cur.getString(cur
						.getColumnIndex("orgUnit")));
			}
			cur.close();
		}
		return vCardInfo;
	}

	/**
	 * Same lookup pattern as getPicVerByJid, reading only the sign column.
	 */
	public String getContactSignByJid(String jid) {
		String sign = "";
		String ownerJid = EmNetManager.getInstance().getUserJid();
		if (!db.isOpen()) {
			return sign;
		} else {
			Cursor cur = db.rawQuery(
					"select sign from roster where jid = ? and user = ?",
					new String[] { ownerJid, jid });
			if (cur.moveToNext()) {
				sign = cur.getString(cur.getColumnIndex("sign"));
				cur.close();
			} else {
				cur.close();
			}
		}
		return sign;
	}

	/**
	 * Only updates an existing roster row for the current account and the card's sender, and never
	 * inserts one, so a card from a JID outside the roster changes nothing.
	 */
	public void persistVCard(VCard card) {
		String ownerJid = EmNetManager.getInstance().getUserJid();

		String jid = card.getFrom();
		String orgUnit = card.getOrganizationUnit();
		String title = card.getTitle();
		String picVer = card.getPicVer();
		String sign = card.getDescription();
		String email = card.getEmailWork();
		String mobile = card.getPhoneWork("CELL");
		// When the card has no CELL work phone, the "mobile" field is used instead.
		if(TextUtils.isEmpty(mobile)){
			mobile = card.getField("mobile");
		}
		String telephone = card.getPhoneWork("VOICE");

		String sql = "update roster set picVer=?,sign=?,email=?,title=?,orgUnit=?,mobile=?,telephone=? where jid = ? and user = ?";
		db.execSQL(sql, new Object[] { picVer, sign, email, title, orgUnit,
				mobile, telephone, ownerJid, jid });
	}

	/**
	 * Turns null into "" and doubles single quotes so a value fits inside a '...' SQL literal,
	 * e.g. it's becomes it''s.
	 */
	public static String sqliteEscape(String keyWord) {
		if (keyWord == null) {
			return "";
		} else {
			keyWord = keyWord.replace("'", "''");
			return keyWord;
		}
	}

	/**
	 * Loads the first groupinfo row for gid under the current account, then fills in its members
	 * from groupmember. Returns null when no group row exists.
	 */
	public GroupInfo getGroup(String gid) {
		GroupInfo groupinfo = null;
		String ownerid = EmNetManager.getInstance().getUserJid();

		String sql = String
				.format("select * from groupinfo where ownerid = '%s' and groupid = '%s'",
						sqliteEscape(ownerid), sqliteEscape(gid));
		Cursor cur = db.rawQuery(sql, null);

		while (cur.moveToNext()) {
			String groupid = cur.getString(cur.getColumnIndex("groupid"));
			String name = cur.getString(cur.getColumnIndex("name"));
			groupinfo = new GroupInfo(groupid, name);

			sql = String
					.format("select * from groupmember where groupid = '%s' and ownerid = '%s'",
							sqliteEscape(groupid), sqliteEscape(ownerid));
			Cursor curMember = db.rawQuery(sql, null);
			for (curMember.moveToFirst(); !curMember.isAfterLast(); curMember
					.moveToNext()) {
				String memberjid = curMember.getString(curMember
						.getColumnIndex("jid"));
				String membernick = null;
				// nick and role are read only if the column exists in the result.
				if (curMember.getColumnIndex("nick") != -1)
					membernick = curMember.getString(curMember
							.getColumnIndex("nick"));
				String memberrole = null;
				if (curMember.getColumnIndex("role") != -1)
					memberrole = curMember.getString(curMember
							.getColumnIndex("role"));

				Member member = new Member();
				member.setJid(memberjid);
				member.setNickName(membernick);
				// Only the role values member, admin and owner set a type; any other value leaves
				// the member's type unset.
				if (memberrole.equals("member"))
					member.setType(RosterType.MEMBER);
				else if (memberrole.equals("admin"))
					member.setType(RosterType.ADMIN);
				else if (memberrole.equals("owner"))
					member.setType(RosterType.OWNER);
				groupinfo.addMember(member);
			}
			curMember.close();
			break;
		}
		cur.close();
		return groupinfo;
	}

	/**
	 * Returns the name of the first matching group, or "" when none matches.
	 */
	public String getGroupName(String gid) {
		String groupName = "";
		String ownerid = EmNetManager.getInstance().getUserJid();

		String sql = String
				.format("select name from groupinfo where ownerid = '%s' and groupid = '%s'",
						sqliteEscape(ownerid), sqliteEscape(gid));
		Cursor cur = db.rawQuery(sql, null);

		while (cur.moveToNext()) {
			groupName = cur.getString(cur.getColumnIndex("name"));
			break;
		}
		cur.close();
		return groupName;
	}

	/**
	 * 通过手机号码在本地数据库中找到对应的jid
	 */
	public String matchRosterItemByCellPhones(String cellPhones) {
		// Accepts comma-separated numbers, possibly quoted, binds each one as a ? in the IN list
		// and returns the first matching user, or null. Example: "'138', \"139\"" gives "...
		// mobile IN (?,?)" with args owner, 138, 139.
		String jid = null;
		String ownerid = EmNetManager.getInstance().getUserJid();

		List<String> phones = splitInList(cellPhones);
		StringBuilder placeholders = new StringBuilder();
		String[] args = new String[phones.size() + 1];
		args[0] = ownerid == null ? "" : ownerid;
		for (int k = 0; k < phones.size(); k++) {
			if (k > 0)
				placeholders.append(",");
			placeholders.append("?");
			args[k + 1] = phones.get(k);
		}

		String sql = "select user from roster where jid = ? and mobile IN ("
				+ placeholders.toString() + ")";
		Cursor cur = db.rawQuery(sql, args);

		while (cur.moveToNext()) {
			jid = cur.getString(0);
			break;
		}
		cur.close();
		return jid;
	}

	/**
	 * Trims each comma-separated part and drops empty ones. One pair of matching outer quotes is
	 * removed and doubled inner quotes are undone, so 'a''b' becomes a'b.
	 */
	private static List<String> splitInList(String values) {
		List<String> result = new ArrayList<String>();
		if (values == null)
			return result;
		for (String part : values.split(",")) {
			String v = part.trim();
			if (v.length() == 0)
				continue;
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1).replace("''", "'");
			} else if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
				v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
			}
			result.add(v);
		}
		return result;
	}

	/**
	 * 清除本地聊天记录
	 */
	public void clearChats() {
		// Deletes the current account's group chat history, single chat history, session and
		// latest rows, one statement per table.
		String ownerid = EmNetManager.getInstance().getUserJid();
		String sql = String.format(
				"delete from groupchathistory where ownerid = '%s'", sqliteEscape(ownerid));
		db.execSQL(sql);
		sql = String.format("delete from chathistory where ownerid = '%s'",
				sqliteEscape(ownerid));
		db.execSQL(sql);
		sql = String
				.format("delete from session where ownerid = '%s'", sqliteEscape(ownerid));
		db.execSQL(sql);
		sql = String
				.format("delete from latest where ownerid = '%s'", sqliteEscape(ownerid));
		db.execSQL(sql);
	}

}
