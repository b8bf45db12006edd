/*
 * Each getInstance call builds a new logger holding a module and a tag; every level method
 * prefixes the message with the tag and hands it to android.util.Log under the module name.
 */
package com.letv.logutil;

import android.util.Log;

/**
 * Per-tag logger of the signalling and video-chat code. Lines go to logcat under the module name,
 * prefixed with the tag, e.g. getInstance("videochatsdk", "LeNet").d("x") logs "[LeNet] x" under
 * "videochatsdk". With the one-argument form the tag is also the module.
 */
public class LogUtils {

    private final String mModule;
    private final String mTag;

    private LogUtils(String module, String tag) {
        mModule = module;
        mTag = tag;
    }

    public static LogUtils getInstance(String tag) {
        return new LogUtils(tag, tag);
    }

    public static LogUtils getInstance(String module, String tag) {
        return new LogUtils(module, tag);
    }

    private String line(String msg) {
        return "[" + mTag + "] " + msg;
    }

    public void v(String msg) {
        Log.v(mModule, line(msg));
    }

    public void d(String msg) {
        Log.d(mModule, line(msg));
    }

    public void i(String msg) {
        Log.i(mModule, line(msg));
    }

    public void w(String msg) {
        Log.w(mModule, line(msg));
    }

    public void e(String msg) {
        Log.e(mModule, line(msg));
    }

    public void e(String msg, Throwable tr) {
        Log.e(mModule, line(msg), tr);
    }

    public void e(Throwable tr) {
        // The message is the throwable's toString, or "null" for a null throwable, and Log.e adds
        // the stack trace.
        Log.e(mModule, line(String.valueOf(tr)), tr);
    }
}
