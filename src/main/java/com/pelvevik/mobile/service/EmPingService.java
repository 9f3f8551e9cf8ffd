/*
 * Service started by EmPingManager on each keepalive broadcast; each onStart sends one ping packet
 * on the shared EmNetManager connection when the main activity exists, the network is enabled and
 * the connection is connected. If the main activity or the manager is missing, it stops itself.
 * Its local binder's getService returns this instance, so a bound client can call KeepAlive
 * directly.
 */
package com.pelvevik.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.packet.EmPing;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.NetUtils;

public class EmPingService extends Service
{
    /**
     * One binder per service instance, returned to every client that binds.
     */
    private EmBinder binder = new EmBinder();

    public class EmBinder extends Binder
    {
        public EmPingService getService()
        {
            return EmPingService.this;
        }
    }

    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Sends a ping whenever the network is enabled, calling getConnection() without the null and
     * connected checks that onStart makes.
     */
    public void KeepAlive(Context context)
    {
        if (NetUtils.enableNetwork(EmApplication.mContext))
        {
            EmPing ping = new EmPing("chatserver.example");
            EmNetManager.getInstance().getConnection().sendPacket(ping);
        }

    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);

        // When the network is enabled but the connection is down, no ping is sent and the service
        // keeps running.
        if (EmMainActivity.instance != null
                && EmNetManager.getInstance() != null)
        {
            if(NetUtils.enableNetwork(EmApplication.mContext) 
            		&& EmNetManager.getInstance().getConnection()!=null)
            {
                EmPing ping = new EmPing("chatserver.example");
                if (EmNetManager.getInstance().getConnection() != null
                        && EmNetManager.getInstance().getConnection()
                                .isConnected())
                {
                    EmNetManager.getInstance().getConnection()
                            .sendPacket(ping);
                }
            }   
        }
        else
        {
            stopSelf();
        }
    }

    public IBinder onBind(Intent arg0)
    {
        return binder;
    }

    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

}
