/*
 * Stand-in for the SIP library's account list screen (com.alnedex.ui.account.AccountsEditList),
 * which is not served. Me95040 opens it when no account exists. Lists the accounts of
 * SipProfile.ACCOUNT_URI by display name and user name; the stand-in keeps no account editor (the
 * app creates its account in code).
 */
package com.alnedex.ui.account;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import com.alnedex.api.SipProfile;

public class AccountsEditList extends ListActivity {

	private Cursor accounts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accounts = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {
				SipProfile.FIELD_ID + " AS _id", SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_USERNAME },
				null, null, null);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, accounts,
				new String[] { SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_USERNAME },
				new int[] { android.R.id.text1, android.R.id.text2 },
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));
	}

	@Override
	protected void onDestroy() {
		if (accounts != null) {
			accounts.close();
		}
		super.onDestroy();
	}
}
