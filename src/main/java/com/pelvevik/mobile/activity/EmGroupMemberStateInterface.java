/*
 * Callback contract for changes in member count and the end of a group.
 */
package com.pelvevik.mobile.activity;

interface EmGroupMemberStateInterface {
	public void GroupMemberCountChanged();
	public void GroupEnded();
}
