package com.letv.android.lcm.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.letv.android.lcm.utils.Constants;
import com.quadatec.stvpush.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents notification manager function.
 * <p>
 * Manage that parse json string to object, send, cancel notification
 * </p>
 */
public class NoticeManager {
    /**
     * Drawable name looked up in the host app's resources. When it is absent, the app's own icon
     * becomes the small icon.
     */
    private static final String PUSH_ICON = "ic_push_notification";
    /**
     * Recomputed on every buildIcon call. 0 means neither lookup found an icon.
     */
    private static int mPushSmallIcon = 0;
    private static NoticeManager sInstance = null;

    /**
     * The context is not kept, so every caller shares one stateless instance.
     */
    private NoticeManager(Context context) {
    }

    /**
     * access to an instance
     * @param context the application-specific resources
     * @return NoticeManager
     */
    public static synchronized NoticeManager getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new NoticeManager(context);
        }
        return sInstance;
    }

    /**
     * parse msg from json string to object
     * 
     * @param msgId message id
     * @param msg the json string
     * @return parsed msg object
     */
    public NotificationInfo parseNotifationInfo(long msgId, String msg) {
        // Always returns an object. On a JSON error the fields, msgId included, keep their
        // defaults.
        NotificationInfo info = new NotificationInfo();
        try {
            JSONObject jsonObject = new JSONObject(msg);

            if (null != jsonObject) {
                info.setMsgId(msgId);
                // Missing keys give "" from optString and 0 from optInt, never an exception.
                info.setTitle(jsonObject.optString("title"));
                info.setDesc(jsonObject.optString("desc"));
                // Bitmask of Notification.DEFAULT_* flags; buildProperties applies only the listed
                // combinations.
                info.setNoticeType(jsonObject.optInt("type"));
                info.setSoundUri(jsonObject.optString("sound_uri"));
                // Picks which uri extra buildContentIntent adds: 1 intent_uri, 2 web_uri, 3
                // scheme_uri.
                info.setAction(jsonObject.optInt("action"));
                info.setIntentUri(jsonObject.optString("intent_uri"));
                info.setWebUri(jsonObject.optString("web_uri"));
                info.setWebIcon(jsonObject.optString("icon_uri"));
                info.setScheme(jsonObject.optString("scheme_uri"));
            }
        } catch (JSONException e) {
            LogUtils.e(e);
        }
        return info;
    }

    /**
     * send Notification
     * 
     * @param context the application-specific resources
     * @param info notification info
     */
    public static void sendNotification(Context context, NotificationInfo info) {
        // Call for NotificationManager
        NotificationManager manger = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification
        Notification.Builder builder = new Notification.Builder(context);

        buildIcon(context, builder, info);

        buildProperties(info, builder);

        // Sound
        if (!TextUtils.isEmpty(info.getSoundUri())) {
            // A message without a sound uri (null or empty) keeps the builder's default sound.
            Uri soundUri = Uri.parse(info.getSoundUri());

            builder.setSound(soundUri);
        }
        // Goto Page
        buildContentIntent(context, info, builder);
        // Title
        builder.setTicker(info.getTitle());
        builder.setContentTitle(info.getTitle());

        // Content
        if (null == info.getDesc() || info.getDesc().equals("")) {
            // An empty or null description falls back to the title, so the content line repeats
            // it.
            builder.setContentText(info.getTitle());
        } else {
            builder.setContentText(info.getDesc());
        }

        // Compat
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        // Send
        Notification notification = builder.getNotification();

        // The id is the low 32 bits of msgId. Ids that differ only above bit 31 replace each
        // other's notification. cancel() must be given the same narrowed value.
        manger.notify((int) info.getMsgId(), notification);
    }

    /**
     * Sets the large icon from the message bitmap, or else the app icon (an adaptive or vector app
     * icon is drawn onto a bitmap). Sets the small icon from PUSH_ICON, or else the app icon.
     */
    public static void buildIcon(Context context, Notification.Builder builder,
            NotificationInfo info) {
        // LargeIcon
        if (null != info.getBitmap()) {
            builder.setLargeIcon(info.getBitmap());
        } else {
            Drawable largeIcon;
            try {
                largeIcon = context.getPackageManager().getApplicationIcon(
                        context.getPackageName());

                builder.setLargeIcon(
                        com.quadatec.stvpush.manager.NoticeManager.toLargeIcon(context, largeIcon));
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.e(e);
            }
        }

        // getIdentifier returns 0 when no such drawable exists.
        mPushSmallIcon = context.getResources().getIdentifier(PUSH_ICON, "drawable",
                context.getPackageName());
        // SmallIcon
        if (mPushSmallIcon == 0) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                mPushSmallIcon = appInfo.icon;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.e(e);
            }
        }
        // If both lookups fail, 0 is passed as the small icon.
        builder.setSmallIcon(mPushSmallIcon);
    }

    /**
     * build the notification properties 
     * 
     * @param info the NotificationInfo object
     * @param builder the notification builder
     */
    public static void buildProperties(NotificationInfo info, Notification.Builder builder) {
        // Properties
        switch (info.getNoticeType()) {
        // Type 0 and any combination not listed leave the builder's defaults untouched.
        case Notification.DEFAULT_SOUND:
            builder.setDefaults(Notification.DEFAULT_SOUND);
            break;
        case Notification.DEFAULT_VIBRATE:
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            break;
        case Notification.DEFAULT_LIGHTS:
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            break;
        case Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE:
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            break;
        case Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS:
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            break;
        case Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS:
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            break;
        // DEFAULT_ALL is -1 (all bits set), which differs from 1|2|4 = 7 below. Both values turn
        // on sound, vibration and lights.
        case Notification.DEFAULT_ALL:
            builder.setDefaults(Notification.DEFAULT_ALL);
            break;
        case Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_SOUND:
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE
                    | Notification.DEFAULT_SOUND);
            break;
        default:
            break;
        }
    }

    /**
     * build the notification content intent
     *
     * @param context the application-specific resources
     * @param info the NotificationInfo object
     * @param builder the notification builder
     */
    public static void buildContentIntent(Context context, NotificationInfo info, Notification.Builder builder) {
        // A tap sends a broadcast to the push package rather than opening a page directly. The
        // receiver reads msg id, package and action from the extras.
        Intent intent = new Intent(Constants.ACTION_CLICK_NOTIFICATION);

        intent.addCategory(Constants.PUSH_PKG);
        intent.putExtra(Constants.EXTRA_MSG_ID, info.getMsgId());
        intent.putExtra(Constants.EXTRA_PACKAGE, context.getPackageName());
        intent.putExtra(Constants.EXTRA_ACTION,info.getAction());
        // Each action adds its uri extra only when it is non-empty. Other action values add no uri
        // at all.
        switch (info.getAction()) {
        case 1:
            if (!TextUtils.isEmpty(info.getIntentUri())) {
                intent.putExtra("intent_uri", info.getIntentUri());
            }
            break;
        case 2:
            if (!TextUtils.isEmpty(info.getWebUri())) {
                intent.putExtra("web_uri", info.getWebUri());
            }
            break;
        case 3:
            if (!TextUtils.isEmpty(info.getScheme())) {
                intent.putExtra("scheme_uri", info.getScheme());
            }
            break;
        default:
            break;
        }
        // The request code is the narrowed message id. Each message keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the extras when an id repeats.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, (int) info.getMsgId(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
    }

    /**
     * Cancel notification By Id
     * 
     * @param context the application-specific resources
     * @param noticeId the notification id
     */
    public static void cancel(Context context, int noticeId) {
        // A null context is ignored, not reported.
        if (null != context) {
            NotificationManager manger = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            manger.cancel(noticeId);
        }
    }
}
