/*
 * Pairs a department name with its tree node for checkbox tags.
 */
package com.pelvevik.mobile.comference.adapter;

import com.pelvevik.mobile.bean.Node;

public class ConferenceDepartmentHolder {
	public String deparmentname;
	public Node node;
}
