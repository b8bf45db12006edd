/*
 * Holds one shared instance. init() installs it as the default handler and remembers the previous
 * one, so each uncaught exception is logged first and then reaches that saved handler.
 */
package com.quadatec.videochatsdk.util;

import com.letv.logutil.LogUtils;

/**
 * Process-wide uncaught-exception handler: logs the crash through LogUtils, then hands it on to
 * the handler that was installed before init(), so the host's own handling still runs.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler sInstance = new CrashHandler();
    private final LogUtils mLog = LogUtils.getInstance("videochatsdk", "CrashHandler");
    /**
     * Null when init() was never called or no default handler existed at that time.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Keeps a repeated init() from saving this instance as mDefaultHandler, which would make
        // the first crash call itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        mLog.e("uncaught exception in thread " + thread.getName());
        mLog.e(ex);
        // With no earlier handler the crash is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
