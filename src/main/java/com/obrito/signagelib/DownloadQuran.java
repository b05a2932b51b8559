/*
 * A DownloadQuranCore service that, on Android 8 and later, runs in the foreground under a blank
 * download notification and later leaves the foreground; on older versions both methods do
 * nothing.
 */
package com.obrito.signagelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class DownloadQuran extends DownloadQuranCore {
	@Override
	public void stopFore() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			stopForeground(true);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
		}

	}

	@Override
	public void startFore()
	{
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Channel id and name are string resources looked up by name; creating a channel that
			// already exists again is allowed by NotificationManager.
			String channelId = getStringResourceByName(this,"default_notification_channel_id");
			String channelName = getStringResourceByName(this,"app_name");
			NotificationChannel chan = new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
			Notification notification = notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentTitle("")
					.setContentText("").build();
			// Notification id 1 must match cancel(1) in stopFore.
			startForeground(1, notification);
			Log.d("WS", "startForeground");
		}
	}

}
