/*
 * Listener that is told the id of the view now current.
 */
package com.pelvevik.mobile.inter;

public interface EmViewChangeListener {
	void OnViewChange(int currentId);
}
