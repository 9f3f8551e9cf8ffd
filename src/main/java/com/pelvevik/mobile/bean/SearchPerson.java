/*
 * Describes a person matched by phone number with four string fields, any of which may be null.
 * writeToParcel and CREATOR keep the fields in one fixed order, jid, mobile, name, contactId, and
 * that is how EmContactsManager ships the result between processes.
 */
package com.pelvevik.mobile.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A person found by phone number: a roster member (jid) or a phone contact (contactId).
 * Serializable for the call Bundle, Parcelable for the remote lookup binder.
 */
public class SearchPerson implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;

	private String jid;
	private String mobile;
	private String name;
	private String contactId;

	public SearchPerson() {
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel exactly; writeString
		// accepts null and readString returns it as null.
		dest.writeString(jid);
		dest.writeString(mobile);
		dest.writeString(name);
		dest.writeString(contactId);
	}

	public static final Parcelable.Creator<SearchPerson> CREATOR = new Parcelable.Creator<SearchPerson>() {
		@Override
		public SearchPerson createFromParcel(Parcel source) {
			// Fields are assigned directly, mirroring writeToParcel field by field.
			SearchPerson person = new SearchPerson();
			person.jid = source.readString();
			person.mobile = source.readString();
			person.name = source.readString();
			person.contactId = source.readString();
			return person;
		}

		@Override
		public SearchPerson[] newArray(int size) {
			// Required by the Parcelable contract for arrays; the slots start null.
			return new SearchPerson[size];
		}
	};
}
