/*
 * Package-private callback type whose one method, ConferenceEnded, takes no arguments and returns
 * nothing.
 */
package com.pelvevik.mobile.activity;

interface ConferenceEndNotifyInterface {
    public void ConferenceEnded();
}
