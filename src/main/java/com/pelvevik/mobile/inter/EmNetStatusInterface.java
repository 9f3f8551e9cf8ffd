/*
 * Two parameterless notices for the implementer, one for each network event.
 */
package com.pelvevik.mobile.inter;

/**
 * 网络状态回调：登录冲突、连接关闭
 */
public interface EmNetStatusInterface {
	public void HandleLoginConflict();
	public void HandleConnectionClosed();
}
