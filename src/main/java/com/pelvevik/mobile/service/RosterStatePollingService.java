/*
 * Android service that holds the static JID lists and counters read by PollingTask. It schedules
 * that task on one Timer created in onCreate, to run at once and then every 60 seconds. Each start
 * command replaces the running task, and destroying the service cancels the timer along with every
 * task on it.
 */
package com.pelvevik.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvevik.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class RosterStatePollingService extends Service
{
    public static List<String> jidList= new ArrayList<String>();
    public static List<String> tempJidList= new ArrayList<String>();
    
    public static int total = 0;    //jidList.size()
    public static int number = 0;
    public static String serviceJid = "";

    private Timer timer;
    PollingTask task = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        timer = new Timer();
        // serviceJid comes from a string resource, so PollingTask can leave that JID out of every
        // presence request.
        serviceJid = getApplicationContext().getString(R.string.personal_service_jid);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The old task is cancelled before a new one is scheduled, so repeated start commands keep
        // a single poll running instead of several on the same timer.
        if(timer != null && task != null)
        {
            task.cancel();
        }
        task = new PollingTask();
        timer.schedule(task, 0, 60*1000);   //1 min.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
