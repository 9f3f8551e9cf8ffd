/*
 * Adds nothing to SideBarFriend: each constructor passes its arguments to the matching one there.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Letter index bar of the phone-contacts list: the same bar as SideBarFriend under the name the
 * layouts and callers use for that list.
 */
public class SideBarMobile extends SideBarFriend {

	public SideBarMobile(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this two-argument form with the XML attributes.
	 */
	public SideBarMobile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBarMobile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
