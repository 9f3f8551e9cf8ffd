/*
 * Runs on every timer tick to ask for the presence of each roster JID except the service JID. It
 * uses the static list and counter held by RosterStatePollingService, so that service must have
 * set serviceJid and filled jidList first.
 */
package com.pelvevik.mobile.service;

import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.LogTool;

import java.util.TimerTask;

class PollingTask extends TimerTask
{
    private static final String TAG= PollingTask.class.getSimpleName();
    EmNetManager emNetManager= null;

    @Override
    public void run()
    {
        emNetManager = EmNetManager.getInstance();

        // indexOf and remove(int) drop only the first match, so any further copies of serviceJid
        // stay in the list.
        int index = RosterStatePollingService.jidList.indexOf(RosterStatePollingService.serviceJid);
        if(index>=0)
        {
            RosterStatePollingService.jidList.remove(index);
        }

        // total is updated after the removal, so a list that held only the service JID gives 0 and
        // the request below is skipped.
        RosterStatePollingService.total = RosterStatePollingService.jidList.size();

        if(emNetManager != null && RosterStatePollingService.total>0)
        {
            try
            {
                emNetManager.getUsersPresence(RosterStatePollingService.jidList);
            }
            catch(IllegalStateException e)
            {
                LogTool.out(TAG, "run() Not connected to server. Exeception e="+e.toString());
            }
        }
    }
}
