/*
 * Stand-in for the update SDK's UmengDownloadListener (com.umeng.update): the end of an update
 * download.
 */
package com.umeng.update;

public interface UmengDownloadListener {

	public void OnDownloadEnd(int result);
}
