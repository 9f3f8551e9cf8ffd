/*
 * Holds one chat message with its sender, conversation id, time and type, and carries it across
 * Android Parcel boundaries. writeToParcel and the Parcel constructor must handle the same fields
 * in the same order, because a Parcel is read back strictly in sequence.
 */
package com.pelvevik.mobile.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvevik.mobile.activity.EmMainActivity;

import java.util.Calendar;

public class ChatItem implements Parcelable
{
	public 	 String 				msg;			//会话内容
	public 	 EmMainActivity.RECORDTYPE 					type;			//类型（0个人，1群，2mult）
	public 	 Calendar 				c;				//会话时间
	public 	 String 				jid;			//发送消息人
	public 	 String 				chatjid;		//群ID或私聊人jid
	public String name;
	public String promote = null;
	public int role;
	public String packetid;
    
	public int contentType = 0;
	
	
	
	public static final Parcelable.Creator<ChatItem> CREATOR = new Parcelable.Creator<ChatItem>()
	{

		@Override
		public ChatItem createFromParcel(Parcel in)
		{	
			return new ChatItem(in);
		}

		@Override
		public ChatItem[] newArray(int size)
		{
			return new ChatItem[size];
		}
	};
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		  dest.writeString(msg);
		  dest.writeInt(type.ordinal());
		  // The reader always reads a long and then jid, so both are always written
		  // and the field order stays fixed.
		  dest.writeLong(c != null ? c.getTimeInMillis() : 0);//输出当前日历
		  dest.writeString(jid);
		  dest.writeString(chatjid);
		  dest.writeString(name);
		  dest.writeString(promote);
		  dest.writeInt(role);
		  dest.writeString(packetid);;
		  dest.writeInt(contentType);
	}
	
	public ChatItem(Parcel in)
	{   
		msg = 	in.readString();
		// The type travels as its ordinal and is mapped back by value: 0 becomes PERSON, 1 becomes
		// GROUP, and every other value becomes MULT.
		int ntype = in.readInt();
		if(ntype==0)
			type = EmMainActivity.RECORDTYPE.PERSON;
		else if(ntype==1)
			type = EmMainActivity.RECORDTYPE.GROUP;
		else
			type = EmMainActivity.RECORDTYPE.MULT;
		// A null time was written as 0, so it comes back as a Calendar set to the epoch rather
		// than as null.
		long time = in.readLong();
		c = Calendar.getInstance();
		c.setTimeInMillis(time);
		jid = in.readString();
		chatjid = in.readString();
		name = in.readString();
		promote = in.readString();
		role = in.readInt();
		packetid = in.readString();
		contentType = in.readInt();
	}
	
	/**
	 * Builds an empty item to be filled field by field; unset fields stay null or zero.
	 */
	public ChatItem()
	{
		
	}

}
