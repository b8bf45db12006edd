/*
 * Registers the device with the push service on one dedicated background thread, retrying on
 * failure, and reports the outcome as bus events. A lazily created singleton owns a HandlerThread
 * whose Handler runs the registration Runnable. That Runnable, the retry counter and the cached
 * registId and devId are instance state shared between callers and that thread.
 * initAndRegisterPush has to be called while the network is up for the Runnable to run, and
 * registId is filled from its register call.
 */
package com.quadatec.videochatsdk.push;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.letv.android.lcm.LetvPushManager;
import com.letv.android.lcm.PushException;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.event.CallInternalErrorEvent;
import com.quadatec.videochatsdk.api.event.PushInnerEvent;
import com.quadatec.videochatsdk.util.AppRTCUtils;
import com.quadatec.videochatsdk.util.BusProvider;

public class PushRegisterManager {

    private static volatile PushRegisterManager prm = null;
    private final String PUSH_STATUS_NORMAL = "NORMAL";
    private final int REGISTER_MAX_TIMES = 5;
    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "PushRegisterManager");

    private final String PUSH_THREAD = "pushthread";

    private HandlerThread mHandleThread = null;
    private Handler mHandler = null;

    private PushRegisterManager() {
        mHandleThread = new HandlerThread(PUSH_THREAD);
        mHandleThread.start();
        mHandler = new Handler(mHandleThread.getLooper());
    }

    /**
     * Double-checked locking on the volatile prm creates the instance, and with it the push
     * thread, at most once per process.
     */
    public static PushRegisterManager getInstance() {
        if (null == prm) {
            synchronized (PushRegisterManager.class) {
                if (null == prm) {
                    prm = new PushRegisterManager();
                }
            }
        }
        return prm;
    }

    /**
     * This is non-null while a registration is queued, running or retrying, or once one has
     * succeeded. initAndRegisterPush uses it as a guard against starting a second chain.
     */
    private Runnable runnable;

    /**
     * Counts the failed attempts so far in the current chain and is reset to zero when the chain
     * gives up.
     */
    private int registerTimes;

    /**
     * Asks the push manager only while devId is empty, so the first non-empty id is cached and
     * returned on later calls.
     */
    public String getDevId(Context context){
        LetvPushManager mPushManager = LetvPushManager.getInstance(context);
        if(TextUtils.isEmpty(devId)){
            devId = mPushManager.getDeviceId();
        }
        logUtils.d("getDevId devId :"+devId);
        return devId;
    }
    public String getRegistId() {
        return registId;
    }

    public String registId = "";
    public String devId = "";

    public void initAndRegisterPush(Context context) {
        if (!AppRTCUtils.isNetworkAvailable(context)) {
            logUtils.d("initAndRegisterPush network is not available");
            return;
        }

        final LetvPushManager mPushManager = LetvPushManager.getInstance(context);
        if(null == mPushManager){
            PushInnerEvent evt = new PushInnerEvent();
            evt.type = PushInnerEvent.TYPE_REGISTER_FAILED;
            evt.msg = "push not start";
            BusProvider.post(evt);
            return;
        }
        // A chain already exists, so this call does nothing. After a success this stays true for
        // the life of the singleton.
        if(null != runnable){
            return;
        }
        mPushManager.init();
        runnable = new Runnable() {
            @Override
            public void run() {
                String message = "";
                try {
                    final String status = mPushManager.getAppState();
                    // When already registered and registId is known, this returns without posting
                    // an event. Otherwise register answers with the device's existing reg id.
                    if (PUSH_STATUS_NORMAL.equals(status) && !TextUtils.isEmpty(registId)) {
                        logUtils.d("push status: " + status);
                        return;
                    }
                    // The returned id is both stored for the check above and sent as the message
                    // of the success event.
                    registId = mPushManager.register();
                    message = registId;
                    PushInnerEvent evt = new PushInnerEvent();
                    evt.type = PushInnerEvent.TYPE_REGISTER_SUCCEED;
                    evt.msg = message;
                    BusProvider.post(evt);
                    logUtils.d("register push success");
                } catch (PushException e) {
                    int code = e.getCode();
                    message = "error code : " + code + "  error info : " + e.getMessage();
                    logUtils.d("register push " + message);
                    // Gives up after the sixth failure, which is the first attempt plus five
                    // retries spaced 10 seconds apart. Clearing runnable and the counter lets a
                    // later initAndRegisterPush start a fresh chain.
                    if(registerTimes >= REGISTER_MAX_TIMES){
                        runnable = null;
                        registerTimes = 0;
                        BusProvider.post(new CallInternalErrorEvent(CallInternalErrorEvent.FAIL_INITANDREGISTERPUSH));
                        return;
                    }
                    registerTimes++;
                    mHandler.postDelayed(runnable,10 * 1000);
                }
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Runs the subscription query on a fresh thread for each call and only logs the answer, or the
     * error code and message. Nothing is returned or posted.
     */
    public void querySubscribe(Context context, final String appId) {
        final LetvPushManager mPushManager = LetvPushManager.getInstance(context);
        new Thread() {
            @Override
            public void run() {
                String message;
                try {
                    message = mPushManager.querySubscribe();
                } catch (PushException e) {
                    int code = e.getCode();
                    message = "error code : " + code + "  error info : " + e.getMessage();
                }
                logUtils.d("PushManager, querySubscribe:" + message);
            }
        }.start();
    }

}
