/*
 * Holds one process-wide event bus built with ThreadEnforcer.ANY, so the push thread, the intent
 * service and the receivers can all post to it. post logs and swallows any exception instead of
 * letting it reach the caller.
 */
package com.quadatec.videochatsdk.util;

import com.letv.logutil.LogUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusProvider {
	private static final Bus BUS = new Bus(ThreadEnforcer.ANY);
    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "BusProvider");
	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}

	public static void post(Object object) {
		try {
			getInstance().post(object);
		} catch (Exception e) {
			logUtils.e(e);
		}
	}
}
