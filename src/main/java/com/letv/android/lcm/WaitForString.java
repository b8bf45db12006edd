package com.letv.android.lcm;

import android.content.Context;
import android.content.Intent;

import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.ServiceUtils;

/**
 * <p>Title: WaitForString.java</p>
 * <p>Description: 等待结果返回类</p>
 */
class WaitForString {
    int result;
    String response;
    String errorInfo;

    /**
     * Milliseconds: 40 * 1000 = 40 s.
     */
    private static final int TIMEOUT = 40 * 1000;

    /**
     * 方法介绍：等待结果返回
     *
     * @return 结果字符串
     */
    String waitFor(Context context, Intent intent) throws PushException {
        synchronized (this) {
            try {
                // Preset to 2030 so a wait that ends without setResult, by timeout or interrupt,
                // throws PushException 2030.
                setTimeoutInfo();
                // Started under the lock, so a reply that comes at once waits for the wait.
                ServiceUtils.startService(context, intent);
                this.wait(TIMEOUT);
            } catch (InterruptedException e) {
                LogUtils.w("The wait thread is interrupted.");
            }
        }
        if (result != 0) {
            throw new PushException(result, errorInfo);
        } else {
            // The response is returned only when result is 0.
            return response;
        }
    }

    private void setTimeoutInfo() {
        result = PushException.CODE_TIME_OUT;
        errorInfo = PushException.ERROR_TIME_OUT;
    }

    /**
     * 方法介绍：设置结果
     *
     * @param reponse
     * @param result
     * @param errorInfo
     */
    synchronized void setResult(String reponse, int result, String errorInfo) {
        this.response = reponse;
        this.result = result;
        this.errorInfo = errorInfo;
        // Wakes the thread blocked in waitFor.
        this.notifyAll();
    }
}
