/*
 * Builds and posts system notifications for push messages. handleNotifationInfo parses the JSON
 * message and may drop it when the app is in the foreground. It fills a NotificationInfo and
 * either posts sendNotification straight to the handler or first downloads a web icon on a new
 * thread. sendNotification assembles the icon, default effects, sound, click broadcast and text,
 * then posts the notification under the message id. It posts only when AppInfoManager knows the
 * app id. cancel removes a notification by that same id.
 */
package com.quadatec.stvpush.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

import com.quadatec.stvpush.model.AppEntity;
import com.quadatec.stvpush.model.NotificationInfo;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeManager {

    /**
     * A drawable name resolved at runtime in the host package through getIdentifier, rather than a
     * compiled resource id.
     */
    private static final String PUSH_ICON = "ic_push_notification";

    /**
     * Static, and overwritten by every buildIcon call.
     */
    private static int mPushSmallIcon;

    /**
     * 执行发送通知的具体处理
     *
     * @param msgId 消息id
     * @param msg 通知内容的json字符串
     * @param pkgName 应用程序包名
     * @param appId 应用id
     * @param handler 用于发送通知的handler
     * @param context 上下文
     */
    public static void handleNotifationInfo(long msgId, String msg,
                                            String pkgName, String appId, Handler handler, Context context) {
        final NotificationInfo info = new NotificationInfo();
        JSONObject json;

        try {
            json = new JSONObject(msg);
            if (null == json) {
                return;
            }
            // The default of 1 means a message without the key is always shown. Only an explicit 0
            // suppresses it, and only while the app is in the foreground.
            if (json.optInt("notify_foreground", 1) == 0
                    && SystemUtils.isRunningForeground(context, pkgName)) {
                LogUtils.d("The app is running foreground, not send notice");
                return;
            }
            info.setTitle(json.optString("title"));
            info.setDesc(json.optString("desc"));
            info.setNoticeType(json.optInt("type"));
            info.setSoundUri(json.optString("sound_uri"));
            info.setAction(json.optInt("action"));
            info.setIntentUri(json.optString("intent_uri"));
            info.setWebUri(json.optString("web_uri"));
            final String webIcon = json.optString("icon_uri");
            // optString returns "" for a missing key, so a message without icon_uri skips the
            // download and posts at once.
            if ("".equals(webIcon)) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        sendNotification(context, msgId, info, pkgName, appId);
                    }
                };
                // Posting through the handler makes sendNotification run on the handler's thread
                // in both branches.
                handler.post(runnable);
            } else {
                info.setWebIcon(webIcon);
                // The download runs on its own thread so the handler's thread is never blocked by
                // network I/O.
                new Thread(new Runnable() {
                    public void run() {
                        HttpURLConnection conn = null;
                        try {
                            // 获取url
                            URL url = new URL(webIcon);
                            // 获取远程链接到网络图像的连接
                            conn = (HttpURLConnection) url.openConnection();
                            conn.connect();
                            int responseCode = conn.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                // 获取inputStream对象，decodeStream()可以从InputStream构造位图对象
                                Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                                info.setBitmap(bitmap);
                                LogUtils.i("Get web icon success !");
                            } else {
                                LogUtils.w("Get web icon fail !");
                            }
                        } catch (Exception e) {
                            LogUtils.e(e);
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                            // This runs in finally, so the notification is posted even when the
                            // download fails. Its bitmap then stays unset.
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    sendNotification(context, msgId, info,
                                            pkgName, appId);
                                }
                            };
                            handler.post(runnable);
                        }
                    }
                }).start();
            }
        } catch (JSONException e) {
            LogUtils.e(e);
        }
    }

    /**
     * The builder work always runs, but the notification is shown only for an app id found in
     * AppInfoManager's loaded list.
     */
    public static void sendNotification(Context context, long msgId, NotificationInfo info, String pkgName, String appId) {
        NotificationManager notificationManger = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        buildIcon(context, notificationBuilder, info, pkgName);
        buildProperties(info, notificationBuilder);
        // setSound is skipped only when the sound URI is null. Any other value is parsed and set.
        if (null != info.getSoundUri()) {
            Uri uri = Uri.parse(info.getSoundUri());
            notificationBuilder.setSound(uri);
        }
        buildContentIntent(context, info, notificationBuilder, pkgName,
                appId, msgId);
        notificationBuilder.setTicker(info.getTitle());
        notificationBuilder.setContentTitle(info.getTitle());
        // An empty or missing description falls back to the title, so the body is not left blank
        // when a title is present.
        if (info.getDesc() == null || info.getDesc().equals("")) {
            notificationBuilder.setContentText(info.getTitle());
        } else {
            notificationBuilder.setContentText(info.getDesc());
        }
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setAutoCancel(true);

        AppEntity entity = AppInfoManager.getAppByAppID(appId);
        if (entity != null) {
            notification = notificationBuilder.getNotification();
            // msgId is truncated to an int to form the notification id. A later notice with the
            // same int replaces this one, and cancel must be given the same value.
            notificationManger.notify((int) msgId, notification);
        }
    }

    /**
     * The app icon as a large icon bitmap: an adaptive or vector icon is drawn at the large icon's
     * size. The app-side NoticeManager uses it too.
     */
    public static Bitmap toLargeIcon(Context context, Drawable drawable) {
        // A bitmap drawable is returned as is, at its own size, without scaling to the large-icon
        // dimensions.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Resources res = context.getResources();
        // ARGB_8888 keeps the transparent areas of adaptive or vector icons.
        Bitmap icon = Bitmap.createBitmap(
                res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return icon;
    }

    /**
     * The large icon is the downloaded bitmap if there is one, otherwise the target package's app
     * icon. For an unknown package the large icon stays unset and the error is logged.
     */
    public static void buildIcon(Context context, Notification.Builder notificationBuilder,
                                       NotificationInfo info, String pkgName) {
        if (null != info.getBitmap()) {
            notificationBuilder.setLargeIcon(info.getBitmap());
        } else {
            try {
                Drawable appIcon = context.getPackageManager().getApplicationIcon(pkgName);
                notificationBuilder.setLargeIcon(toLargeIcon(context, appIcon));
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.e(e);
            }
        }
        // getIdentifier returns 0 when the host package has no drawable with that name.
        mPushSmallIcon = context.getResources().getIdentifier(PUSH_ICON, "drawable",
                context.getPackageName());
        notificationBuilder.setSmallIcon(mPushSmallIcon);
    }

    /**
     * The notice type acts as a bit set: 1 is sound, 2 is vibrate and 4 is lights. For example,
     * type 5 gives sound plus lights, and -1 gives all three. Any other value, such as 0, leaves
     * the defaults unset.
     */
    public static void buildProperties(NotificationInfo info, Notification.Builder notificationBuilder) {
        switch (info.getNoticeType()) {
            case 1:
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
                break;

            case 2:
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                break;

            case 3:
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                break;

            case 4:
                notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                break;

            case 5:
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                break;

            case 6:
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                break;

            case 7:
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                break;

            case -1:
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                break;

            default:
                break;
        }
    }

    public static void buildContentIntent(Context context, NotificationInfo info,
                                               Notification.Builder notificationBuilder, String pkgName,
                                               String appId, long msgId) {
        // The click is delivered as a broadcast with this action and category, carrying the ids
        // needed to identify the notice.
        Intent clickIntent = new Intent("com.quadatec.stvpush.ACTION_CLICK_NOTIFICATION");
        clickIntent.addCategory("com.quadatec.stvpush");
        clickIntent.putExtra("app_id", appId);
        // msgId goes in as a long extra, so the receiver must read it as a long.
        clickIntent.putExtra("msg_id", msgId);
        clickIntent.putExtra("pkg", pkgName);
        clickIntent.putExtra("action", info.getAction());
        // Action 1 carries intent_uri and action 2 carries web_uri, each only when non-empty. Any
        // other action sends only the common extras.
        switch (info.getAction()) {
            case 1:
                if (info.getIntentUri() != null && !info.getIntentUri().equals("")) {
                    clickIntent.putExtra("intent_uri", info.getIntentUri());
                }
                break;

            case 2:
                if (info.getWebUri() != null && !info.getWebUri().equals("")) {
                    clickIntent.putExtra("web_uri", info.getWebUri());
                }
                break;

            default:
                break;
        }
        // The request code is the notice id, so each notice keeps its own PendingIntent and extras;
        // FLAG_UPDATE_CURRENT only refreshes a notice shown again under the same id.
        PendingIntent pdIntent = PendingIntent.getBroadcast(context, (int) msgId, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pdIntent);
    }

    /**
     * A null context is ignored. noticeId must equal the int that sendNotification derived from
     * the message id.
     */
    public static void cancel(Context context, int noticeId) {
        if (null != context) {
            NotificationManager notificationManger = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.cancel(noticeId);
        }
    }
}
