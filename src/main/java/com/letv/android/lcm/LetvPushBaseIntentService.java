/*
 * Receives push intents on a worker thread, acknowledges each one to the push component, then
 * routes it by message type. onHandleIntent reads the message id, type and text from the intent
 * extras and always calls reply first. For the receive action it passes type 1 to onNotice and
 * every other type to the overridable onMessage. onNotice parses the JSON, may drop the notice
 * while the app is in front, and either posts it at once or goes through requestWebIcon, which
 * downloads the icon and then posts. The manager singleton is fetched in onCreate, before any
 * intent is handled.
 */
package com.letv.android.lcm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.letv.android.lcm.notification.NoticeManager;
import com.letv.android.lcm.notification.NotificationInfo;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.ServiceUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class delegates the handling of messages to an
 * 接收service SDK接收消息信息处理类，各种广播的基准service类  BaseIntentService for processing
 * each message in a separate thread and stopping the service when there are no
 * more messages to be processed
 **/
public abstract class LetvPushBaseIntentService extends IntentService {

    /**
     * Extra key that carries the raw message text, which onNotice parses as JSON.
     */
    private static final String EXTRA_VALUE_MESSAGE = "value_message";

    LetvPushManager manager;

    /**
     * Constructor that sets the service name, this is used for debugging
     * purposes only
     * 
     * @param name
     *            Name of the service
     */
    public LetvPushBaseIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetching it here means the manager singleton, with its permission check and command
        // receiver, exists whenever this service runs.
        manager = LetvPushManager.getInstance(this);
    }

    /**
     * The onMessage method is invoked by the SDK when a new message to be
     * received from STV PUSH server
     * 
     * @param context
     *            the Context, may be used by developers to receive message
     * @param message
     *            the message
     */
    protected void onMessage(Context context, String message) {
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Nothing is read or acknowledged for a null intent; the method returns at once.
        if (null == intent) {
            return;
        }

        String action = intent.getAction();
        String message = intent.getStringExtra(EXTRA_VALUE_MESSAGE);
        // Missing extras fall back to id 0 and type 2, so an intent without a type is treated as a
        // pass-through message rather than a notice.
        long msgId = intent.getLongExtra("value_message_id", 0);
        // These values are sent back by reply before the action is inspected, so every non-null
        // intent is acknowledged, even one whose action is not the receive action.
        int msgType = intent.getIntExtra("msg_type", 2);

        // 给服务端回复
        reply(msgId, msgType);

        LogUtils.d("Receive messageId: " + msgId + "  message: " + message);
        // 接收push消息
        if ("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_MESSAGE".equals(action)) {
            LogUtils.i("msgType :" + msgType);

            // 1 为通知消息，其余为透传消息
            if (1 == msgType) {
                // A parse failure inside onNotice is logged and swallowed there, so control always
                // comes back here and reaches the wakeful completion below.
                onNotice(msgId, message);
            } else {
                // Passes the service itself as the context; the base onMessage does nothing, so a
                // subclass must override it to consume pass-through messages.
                onMessage(this, message);
            }
        }

        // Runs last, after reply and any notice or message handling, including a blocking icon
        // download, have returned.
        LetvPushWakefulReceiver.completeWakefulIntent(intent);
    }

    /**
     * 处理通知push消息，格式化为noticeinfo
     * 
     * @param msgId
     * @param message
     */
    private void onNotice(long msgId, String message) {

        try {
            JSONObject jsonObject = new JSONObject(message);
            // notify_foreground defaults to 1, so a notice is suppressed only when the payload
            // sets it to 0 and the app is in the foreground; with 1 or the key absent the
            // foreground check is skipped.
            if (jsonObject.optInt("notify_foreground", 1) == 0) {
                if (SystemUtils.isRunningForeground(this, getPackageName())) {
                    LogUtils.d("The app is running foreground, not send notice");
                    return; // 不弹通知
                }
            }

            // If parseNotifationInfo returns null, nothing is posted.
            NotificationInfo info = NoticeManager.getInstance(this).parseNotifationInfo(msgId, message);
            if (null != info) {
                // An icon URL made only of spaces counts as empty, so the notice is posted
                // straight away without a download.
                if (null != info.getWebIcon() && !"".equals(info.getWebIcon().trim())) {
                    // This runs on the service's worker thread, so the network fetch does not
                    // block the main thread; the notification is posted from inside
                    // requestWebIcon.
                    requestWebIcon(info);
                } else {
                    NoticeManager.sendNotification(this, info);
                }
            }
        } catch (JSONException e) {
            // A payload that is not valid JSON is logged and dropped without a notification.
            LogUtils.e("parse the notification info error!");
        }
    }

    /**
     * 网络加载图片信息
     * 
     * @param ni
     *            相应类
     */
    public void requestWebIcon(NotificationInfo ni) {
        HttpURLConnection conn = null;
        try {
            // Any failure, such as a malformed URL, a connection error or a non-200 status, leaves
            // the bitmap unset, but the finally block still posts the notification.
            URL url = new URL(ni.getWebIcon());
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // decodeStream returns null for data it cannot decode, and that null is stored as
                // the bitmap.
                Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                ni.setBitmap(bitmap);
                LogUtils.i("Get web icon success !");
            } else {
                LogUtils.w("Get web icon fail !");
            }
        } catch (Exception e) {
            LogUtils.e(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
            // Because posting sits in finally, each call posts exactly one notification, with or
            // without the icon.
            NoticeManager.sendNotification(this, ni);
        }
    }

    /**
     * 给服务端回复
     * 
     * @param msgId
     */
    private void reply(long msgId, int msgType) {
        // Sends a count acknowledgement to the push component carrying this package, the message
        // id and type, and the SDK version; msgId is 0 when the incoming intent had no id.
        ComponentName destCompon = SystemUtils.getPushComponent(this);

        Intent msgReply = new Intent("com.quadatec.stvpush.ACTION_SERVICE_PUSH");
        msgReply.setComponent(destCompon);
        msgReply.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_COUNTMESSAGE");
        msgReply.putExtra("pkg", getPackageName());
        msgReply.putExtra("msg_id", msgId);
        msgReply.putExtra("msg_type", msgType);

        msgReply.putExtra("sdk_version", SystemUtils.getSdkVersion());
        ServiceUtils.startService(this, msgReply);
    }

}
