/*
 * Forwards each push broadcast to LetvPushIntentService in the same app package. The intent is
 * redirected by setting its component, so its action and extras reach that service unchanged, and
 * the base receiver's startWakefulService launches it.
 */
package com.quadatec.videochatsdk.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.letv.android.lcm.LetvPushWakefulReceiver;
import com.letv.logutil.LogUtils;

public class WeakMessageReceiver extends LetvPushWakefulReceiver {

    private static final String TAG = "WeakMessageReceiver";
    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", TAG);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logUtils.d(" onHandleIntent:" + "action=" + action);
            ComponentName comp = new ComponentName(context.getPackageName(),
                    LetvPushIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, intent.setComponent(comp));
    }
}
