/*
 * Downloads a file from a URL into the app's external downloads folder through the system
 * DownloadManager and reports the outcome on the app's local broadcast channel. startDownload has
 * to run first, because it sets dm and enqueue and registers the receiver on the application
 * context. When a completion broadcast arrives, the receiver unregisters itself, queries the
 * status of its queued download and sends a local broadcast. That broadcast carries a success
 * flag, the caller's downloadId and, on success, the local file URI.
 */
package com.renmelia.driver.network;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.utils.Log;

public class HailoDownloadManager {
	private final static String TAG = HailoDownloadManager.class.getSimpleName();

	DownloadManager dm;
	/**
	 * The system id returned by enqueue, used to query the download's status. It is separate from
	 * downloadId, which the caller supplies and which is only echoed back in the result broadcast.
	 */
	long enqueue;

	private String fileUrl;
	private long downloadId;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				// The receiver unregisters on the first completion broadcast, so each instance
				// sends at most one result.
				context.getApplicationContext().unregisterReceiver(receiver);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(enqueue);
				Cursor c = dm.query(query);
				// If the query returns no row, no local broadcast is sent, but the cursor is still
				// closed below.
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
						String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						Log.i(TAG, "downloaded file " + uriString);
						// notify via LocalBroadcast
						((HailoDriverApplication)context.getApplicationContext()).getLocalBroadcastManager().sendBroadcast(new Intent("download_completed_broadcast").putExtra("download_successful_key", true).putExtra("downloaded_file_uri", uriString).putExtra("download_id", downloadId));
					} else {
						Log.i(TAG, "download failed " + c.getInt(columnIndex));
						((HailoDriverApplication)context.getApplicationContext()).getLocalBroadcastManager().sendBroadcast(new Intent("download_completed_broadcast").putExtra("download_successful_key", false).putExtra("download_id", downloadId));
					}
				}
				c.close();
			}
		}
	};
	
	public HailoDownloadManager(String fileUrl, long downloadId) {
		this.fileUrl = fileUrl;
		this.downloadId = downloadId;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void startDownload(Context context) {
		dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "HailoDriver.apk");

		enqueue = dm.enqueue(request);
		
		context.getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}	

}
