/*
 * Callback that reports a switch to another view, given as an int.
 */
package com.pelvevik.mobile.widget;

public interface OnViewChangeListener {
	//视图切换回调
	public abstract void OnViewChange(int view);
}
