/*
 * A lazily created, process-wide singleton around a fixed thread pool. `getInstance` uses
 * double-checked locking, and the thread count only matters for the call that creates the
 * instance. `shutDownExecutorService` shuts the pool down and clears the singleton, so the next
 * `getInstance` builds a fresh pool, while old references hold a null executor and `execute` drops
 * their tasks.
 */
package com.quadatec.videochatsdk.util;

import com.letv.logutil.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadControl {

    private static LogUtils logUtils = LogUtils.getInstance("ThreadControl");

    /**
     * With one thread, tasks run one at a time in submission order.
     */
    private static int DEFAULE_THREAD_NUMBER = 1;

    private volatile ExecutorService mExecutorService;

    /**
     * Volatile so the unsynchronized first null check in `getInstance` sees a fully built
     * instance.
     */
    private static volatile ThreadControl mThreadControl = null;

    private ThreadControl(int threadNum) {
        logUtils.d("-----ThreadControl--------");
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(threadNum);
        }
    }

    public static ThreadControl getInstance() {
        if (mThreadControl == null) {
            synchronized (ThreadControl.class) {
                if (mThreadControl == null) {
                    mThreadControl = new ThreadControl(DEFAULE_THREAD_NUMBER);
                }
            }
        }
        return mThreadControl;
    }

    /**
     * `threadNum` is ignored when an instance already exists.
     */
    public static ThreadControl getInstance(int threadNum) {
        if (mThreadControl == null) {
            synchronized (ThreadControl.class) {
                if (mThreadControl == null) {
                    mThreadControl = new ThreadControl(threadNum);
                }
            }
        }
        return mThreadControl;
    }

    /**
     *
     * @param thread Thread to be executed in new thread
     */
    public void execute(Runnable thread) {
        // A local copy, so that a concurrent shutdown clearing the field between the null check
        // and the call cannot cause a `NullPointerException`.
        ExecutorService executorService = mExecutorService;
        if (executorService != null) {
            executorService.execute(thread);
        }
    }

    public void shutDownExecutorService() {
        logUtils.d("-----shutDownExecutorService--------");
        if (mExecutorService != null) {
            if (!mExecutorService.isShutdown()) {
                // `shutdown` lets queued tasks finish but accepts no new ones.
                mExecutorService.shutdown();
            }
        }
        mThreadControl = null;
        mExecutorService = null;
    }

}
