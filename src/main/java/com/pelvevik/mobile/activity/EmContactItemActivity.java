/*
 * Puts a phone-book contact on the inherited call card. onCreate first works out the contact and
 * fills any missing "number" and "contactName" extras, and only then runs super.onCreate. After
 * that it swaps in the contact's phone and e-mail rows and its photo. firstNumber picks the number
 * that the card dials.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.CustomListViewAdapter;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.call.EmMobileContactActivity;
import com.pelvevik.mobile.util.MobileContactUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Card of one phone-book contact: the card of EmMobileContactActivity (call, 263 SMS) for a
 * contact given by "contactId" or "contractInfo" (a MobileContacts), listing all its numbers and
 * e-mails. Started with only "number" (and maybe "contactName") it shows that number alone.
 */
public class EmContactItemActivity extends EmMobileContactActivity {

	/** Set again by AlertUtils when a dialog of this screen closes. */
	public static boolean enable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String contactId = intent.getStringExtra("contactId");
		// getExtras() is null when the starter put no extras, so the "contractInfo" lookup is
		// guarded.
		Object info = intent.getExtras() == null ? null : intent.getExtras().get("contractInfo");
		if (contactId == null && info instanceof MobileContacts) {
			contactId = ((MobileContacts) info).getId();
		}
		MobileContacts contact = null;
		List<HashMap<String, MobileContacts.EmMobileContact>> rows = null;
		if (contactId != null) {
			try {
				// Fills MobileContacts.list with the contact's {"phone"|"email"} rows.
				contact = MobileContactUtil.getPhoneContact(this, contactId);
				if (contact != null) {
					// A new list is built so that later fills of the shared static
					// MobileContacts.list do not change the rows of this card.
					rows = new ArrayList<HashMap<String, MobileContacts.EmMobileContact>>(MobileContacts.list);
				}
			} catch (Exception e) {
				contact = null;
			}
		}
		// The card reads "contactName" and "number"; fill what the starter left out.
		String number = intent.getStringExtra("number");
		if (number == null && contact != null) {
			number = firstNumber(contact);
			// Written back into the intent because the card reads the extra there during
			// super.onCreate below.
			intent.putExtra("number", number);
		}
		if (intent.getStringExtra("contactName") == null) {
			// Without a contact the name falls back to the number; if both are missing it stays
			// null.
			intent.putExtra("contactName", contact != null ? contact.getName() : number);
		}
		// Must run after the extras above are set, because the inherited onCreate takes them from
		// the intent.
		super.onCreate(savedInstanceState);

		if (contact != null) {
			if (rows != null && rows.size() > 0) {
				// The inherited list is replaced only when the contact has rows; otherwise the
				// card keeps what super set up.
				list = rows;
				((ListView) findViewById(R.id.list)).setAdapter(new CustomListViewAdapter(this, list));
			}
			if (contact.getBitmap() != null) {
				((ImageView) findViewById(R.id.phone_vcardphoto)).setImageBitmap(contact.getBitmap());
			}
		}
	}

	/** The first mobile number of the contact, else its first number, else "". */
	private String firstNumber(MobileContacts contact) {
		// Example: a non-matching entry "123" followed by a type-matching "456" gives "456"; if no
		// type matches, the first entry gives "123"; a null first number gives "".
		List<MobileContacts.EmNumber> numbers = contact.getNumbers();
		if (numbers == null || numbers.size() == 0) {
			return "";
		}
		for (MobileContacts.EmNumber num : numbers) {
			if ("手机".equals(num.getType()) && num.getNumber() != null) {
				return num.getNumber();
			}
		}
		return numbers.get(0).getNumber() == null ? "" : numbers.get(0).getNumber();
	}
}
