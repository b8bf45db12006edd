/*
 * A singleton that tracks reconnect backoff, plus failure counters for IP, domain and sync
 * requests. The no-delay connectionError overloads compute a delay of 2^level seconds, capped at
 * delayMax. For example, levels 0, 1 and 2 give 1000, 2000 and 4000 ms, while level 6 gives 64000
 * ms, which is capped to 60000. Five errors in a row, each arriving within a minute of the
 * previously scheduled reconnect, switch the delay to five minutes and force a new IP.
 * changeNetwork resets most counters when the network type changes. Callers report an error and
 * then read getConnectDelay and isChangeIp.
 */
package com.quadatec.stvpush.manager;

import android.os.SystemClock;

import com.quadatec.stvpush.util.LogUtils;

public class ConnectDelay {

    private static ConnectDelay sInstance;

    private long preErrorTime;

    private long connectDelay = 0;

    private int exceptionNum;

    private int reqIpNum;

    private int syncNum;

    private int reqDomainNum;

    private int level;

    /**
     * The base of the exponential backoff. The exponent is level, which increments on each
     * computed error.
     */
    private int delayStep = 2;

    public int delayMax = 60000;

    private static final long EXCEPTIONAL_DELAY_TIME = 300000;

    private boolean changeIp;

    private String preNetworkType;

    private String preNetworkVendor;

    private ConnectDelay() {

    }

    public synchronized static ConnectDelay getInstance() {
        if (null == sInstance) {
            sInstance = new ConnectDelay();
        }
        return sInstance;
    }

    public long getConnectDelay() {
        return connectDelay;
    }

    /**
     * Resets only the backoff exponent. The exception, IP, domain and sync counters, and the
     * current connectDelay, keep their values.
     */
    public void resetConnectDelay() {
        level = 0;
    }

    public void connectionError() {
        // level is post-incremented, so the first error after a reset uses 2^0 = 1 s.
        long delay = (long) Math.pow(delayStep, level++) * 1000;
        delay = (delay > delayMax) ? delayMax : delay;
        connectionError(delay, true);
    }

    public void connectionError(boolean newIp) {
        long delay = (long) Math.pow(delayStep, level++) * 1000;
        delay = (delay > delayMax) ? delayMax : delay;
        connectionError(delay, newIp);
    }

    /**
     * 连接错误
     * 
     * @param delay 重连延迟时间
     * @param newIp 是否需要重新请求ip
     */
    public void connectionError(long delay, boolean newIp) {
        changeIp = newIp;

        long now = SystemClock.elapsedRealtime();
        // Measures the time from when the previous reconnect was due (previous error time plus its
        // delay) to now. For example, an error at 100000 ms with a 4000 ms delay, followed by
        // another at 130000 ms, gives an offset of 26000 ms, which counts as a quick repeat.
        long offset = now - preErrorTime - connectDelay;
        if (offset < 60000) {
            exceptionNum++;
            // exceptionNum is not reset on this path. Each further quick error therefore also
            // returns the five-minute delay, until an error arrives at least a minute after its
            // due reconnect.
            if (exceptionNum >= 5) {
                // 连续5次在上次重连后1分钟内再次出错，则认为当前连接异常，
                // 此时需要延迟5分钟再重连
                LogUtils.i("The connect is exceptional, use exceptional time for reconnect.");
                connectDelay = EXCEPTIONAL_DELAY_TIME;
                changeIp = true;
                preErrorTime = SystemClock.elapsedRealtime();
                return;
            }
        } else {
            exceptionNum = 0;
        }
        connectDelay = delay;
        preErrorTime = SystemClock.elapsedRealtime();
    }

    public boolean isChangeIp() {
        return changeIp;
    }

    public long getReqIpDelay() {
        // The first three failures retry after 5 s. After that the wait is five minutes, until
        // reqIpSuccess or a network change clears the count.
        if (reqIpNum < 3) {
            return 5000L;
        }
        return EXCEPTIONAL_DELAY_TIME;
    }

    public void reqIpError() {
        reqIpNum++;
    }

    public void reqIpSuccess() {
        reqIpNum = 0;
    }

    public long getSyncDelay() {
        if (syncNum < 3) {
            // Sync retries immediately for the first three failures. syncNum is the only counter
            // that changeNetwork does not reset.
            return 0;
        }
        return EXCEPTIONAL_DELAY_TIME;
    }

    public long getReqDomainDelay() {
        if (reqDomainNum < 3) {
            return 5000L;
        }
        return EXCEPTIONAL_DELAY_TIME;
    }

    public void reqSyncError() {
        syncNum++;
    }

    public void reqSyncSuccess() {
        syncNum = 0;
    }

    public void reqDomainError() {
        reqDomainNum++;
    }

    public void reqDomainSuccess() {
        reqDomainNum = 0;
    }

    /**
     * Caps only the delays computed from level. An explicit delay passed to connectionError(long,
     * boolean) is not capped.
     */
    public void setDelayMax(int delay) {
        delayMax = delay;
    }

    public void changeNetwork(String networkType) {
        // A null type, or a type equal to the previous one, leaves all state untouched.
        if (networkType != null && !networkType.equals(preNetworkType)) {
            LogUtils.i("network type is changed, preNetworkType: " + preNetworkType
                    + ", curNetworkType: " + networkType
                    + "; reset delay parameters");

            preNetworkType = networkType;
            reqIpNum = 0;
            reqDomainNum = 0;
            level = 0;
            exceptionNum = 0;
            connectDelay = 0;
        }
    }

    public boolean isNetworkVendorChanged(String currentNetworkVendor) {
        // preNetworkVendor starts null, so the first call returns true. The argument must be
        // non-null, because equalsIgnoreCase is called on it.
        if (!currentNetworkVendor.equalsIgnoreCase(preNetworkVendor)) {
            // 当前的vendor与保存的vendor不一致，则代表网络商发生变化
            preNetworkVendor = currentNetworkVendor;
            return true;
        }
        return false;
    }
}
