/*
 * Runs submitted tasks, such as MessageSender, on one worker thread with an unbounded queue, so
 * they execute one at a time in submission order.
 */
package com.quadatec.stvpush.net;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SenderExecutor {

	private static final int MAX_SIZE = 1;
	private static final int CORE_SIZE = 1;
	private static final long KEEP_TIME = 3;//seconds

	private static SenderExecutor sInstance = new SenderExecutor();
	/**
	 * Core and max are both 1, and core threads do not time out by default, so KEEP_TIME has no
	 * effect and the single worker stays alive.
	 */
	private ThreadPoolExecutor pool = new ThreadPoolExecutor(CORE_SIZE,
			MAX_SIZE, KEEP_TIME, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	private SenderExecutor() {

	}

	public static SenderExecutor getInstance() {
		return sInstance;
	}

	public void execute(Runnable runnable) {
		pool.execute(runnable);
	}

}
