/*
 * Starts a service and, when a plain start is refused, retries it as a foreground start.
 */
package com.quadatec.stvpush.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceUtils {

	/**
	 * Starts the service; from Android 8 on, an app in the background may only start a
	 * foreground service, and StvPushService goes to the foreground in onCreate.
	 */
	public static void startService(Context context, Intent intent) {
		try {
			context.startService(intent);
		} catch (IllegalStateException e) {
			// Below Android 8, the refusal is only logged and the service is not started.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				LogUtils.e(e);
			}
		}
	}
}
