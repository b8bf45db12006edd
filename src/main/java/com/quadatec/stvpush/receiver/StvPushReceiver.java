/*
 * Reacts to system broadcasts that affect the push connection. Network and power-save changes both
 * become an EXTRA_VALUE_NET_CHANGED command: network changes go to the component SystemUtils
 * reports as the push host, and power-save changes go to this app's own StvPushService. A removed
 * package is compared with that push host; on a match, SystemUtils refreshes it and a reinit alarm
 * follows, handled by AlarmReceiver. A removal that is not part of an update also sends the
 * removed app's id and reg id to the service as EXTRA_VALUE_REMOVE_PKG.
 */
package com.quadatec.stvpush.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.quadatec.stvpush.manager.AppInfoManager;
import com.quadatec.stvpush.model.AppEntity;
import com.quadatec.stvpush.service.StvPushService;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.ServiceUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.util.Random;

public class StvPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        LogUtils.v(context.getPackageName() + " receiver Broadcast Action : " + action);

        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            handleRemove(context, intent);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // connect or disconnect.
            ComponentName pushComp = SystemUtils.getPushComponent(context);
            if (!"com.quadatec.stvpush.ACTION_SERVICE_PUSH".equals(pushComp.getPackageName())) {
                Intent connectIntent = new Intent();
                connectIntent.setComponent(pushComp);
                connectIntent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_NET_CHANGED");
                ServiceUtils.startService(context, connectIntent);
            }
        } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
        	// 省电模式
        	Intent connectIntent = new Intent(context, StvPushService.class);
            connectIntent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_NET_CHANGED");
            ServiceUtils.startService(context, connectIntent);
        }
    }

    private void handleRemove(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String dataString = intent.getDataString();
        if (null == dataString) {
            return;
        }
        // The data string has the form package:<name>, so stripping the prefix leaves the name,
        // for example package:x.y.z gives x.y.z.
        String packageName = dataString.replace("package:", "");

        ComponentName pushComponent = SystemUtils.getPushComponent(context);
        LogUtils.i("pkg:" + packageName + "   pushcomp:" + pushComponent.getPackageName());
        if (null != pushComponent && null != packageName && pushComponent.getPackageName().equals(packageName)) {
            // running push service pkg has been removed.
            LogUtils.i("The app of running push service is removed.");
            // The removed package hosted the active push component, so SystemUtils is asked to
            // refresh it before a reinit broadcast is armed.
            SystemUtils.refreshPushComponent();

            Random random = new Random();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context.getPackageName() + ".ACTION_REINIT");
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // The reinit alarm fires 0 to 2999 ms from now, for example nextInt returning 1500
            // fires it 1.5 s later; AlarmReceiver answers it with PushApplication.init.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + random.nextInt(3000), pi);
        }

        boolean replacing = bundle.getBoolean(Intent.EXTRA_REPLACING);
        LogUtils.v("Receiver Broadcast Action : remove replacing=" + replacing);

        // EXTRA_REPLACING is true when the removal is the first half of an update, so the app's
        // registration is kept and no removal command is sent.
        if (replacing) {
            return;
        }

        AppEntity app = AppInfoManager.getAppByPkg(packageName);
        if (null != app) {
        	LogUtils.i("remove package name is " + packageName);
            Intent serviceIntent = new Intent(context, StvPushService.class);
            serviceIntent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_REMOVE_PKG");
            serviceIntent.putExtra("app_id", app.getAppId());
            serviceIntent.putExtra("pkg", packageName);
            // The app key goes out empty; the service gets the app id and reg id stored in the
            // AppEntity.
            serviceIntent.putExtra("app_key", "");
            serviceIntent.putExtra("value_regid", app.getRegId());
            ServiceUtils.startService(context, serviceIntent);
        }
    }

}
