/*
 * Stand-in for the SIP library's content provider (authority com.alnedex.db, see
 * api.SipManager.AUTHORITY), which is not served. Keeps the accounts (SipProfile.ACCOUNT_URI,
 * ACCOUNT_ID_URI_BASE) and the call filters (SipManager.FILTER_URI) in SQLite, and serves the
 * registration state of each account (SipProfile.ACCOUNT_STATUS_URI, one row per account) from
 * memory, as the stand-in SipService sets it through update(ACCOUNT_STATUS_ID_URI_BASE/<id>).
 * Every change notifies the Uri it touched; account changes also notify the status Uri.
 */
package com.alnedex.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.alnedex.api.SipManager;
import com.alnedex.api.SipProfile;
import com.alnedex.api.SipProfileState;
import com.alnedex.models.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBProvider extends ContentProvider {

	private static final String DATABASE_NAME = "com.alnedex.db";
	private static final int DATABASE_VERSION = 1;
	private static final String ACCOUNTS_TABLE = "accounts";
	private static final String FILTERS_TABLE = "outgoing_filters";

	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;
	private static final int ACCOUNTS_STATUS = 3;
	private static final int ACCOUNTS_STATUS_ID = 4;
	private static final int FILTERS = 5;
	private static final int FILTERS_ID = 6;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(SipManager.AUTHORITY, ACCOUNTS_TABLE, ACCOUNTS);
		URI_MATCHER.addURI(SipManager.AUTHORITY, ACCOUNTS_TABLE + "/#", ACCOUNTS_ID);
		URI_MATCHER.addURI(SipManager.AUTHORITY, "account_status", ACCOUNTS_STATUS);
		URI_MATCHER.addURI(SipManager.AUTHORITY, "account_status/#", ACCOUNTS_STATUS_ID);
		URI_MATCHER.addURI(SipManager.AUTHORITY, FILTERS_TABLE, FILTERS);
		URI_MATCHER.addURI(SipManager.AUTHORITY, FILTERS_TABLE + "/#", FILTERS_ID);
	}

	private static final String[] STATUS_COLUMNS = { SipProfileState.ACCOUNT_ID, SipProfileState.ACTIVE,
			SipProfileState.DISPLAY_NAME, SipProfileState.WIZARD, SipProfileState.STATUS_CODE,
			SipProfileState.STATUS_TEXT, SipProfileState.EXPIRES };

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " (" + SipProfile.FIELD_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + SipProfile.FIELD_ACTIVE + " INTEGER, "
					+ SipProfile.FIELD_WIZARD + " TEXT, " + SipProfile.FIELD_DISPLAY_NAME + " TEXT, "
					+ SipProfile.FIELD_ACC_ID + " TEXT, " + SipProfile.FIELD_USERNAME + " TEXT, "
					+ SipProfile.FIELD_DATA + " TEXT)");
			db.execSQL("CREATE TABLE " + FILTERS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Filter.FIELD_ACCOUNT + " INTEGER, " + Filter.FIELD_PRIORITY + " INTEGER, "
					+ Filter.FIELD_MATCHES + " TEXT, " + Filter.FIELD_REPLACE + " TEXT, "
					+ Filter.FIELD_ACTION + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;
	/** Registration state per account id, as last set by the SipService; none = not registered. */
	private final Map<Long, ContentValues> statusById = new HashMap<Long, ContentValues>();

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return "vnd.android.cursor.dir/vnd.alnedex.account";
		case ACCOUNTS_ID:
			return "vnd.android.cursor.item/vnd.alnedex.account";
		case ACCOUNTS_STATUS:
			return "vnd.android.cursor.dir/vnd.alnedex.account_status";
		case ACCOUNTS_STATUS_ID:
			return "vnd.android.cursor.item/vnd.alnedex.account_status";
		case FILTERS:
			return "vnd.android.cursor.dir/vnd.alnedex.filter";
		case FILTERS_ID:
			return "vnd.android.cursor.item/vnd.alnedex.filter";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Uri notifyUri;
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
		case ACCOUNTS_ID:
			qb.setTables(ACCOUNTS_TABLE);
			if (URI_MATCHER.match(uri) == ACCOUNTS_ID) {
				qb.appendWhere(SipProfile.FIELD_ID + "=" + ContentUris.parseId(uri));
			}
			notifyUri = SipProfile.ACCOUNT_URI;
			break;
		case ACCOUNTS_STATUS:
		case ACCOUNTS_STATUS_ID:
			return queryStatus(URI_MATCHER.match(uri) == ACCOUNTS_STATUS_ID ? ContentUris.parseId(uri) : -1L);
		case FILTERS:
		case FILTERS_ID:
			qb.setTables(FILTERS_TABLE);
			if (URI_MATCHER.match(uri) == FILTERS_ID) {
				qb.appendWhere("_id=" + ContentUris.parseId(uri));
			}
			notifyUri = SipManager.FILTER_URI;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), notifyUri);
		return c;
	}

	/** One row per account (or the one account asked for) with its registration state. */
	private synchronized Cursor queryStatus(long accountId) {
		MatrixCursor result = new MatrixCursor(STATUS_COLUMNS);
		Cursor c = helper.getReadableDatabase().query(ACCOUNTS_TABLE, new String[] { SipProfile.FIELD_ID,
				SipProfile.FIELD_ACTIVE, SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_WIZARD },
				accountId == -1L ? null : SipProfile.FIELD_ID + "=?",
				accountId == -1L ? null : new String[] { String.valueOf(accountId) }, null, null, null);
		try {
			while (c.moveToNext()) {
				ContentValues status = statusById.get(c.getLong(0));
				result.addRow(new Object[] { c.getLong(0), c.getInt(1), c.getString(2), c.getString(3),
						status == null ? 0 : status.getAsInteger(SipProfileState.STATUS_CODE),
						status == null ? "" : status.getAsString(SipProfileState.STATUS_TEXT),
						status == null ? 0 : status.getAsInteger(SipProfileState.EXPIRES) });
			}
		} finally {
			c.close();
		}
		result.setNotificationUri(getContext().getContentResolver(), SipProfile.ACCOUNT_STATUS_URI);
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId;
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			rowId = helper.getWritableDatabase().insert(ACCOUNTS_TABLE, null, values);
			if (rowId < 0) {
				return null;
			}
			notifyAccounts();
			return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
		case FILTERS:
			rowId = helper.getWritableDatabase().insert(FILTERS_TABLE, null, values);
			if (rowId < 0) {
				return null;
			}
			notify(SipManager.FILTER_URI);
			return ContentUris.withAppendedId(SipManager.FILTER_URI, rowId);
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			count = helper.getWritableDatabase().update(ACCOUNTS_TABLE, values, selection, selectionArgs);
			notifyAccounts();
			return count;
		case ACCOUNTS_ID:
			count = helper.getWritableDatabase().update(ACCOUNTS_TABLE, values, SipProfile.FIELD_ID + "=?",
					new String[] { String.valueOf(ContentUris.parseId(uri)) });
			notifyAccounts();
			return count;
		case ACCOUNTS_STATUS_ID:
			synchronized (this) {
				statusById.put(ContentUris.parseId(uri), new ContentValues(values));
			}
			notify(SipProfile.ACCOUNT_STATUS_URI);
			return 1;
		case FILTERS:
			count = helper.getWritableDatabase().update(FILTERS_TABLE, values, selection, selectionArgs);
			notify(SipManager.FILTER_URI);
			return count;
		case FILTERS_ID:
			count = helper.getWritableDatabase().update(FILTERS_TABLE, values, "_id=?",
					new String[] { String.valueOf(ContentUris.parseId(uri)) });
			notify(SipManager.FILTER_URI);
			return count;
		default:
			throw new IllegalArgumentException("Cannot update " + uri);
		}
	}

	/** Deleting accounts also deletes their filters and their registration state. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
		case ACCOUNTS_ID:
			if (URI_MATCHER.match(uri) == ACCOUNTS_ID) {
				selection = SipProfile.FIELD_ID + "=?";
				selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
			}
			List<Long> ids = new ArrayList<Long>();
			Cursor c = db.query(ACCOUNTS_TABLE, new String[] { SipProfile.FIELD_ID }, selection, selectionArgs,
					null, null, null);
			try {
				while (c.moveToNext()) {
					ids.add(c.getLong(0));
				}
			} finally {
				c.close();
			}
			for (Long id : ids) {
				db.delete(ACCOUNTS_TABLE, SipProfile.FIELD_ID + "=?", new String[] { String.valueOf(id) });
				db.delete(FILTERS_TABLE, Filter.FIELD_ACCOUNT + "=?", new String[] { String.valueOf(id) });
				synchronized (this) {
					statusById.remove(id);
				}
			}
			notifyAccounts();
			notify(SipManager.FILTER_URI);
			return ids.size();
		case FILTERS:
			int count = db.delete(FILTERS_TABLE, selection, selectionArgs);
			notify(SipManager.FILTER_URI);
			return count;
		case FILTERS_ID:
			count = db.delete(FILTERS_TABLE, "_id=?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
			notify(SipManager.FILTER_URI);
			return count;
		default:
			throw new IllegalArgumentException("Cannot delete " + uri);
		}
	}

	private void notifyAccounts() {
		notify(SipProfile.ACCOUNT_URI);
		notify(SipProfile.ACCOUNT_STATUS_URI);
	}

	private void notify(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
