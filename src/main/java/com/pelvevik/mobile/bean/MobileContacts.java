/*
 * Holds one address-book contact for sorting and display. Name, pinyin and index letter feed the
 * list order through getOrderLetter, and numbers holds the phone numbers as EmNumber pairs. The
 * nested types model card rows and e-mail addresses. The class and its nested types are
 * Serializable, so a contact can be put into an Intent or Bundle as an extra, and the static list
 * is process-wide state rather than part of any contact.
 */
package com.pelvevik.mobile.bean;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A contact of the phone's address book: name, pinyin, index letter, photo and numbers.
 * The photo is not serialized.
 */
public class MobileContacts implements Serializable {
	/**
	 * Changing this value makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The {"phone"|"email"} rows of the contact last read by MobileContactUtil.getPhoneContact.
	 */
	public static List<HashMap<String, EmMobileContact>> list = new ArrayList<HashMap<String, EmMobileContact>>();

	private String id;
	private String name;
	private String pinYin;
	private String letter;
	private String jid;
	/**
	 * Transient, so the photo is null after deserialization until setBitmap runs again.
	 */
	private transient Bitmap bitmap;
	private List<EmNumber> numbers;

	public MobileContacts() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinYin() {
		return pinYin;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	/**
	 * The linked IM jid, or "" when the contact is linked to none.
	 */
	public String getJid() {
		// Callers can compare or concatenate the result without a null check.
		return jid == null ? "" : jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	/**
	 * The letter itself for "A"–"Z", else "[" (the character after 'Z'), so the others sort last.
	 */
	public String getOrderLetter() {
		// Example: "B" returns "B", while "b", "#", "AB" and null all return "[", so lower-case
		// and multi-character letters count as non-alphabetic.
		if (letter != null && letter.length() == 1) {
			char c = letter.charAt(0);
			if (c >= 'A' && c <= 'Z') {
				return letter;
			}
		}
		return "[";
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public List<EmNumber> getNumbers() {
		return numbers;
	}

	public void setNumbers(List<EmNumber> numbers) {
		this.numbers = numbers;
	}

	/**
	 * One row of the contact card: type ("手机", "单位", ...) and value (a number or an address).
	 */
	public static class EmMobileContact implements Serializable {
		private static final long serialVersionUID = 1L;

		private String type;
		private String value;

		public EmMobileContact() {
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * One phone number of the contact and its type: "手机", "单位", "家庭" or "传真".
	 */
	public static class EmNumber implements Serializable {
		private static final long serialVersionUID = 1L;

		private String number;
		private String type;

		public EmNumber() {
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	/**
	 * One e-mail address of the contact and its type.
	 */
	public static class EmContactEmail implements Serializable {
		private static final long serialVersionUID = 1L;

		private String phoneEmail;
		private String type;

		public EmContactEmail() {
		}

		public void setPhoneEmail(String phoneEmail) {
			this.phoneEmail = phoneEmail;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
