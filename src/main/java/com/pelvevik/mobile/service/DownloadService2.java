/*
 * Runs one download at a time. onStartCommand claims the static URL_str slot, reads the url's
 * cookies, picks the app's external Downloads folder or internal files, posts an ongoing
 * notification and hands download to the ThreadPoolManager pool. The worker streams the response
 * to a file named by URLUtil.guessFileName and reports progress, success or failure to uiHandler
 * on the main thread. The handler updates the notification, clears URL_str, opens EmPromptActivity
 * or shows a toast, and stops the service; URL_str, openAttach and file are static and outlive the
 * service.
 */
package com.pelvevik.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmPromptActivity;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one mail attachment (extra "url") with the mail session's cookies, shows the progress
 * in a notification, and when done asks through EmPromptActivity whether to open the file.
 */
public class DownloadService2 extends Service {
	private static final String TAG = DownloadService2.class.getSimpleName();
	/**
	 * The same id is used to post, update and cancel, so all three act on one notification.
	 */
	private static final int NOTIFY_ID = 11;
	/**
	 * Milliseconds, used for both connect and read.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * The url being downloaded; null when no download runs.
	 */
	public static String URL_str = null;
	/**
	 * Set when a downloaded file waits to be opened from EmPromptActivity, which clears it.
	 */
	public static boolean openAttach = false;
	/**
	 * The last downloaded file.
	 */
	public static File file;

	Notification notification;
	NotificationManager notificationManager;
	RemoteViews contentView;

	// what 1 = done (data "file", "mime"), 2 = failed, 3 = progress (arg1 percent).
	Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Runs on the main thread, so the static fields are written from one thread; URL_str
			// is cleared before stopSelf so the next start is accepted.
			case 1:
				notificationManager.cancel(NOTIFY_ID);
				// The path comes from the Bundle the worker built from the file it wrote.
				file = new File(msg.getData().getString("file"));
				openAttach = true;
				URL_str = null;
				Intent intent = new Intent(DownloadService2.this, EmPromptActivity.class);
				// A service has no task of its own, so NEW_TASK is needed to start an activity
				// from it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.attach_download_done));
				// The file name and the prompt text are joined by '*' into the one content string.
				bundle.putString("content", file.getName() + "*" + getString(R.string.attach_open_prompt));
				bundle.putString("left", getString(R.string.ok));
				bundle.putString("right", getString(R.string.cancel));
				bundle.putString("mime", msg.getData().getString("mime"));
				intent.putExtras(bundle);
				startActivity(intent);
				// The service stops only after the prompt is launched; the static fields keep the
				// file for the prompt.
				stopSelf();
				break;
			case 2:
				// A failure also frees URL_str, so the same url or another one can be retried.
				notificationManager.cancel(NOTIFY_ID);
				URL_str = null;
				Toast.makeText(DownloadService2.this, R.string.attach_download_fail, Toast.LENGTH_SHORT).show();
				stopSelf();
				break;
			case 3:
				// Progress arrives only when the whole percent changes, so this runs at most about
				// a hundred times per download.
				updateNotification(msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched once per service instance and used by every notify and cancel.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent counts as having no url.
		String url = intent == null ? null : intent.getStringExtra("url");
		// One download at a time: a second start while one runs is ignored.
		if (TextUtils.isEmpty(url) || URL_str != null) {
			// An empty request stops this start only when nothing is running; while a download
			// runs, the service must stay alive.
			if (URL_str == null) {
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		// Claimed on the main thread before the worker starts, so any later start is refused until
		// the result message clears it.
		URL_str = url;
		final String downloadUrl = url;
		// Cookies are read on the calling thread and passed to the worker as one string.
		final String cookie = CookieManager.getInstance().getCookie(url);
		File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// getExternalFilesDir returns null when shared storage is unavailable, so internal storage
		// is used instead.
		if (dir == null) {
			dir = getFilesDir();
		}
		final File folder = dir;
		showNotification();
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				download(downloadUrl, cookie, folder);
			}
		});
		return START_NOT_STICKY;
	}

	/**
	 * Fetches the url into the folder and reports the result to uiHandler.
	 */
	private void download(String url, String cookie, File folder) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// No Cookie header is sent when the manager holds none for this url.
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				uiHandler.sendEmptyMessage(2);
				return;
			}
			String mime = conn.getContentType();
			// Parameters are dropped: "text/plain; charset=UTF-8" becomes "text/plain".
			if (mime != null && mime.indexOf(';') >= 0) {
				mime = mime.substring(0, mime.indexOf(';')).trim();
			}
			// The name comes from Content-Disposition when present, else from the url path, else a
			// default built by guessFileName.
			String name = URLUtil.guessFileName(url, conn.getHeaderField("Content-Disposition"), mime);
			int dot = name.lastIndexOf('.');
			String ext = dot >= 0 ? name.substring(dot + 1) : "";
			// Example: "report.PDF" gives ext "PDF", which is looked up as "pdf"; a name without a
			// dot has no extension type.
			String extMime = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			// The server's type is used unless it is missing or only says "some bytes".
			if (TextUtils.isEmpty(mime) || "application/octet-stream".equals(mime)) {
				mime = extMime != null ? extMime : "*/*";
			}
			// Creates the folder if it is missing; an existing file with the same name is
			// overwritten.
			folder.mkdirs();
			File target = new File(folder, name);
			// The value is -1 when the server sends no length, and then only the final result is
			// reported, with no progress.
			int totalLength = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(target);
			try {
				byte[] bytes = new byte[4096];
				int len;
				long length = 0;
				int percent = 0;
				while ((len = is.read(bytes)) != -1) {
					fos.write(bytes, 0, len);
					length += len;
					// Example: totalLength 2,000,000 and length 30,000 give 1 percent. length is a
					// long, so 100 * length does not overflow for large files.
					if (totalLength > 0 && (int) (100 * length / totalLength) != percent) {
						percent = (int) (100 * length / totalLength);
						uiHandler.obtainMessage(3, percent, 0).sendToTarget();
					}
				}
			} finally {
				// Both streams close even if a read or write throws, and the exception then
				// reaches the outer catch.
				fos.close();
				is.close();
			}
			// Success is reported only after the file is closed, so the prompt sees the complete
			// file.
			Message m = uiHandler.obtainMessage(1);
			Bundle bundle = new Bundle();
			bundle.putString("file", target.getAbsolutePath());
			bundle.putString("mime", mime);
			m.setData(bundle);
			m.sendToTarget();
		} catch (Exception e) {
			LogTool.out(TAG, "download failed: " + e.toString());
			// Any exception, including an I/O error mid-stream, ends as a failure message.
			uiHandler.sendEmptyMessage(2);
		} finally {
			if (conn != null) {
				// Disconnects on every path, including the early non-200 return.
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts the ongoing progress notification, the same view as DownloadService's.
	 */
	private void showNotification() {
		notification = new Notification(R.drawable.logo, getString(R.string.downloading), System.currentTimeMillis());
		// The notification cannot be dismissed while the download runs; only cancel removes it.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		contentView = new RemoteViews(getPackageName(), R.layout.notification_progressbar);
		contentView.setTextViewText(R.id.n_title, getString(R.string.downloading));
		contentView.setTextViewText(R.id.n_text, getString(R.string.currentprogress) + "0%");
		// A maximum of 100 with a determinate bar, so the percent value maps straight onto the
		// bar.
		contentView.setProgressBar(R.id.n_progress, 100, 0, false);
		// The custom view replaces the standard layout; updates change contentView and post the
		// same Notification again.
		notification.contentView = contentView;
		notificationManager.notify(NOTIFY_ID, notification);
	}

	private void updateNotification(int percent) {
		// Progress queued behind a finish or failure message is ignored once URL_str is cleared.
		if (URL_str == null) {
			return;
		}
		contentView.setTextViewText(R.id.n_text, getString(R.string.currentprogress) + percent + "%");
		contentView.setProgressBar(R.id.n_progress, 100, percent, false);
		// Notifying again with the same id updates the existing notification in place.
		notificationManager.notify(NOTIFY_ID, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is driven only through start requests.
		return null;
	}
}
