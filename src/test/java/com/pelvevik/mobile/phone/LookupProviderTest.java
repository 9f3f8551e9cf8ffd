/*
 * Tests for the app's lookup service as another app sees it, and for tables in the app's content
 * provider. The binder comes from creating the service and calling onBind directly, wrapped as the
 * AIDL interface a bound client would get. Lookups depend on sign-in having run, so one test
 * checks the answer both before and after the main screen starts. The provider test writes and
 * reads conference rows through a ContentResolver.
 */
package com.pelvevik.mobile.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.api.EmContactsManager;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.provider.DBProvider;
import com.pelvevik.mobile.service.EmRemoteService;
import com.pelvevik.mobile.util.EmNetManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.ContactsProvider;
import standin.StandIns;

@RunWith(AppTestRunner.class)
public class LookupProviderTest {
	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** Another app binds the lookup service, as bindService hands it the binder. */
	private static EmContactsManager bind() {
		EmRemoteService service = Robolectric.buildService(EmRemoteService.class).create().get();
		return EmContactsManager.Stub.asInterface(service.onBind(new Intent()));
	}

	/**
	 * Another app asks for the name of a number: nothing before the main screen runs; then a
	 * colleague by mobile, a phone-book contact, and a number known to neither named by itself.
	 */
	@Test
	public void remoteLookupNamesNumbers() throws Exception {
		ContactsProvider.add("Zhou Min", "13911112222");
		// Before the main screen runs, even a colleague's number gives null.
		assertNull(bind().searchForRemote("13800138002"));

		App.signIn("13800138001", "alice123");
		EmContactsManager lookup = bind();
		SearchPerson bob = lookup.searchForRemote("13800138002");
		assertEquals("Bob Li", bob.getName());
		assertEquals("13800138002", bob.getMobile());
		assertEquals("Zhou Min", lookup.searchForRemote("13911112222").getName());
		// A number no source knows comes back with the number itself as the name.
		assertEquals("13955556666", lookup.searchForRemote("13955556666").getName());
		// "1380013" is only the start of known mobiles; it matches none and is named by itself.
		assertEquals("1380013", lookup.searchForRemote("1380013").getName());
	}

	/**
	 * The provider holds the own jid the main screen wrote for the SIP side, conference logs
	 * and their members; an update of a conference table changes its rows.
	 */
	@Test
	public void providerTables() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		ContentResolver cr = main.getContentResolver();
		// The jid table's first row, column 0, holds the signed-in user's jid.
		try (Cursor c = cr.query(DBProvider.CALL95040JID_URI, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(EmNetManager.getInstance().getUserJid(), c.getString(0));
		}

		ContentValues conf = new ContentValues();
		conf.put("jid", "me");
		conf.put("backer_jid", "me");
		conf.put("backer_name", "Alice Wang");
		conf.put("backer_number", "13800138001");
		conf.put("conference_size", 2);
		conf.put("conference_memeber_describe", "Bob Li");
		conf.put("time", 1000L);
		cr.insert(DBProvider.CONFERENCELOG_URI, conf);
		ContentValues[] people = new ContentValues[2];
		// Two members, p0 and p1, with numbers 13900000000 and 13900000001, share time 1000 with
		// the conference row.
		for (int i = 0; i < 2; i++) {
			people[i] = new ContentValues();
			people[i].put("jid", "me");
			people[i].put("time", 1000L);
			people[i].put("person_jid", "p" + i);
			people[i].put("person_name", "P" + i);
			people[i].put("person_number", "1390000000" + i);
			people[i].put("type", 0);
		}
		// bulkInsert reports the number of rows written, here 2.
		assertEquals(2, cr.bulkInsert(DBProvider.CONFERENCEPERSONLOG_URI, people));
		try (Cursor c = cr.query(DBProvider.CONFERENCEPERSONLOG_URI, null, "time=?", new String[] { "1000" }, null)) {
			assertEquals(2, c.getCount());
		}

		ContentValues rename = new ContentValues();
		rename.put("backer_name", "Someone");
		// A null selection updates every row; with one conference row the count is 1.
		assertEquals(1, cr.update(DBProvider.CONFERENCELOG_URI, rename, null, null));
		try (Cursor c = cr.query(DBProvider.CONFERENCELOG_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Someone", c.getString(c.getColumnIndex("backer_name")));
		}
	}
}
