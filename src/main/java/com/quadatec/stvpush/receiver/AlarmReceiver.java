/*
 * Dispatches the push module's alarm broadcasts to the push service and the heartbeat helper. A
 * check-running alarm re-arms itself every ten minutes. It restarts StvPushService when
 * SystemUtils reports it stopped, otherwise asks HeartbeatHelper to re-probe, and on every 48th
 * run also queues a message-database check and a sync. The other actions each become one
 * extra_push command for the service; the two timeouts first report a connection error to
 * ConnectDelay, and the reinit action armed by StvPushReceiver re-runs PushApplication.init.
 */
package com.quadatec.stvpush.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.quadatec.stvpush.PushApplication;
import com.quadatec.stvpush.manager.ConnectDelay;
import com.quadatec.stvpush.net.HeartbeatHelper;
import com.quadatec.stvpush.service.StvPushService;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.ServiceUtils;
import com.quadatec.stvpush.util.SystemUtils;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Counts check-running alarms; being static, it starts over at zero whenever the process is
     * recreated, and the 48-run cycle restarts with it.
     */
    private static int sCounter = 0;

    @SuppressWarnings("static-access")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || null == intent.getAction()) {
            return;
        }
        String action = intent.getAction();
        LogUtils.i("receive alarm action: " + action);

        // One service intent is shared by all branches, each setting its own extra_push command
        // before starting the service.
        Intent serviceIntent = new Intent(context, StvPushService.class);
        if ((context.getPackageName() + ".ACTION_CHECK_RUNNING").equals(action)) {
            sCounter++;
            // The alarm is one-shot, so each delivery schedules the next one; skipping this call
            // would end the periodic check after this run.
            setCheckRunning(context);

            if (!SystemUtils.isRunning(context)) {
                LogUtils.i("service is stop, restart it");
                ServiceUtils.startService(context, serviceIntent);
            } else {
                HeartbeatHelper.hbHelper.reProbe();
            }

            // 每48次检查（约8小时）同步一次
            if (sCounter % 48 == 0) {
                serviceIntent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_CHECK_MSGDB");
                ServiceUtils.startService(context, serviceIntent);
                serviceIntent.putExtra("extra_push", "com.quadatec.stvpush.ACTION_SYNC");
                ServiceUtils.startService(context, serviceIntent);
            }
        } else if ("com.quadatec.stvpush.ACTION_HEART_BEAT".equals(action)) {
            HeartbeatHelper.hbHelper.sendHeartbeat();
        } else if ("com.quadatec.stvpush.ACTION_RECONNECT".equals(action)) {
            serviceIntent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_CONNECT");
            ServiceUtils.startService(context, serviceIntent);
        } else if ("com.quadatec.stvpush.ACTION_REPUSH".equals(action)) {
            serviceIntent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_REPUSH");
            serviceIntent.putExtra("value_message_id",
                    intent.getLongExtra("value_message_id", -1));
            ServiceUtils.startService(context, serviceIntent);
        } else if ("com.quadatec.stvpush.ACTION_RECEIVE_TIMEOUT".equals(action)) {
            ConnectDelay.getInstance().connectionError(0, false);
            serviceIntent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_RECONNECT");
            ServiceUtils.startService(context, serviceIntent);
        } else if ("com.quadatec.stvpush.ACTION_REQ_IP".equals(action)) {
            serviceIntent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_REQ_IP");
            ServiceUtils.startService(context, serviceIntent);
        } else if ("com.quadatec.stvpush.ACTION_HEART_BEAT_TIMEOUT".equals(action)) {
            ConnectDelay.getInstance().connectionError(0, false);
            serviceIntent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_HB_TIMEOUT");
            ServiceUtils.startService(context, serviceIntent);
            HeartbeatHelper.hbHelper.handleHeartBeatTimeout();
        } else if ((context.getPackageName() + ".ACTION_REINIT").equals(action)) {
            PushApplication.getInstance(context).init();
        }
    }

    /**
     * Arms the next check 600000 ms (10 × 60 × 1000) after now on the elapsed-realtime clock,
     * waking the device. The same action, request code 0 and FLAG_UPDATE_CURRENT give the same
     * PendingIntent, so each call replaces the pending alarm rather than adding another.
     */
    private void setCheckRunning(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent();
        intent.setAction(context.getPackageName() + ".ACTION_CHECK_RUNNING");

        PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long firstime = SystemClock.elapsedRealtime();
        firstime += 10 * 60 * 1000;
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, pendIntent);
    }
}
