/*
 * Callback pair that a caller runs before and after an asynchronous step for one JID.
 */
package com.pelvevik.mobile.util;

public interface AsynCallBack{
    /**
     * 在执行Async之前执行操作
     */
    public void onPreExecute(String jid);
    /**
     * 在执行Async之后执行操作
     */
    public void onPostExecute(String jid);
}
