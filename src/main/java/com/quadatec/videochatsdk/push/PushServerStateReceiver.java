/*
 * Listens for push service state broadcasts and reports a successful connection on the bus. A
 * broadcast with the connected action posts a PushInnerEvent of TYPE_CONNECTED. The
 * service-started action is only logged, and an empty or any other action is ignored.
 */
package com.quadatec.videochatsdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.event.PushInnerEvent;
import com.quadatec.videochatsdk.util.BusProvider;

/**
 * 接收推送服务状态广播
 */
public class PushServerStateReceiver extends BroadcastReceiver {
    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "PushServerStateReceiver");
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logUtils.d("PushServerStateReceiverACTION:" + action);
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if ("com.quadatec.stvpush.ACTION_SERVICE_STARTED".equals(action)) {
            logUtils.d("push server start");
        } else if ("com.quadatec.stvpush.ACTION_CONNECTED_PUSH".equals(action)) {
            logUtils.d("push connected success");
            // The event's msg is fixed text, so subscribers tell these events apart by type.
            PushInnerEvent evt = new PushInnerEvent();
            evt.type = PushInnerEvent.TYPE_CONNECTED;
            evt.msg = "Push server started!";
            BusProvider.post(evt);
        }
    }
}
