/*
 * Keeps per-user group records in the union_roster SQLite table, using the current user's jid from
 * EmNetManager as the owner column in every insert, delete, select and update. A row is created by
 * one of the two insert methods, member jids are appended to its pipe-separated jids column by
 * addUnionItemjid, and the two getters split that column back into arrays. Each method fetches the
 * database from DBHelper again and stores it in the shared dbOperator field. delUnionRoster
 * removes every row of the current owner.
 */
package com.pelvevik.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevik.mobile.bean.DBUnion;
import com.pelvevik.mobile.util.EmNetManager;

import java.util.ArrayList;
import java.util.List;

public class UnionRosterDao {

    /**
     * Reassigned at the start of every method; no method here closes it.
     */
    private SQLiteDatabase dbOperator = null;
    private DBHelper dbHelper = null;

    public UnionRosterDao(Context context) {
        dbHelper = new DBHelper(context);
    }

    public void delUnionRoster() {
        dbOperator = dbHelper.getSQliteDatabase();
        String ownerid = EmNetManager.getInstance().getUserJid();
        String sql = "delete from union_roster where jid = ?";
        dbOperator.execSQL(sql, new Object[]{ownerid});
    }

    /**
     * Writes the whole row in one statement; any exception from the insert is caught and
     * discarded, so the caller cannot tell a failed insert from a successful one.
     */
    public void addUnionRosterItemAtOnce(Integer id, String name, Integer sum, String jids) {
        dbOperator = dbHelper.getSQliteDatabase();
        String ownerid = EmNetManager.getInstance().getUserJid();
        String sql = "insert into union_roster(id,jid,name,jids,sum) values(?,?,?,?,?)";
        try {
            dbOperator.execSQL(sql, new Object[]{id, ownerid, name, jids, sum});
        } catch (Exception e) {

        }
    }

    /**
     * Leaves jids unset, so it starts out null, which addUnionItemjid treats as an empty member
     * list.
     */
    public void addUnionRosterItem(Integer id, String name) {
        dbOperator = dbHelper.getSQliteDatabase();
        String ownerid = EmNetManager.getInstance().getUserJid();
        String sql = "insert into union_roster(id,jid,name) values(?,?,?)";
        dbOperator.execSQL(sql, new Object[]{id, ownerid, name});
    }

    /**
     * Read-modify-write: reads the stored jids, appends the new jid after a pipe and writes the
     * result back, e.g. "a|b" plus "c" becomes "a|b|c", and null plus "c" becomes "c".
     */
    public void addUnionItemjid(Integer id, String jid) {
        dbOperator = dbHelper.getSQliteDatabase();
        String ownerid = EmNetManager.getInstance().getUserJid();
        String sql = "select * from union_roster where jid = ? and id = ?";
        Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid),
                String.format("%d", id)});

        String saveids = null;
        // If several rows match, only the last one's jids is kept; if none match, saveids stays
        // null and the update below touches no row.
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            String ids = cur.getString(cur.getColumnIndex("jids"));
            if (ids == null) {
                saveids = String.format("%s", jid);
            } else {
                saveids = ids;
                saveids += String.format("|%s", jid);
            }
        }
        cur.close();

        ContentValues values = new ContentValues();
        values.put("jids", saveids);
        dbOperator.update("union_roster", values, "jid=? and id=?", new String[]{ownerid,
                String.format("%d", id)});
    }

    /**
     * Always returns a DBUnion with id set; when no row matches, name, sum and jids keep whatever
     * DBUnion starts with.
     */
    public DBUnion getDBUnions(String id) {
        dbOperator = dbHelper.getSQliteDatabase();
        DBUnion dbunion = new DBUnion();
        dbunion.id = id;
        String ownerid = EmNetManager.getInstance().getUserJid();
        String sql = "select * from union_roster where jid = ? and id = ?";
        Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid),
                String.valueOf(id)});

        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {

            String name = cur.getString(cur.getColumnIndex("name"));
            String jids = cur.getString(cur.getColumnIndex("jids"));
            Integer sum = cur.getInt(cur.getColumnIndex("sum"));
            String[] jidgroups = null;
            if (jids != null) {
                if (jids.contains("|")) {
                    // The pipe is escaped because split takes a regex; empty trailing pieces are
                    // dropped by split.
                    jidgroups = jids.split("\\|");
                } else {
                    jidgroups = new String[1];
                    jidgroups[0] = jids;
                }
            }

            // reverse so the most recently appended jid comes first
            if (jidgroups != null) {
                int len = jidgroups.length;
                // Swaps pairs from both ends up to the middle, e.g. [a,b,c] swaps 0 and 2 once and
                // gives [c,b,a]; an odd-length middle stays put.
                for (int i = 0; i < len / 2; i++) {
                    String tmp = jidgroups[i];
                    jidgroups[i] = jidgroups[len - 1 - i];
                    jidgroups[len - 1 - i] = tmp;
                }
            }

            dbunion.name = name;
            dbunion.sum = sum;
            dbunion.jids = jidgroups;
        }
        cur.close();
        return dbunion;
    }

    /**
     * Unlike getDBUnions, keeps jids in stored order, oldest first; returns null only when the
     * database is not open, otherwise a list that may be empty.
     */
    public List<DBUnion> getAllDBUnions() {
        dbOperator = dbHelper.getSQliteDatabase();
        List<DBUnion> dbUnionList = null;
        String ownerid = EmNetManager.getInstance().getUserJid();
        String sql = "select * from union_roster where jid=?";
        Cursor cur = dbOperator.rawQuery(sql, new String[]{String.valueOf(ownerid)});
        // Checked after the query has already run, so the cursor exists in both branches and is
        // closed below either way.
        if (dbOperator.isOpen()) {
            DBUnion union;
            dbUnionList = new ArrayList<DBUnion>();
            // The cursor starts before the first row, so moveToNext visits every row, including
            // the first.
            while (cur.moveToNext()) {
                union = new DBUnion();
                union.id = cur.getString(cur.getColumnIndex("id"));
                union.name = cur.getString(cur.getColumnIndex("name"));
                union.sum = cur.getInt(cur.getColumnIndex("sum"));
                String jids = cur.getString(cur.getColumnIndex("jids"));
                String[] jidgroups = null;
                if (jids != null) {
                    if (jids.contains("|")) {
                        jidgroups = jids.split("\\|");
                    } else {
                        jidgroups = new String[1];
                        jidgroups[0] = jids;
                    }
                }
                union.jids = jidgroups;
                dbUnionList.add(union);
            }

        }
        cur.close();
        return dbUnionList;
    }

}
