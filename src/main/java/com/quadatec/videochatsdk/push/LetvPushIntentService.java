/*
 * Receives push payloads through the push library's intent service base and turns each one into an
 * event on the shared bus. A payload is split at its first "&" into a type prefix and a body. Each
 * of the five known prefixes becomes a PushInnerEvent carrying a matching type constant and the
 * body. A payload with no "&", or with an unknown prefix, is forwarded whole as a
 * PushMessageEvent. WeakMessageReceiver starts this service with the incoming intent.
 */
package com.quadatec.videochatsdk.push;

import android.content.Context;

import com.letv.android.lcm.LetvPushBaseIntentService;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.event.PushInnerEvent;
import com.quadatec.videochatsdk.api.event.PushMessageEvent;
import com.quadatec.videochatsdk.util.BusProvider;

public class LetvPushIntentService extends LetvPushBaseIntentService {
    private static final String TAG = "LetvPushIntentService";
    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", TAG);

    public LetvPushIntentService(String name) {
        super(name);
    }

    /**
     * The platform creates services through a no-argument constructor, so this one supplies TAG as
     * the worker name.
     */
    public LetvPushIntentService() {
        super(TAG);
    }

    @Override
    protected void onMessage(Context context, String message) {
        logUtils.i("LetvPushIntentService onMessage=" + message);
        // Only the first "&" splits the payload, so "KICKOFF&a&b" gives type "KICKOFF" and msg
        // "a&b". An empty prefix, as in "&x", gives type "" and falls through to the final else.
        final int at_index = message.indexOf("&");
        if (at_index == -1) {
            logUtils.d(" onMessage format error " + message);
            PushMessageEvent event = new PushMessageEvent();
            event.msg = message;
            BusProvider.post(event);
            return;
        }
        final String type = message.substring(0, at_index);
        final String msg = message.substring(at_index + 1, message.length());
        logUtils.d("type = " + type);
        logUtils.d("msg = " + msg);
        // Prefix matching is exact and case-sensitive, so "videocall&x" is treated as an unknown
        // prefix.
        if (type.equals("VIDEOCALL")) {
            PushInnerEvent evt = new PushInnerEvent();
            evt.type = PushInnerEvent.TYPE_PUSH_CALL;
            evt.msg = msg;
            BusProvider.post(evt);
        } else if (type.equals("GROUPCALL")) {
            PushInnerEvent evt = new PushInnerEvent();
            evt.type = PushInnerEvent.TYPE_PUSH_GROUP_CALL;
            evt.msg = msg;
            BusProvider.post(evt);
        } else if (type.equals("UPGRADECALL")) { //升级
            PushInnerEvent evt = new PushInnerEvent();
            evt.type = PushInnerEvent.TYPE_PUSH_UPGRADE_CALL;
            evt.msg = msg;
            BusProvider.post(evt);
        } else if (type.equals("KICKOFF")) { //强制下线
            PushInnerEvent evt = new PushInnerEvent();
            evt.type = PushInnerEvent.TYPE_PUSH_KICK_OFF;
            evt.msg = msg;
            BusProvider.post(evt);
        } else if (type.equals("UPLOADLOG")) { //上传日志
            PushInnerEvent evt = new PushInnerEvent();
            evt.type = PushInnerEvent.TYPE_PUSH_UPLOAD_LOG;
            evt.msg = msg;
            BusProvider.post(evt);
        } else {
            logUtils.d(" onMessage format error " + message);
            PushMessageEvent event = new PushMessageEvent();
            event.msg = message;
            BusProvider.post(event);
        }
    }
}
