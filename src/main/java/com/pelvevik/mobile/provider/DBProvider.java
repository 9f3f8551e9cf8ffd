/*
 * Exposes four data sets through one content authority: three SQLite tables (call log, conference
 * log, conference participants) reached through DBHelper, plus a single jid string kept in shared
 * preferences. Every operation maps the incoming Uri through URI_MATCHER to one of four codes and
 * switches on it. Both the bare table path and any one-segment child path map to the same code, so
 * a trailing segment never narrows an operation. Writes notify observers on a fixed per-table Uri,
 * while query registers each cursor on the Uri it was called with. onCreate must run first, since
 * it builds the helper that every database call uses.
 */
package com.pelvevik.mobile.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.pelvevik.mobile.dao.DBHelper;
import com.pelvevik.mobile.util.LogTool;

import java.util.ArrayList;

/**
 * This class is the provider of local data and supports the operations
 * insert, delete, update, query, applyBatch, bulkInsert, getType and onCreate.
 */
public class DBProvider extends ContentProvider
{
    /**
     * Log tag passed to LogTool by the logging calls in this provider.
     */
    private static final String TAG = "ContentProvider_EM";
    /**
     * Instance of <code> DBHelper</code>,executes database operations.
     */
    private DBHelper mDbHelper;

    /**
     * ContentProvider's authority code
     */
    public static final String AUTHORITY = "chathistory.personal.db";
    
    /**
     * Base MIME types of the objects returned by
     * <code>DBProvider.getType()</code>
     */
    public static final String BASE_ITEM_TYPE = "vnd.android.cursor.item/vnd.em.mobile";
    /**
     * Directory MIME prefix; getType's four table types are this string plus a table suffix, e.g.
     * BASE_DIR_TYPE + ".call95040log".
     */
    public static final String BASE_DIR_TYPE = "vnd.android.cursor.dir/vnd.em.mobile";
    
    /**
     * Returned by getType for call-log Uris; CALL95040_LOG holds the same string.
     */
    public static String CALL95040LOG_CONTENT_TYPE = BASE_DIR_TYPE + ".call95040log";
    public static String CALL95040_LOG = BASE_DIR_TYPE + ".call95040log";
    /**
     * Returned by getType for the jid Uri, even though the jid lives in shared preferences rather
     * than a table.
     */
    public static String CALL95040JID_CONTENT_TYPE = BASE_DIR_TYPE + ".call95040jid";
    
    /**
     * Real table of call log
     */
    public static final String CALL95040LOG_TABLE_NAME = "call95040log";
    
    /**
     * The Uri of call log
     */
    public static final Uri CALL95040LOG_URI = Uri
            .parse("content://" + AUTHORITY + "/" + CALL95040LOG_TABLE_NAME);
    
    /**
     * Call-log path with a trailing slash; insert, update and delete on the call log notify
     * observers on this Uri rather than on CALL95040LOG_URI.
     */
    public static final Uri CALL95040LOG_ID_URI_BASE = Uri
            .parse("content://" + AUTHORITY + "/" + CALL95040LOG_TABLE_NAME + "/");

    
    /**
     * Jid's table
     */
    public static final String CALL95040JID_TABLE_NAME = "call95040jid";

    
    /**
     * The Uri of 95040 Jid
     */
    public static final Uri CALL95040JID_URI = Uri
            .parse("content://" + AUTHORITY + "/" + CALL95040JID_TABLE_NAME);
    public static final Uri CALL95040LOG_JID_URI_BASE = Uri
            .parse("content://" + AUTHORITY + "/" + CALL95040JID_TABLE_NAME + "/");
    
    /**
     * Real table of conference
     */
    public static final String CONFERENCELOG_TABLE_NAME = "conferencecalllog";
    /**
     * Returned by getType for conference-log Uris.
     */
    public static String CONFERENCELOG_CONTENT_TYPE = BASE_DIR_TYPE + ".conferencecalllog";

    /**
     * Insert and update notify observers on this Uri after writing the conference table.
     */
    public static final Uri CONFERENCELOG_URI = Uri.parse("content://" + AUTHORITY
            + "/" + CONFERENCELOG_TABLE_NAME);

    public static final Uri CONFERENCELOG_URI_BASE = Uri.parse("content://"
            + AUTHORITY + "/" + CONFERENCELOG_TABLE_NAME + "/");

    /**
     * Real table of conference participants
     */
    public static final String CONFERENCEPERSONLOG_TABLE_NAME = "conferencepersonlog";
    /**
     * Returned by getType for conference-participant Uris.
     */
    public static String CONFERENCEPERSONLOG_CONTENT_TYPE = BASE_DIR_TYPE + ".conferencepersonlog";

    /**
     * Insert and update notify observers on this Uri after writing the participant table.
     */
    public static final Uri CONFERENCEPERSONLOG_URI = Uri.parse("content://" + AUTHORITY
            + "/" + CONFERENCEPERSONLOG_TABLE_NAME);

    public static final Uri CONFERENCEPERSONLOG_URI_BASE = Uri.parse("content://"
            + AUTHORITY + "/" + CONFERENCEPERSONLOG_TABLE_NAME + "/");

    /**
     * Match codes produced by URI_MATCHER; a Uri that matches nothing gives UriMatcher.NO_MATCH
     * (-1) and falls to each switch's default branch.
     */
    private static final int CALL95040LOG = 0;
    private static final int CALL95040JID = 1;

    private static final int CONFERENCELOG = 2;
    private static final int CONFERENCEPERSONLOG = 3;

    /**
     * Built once in the static block and shared by every method and instance.
     */
    private static final UriMatcher URI_MATCHER;

    static
    {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "call95040log", CALL95040LOG);
        URI_MATCHER.addURI(AUTHORITY, "call95040log/*", CALL95040LOG);
        URI_MATCHER.addURI(AUTHORITY, "call95040jid", CALL95040JID);
        URI_MATCHER.addURI(AUTHORITY, "call95040jid/*", CALL95040JID);

        URI_MATCHER.addURI(AUTHORITY, "conferencecalllog", CONFERENCELOG);
        URI_MATCHER.addURI(AUTHORITY, "conferencecalllog/*", CONFERENCELOG);

        URI_MATCHER.addURI(AUTHORITY, "conferencepersonlog", CONFERENCEPERSONLOG);
        URI_MATCHER.addURI(AUTHORITY, "conferencepersonlog/*", CONFERENCEPERSONLOG);

    }

    /**
     * Does no work; the helper is created in onCreate.
     */
    public DBProvider()
    {

    }

    /**
     * Maps the match code to a MIME type; an unmatched Uri throws IllegalArgumentException instead
     * of returning null.
     */
    public String getType(Uri uri)
    {
        String type = null;
        switch (URI_MATCHER.match(uri))
        {
            case CALL95040LOG:
                type = CALL95040LOG_CONTENT_TYPE;
                break;
            case CALL95040JID:
                type = CALL95040JID_CONTENT_TYPE;
                break;
            case CONFERENCELOG:
                type = CONFERENCELOG_CONTENT_TYPE;
                break;
            case CONFERENCEPERSONLOG:
                type = CONFERENCEPERSONLOG_CONTENT_TYPE;
                break;
            default:
                throw new IllegalArgumentException("UNKNOWN_URI_LOG" + uri);
        }

        return type;
    }

    /**
     * Creates the helper every operation uses; the platform calls this before query, insert,
     * update or delete, so mDbHelper is set by then.
     */
    public boolean onCreate()
    {
        mDbHelper = new DBHelper(getContext());
        return true;
    }

    /**
     * Copies initialValues (or starts empty on null) into the matched table, or for the jid code
     * into shared preferences. Returns the Uri it was given, not a row Uri, so callers get no new
     * row id; an unmatched Uri returns null.
     */
    public Uri insert(Uri uri, ContentValues initialValues)
    {

        Uri insertUri = null;
        String table = null;
        ContentValues values;
        switch (URI_MATCHER.match(uri))
        {
            case CALL95040LOG:
                table = CALL95040LOG_TABLE_NAME;
                insertUri = CALL95040LOG_ID_URI_BASE;
                if (initialValues != null)
                {
                    // Works on a copy of the caller's values.
                    values = new ContentValues(initialValues);
                }
                else
                {
                    values = new ContentValues();
                }

                // SQLiteDatabase.insert returns the new row id, or -1 on failure; only a positive
                // id triggers the change notification.
                long result = mDbHelper.getSQliteDatabase().insert(table, null, 
                        values);
                if (result > 0)
                {
                    getContext().getContentResolver()
                            .notifyChange(insertUri, null);
                }
                break;

            case CALL95040JID:
                if (initialValues != null)
                {
                    values = new ContentValues(initialValues);
                }
                else
                {
                    values = new ContentValues();
                }
                // the jid is kept in shared preferences instead of a table
                String jid = (String) values.get("jid");
                // The same "95040_JID" file and "jid" key are read back by query.
                SharedPreferences sp = getContext()
                        .getSharedPreferences(
                                "95040_JID", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor e = sp.edit();
                e.putString("jid", jid);
                // commit writes synchronously, so a query right after sees the new jid; no change
                // notification is sent for this code.
                e.commit();
                break;

            case CONFERENCELOG:
                table = CONFERENCELOG_TABLE_NAME;
                insertUri = CONFERENCELOG_URI;
                if (initialValues != null)
                {
                    values = new ContentValues(initialValues);
                }
                else
                {
                    values = new ContentValues();
                }

                long conferenceResult = mDbHelper.getSQliteDatabase().insert(
                        table, null, values);
                if (conferenceResult > 0)
                {
                    getContext().getContentResolver().notifyChange(insertUri,
                            null);
                }
                break;

            case CONFERENCEPERSONLOG:
                table = CONFERENCEPERSONLOG_TABLE_NAME;
                insertUri = CONFERENCEPERSONLOG_URI;
                if (initialValues != null)
                {
                    values = new ContentValues(initialValues);
                }
                else
                {
                    values = new ContentValues();
                }

                long person_Result = mDbHelper.getSQliteDatabase().insert(
                        table, null, values);
                if (person_Result > 0)
                {
                    getContext().getContentResolver().notifyChange(insertUri,
                            null);
                }
                break;
            default:
                // Nothing is written, and null is returned for an unknown Uri.
                uri = null;
                break;
        }
        return uri;
    }
    
    /**
     * Logs, then defers to ContentProvider's default, which applies each operation in order
     * through this provider's insert, update and delete; no database transaction is opened here.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
    		throws OperationApplicationException {
    	LogTool.out(TAG, "applyBatch()");
    	return super.applyBatch(operations);
    }
    
    /**
     * Runs the per-row insert calls inside one transaction on the helper's database, so the rows
     * commit together. Returns values.length, e.g. 3 for three rows, whatever each single insert
     * returned.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        LogTool.out(TAG, "bulkInsert() uri="+uri);
        URI_MATCHER.match(uri);
        final SQLiteDatabase db = mDbHelper.getSQliteDatabase();

        db.beginTransaction();
        try {
          final int numValues = values.length;
          for (int i = 0; i < numValues; i++) {
            // Each insert sends its own notification, so n call-log rows may cause up to n
            // notifications; for the jid Uri the rows go to shared preferences, outside the
            // transaction.
            insert(uri, values[i]);
          }
          // Success is marked only after the loop; if any insert throws, endTransaction in finally
          // rolls back the whole batch.
          db.setTransactionSuccessful();
          return numValues;
        } finally {
          db.endTransaction();
        }
      }

    /**
     * Only the call-log code deletes rows; every other code returns 0 without touching the
     * database. A null selection deletes every call-log row, and result counts the rows removed.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
    	
    	LogTool.out(TAG, "delete");
        int result = 0;
        SQLiteDatabase mDatabase = mDbHelper.getSQliteDatabase();
        switch (URI_MATCHER.match(uri))
        {
            case CALL95040LOG:
                Uri delUri = CALL95040LOG_ID_URI_BASE;
                String table = CALL95040LOG_TABLE_NAME;
                result = mDatabase.delete(table, selection,
                        selectionArgs);
                LogTool.out(TAG, "delete result="+result);
                // Observers are notified only when at least one row was removed.
                if (result > 0)
                {
                    getContext().getContentResolver()
                            .notifyChange(delUri, null);
                }
                break;
            case CALL95040JID:
                break;
        }

        return result;
    }

    /**
     * Queries the matched table with a fixed column list and registers the cursor for change
     * notifications on the requested Uri. An unmatched Uri returns null.
     */
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {

        SQLiteQueryBuilder qb;
        SQLiteDatabase db;
        Cursor cur = null;
        Uri reguri;
        switch (URI_MATCHER.match(uri))
        {
            case CALL95040LOG:
            	LogTool.out(TAG, "CALL95040LOG query");
                reguri = uri;
                qb = new SQLiteQueryBuilder();
                qb.setTables(CALL95040LOG_TABLE_NAME);
                // Replaces the caller's projection, so results always carry these eight columns in
                // this order.
                projection = new String[] { "_id",
                        "jid", "number", "name",
                        "time", "call_type",
                        "call_state", "call_size" };
                db = mDbHelper.getSQliteDatabase();
                cur = qb.query(db, projection, selection, selectionArgs, 
                		null, null, sortOrder);
                // Lets the cursor reload when a change is reported for the requested Uri.
                cur.setNotificationUri(getContext().getContentResolver(),
                        reguri);
                break;
            
            // Builds a one-row, one-column cursor from shared preferences; with no stored jid the
            // row holds an empty string, so the cursor always has exactly one row.
            case CALL95040JID:
            	LogTool.out(TAG, "CALL95040JID query");
            	SharedPreferences sp = getContext()
                        .getSharedPreferences(
                                "95040_JID", Context.MODE_MULTI_PROCESS);
                String jid = sp.getString("jid", "");
                String columns[]={"jid"};
                MatrixCursor matrixCursor = new MatrixCursor(columns);  
                matrixCursor.addRow(new Object[]{jid});
            	cur = matrixCursor;
            	break;

            case CONFERENCELOG:
                reguri = uri;
                qb = new SQLiteQueryBuilder();
                qb.setTables(CONFERENCELOG_TABLE_NAME);
                // Replaces the caller's projection with these eight columns.
                projection = new String[] { "_id",
                        "jid",
                        "backer_jid",
                        "backer_name",
                        "backer_number",
                        "conference_size",
                        "conference_memeber_describe",
                        "time" };
                db = mDbHelper.getSQliteDatabase();
                cur = qb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder);
                cur.setNotificationUri(getContext().getContentResolver(),
                        reguri);
                break;

            case CONFERENCEPERSONLOG:
                reguri = uri;
                qb = new SQLiteQueryBuilder();
                qb.setTables(CONFERENCEPERSONLOG_TABLE_NAME);
                // Replaces the caller's projection with these seven columns.
                projection = new String[] { "_id",
                        "jid",
                        "time",
                        "person_jid",
                        "person_name",
                        "person_number",
                        "type" };
                db = mDbHelper.getSQliteDatabase();
                cur = qb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder);
                cur.setNotificationUri(getContext().getContentResolver(),
                        reguri);
                break;
            default:
                break;
        }
        return cur;
    }

    /**
     * Update records of specific table or columns.
     */
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
    	// Updates the rows matching the selection in the matched table and returns the count; for
    	// the three table codes, observers are notified even when no row changed.
    	LogTool.out(TAG, "update()");
        SQLiteDatabase mDatabase = mDbHelper.getSQliteDatabase();
        String table = null;
        int result = 0;
        switch (URI_MATCHER.match(uri))
        {
            case CALL95040LOG:
                table = CALL95040LOG_TABLE_NAME;
                result = mDatabase.update(table, values, 
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(
                        CALL95040LOG_ID_URI_BASE, null);
                break;
            case CONFERENCELOG:
                table = CONFERENCELOG_TABLE_NAME;
                result = mDatabase.update(table, values,
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(
                        CONFERENCELOG_URI, null);
                break;
            case CONFERENCEPERSONLOG:
                table = CONFERENCEPERSONLOG_TABLE_NAME;
                result = mDatabase.update(table, values,
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(
                        CONFERENCEPERSONLOG_URI, null);
                break;
            default:
                mDatabase.insert(table, null, values);
                break;
        }

        return result;
    }

}
