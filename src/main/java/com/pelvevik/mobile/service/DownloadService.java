/*
 * Downloads a file in the background and shows its progress in an ongoing notification. onCreate
 * picks a cache directory (a folder on external storage when it is mounted, otherwise the app data
 * dir), shows the notification, and hands an UpdateThread with uiHandler to the shared thread
 * pool. The service is itself a Runnable, reposted on handler every 1100 ms; each run sends
 * message 3 so the notification is redrawn from the static total. Message 1 carries the finished
 * file path and ends the process; message 2, also sent on network loss, stops the service. Setting
 * handler to null ends the loop and turns later 1 or 2 messages into no-ops.
 */
package com.pelvevik.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.PersonalMobileActivity;
import com.pelvevik.mobile.inter.EmNetMonitorInterface;
import com.pelvevik.mobile.packet.EmPing;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.NetMonitorReceiver;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Download files.
 */
public class DownloadService extends Service implements EmNetMonitorInterface, Runnable
{

	/**
	 * Built in showNotification and redrawn under notification id 10 on every update.
	 */
	Notification notification;
	NotificationManager notificationManager;
	/**
	 * Static, so it is shared across instances; onCreate resets it to 0, and updateNotification
	 * draws it against a maximum of 100.
	 */
	static int total = 0;
	// progress notification view
	RemoteViews contentView;
	/**
	 * Stopped when the network is reported unavailable, if it is non-null.
	 */
	Thread t; // download thread

	public static boolean isPersonalAccount = false;
	int index = 1;

	/**
	 * Drives the 1100 ms redraw loop; becomes null once a finish or failure message has been
	 * handled.
	 */
	Handler handler = new Handler();
	/**
	 * Created in onCreate on the main thread; receives codes 1, 2 and 3 from the download task,
	 * the network callback and run.
	 */
	Handler uiHandler;

	@Override
	public void onCreate()
	{
		super.onCreate();
		NetMonitorReceiver.AddNetMonitorInterface(this);

		uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// Finished: stops the loop, unregisters from the network monitor, installs the
				// file from the "file" key for personal accounts, clears the notification, then
				// kills the process, so nothing after killProcess runs.
				case 1:
					if (handler != null)
					{
						handler.removeCallbacks(DownloadService.this);
						handler = null;
						NetMonitorReceiver.removeNetMonitorInterface(DownloadService.this);
						String filepath = msg.getData().getString("file");
						if (EmMainActivity.isPersonalAccount)
							PersonalMobileActivity.installAPK(DownloadService.this, filepath);
						notificationManager.cancel(10);
						stopSelf();
						MobclickAgent.onKillProcess(DownloadService.this);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
					else
						return;
					break;
				// Failure or network loss: the same teardown as code 1, but the process stays
				// alive.
				case 2:
					if (handler != null)
					{
						handler.removeCallbacks(DownloadService.this);
						handler = null;
						NetMonitorReceiver.removeNetMonitorInterface(DownloadService.this);
						notificationManager.cancel(10);
						stopSelf();
					}
					else
						return;
					break;
				case 3:
					updateNotification();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
		total = 0;
		// Starts the redraw loop; the first redraw comes about 1.1 s after creation.
		handler.postDelayed(this, 1100);

		String cacheDir;
		String status = Environment.getExternalStorageState();
		// Used when external storage is not mounted.
		cacheDir = this.getApplicationInfo().dataDir;
		if (status.equals(Environment.MEDIA_MOUNTED))
		{

			cacheDir = Environment.getExternalStorageDirectory().getPath() + "" + "/263EM_download_cache";
			File file = new File(cacheDir.trim());
			if (!file.exists())
			{
				// mkdir creates only this one folder under the storage root.
				file.mkdir();
			}
		}

		showNotification();
		// The download runs on the pool and reports back through uiHandler.
		ThreadPoolManager.getInstance().addTask(new UpdateThread(uiHandler, cacheDir));
	}

	public void showNotification()
	{
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.logo, getString(R.string.downloadtitle), System.currentTimeMillis());
		// Ongoing and not clearable, so the user cannot dismiss it; it goes away only through
		// cancel(10).
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		contentView = new RemoteViews(this.getPackageName(), R.layout.notification_progressbar);
		contentView.setTextViewText(R.id.n_title, getString(R.string.downloading));
		contentView.setTextViewText(R.id.n_text, getString(R.string.currentprogress) + "0%");
		contentView.setProgressBar(R.id.n_progress, 100, 0, false);
		PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, new Intent(), 0);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		notificationManager.notify(10, notification);

	}
	
	/**
	 * Redraws text and bar from total, e.g. total 42 shows the progress label followed by "42%"
	 * and a bar at 42 of 100.
	 */
	public void updateNotification()
	{
		contentView.setTextViewText(R.id.n_text, getString(R.string.currentprogress) + total + "%");
		contentView.setProgressBar(R.id.n_progress, 100, total, false);
		notification.contentView = contentView;
		notificationManager.notify(10, notification);
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{

		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy()
	{

		super.onDestroy();
	}

	/**
	 * On loss, stops t if it is set and posts message 2, so teardown runs on the main thread; a
	 * true value does nothing.
	 */
	@Override
	public void HandleCurrentNetAvailable(boolean vailable)
	{
		if (vailable == false)
		{
			if (t != null)
				t.stop();
			Message sendmsg = new Message();
			sendmsg.what = 2;
			uiHandler.sendMessage(sendmsg);

		}
	}

	/**
	 * Each run posts message 3 and reschedules itself while handler is non-null, which gives a
	 * redraw about every 1.1 s.
	 */
	@Override
	public void run()
	{

		// dynamic display download progressbar
		Message message = new Message();
		message.what = 3;
		uiHandler.sendMessage(message);
		if (handler != null)
			handler.postDelayed(this, 1100);
	}

	/**
	 * Sends a ping only when the connection exists and is connected; isAlive is not read.
	 */
	@Override
	public void HandleKeepAlive(boolean isAlive)
	{
		if (EmNetManager.getInstance().getConnection() != null && EmNetManager.getInstance().getConnection().isConnected())
		{
			EmPing ping = new EmPing("chatserver.example");
			EmNetManager.getInstance().getConnection().sendPacket(ping);
		}
		
	}

}
