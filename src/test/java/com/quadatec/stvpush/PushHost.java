package com.quadatec.stvpush;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.letv.android.lcm.LetvPushManager;
import com.quadatec.stvpush.db.ExternalDbHelper;
import com.quadatec.stvpush.net.HeartbeatHelper;
import com.quadatec.stvpush.net.SenderExecutor;
import com.quadatec.stvpush.service.StvPushService;
import com.quadatec.stvpush.socket.ConnectionState;
import com.quadatec.stvpush.util.FileUtils;
import com.quadatec.stvpush.util.S3Uploader;
import com.quadatec.stvpush.util.SystemUtils;
import com.quadatec.videochatsdk.api.event.PushInnerEvent;
import com.quadatec.videochatsdk.api.event.PushMessageEvent;
import com.quadatec.videochatsdk.push.LetvPushIntentService;
import com.quadatec.videochatsdk.util.BusProvider;
import com.squareup.otto.Subscribe;

import localserver.PushServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the host of the push SDK: the system (network, storage, alarms) and the
 * app, which runs the services the SDK starts and idles the main looper; plus the local push
 * server that the address file points at.
 */
public class PushHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final String pkg = app.getPackageName();
    /**
     * The address file is written from getPort() after start(), so the port is read back rather
     * than taken from this argument.
     */
    public final PushServer server = new PushServer(0);
    public final String appId;
    public final String appKey;
    /** events the SDK posts on its bus */
    public final List<Object> events = new CopyOnWriteArrayList<Object>();
    /** starts of the app's LetvPushIntentService that the host has not run */
    public final List<Intent> held = new ArrayList<Intent>();
    /** false: the app does not run its push intent service (it never replies) */
    public boolean runAppService = true;
    /**
     * Built by turn() on the first start of StvPushService and reused for later starts, so the
     * service is created once per host; it stays null until then, which close() checks.
     */
    public ServiceController<StvPushService> push;
    /**
     * Incremented before each startCommand, so the first start gets id 1 and every later start a
     * new id.
     */
    private int startId;
    /**
     * Captured before the SDK runs, so close() can put it back and a crash handler installed
     * during one test does not outlive its host.
     */
    private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

    public PushHost() throws Exception {
        // Must run before any SDK call of this host, otherwise singletons built by the previous
        // test's host would be reused.
        clearSdkState();
        // Aligns the shadowed wall clock with the real one, so times the SDK derives from it look
        // current.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected ethernet network is reported as active, so the SDK sees the network as up
        // from the start.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // The permission is granted before the device id is set, so reading the id through
        // TelephonyManager is allowed.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000017");
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        appId = info.metaData.getString("PUSH_APP_ID");
        appKey = info.metaData.getString("PUSH_APP_KEY");
        // The app is added before start() so the server already knows its id, key and package when
        // the service logs in.
        server.addApp(appId, appKey, pkg);
        server.start();
        // Written only after start(), because only then is the port known.
        FileUtils.writeIpAddress(app, "127.0.0.1:" + server.getPort());
        // Points uploads at the local server through the property that S3Uploader.PROP_UPLOAD_URL
        // names, so the log-upload test can read the bytes from server.uploads.
        System.setProperty(S3Uploader.PROP_UPLOAD_URL, server.getUploadUrl());
        // Registration makes Otto call onInner and onMessage for every matching post; close()
        // unregisters it.
        BusProvider.getInstance().register(this);
    }

    @Subscribe
    public void onInner(PushInnerEvent e) {
        // Posts may come from threads other than the test thread, which is why events is a
        // copy-on-write list that can be iterated while it grows.
        events.add(e);
    }

    @Subscribe
    public void onMessage(PushMessageEvent e) {
        events.add(e);
    }

    public LetvPushManager manager() {
        return LetvPushManager.getInstance(app);
    }

    /** the app initialises push; returns once the service is logged in to the server */
    public void start() {
        manager().init();
        // until() fails the test if the type-3 login message has not been posted within 20
        // seconds.
        until(() -> hasInner(3, "Push server started!"));
    }

    /** start and register the app; returns its regid */
    public String startRegistered() throws Exception {
        start();
        String regId = call(() -> manager().register());
        // getAppState is polled through callQuietly, so a call that throws counts as "not NORMAL
        // yet" instead of ending the test.
        until(() -> "NORMAL".equals(callQuietly(() -> manager().getAppState())));
        return regId;
    }

    public String devId() {
        return SystemUtils.getDeviceId(app);
    }

    /** one turn of the host loop: main looper, then the services the SDK started */
    public void turn() {
        // The first idle runs work posted to the main thread, which may start services that the
        // loop below then picks up.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains Robolectric's queue of started-service intents; an intent without a component
        // yields an empty class name and is dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String cls = null == i.getComponent() ? "" : i.getComponent().getClassName();
            if (StvPushService.class.getName().equals(cls)) {
                if (null == push) {
                    push = Robolectric.buildService(StvPushService.class, i).create();
                }
                // Every start goes to the same controller, with flags 0 and a fresh start id.
                push.withIntent(i).startCommand(0, ++startId);
            } else if (LetvPushIntentService.class.getName().equals(cls)) {
                // App intents are queued rather than run at once, so a test can withhold the app's
                // replies by clearing runAppService.
                held.add(i);
            }
        }
        // Held intents run in arrival order, each in a newly built LetvPushIntentService; while
        // runAppService is false they stay queued for later turns.
        while (runAppService && !held.isEmpty()) {
            Robolectric.buildIntentService(LetvPushIntentService.class, held.remove(0)).create().handleIntent();
        }
        // A second idle delivers whatever the services just run have posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void until(BooleanSupplier condition) {
        // The limit is 20 seconds of wall time, not of the shadowed clock, so idling the looper
        // forward does not shorten it.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the first turn, so a condition that already holds
        // returns without turning at all.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("host: condition not reached in 20 s");
            }
            turn();
            try {
                // The short sleep gives background threads such as sockets and the sdk-caller
                // thread time to progress between turns.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** runs an SDK call on a caller thread (the SDK refuses the main thread) while the host turns */
    public <T> T call(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        new Thread(task, "sdk-caller").start();
        // The test thread keeps turning while the caller thread blocks, so the service can receive
        // the request and deliver the reply that unblocks the call.
        until(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // The cause is rethrown unwrapped, so tests can use assertThrows with PushException
            // directly.
            throw (Exception) e.getCause();
        }
    }

    private <T> T callQuietly(Callable<T> job) {
        try {
            return call(job);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Searches every event since the host was built, because events is never cleared; both the
     * type and the exact message must match.
     */
    public boolean hasInner(int type, String msg) {
        for (Object e : events) {
            if (e instanceof PushInnerEvent && ((PushInnerEvent) e).type == type
                    && msg.equals(((PushInnerEvent) e).msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a count rather than a flag, so a duplicate delivery of the same text shows up as 2.
     */
    public int messages(String msg) {
        int n = 0;
        for (Object e : events) {
            if (e instanceof PushMessageEvent && msg.equals(((PushMessageEvent) e).msg)) {
                n++;
            }
        }
        return n;
    }

    /** intents of the broadcasts with this action and category from now on */
    public List<Intent> listen(String action, String category) {
        // Only broadcasts sent after this call are collected; the receiver adds to the list when
        // the main looper runs during turn().
        final List<Intent> got = new CopyOnWriteArrayList<Intent>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    public List<ShadowAlarmManager.ScheduledAlarm> alarms(String action) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped; the others match on the action of the
            // intent their PendingIntent saved.
            if (null != a.operation && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                found.add(a);
            }
        }
        return found;
    }

    /** lets the clock run to the alarms with this action and fires them */
    public void fire(String action) {
        // First waits for the alarm to be scheduled, since the SDK may set it only after earlier
        // work completes.
        until(() -> !alarms(action).isEmpty());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms(action)) {
            // With a trigger time of 30000 ms and elapsedRealtime at 5000, the looper idles 25000
            // ms, moving the shadowed clock to the trigger before the alarm is fired; overdue
            // alarms fire at once.
            long wait = a.triggerAtTime - SystemClock.elapsedRealtime();
            if (wait > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
            }
            alarmManager().fireAlarm(a);
        }
        // The fired PendingIntent typically starts the push service, which only runs when turn()
        // drains the started services.
        turn();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    public void close() throws Exception {
        BusProvider.getInstance().unregister(this);
        if (null != push) {
            push.destroy();
        }
        // let the service's sender close its socket before the next host starts
        CountDownLatch drained = new CountDownLatch(1);
        // The latch task is queued behind the sender's pending work, so it counts down only after
        // that work runs; await gives up after 5 seconds.
        SenderExecutor.getInstance().execute(drained::countDown);
        drained.await(5, TimeUnit.SECONDS);
        server.stop();
        // Closing the database lets the next host, whose ExternalDbHelper fields are reset to
        // null, open it anew.
        ExternalDbHelper.getDatabase().close();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /** the SDK keeps process-wide singletons; a new host is a new process */
    private static void clearSdkState() throws Exception {
        // Each named static field is set to null by reflection; a wrong class or field name throws
        // and fails the PushHost constructor.
        clear("com.letv.android.lcm.LetvPushManager", "sInstance");
        clear("com.quadatec.stvpush.PushApplication", "sInstance");
        clear("com.quadatec.stvpush.serialize.DataPref", "sInstance");
        clear("com.quadatec.stvpush.db.AsyncDbOpertor", "sInstance");
        clear("com.quadatec.stvpush.db.ExternalDbHelper", "sInstance", "database", "dbFile");
        clear("com.quadatec.stvpush.util.StorageUtils", "sAppDir", "sLogDir", "sCrashDir", "sDbDir");
        clear("com.quadatec.stvpush.manager.AppInfoManager", "sApps");
        clear("com.quadatec.stvpush.manager.ForwardAppManager", "sApps");
        clear("com.quadatec.stvpush.manager.ConnectDelay", "sInstance");
        clear("com.quadatec.stvpush.util.S3Uploader", "sInstance");
        // HeartbeatHelper.hbHelper is replaced with a new instance built through its private
        // constructor rather than set to null.
        Constructor<HeartbeatHelper> hb = HeartbeatHelper.class.getDeclaredConstructor();
        hb.setAccessible(true);
        HeartbeatHelper.hbHelper = hb.newInstance();
        SystemUtils.refreshPushComponent();
        // The connection state starts as unconnected, as in a fresh process.
        ConnectionState.setState(ConnectionState.STATE_UNCONNECT);
    }

    private static void clear(String className, String... fields) throws Exception {
        for (String name : fields) {
            Field f = Class.forName(className).getDeclaredField(name);
            f.setAccessible(true);
            // Passing null as the target works because these are static fields.
            f.set(null, null);
        }
    }
}
