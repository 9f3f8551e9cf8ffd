package com.pelvevik.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.LogTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Data access for the session table, which holds one row per conversation and owner. Each method
 * fetches the database from DBHelper again and keeps it in dbOperator.
 */
public class SessionDao {
    private final static String TAG = SessionDao.class.getSimpleName();
    private SQLiteDatabase dbOperator = null;
    private DBHelper dbHelper = null;

    public SessionDao(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * @Description:添加会话表记录
     */
    public void addSessionItems(List<HashMap<String, Object>> itemsseesion, String ownerid) {

        // Passing null leaves the owner's rows untouched. An empty list removes all of them.
        dbOperator = dbHelper.getSQliteDatabase();
        if (itemsseesion != null) {
            // The owner's rows are replaced, not merged, so the table holds exactly the rows in
            // the list after the loop.
            String sql = "delete from session where ownerid = ?";
            dbOperator.execSQL(sql, new Object[]{ownerid});

            for (HashMap<String, Object> mapItem : itemsseesion) {
                ContentValues args = new ContentValues();

                args.put("jid", (String) mapItem.get("jid"));
                // The map values are cast directly, so a value of the wrong type throws
                // ClassCastException. Rows inserted before that point stay, because nothing wraps
                // the calls in a transaction.
                args.put("type", (Integer) mapItem.get("type"));
                args.put("ownerid", ownerid);
                args.put("chattype", ((EmMainActivity.RECORDTYPE) mapItem.get("chattype")).toString());
                args.put("sessioncontent", (String) mapItem.get("sessioncontent"));
                args.put("sessionname", (String) mapItem.get("sessionname"));
                // A missing msgnum is stored as the text "null", because String.valueOf(null)
                // returns "null".
                args.put("msgnum", String.valueOf(mapItem.get("msgnum")));
                if (mapItem.get("chatjid") != null) {
                    args.put("chatjid", String.valueOf(mapItem.get("chatjid")));
                }
                dbOperator.insert("session", null, args);

            }
        }

    }

    /**
     * Removes every session row of one owner. Rows of other owners stay.
     */
    public void deleteAllSessionItems(String ownerid) {

        dbOperator = dbHelper.getSQliteDatabase();

        String sql = "delete from session where ownerid = ?";
        dbOperator.execSQL(sql, new Object[]{ownerid});

    }

    /**
     * @Description:添加会话表记录
     */
    public void addSessionItem(HashMap<String, Object> mapItem, String ownerid) {

        dbOperator = dbHelper.getSQliteDatabase();
        if (mapItem != null) {
            // A missing chattype gives a null rt, and rt.toString() below would then throw a
            // NullPointerException.
            EmMainActivity.RECORDTYPE rt = (EmMainActivity.RECORDTYPE) mapItem.get("chattype");
            // MULT sessions are never written by this method.
            if (rt == EmMainActivity.RECORDTYPE.MULT) {
                return;
            }
            Calendar c = Calendar.getInstance();

            String month = null;
            // Each part is padded to two digits. For example, month 3, day 7, 9:05:04 gives "03",
            // "07", "09", "05", "04".
            if ((c.get(Calendar.MONTH) + 1) < 10) {
                month = String.format("0%d", (c.get(Calendar.MONTH) + 1));
            } else {
                month = String.format("%d", (c.get(Calendar.MONTH) + 1));
            }

            String day = null;
            if (c.get(Calendar.DAY_OF_MONTH) < 10) {
                day = String.format("0%d", c.get(c.DAY_OF_MONTH));
            } else {
                day = String.format("%d", c.get(c.DAY_OF_MONTH));
            }

            String hour = null;
            if (c.get(Calendar.HOUR_OF_DAY) < 10) {
                hour = String.format("0%d", c.get(Calendar.HOUR_OF_DAY));
            } else {
                hour = String.format("%d", c.get(Calendar.HOUR_OF_DAY));
            }

            String minute = null;
            if (c.get(Calendar.MINUTE) < 10) {
                minute = String.format("0%d", c.get(c.MINUTE));
            } else {
                minute = String.format("%d", c.get(c.MINUTE));
            }

            String second = null;
            if (c.get(Calendar.SECOND) < 10) {
                second = String.format("0%d", c.get(Calendar.SECOND));
            } else {
                second = String.format("%d", c.get(Calendar.SECOND));
            }

            // The stored text has two spaces between date and time, e.g. "2024-03-07  09:05:04".
            // getSessionItems parses it with a single-space pattern.
            String daterecord = String.format("%d-%s-%s  %s:%s:%s", c.get(Calendar.YEAR), month,
                    day, hour, minute, second);

            String jid = (String) mapItem.get("jid");
            // The delete before the insert keeps at most one row per owner and jid, and the new
            // row carries the current time.
            String sql = "delete from session where ownerid = ? and jid = ?";
            dbOperator.execSQL(sql, new Object[]{ownerid, jid});

            ContentValues args = new ContentValues();

            args.put("jid", jid);
            args.put("type", (Integer) mapItem.get("type"));
            args.put("role", (Integer) mapItem.get("role"));
            args.put("ownerid", ownerid);
            args.put("chattype", rt.toString());
            args.put("chatjid", (String) mapItem.get("chatjid"));
            // The map key is "contentType", while the column is "contenttype".
            args.put("contenttype", (Integer) mapItem.get("contentType"));
            args.put("date", daterecord);
            args.put("sessioncontent", (String) mapItem.get("sessioncontent"));
            args.put("sessionname", (String) mapItem.get("sessionname"));
            args.put("msgnum", (Integer) mapItem.get("msgnum"));
            if (mapItem.get("chatjid") != null) {
                args.put("chatjid", (String) mapItem.get("chatjid"));
            }
            dbOperator.insert("session", null, args);
        }
    }

    public void deleteSessionItem(String jid, String ownerid) {
        dbOperator = dbHelper.getSQliteDatabase();
        String sql = "delete from session where ownerid = ? and jid = ?";
        dbOperator.execSQL(sql, new Object[]{ownerid, jid});
    }

    public List<String> getSessionJidList() {
        dbOperator = dbHelper.getSQliteDatabase();
        // Always reads the current user's rows, not those of an owner the caller chooses.
        String ownerid = EmNetManager.getInstance().getUserJid();
        List<String> jidList = new ArrayList<String>();
        // Only PERSON sessions are returned.
        String sql = "select jid from session where ownerid = ? and chattype = 'PERSON'";
        Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid)});
        while (cur.moveToNext()) {
            String temp = cur.getString(0);
            jidList.add(temp);
        }
        cur.close();
        return jidList;
    }

    /**
     * Returns the owner's sessions in the reverse of cursor order, because each row is added at
     * index 0.
     */
    public List<HashMap<String, Object>> getSessionItems(String ownerid) {

        dbOperator = dbHelper.getSQliteDatabase();

        List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        String sql = "select * from session where ownerid = ?";
        Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid)});

        Calendar cCurrent = Calendar.getInstance();
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {

            HashMap<String, Object> mapSession = new HashMap<String, Object>();

            String chatjid = cur.getString(cur.getColumnIndex("jid"));

            mapSession.put("jid", chatjid);
            mapSession.put("type", cur.getInt(cur.getColumnIndex("type")));
            mapSession.put("role", cur.getInt(cur.getColumnIndex("role")));
            mapSession.put("ownerid", cur.getString(cur.getColumnIndex("ownerid")));
            mapSession.put("chatjid", cur.getString(cur.getColumnIndex("chatjid")));
            mapSession.put("chattype", cur.getString(cur.getColumnIndex("chattype")));
            mapSession.put("contenttype", cur.getInt(cur.getColumnIndex("contenttype")));
            mapSession.put("msgnum", cur.getInt(cur.getColumnIndex("msgnum")));
            mapSession.put("chatjid", cur.getString(cur.getColumnIndex("chatjid")));

            String recorddate = cur.getString(cur.getColumnIndex("date"));
            // The pattern has one space. Stored dates with two spaces may fail to parse, which
            // leaves date null, and setTime(null) then throws.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = format.parse(recorddate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            cCurrent.setTime(date);
            // cCurrent is reused for every row, so it holds the last row's time after the loop.
            String showtime = ChatContentUtil.getCurrentShowTime(null, cCurrent, true);
            // "Date" holds the parsed Date, while "date" holds the display text.
            mapSession.put("Date", date);
            mapSession.put("date", showtime);

            mapSession.put("sessioncontent", cur.getString(cur.getColumnIndex("sessioncontent")));
            String sessionName = cur.getString(cur.getColumnIndex("sessionname"));
            // The service account is always shown under the localized service name, whatever name
            // is stored.
            if (chatjid.equals(EmMainActivity.serviceJid)) {
                sessionName = EmApplication.mContext.getString(R.string.personal_service_name);
            }
            mapSession.put("sessionname", sessionName);
            items.add(0, mapSession);
        }
        cur.close();
        return items;
    }

    /**
     * With a null ownerid, the count is reset for this jid across all owners.
     */
    public void alterMsgnum(String jid, String ownerid) {
        LogTool.d(TAG, "alterMsgnum()");
        dbOperator = dbHelper.getSQliteDatabase();
        if (ownerid != null) {
            dbOperator.execSQL("update session set msgnum=0 where jid=? and ownerid=?",
                    new Object[]{jid, ownerid});
        } else {
            dbOperator.execSQL("update session set msgnum=0 where jid=?", new Object[]{jid});
        }

    }

}
