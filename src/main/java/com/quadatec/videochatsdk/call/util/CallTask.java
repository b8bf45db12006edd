/*
 * Waits for two asynchronous steps, login and WebRTC setup, under a 20-second one-shot timer, then
 * reports the outcome once through CallTaskTrigger. Each on* event records completion or an error
 * in the shared fields and then calls onReady. onReady fires ERR_OK when both steps finish
 * cleanly, or fires as soon as any error is recorded. After cancel, or once the trigger has fired,
 * later events are ignored. cancel discards the Timer, so a start after cancel schedules no
 * timeout.
 */
package com.quadatec.videochatsdk.call.util;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.ErrorDefine;

import java.util.Timer;
import java.util.TimerTask;

public class CallTask {
    public enum CallTaskError {
        ERR_OK,
        ERR_LOGIN_TIMOUT,
        ERR_WEBRTC_TIMOUT,
        ERR_LOGIN_FAILED,
        ERR_WEBRTC_FAILED,
        ERR_WEBRTC_PENDING,
        ERR_GETICE_FAILED,
    }

    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "CallTask");
    private Timer mTimer;
    private CallTaskError mErr;
    private boolean isLoginFinish;
    private boolean isWebrtFinish;
    private boolean isCanceled;
    private boolean isTriggered;
    private CallTaskTrigger mTrigger;


    public interface CallTaskTrigger {
        public void onTrigger(CallTaskError err);
    }

    public CallTask(CallTaskTrigger trigger) {
        mTimer = new Timer();
        mErr = CallTaskError.ERR_OK;
        isLoginFinish = false;
        isWebrtFinish = false;
        isCanceled = false;
        isTriggered = false;
        mTrigger = trigger;
    }


    public void start() {
        logUtils.d("CallTask.start");
        // Only the cancel and trigger flags are reset; the completion flags and mErr keep their
        // earlier values.
        isCanceled = false;
        isTriggered = false;
        if (null != mTimer) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimeOut();
                }
            }, 1000 * 20);
        }
    }

    public void cancel() {
        logUtils.d("CallTask.cancel mErr=" + mErr + " isLoginFinish=" + isLoginFinish + " isWebrtFinish=" + isWebrtFinish + " isCanceled=" + isCanceled + " isTriggered=" + isTriggered);
        isCanceled = true;
        if (null != mTimer) {
            // Cancelling the Timer drops the pending timeout and ends its thread, and clearing the
            // field makes later calls to start skip scheduling.
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void onTimeOut() {
        logUtils.d("CallTask.onTimeOut mErr=" + mErr + " isLoginFinish=" + isLoginFinish + " isWebrtFinish=" + isWebrtFinish + " isCanceled=" + isCanceled + " isTriggered=" + isTriggered);
        // Login is checked first, so when neither step has finished the error is ERR_LOGIN_TIMOUT.
        // When both have finished, nothing is recorded.
        if (isLoginFinish == false) {
            mErr = CallTaskError.ERR_LOGIN_TIMOUT;
            onReady();
        } else if (isWebrtFinish == false) {
            mErr = CallTaskError.ERR_WEBRTC_TIMOUT;
            onReady();
        }
    }

    public void onLoginFinish(boolean bOk) {
        logUtils.d("CallTask.onLoginFinish bOk=" + bOk);
        isLoginFinish = true;
        // A failed login still counts as finished, and the recorded error makes onReady fire at
        // once.
        if (false == bOk) {
            mErr = CallTaskError.ERR_LOGIN_FAILED;
        }
        onReady();
    }

    public void onWebrtcFinish(boolean bOk) {
        logUtils.d("CallTask.onWebrtcFinish bOk=" + bOk);
        isWebrtFinish = true;
        if (false == bOk) {
            mErr = CallTaskError.ERR_WEBRTC_FAILED;
        }
        onReady();
    }

    public void onWebrtcError(int error) {
        logUtils.d("CallTask.onWebrtcError error=" + error);
        // Only WEBRTC_ERROR_PENDING is reported; every other code is logged and ignored.
        switch (error) {
            case ErrorDefine.WEBRTC_ERROR_PENDING:
                mErr = CallTaskError.ERR_WEBRTC_PENDING;
                onReady();
                break;
            default:
                break;
        }
    }

    public void onGetIceFailed() {
        logUtils.d("CallTask.onGetIceFailed");

        mErr = CallTaskError.ERR_GETICE_FAILED;
        onReady();
    }

    /**
     * Returns false while it is still waiting for a step, and true otherwise. A recorded error
     * takes priority over completion. For example, onLoginFinish(true) with WebRTC still pending
     * returns false; a later onWebrtcFinish(true) fires ERR_OK and returns true.
     */
    boolean onReady() {
        logUtils.d("CallTask.onReady mErr=" + mErr + " isLoginFinish=" + isLoginFinish + " isWebrtFinish=" + isWebrtFinish + " isCanceled=" + isCanceled + " isTriggered=" + isTriggered);
        if (isCanceled || isTriggered) {
            return true;
        }

        if (mErr != CallTaskError.ERR_OK) {
            // isTriggered is set only when a trigger exists, so with a null trigger each later
            // event evaluates the state again.
            if (mTrigger != null) {
                mTrigger.onTrigger(mErr);
                isTriggered = true;
            }
            return true;
        }
        if (false == isLoginFinish) {
            return false;
        }
        if (false == isWebrtFinish) {
            return false;
        }
        if (mTrigger != null) {
            mTrigger.onTrigger(mErr);
            isTriggered = true;

        }
        return true;
    }


}
