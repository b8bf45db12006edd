/*
 * Starts a service with an id extra and holds a partial wake lock under that id until
 * completeWakefulIntent releases it or 60 s pass. Ids and locks live in a static map, and the
 * map's monitor also guards the id counter.
 */
package com.letv.android.lcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * A receiver that starts a service while holding a partial wake lock. The lock is held until the
 * service calls completeWakefulIntent with the intent it was given (or for 60 s at most).
 */
public abstract class LetvPushWakefulReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.letv.android.lcm.wakelockid";

    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks =
            new SparseArray<PowerManager.WakeLock>();

    private static int mNextId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (sActiveWakeLocks) {
            // Ids run upward from 1 and wrap back to 1 after Integer.MAX_VALUE, so 0 stays free to
            // mean "no id".
            int id = mNextId;
            mNextId++;
            if (mNextId <= 0) {
                mNextId = 1;
            }

            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp = context.startService(intent);
            // When the service can't be found, no lock is taken, yet the intent still carries its
            // id.
            if (comp == null) {
                return null;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "lcm:wake:" + comp.flattenToShortString());
            // The lock is not reference counted, so the single release in completeWakefulIntent
            // frees it.
            wl.setReferenceCounted(false);
            wl.acquire(60 * 1000);
            sActiveWakeLocks.put(id, wl);
            return comp;
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        final int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        // Intents that were not started here carry no id and give false.
        if (id == 0) {
            return false;
        }
        synchronized (sActiveWakeLocks) {
            PowerManager.WakeLock wl = sActiveWakeLocks.get(id);
            if (wl != null) {
                wl.release();
                sActiveWakeLocks.remove(id);
            }
            // True whenever an id was present, even if its lock had already been released or had
            // timed out.
            return true;
        }
    }
}
