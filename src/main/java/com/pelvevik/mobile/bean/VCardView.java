/*
 * Bundles a contact's VCard with the image and text views that show its avatar and signature.
 */
package com.pelvevik.mobile.bean;

import android.widget.ImageView;
import android.widget.TextView;

import org.jivesoftware.smackx.packet.VCard;

public class VCardView {
	public VCard vcard;
	public ImageView headView;
	public TextView signView;
	public String jid;//jid必须外面传入
	public boolean isOnline;//是否在线
}
