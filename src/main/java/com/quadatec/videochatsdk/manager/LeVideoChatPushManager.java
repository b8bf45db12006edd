/*
 * Singleton that starts push registration through PushRegisterManager and routes the push events
 * it receives from the bus. initAndRegisterPush stores the context, PowerManager and
 * SharedPreferences that the event handlers use. It also registers a connectivity receiver that
 * requests registration again whenever the network is available. onPushEvent tracks registration
 * state, saves the registration id on success and reposts the outcome as a PushRegisterEvent. It
 * hands call, upgrade, kick-off, group-call and log-upload pushes to LeSignalEventManager;
 * incoming calls and group calls are handled while a partial wake lock is held.
 */
package com.quadatec.videochatsdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.letv.logutil.LogUtils;
import com.squareup.otto.Subscribe;
import com.quadatec.videochatsdk.api.PushCallCallBack;
import com.quadatec.videochatsdk.api.event.PushInnerEvent;
import com.quadatec.videochatsdk.api.event.PushRegisterEvent;
import com.quadatec.videochatsdk.push.PushRegisterManager;
import com.quadatec.videochatsdk.util.AppRTCUtils;
import com.quadatec.videochatsdk.util.BusProvider;

import java.util.concurrent.atomic.AtomicBoolean;

public class LeVideoChatPushManager {
    private LogUtils sLogUtils = LogUtils.getInstance("videochatsdk",getClass().getSimpleName());

    /**
     * Volatile so the unlocked first check in getInstance never sees a partly constructed
     * instance.
     */
    private static volatile LeVideoChatPushManager sInstance;
    private PushRegisterManager mPrm;
    private Context mContext;
    private SharedPreferences mSharedPre;
    /**
     * mIsRegister follows the register success and failure events. mIsReceiverRegistered makes the
     * connectivity receiver register only once.
     */
    private AtomicBoolean mIsRegister = new AtomicBoolean(false);
    private AtomicBoolean mIsReceiverRegistered = new AtomicBoolean(false);
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private PushCallCallBack pushCallCallBack;

    /**
     * Only the connectivity action is handled. Each connectivity change that leaves a network
     * available asks PushRegisterManager to register again.
     */
    private BroadcastReceiver mNetWorkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (AppRTCUtils.isNetworkAvailable(context)) {
                    sLogUtils.d("mNetWorkReceiver initAndRegisterPush");
                    mPrm.initAndRegisterPush(context);
                }
            }
        }
    };

    private LeVideoChatPushManager() {
        mPrm = PushRegisterManager.getInstance();
        BusProvider.getInstance().register(this);
    }

    public static LeVideoChatPushManager getInstance() {
        if (null == sInstance) {
            synchronized (LeCallUrlManager.class) {
                if (null == sInstance) {
                    sInstance = new LeVideoChatPushManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Can be called repeatedly: each call restarts registration and replaces the stored context,
     * while the receiver is registered only on the first call.
     */
    public void initAndRegisterPush(Context context) {
        mContext = context;
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mPrm.initAndRegisterPush(context);
        mSharedPre = context.getSharedPreferences("video_face_sp",
                Context.MODE_PRIVATE);
        registerNetWorkReceiver(context);
    }


    public boolean isRegister() {
        return mIsRegister.get();
    }

    public String getPushRegisterId() {
        return mPrm.getRegistId();
    }

    @Subscribe
    public void onPushEvent(PushInnerEvent evt) {
        sLogUtils.i("onPushEvent "+evt.type);
        switch (evt.type) {
            case PushInnerEvent.TYPE_REGISTER_SUCCEED:
                sLogUtils.d("push  TYPE_REGISTER_SUCCEED msg="+evt.msg);
                // On success the registration id is saved under pref_regist_id_preference with a
                // synchronous commit before the success event is posted.
                mIsRegister.compareAndSet(false, true);
                mSharedPre.edit().putString("pref_regist_id_preference",
                        mPrm.getRegistId()).commit();
                PushRegisterEvent event = new PushRegisterEvent();
                event.result = PushRegisterEvent.PushRegisterResult.SUCCESS;
                BusProvider.post(event);
                break;
            case PushInnerEvent.TYPE_REGISTER_FAILED:
                // Clears the flag only if it was set, then reports the failure on the bus.
                mIsRegister.compareAndSet(true, false);
                PushRegisterEvent registerEvent = new PushRegisterEvent();
                registerEvent.result = PushRegisterEvent.PushRegisterResult.FAILED;
                BusProvider.post(registerEvent);
                sLogUtils.d("push TYPE_REGISTER_FAILED msg=" + evt.msg);
                break;
            case PushInnerEvent.TYPE_CONNECTED:
                sLogUtils.d("push TYPE_CONNECTED msg="+evt.msg);
                // A connection event starts registration again using the context saved by
                // initAndRegisterPush.
                mPrm.initAndRegisterPush(mContext);
                break;
            case PushInnerEvent.TYPE_STARTED:
                sLogUtils.d("push TYPE_STARTED msg="+evt.msg);
                break;
            case PushInnerEvent.TYPE_PUSH_CALL:
                sLogUtils.d("push TYPE_PUSH_CALL msg="+evt.msg);
                // The wake lock keeps the CPU running while the login callback runs and the push
                // is handed to LeSignalEventManager. It is released right after, so it covers only
                // these synchronous calls.
                acquireWakeLock();
                if(null != pushCallCallBack) {
                    pushCallCallBack.onNeedLogin();
                }
                LeSignalEventManager.getInstance().onPushCall(evt.msg);
                releaseWakeLock();
                break;
            case PushInnerEvent.TYPE_PUSH_UPGRADE_CALL:
                sLogUtils.d("push TYPE_PUSH_UPGRADE_CALL msg="+evt.msg);
                LeSignalEventManager.getInstance().onPushUpgradeCall(evt.msg);
                break;
            case PushInnerEvent.TYPE_PUSH_KICK_OFF:
                sLogUtils.d("push verbes TYPE_PUSH_KICK_OFF msg=" + evt.msg);
                LeSignalEventManager.getInstance().onPushKickOff(evt.msg);
                break;
            case PushInnerEvent.TYPE_PUSH_GROUP_CALL:
                sLogUtils.d("push TYPE_PUSH_GROUP_CALL msg="+evt.msg);
                acquireWakeLock();
                if(null != pushCallCallBack) {
                    pushCallCallBack.onNeedLogin();
                }
                LeSignalEventManager.getInstance().onPushGroupCall(evt.msg);
                releaseWakeLock();
                break;
            case PushInnerEvent.TYPE_PUSH_UPLOAD_LOG:
                sLogUtils.d("push TYPE_PUSH_UPLOAD_LOG msg="+evt.msg);
                LeSignalEventManager.getInstance().onPushUploadLog(evt.msg);
                break;
            default:
                sLogUtils.d("push error msg=" + evt.msg);
                break;
        }
    }

    /**
     * Creates and acquires a lock only when none exists and initAndRegisterPush has supplied a
     * PowerManager, so at most one lock is held at a time.
     */
    private synchronized void acquireWakeLock() {
        if (null == mWakeLock && null != mPowerManager) {
            mWakeLock = mPowerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, this.getClass()
                            .getCanonicalName());
            if (null != mWakeLock) {
                sLogUtils.i("call acquireWakeLock");
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Releases the lock and clears the field so the next acquireWakeLock creates a new one.
     */
    private synchronized void releaseWakeLock() {
        if (null != mWakeLock && mWakeLock.isHeld()) {
            sLogUtils.i("call releaseWakeLock");
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void registerNetWorkReceiver(Context context) {
        // Registered once, on the application context, so a repeated init or an activity context
        // neither doubles nor leaks the receiver.
        if (!mIsReceiverRegistered.compareAndSet(false, true)) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.getApplicationContext().registerReceiver(mNetWorkReceiver, intentFilter);
    }

    /**
     * Its onNeedLogin runs before incoming call and group-call pushes are passed on; a null
     * callback is skipped.
     */
    public void setPushCallCallBack(PushCallCallBack callBack){
        this.pushCallCallBack = callBack;
    }
}
