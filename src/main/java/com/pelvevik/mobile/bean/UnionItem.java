/*
 * A Parcelable record with three public string fields that callers read and set directly, so items
 * can be passed in Intents or Bundles.
 */
package com.pelvevik.mobile.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One member of a group chat (union): its jid, nickname and role.
 */
public class UnionItem implements Parcelable {
	public String jid;
	public String nickname;
	public String role;

	public UnionItem() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order jid, nickname, role must match createFromParcel; a new field goes into both at
		// the same position.
		dest.writeString(jid);
		dest.writeString(nickname);
		dest.writeString(role);
	}

	public static final Parcelable.Creator<UnionItem> CREATOR = new Parcelable.Creator<UnionItem>() {
		@Override
		public UnionItem createFromParcel(Parcel source) {
			UnionItem item = new UnionItem();
			item.jid = source.readString();
			item.nickname = source.readString();
			item.role = source.readString();
			return item;
		}

		@Override
		public UnionItem[] newArray(int size) {
			return new UnionItem[size];
		}
	};
}
