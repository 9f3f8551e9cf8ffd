/*
 * Timer task that asks the shared EmNetManager to keep its connection alive each time it runs, and
 * skips the call when no manager instance exists.
 */
package com.pelvevik.mobile.service;

import com.pelvevik.mobile.util.EmNetManager;

import java.util.TimerTask;

class PingTask extends TimerTask
{

    @Override
    public void run()
    {
        EmNetManager emNetManager = EmNetManager.getInstance();
        if (emNetManager != null)
        {
            emNetManager.keepConnectionAlive();
        }
    }
}
