/*
 * Thin logger that sends every message through LogUtils under the videochatsdk module.
 */
package com.quadatec.videochatsdk.apprtc;

import com.letv.logutil.LogUtils;

public class Log {
    private LogUtils logUtils;
    /**
     * The tag is fixed here; the tag argument of each logging method is not forwarded, and only
     * the message, plus the throwable where given, reaches LogUtils.
     */
    public Log(String tag) {
        logUtils = LogUtils.getInstance("videochatsdk", tag);
    }
    public void i(String tag, String msg) {
        logUtils.i(msg);
    }

    public void d(String tag, String msg) {
        logUtils.d(msg);
    }

    public void e(String tag, String msg) {
        logUtils.e(msg);
    }

    public void e(String tag, String msg, Throwable tr) {
        logUtils.e(msg, tr);
    }

    public void v(String tag, String msg) {
        logUtils.v(msg);
    }

    public void w(String tag, String msg) {
        logUtils.w(msg);
    }

}
