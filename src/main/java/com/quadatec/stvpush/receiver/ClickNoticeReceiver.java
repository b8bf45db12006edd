/*
 * Opens what a tapped push notification points to, then reports the click to the push service. The
 * int extra action picks the target: 0 and any unknown value launch the package's launcher
 * activity, 1 parses intent_uri, 2 views web_uri and 3 views scheme_uri. The target starts only if
 * some activity resolves it. The click report is sent whether or not anything opened, as long as
 * the package is a registered app.
 */
package com.quadatec.stvpush.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quadatec.stvpush.manager.AppInfoManager;
import com.quadatec.stvpush.model.AppEntity;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.ServiceUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.net.URISyntaxException;

public class ClickNoticeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtils.i("receive click notification event.");

        int act = intent.getIntExtra("action", 0);
        String appId = intent.getStringExtra("app_id");
        long msgId = intent.getLongExtra("msg_id", 0);
        String packageName = intent.getStringExtra("pkg");
        // Stays null when no target can be built, for example a null intent_uri, a
        // URISyntaxException or a package with no launcher activity.
        Intent actIntent = null;
        switch (act) {
            case 0:
                actIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                break;
            case 1:
                String intentUri = intent.getStringExtra("intent_uri");
                if (null != intentUri) {
                    try {
                        actIntent = Intent.parseUri(intentUri, 0);
                        // Starting an activity from a receiver's context needs a new task.
                        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (URISyntaxException e) {
                        LogUtils.e(e);
                    }
                }
                break;
            case 2:
                String webUri = intent.getStringExtra("web_uri");
                actIntent = new Intent(Intent.ACTION_VIEW);
                actIntent.setData(Uri.parse(webUri));
                actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case 3:
                String scheme = intent.getStringExtra("scheme_uri");
                LogUtils.d("scheme : " + scheme);
                if (null != scheme) {
                    actIntent = new Intent(Intent.ACTION_VIEW);
                    actIntent.setData(Uri.parse(scheme));
                    actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                break;
            default:    // 兼容
                actIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                break;
        }

        ComponentName cn = null;
        PackageManager pm = context.getPackageManager();
        if (actIntent != null) {
            cn = actIntent.resolveActivity(pm);
        }
        // Resolving first means startActivity is never called when no activity can handle the
        // intent, such as for an uninstalled package, which would otherwise throw
        // ActivityNotFoundException.
        if (cn != null) {
            context.startActivity(actIntent);
        }

        AppEntity app = AppInfoManager.getAppByPkg(packageName);
        // Only packages known to AppInfoManager get the EXTRA_VALUE_CLICKNOTICE report. It goes to
        // the component SystemUtils names as the push host, with msg_id 0 when the notification
        // carried none.
        if (app != null) {

            Intent it = new Intent();
            it.setComponent(SystemUtils.getPushComponent(context));
            it.putExtra("app_id", appId);
            it.putExtra("msg_id", msgId);
            it.putExtra("pkg", packageName);
            it.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_CLICKNOTICE");
            ServiceUtils.startService(context, it);
        }
    }

}
