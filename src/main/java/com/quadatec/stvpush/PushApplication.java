/*
 * Sets up push handling for the host app through one shared instance. init asks SystemUtils for
 * the push component and then runs one or both of two independent branches. Which branches run
 * depends on whether that component's package is com.quadatec.stvpush and whether it matches the
 * calling app's own package.
 */
package com.quadatec.stvpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.quadatec.stvpush.manager.AppInfoManager;
import com.quadatec.stvpush.receiver.AlarmReceiver;
import com.quadatec.stvpush.receiver.StvPushReceiver;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.ServiceUtils;
import com.quadatec.stvpush.util.StorageUtils;
import com.quadatec.stvpush.util.StringUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.io.File;

public class PushApplication {

	private AlarmReceiver mAlarmReceiver = new AlarmReceiver();
	private StvPushReceiver mPushReceiver = new StvPushReceiver();

	private Context mContext = null;

	private static PushApplication sInstance = null;

	private PushApplication(Context context) {
		mContext = context;
	}

	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored once the
	 * instance exists.
	 */
	public synchronized static PushApplication getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new PushApplication(context);
		}
		return sInstance;
	}

	public void init() {
		ComponentName component = SystemUtils.getPushComponent(mContext);

		LogUtils.i("The push package name is : " + component.getPackageName());
		// Any push component outside the com.quadatec.stvpush package gets a delayed running check and
		// a re-init listener.
		if (!"com.quadatec.stvpush".equals(component.getPackageName())) {
			setCheckRunning(mContext);
			registerCommonReceiver(mContext);
		}
		//only push app and internal push enter this block
		if (mContext.getPackageName().equals(component.getPackageName())) {
			// update app info
			AppInfoManager.initApps(mContext);

			// Installed before log pruning and the service start, so uncaught exceptions from
			// those later steps go to ExceptionHandler.
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
					mContext));
			handleLog();

			// start push service
			Intent intent = new Intent();
			intent.setComponent(component);
			ServiceUtils.startService(mContext, intent);
		}
	}

	private void registerCommonReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		// The action is the host package name plus .ACTION_REINIT, so each host app listens only
		// for its own re-init broadcast.
		filter.addAction(context.getPackageName() + ".ACTION_REINIT");
		context.registerReceiver(mAlarmReceiver, filter);
	}

	/**
	 * Schedules one non-repeating wakeup alarm 10 * 60 * 1000 = 600,000 ms ahead on the
	 * elapsed-realtime clock. Request code 0 with FLAG_UPDATE_CURRENT matches the same
	 * PendingIntent on every call, so a repeat call replaces the pending alarm instead of adding a
	 * second one.
	 */
	private void setCheckRunning(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// The flag exists from API 12 on and lets the broadcast reach packages in the stopped
			// state.
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		intent.setAction(context.getPackageName() + ".ACTION_CHECK_RUNNING");
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long firstime = SystemClock.elapsedRealtime() + 10 * 60 * 1000;
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, pendIntent);
	}

	private void handleLog() {
		String dir = StorageUtils.getLogDir();
		if (null == dir) {
			return;
		}
		File f = new File(dir);

		if (!f.exists() || !f.isDirectory()) {
			return;
		}

		File[] files = f.listFiles();
		for (File file : files) {
			String name = file.getName();
			// Only a name of exactly eight characters can be a yyyyMMdd date; any other entry,
			// such as a ten-character name, is deleted at once.
			if (null == name || 8 != name.length()) {
				file.delete();
				continue;
			}
			long time = StringUtils.parseDate(name, "yyyyMMdd");
			// A parse result of 0 is treated as unreadable and deleted. Otherwise files dated
			// seven days (604,800,000 ms, within int range) or more before now are removed, so a
			// file named for today stays.
			if (0 == time || System.currentTimeMillis() - time >= 7 * 24 * 60 * 60 * 1000) {
				file.delete();
			}
		}
	}
}
