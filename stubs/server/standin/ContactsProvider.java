/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not serve. Test scope only. Contacts and their phone, e-mail and photo rows live in an
 * in-memory SQLite database; a run puts in the contacts it uses with add(...). Answers the URIs the
 * app queries: contacts, contacts/<id>/data, data/phones, data/emails, phone_lookup/<number>.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	static final String PHONE = "vnd.android.cursor.item/phone_v2";
	static final String EMAIL = "vnd.android.cursor.item/email_v2";
	private static ContactsProvider instance;
	private SQLiteDatabase db;

	/** Registers the provider with the app's content resolver (once per test). */
	public static void install() {
		instance = Robolectric.setupContentProvider(ContactsProvider.class, AUTHORITY);
	}

	/** Adds a contact with its mobile numbers (phone type 2) and returns its id. */
	public static long add(String name, String... mobiles) {
		ContentValues c = new ContentValues();
		c.put("display_name", name);
		c.put("has_phone_number", mobiles.length > 0 ? 1 : 0);
		long id = instance.db.insert("contacts", null, c);
		for (String m : mobiles) {
			addData(id, PHONE, m, "2");
		}
		return id;
	}

	/** Adds an e-mail row (type 2, work) to a contact. */
	public static void addEmail(long id, String email) {
		addData(id, EMAIL, email, "2");
	}

	private static void addData(long id, String mimetype, String value, String type) {
		ContentValues d = new ContentValues();
		d.put("contact_id", id);
		d.put("mimetype", mimetype);
		d.put("data1", value);
		d.put("data2", type);
		instance.db.insert("data", null, d);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key autoincrement, display_name text, has_phone_number integer)");
		db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer, mimetype text, data1 text, data2 text, data15 blob)");
		db.execSQL("create view rows as select data._id as _id, contact_id, mimetype, data1, data2, data15, display_name,"
				+ " data1 as number from data join contacts on contacts._id = contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> p = uri.getPathSegments();
		String table = "rows";
		String where = selection;
		String[] whereArgs = args;
		if (p.size() == 1 && p.get(0).equals("contacts")) {
			table = "contacts";
		} else if (p.size() == 3 && p.get(0).equals("contacts") && p.get(2).equals("data")) {
			where = and(selection, "contact_id = " + Long.parseLong(p.get(1)));
		} else if (p.size() == 2 && p.get(0).equals("data") && p.get(1).equals("phones")) {
			where = and(selection, "mimetype = '" + PHONE + "'");
		} else if (p.size() == 2 && p.get(0).equals("data") && p.get(1).equals("emails")) {
			where = and(selection, "mimetype = '" + EMAIL + "'");
		} else if (p.size() == 2 && p.get(0).equals("phone_lookup")) {
			table = "(select contact_id as _id, display_name, number, mimetype from rows)";
			where = "mimetype = '" + PHONE + "' and replace(replace(number, ' ', ''), '-', '') = ?";
			whereArgs = new String[] { p.get(1).replace(" ", "").replace("-", "") };
		} else {
			return null;
		}
		return db.query(table, projection, where, whereArgs, null, null, order);
	}

	private static String and(String selection, String condition) {
		return selection == null ? condition : "(" + selection + ") and " + condition;
	}

	@Override
	public String getType(Uri uri) {
		// Always null here; Android's contacts provider gives each URI's MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stores nothing and returns null; Android's provider inserts the row and returns its URI.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deletes nothing and returns 0, and update below does the same; Android's provider
		// changes the rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
