/*
 * Callbacks reporting whether the network is available and whether the keep-alive still holds.
 */
package com.pelvevik.mobile.inter;

public interface EmNetMonitorInterface {

	public void HandleCurrentNetAvailable(boolean isAvailable);
	
	public void HandleKeepAlive(boolean isAlive);
	
}
