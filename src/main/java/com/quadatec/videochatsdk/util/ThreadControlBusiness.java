/*
 * The same lazily created fixed-pool singleton as `ThreadControl`, but with its own static
 * instance and pool, so tasks sent here never queue behind tasks in `ThreadControl`. Only the
 * first `getInstance` sets the thread count. `shutDownExecutorService` shuts the pool down and
 * clears the singleton, so a later `getInstance` builds a new pool, while `execute` on an old
 * reference silently drops its task.
 */
package com.quadatec.videochatsdk.util;

import com.letv.logutil.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadControlBusiness {

    private static LogUtils logUtils = LogUtils.getInstance("ThreadControlBusiness");

    /**
     * With one thread, tasks run one at a time in submission order.
     */
    private static int DEFAULE_THREAD_NUMBER = 1;

    private volatile ExecutorService mExecutorService;

    /**
     * Volatile so the double-checked locking in `getInstance` never hands out a partly built
     * instance.
     */
    private static volatile ThreadControlBusiness mThreadControl = null;

    private ThreadControlBusiness(int threadNum) {
        logUtils.d("-----ThreadControl--------");
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(threadNum);
        }
    }

    public static ThreadControlBusiness getInstance() {
        if (mThreadControl == null) {
            synchronized (ThreadControlBusiness.class) {
                if (mThreadControl == null) {
                    mThreadControl = new ThreadControlBusiness(DEFAULE_THREAD_NUMBER);
                }
            }
        }
        return mThreadControl;
    }

    /**
     * `threadNum` is ignored when an instance already exists.
     */
    public static ThreadControlBusiness getInstance(int threadNum) {
        if (mThreadControl == null) {
            synchronized (ThreadControlBusiness.class) {
                if (mThreadControl == null) {
                    mThreadControl = new ThreadControlBusiness(threadNum);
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
        // Copied to a local so a concurrent `shutDownExecutorService` cannot null it between the
        // check and the call.
        ExecutorService executorService = mExecutorService;
        if (executorService != null) {
            executorService.execute(thread);
        }
    }

    public void shutDownExecutorService() {
        logUtils.d("-----shutDownExecutorService--------");
        if (mExecutorService != null) {
            if (!mExecutorService.isShutdown()) {
                mExecutorService.shutdown();
            }
        }
        // Clearing the singleton makes the next `getInstance` create a new instance and pool.
        mThreadControl = null;
        mExecutorService = null;
    }

}
