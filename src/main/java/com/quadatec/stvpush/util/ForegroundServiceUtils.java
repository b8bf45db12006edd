/*
 * Builds one notification from the given texts and flags and makes the service a foreground
 * service with it.
 */
package com.quadatec.stvpush.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

public class ForegroundServiceUtils {

	/**
	 * Puts the service in the foreground with an ongoing notification (a channel of its own from
	 * Android 8 on).
	 */
	public static void setForegroundService(Service service, String channelId, String channelName,
			int icon, String title, String text, String ticker, boolean autoCancel, boolean ongoing,
			int id) {
		Notification.Builder builder;
		// From Android 8 on, a notification needs a channel, so a low-importance channel is
		// created under channelId before building; older versions build without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) service
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(channelId, channelName,
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(service, channelId);
		} else {
			builder = new Notification.Builder(service);
		}
		builder.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(ticker)
				.setAutoCancel(autoCancel)
				.setOngoing(ongoing);
		// startForeground rejects an id of 0.
		service.startForeground(id, builder.build());
	}
}
