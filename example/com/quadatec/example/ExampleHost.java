/*
 * Drives one end of a call as a Robolectric test and stands in for the Android system around the
 * SDK. run() sets up the device, inits the SDK and logs in, then moves through the call with
 * until(). until() fails once a single shared deadline passes and otherwise calls turn() every 10
 * ms. turn() advances the main looper by the wall time since the last turn, starts each service
 * the SDK asked for, fires a due alarm and prints changed notifications. Bus handlers run on the
 * SDK's threads and only set the volatile flags and call id that run() polls.
 */
package com.quadatec.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.quadatec.stvpush.aidl.CtrlCallBack;
import com.quadatec.stvpush.aidl.CtrlService;
import com.quadatec.stvpush.serialize.DataPref;
import com.quadatec.stvpush.service.StvPushService;
import com.quadatec.stvpush.util.FileUtils;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.InitParams;
import com.quadatec.videochatsdk.api.LetvCallManager;
import com.quadatec.videochatsdk.api.event.CallLoginEvent;
import com.quadatec.videochatsdk.api.event.CallSignalStatus;
import com.quadatec.videochatsdk.api.event.CallStopEvent;
import com.quadatec.videochatsdk.api.event.DataChannelMessageEvent;
import com.quadatec.videochatsdk.api.event.PushMessageEvent;
import com.quadatec.videochatsdk.api.event.PushRegisterEvent;
import com.quadatec.videochatsdk.api.event.SignalTimeoutEvent;
import com.quadatec.videochatsdk.api.event.WebRTCConnectionEvent;
import com.quadatec.videochatsdk.util.BusProvider;
import com.squareup.otto.Subscribe;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * An app that uses the SDK, run under Robolectric (see README): it inits the SDK against the local
 * servers, logs in as -Dexample.user, calls -Dexample.peer or waits for a call and answers it,
 * sends a data-channel message once connected, hangs up after a while and prints each event and
 * the notifications it shows. Like other apps on the device it also takes push control commands
 * and forward messages (joinPushService).
 * As the app and the system it also runs the services the SDK starts, idles the main looper with
 * the clock running, and fires the alarms that are due.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The user and peer come from system properties; with no example.peer set, this host waits to
     * be called instead of calling.
     */
    private final String user = System.getProperty("example.user", "alice");
    private final String peer = System.getProperty("example.peer");
    private final Application app = RuntimeEnvironment.getApplication();
    private final LetvCallManager lcm = LetvCallManager.getInstance();
    /**
     * One controller per non-IntentService service class, created on its first start and reused,
     * so later intents reach the same instance; joinPushService takes the push service from here.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
    /**
     * Written by bus handlers on the SDK's threads and read by until() on the test thread, hence
     * volatile.
     */
    private volatile boolean loggedIn, registered, connected, stopped;
    /**
     * Call id of the last incoming request; it stays null until one arrives, and that ends the
     * wait for a call.
     */
    private volatile String incoming;
    /** the shown notifications as last printed, " id=title ..." */
    private String notices = "";
    /**
     * Wall time of the last turn; turn() idles the looper by the difference to now, so the Android
     * clock keeps pace with real time.
     */
    private long clock = System.currentTimeMillis();
    /**
     * Start ids passed to startCommand; pre-incremented, so the first one is 1.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // the device: network up, storage mounted, an id of its own (hosts share one machine, and
        // each run is a new device to the servers)
        SystemClock.setCurrentTimeMillis(clock);
        // An active, connected Ethernet network, so connectivity checks see the device online.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Long.toString(clock, 36) writes the start time in base 36, so a value of 36 would give
        // "10".
        DataPref.getInstance(app).setDeviceId("example-" + user + "-" + Long.toString(clock, 36));
        // the embedded push service reads its server address from this file
        FileUtils.writeIpAddress(app, System.getProperty("example.push", "127.0.0.1:20000"));

        // Registered before init and login so that their events are not missed; the bus finds the
        // handlers below by their @Subscribe annotation.
        BusProvider.getInstance().register(this);
        InitParams p = new InitParams();
        p.url = System.getProperty("example.url", "http://127.0.0.1:18080/");
        print("init -> " + lcm.init(app, p));
        print("login " + user + " -> " + lcm.login(user));
        // One deadline covers every wait of the run: example.timeout seconds, 300 by default,
        // which is 300000 ms from here.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("example.timeout", 300);
        // Both a successful login and a successful push registration are needed; a failed result
        // leaves its flag false, and the wait then runs to the deadline.
        until(() -> loggedIn && registered, end, "login and push registration");
        // Needs the push service to be running: services only holds it once a turn has started it,
        // so this call comes after the wait.
        joinPushService();

        Call call;
        // With a peer set this side calls; otherwise it answers the first incoming request.
        if (peer != null) {
            call = lcm.createCall(true);
            print("call " + peer + " -> " + call.startCall(peer));
        } else {
            print("waiting for a call");
            until(() -> incoming != null, end, "a call");
            call = lcm.getCallById(incoming);
            print("answer -> " + call.reply(true));
        }
        // stopped covers a refusal, a stop or a signal timeout, so a call that never connects ends
        // this wait early rather than at the deadline.
        until(() -> connected || stopped, end, "the call to connect");
        if (!connected) {
            fail(user + ": the call ended before it connected");
        }
        // The call can connect and stop within the same wait; then nothing is sent and no hang-up
        // is needed.
        if (!stopped) {
            call.sendMessage("hello from " + user);
            print("sent message");
            // The caller hangs up after 5 s and the answerer after 10 s, so when both connect at
            // about the same time the caller's hang-up comes first and the answerer sees the stop.
            long hangUp = System.currentTimeMillis() + (peer != null ? 5000 : 10000);
            until(() -> stopped || System.currentTimeMillis() > hangUp, end, "the hang-up");
            if (!stopped) {
                print("hang up -> " + call.stop());
            }
        }
        // Unregistering last keeps later bus events from reaching this instance.
        print("logout -> " + lcm.logout());
        BusProvider.getInstance().unregister(this);
    }

    /**
     * As another app on the device would: registers a control callback for server commands named
     * com.quadatec.example, and registers as forward app "example", which answers each forward-out
     * message with a forward-in "echo TEXT".
     */
    private void joinPushService() throws Exception {
        // Binds by calling onBind on the running instance directly; for a local binder,
        // asInterface gives back the service's own object.
        Service push = services.get(StvPushService.class).get();
        CtrlService.Stub.asInterface(push.onBind(new Intent(app, StvPushService.class)))
                .register("com.quadatec.example", new CtrlCallBack.Stub() {
                    @Override
                    public String handle(String cmd) {
                        print("control command: " + cmd);
                        // The returned text answers the command, e.g. "stop" gives "example did
                        // stop".
                        return "example did " + cmd;
                    }
                });
        // A broadcast matches only if all of its categories are in this filter, so one tagged with
        // another package's name does not reach this receiver.
        IntentFilter forward = new IntentFilter("com.quadatec.stvpush.ACTION_RECEIVE_FORWARD_OUT_MESSAGE");
        forward.addCategory(app.getPackageName());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The message arrives as UTF-8 bytes, and the echo goes back as a FORWARD_IN start
                // of the push service with module "echo".
                String text = new String(intent.getByteArrayExtra("value_message"), StandardCharsets.UTF_8);
                print("forward out: " + text);
                app.startService(toPush("FORWARD_IN").putExtra("module", "echo")
                        .putExtra("value_message", ("echo " + text).getBytes(StandardCharsets.UTF_8)));
            }
        }, forward);
        // Registers this package as forward app "example"; toPush adds the package and the service
        // id, and a later turn delivers the start.
        app.startService(toPush("FORWARD_REGISTER").putExtra("sdk_version", 1));
    }

    /**
     * Builds a start intent for the push service with the command appended to the EXTRA_VALUE_
     * prefix, plus this package and service id "example".
     */
    private Intent toPush(String command) {
        return new Intent(app, StvPushService.class)
                .putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_" + command)
                .putExtra("pkg", app.getPackageName()).putExtra("service_id", "example");
    }

    /**
     * Polls done until it is true, running one turn and sleeping 10 ms each round; once end has
     * passed, fail() throws an AssertionError, which ends the test.
     */
    private void until(BooleanSupplier done, long end, String what) throws Exception {
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(user + ": timed out waiting for " + what);
            }
            turn();
            Thread.sleep(10);
        }
    }

    /** One turn of the host: the clock runs on, started services run, due alarms fire. */
    private void turn() throws Exception {
        long now = System.currentTimeMillis();
        // Idles the main looper for the wall time since the last turn and runs what fell due in
        // that time; the first turn idles for the whole setup time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        // getNextStartedService takes each start request off the queue, so each is handled once; a
        // request whose service the package manager can't resolve is dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo r = app.getPackageManager().resolveService(i, 0);
            if (r != null) {
                startService(r.serviceInfo.name, i);
            }
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // At most one alarm fires per turn, and only once its trigger time is at or before
        // elapsedRealtime; later alarms wait for later turns.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next != null && next.triggerAtTime <= SystemClock.elapsedRealtime()) {
            alarms.fireAlarm(next);
        }
        // Runs what the services and the alarm just posted before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        printNotices();
    }

    /** Prints the shown notifications (id=title) when they change. */
    private void printNotices() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder shown = new StringBuilder();
        // Builds " id=title" for each active notification in the order the manager returns them,
        // e.g. " 1=Call 2=Message".
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            shown.append(' ').append(n.getId()).append('=')
                    .append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        // Prints only on a change; because notices starts empty, nothing prints until the first
        // notification shows, and " none" appears once the last one is gone.
        if (!shown.toString().equals(notices)) {
            notices = shown.toString();
            print("notifications:" + (notices.isEmpty() ? " none" : notices));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startService(String name, Intent i) throws ClassNotFoundException {
        // name comes from the resolved service info. An IntentService gets a fresh controller for
        // every intent, and handleIntent does its work synchronously on this thread. Any other
        // service is created once, with its first intent, and each later intent reaches the same
        // instance through startCommand with the next start id.
        Class cls = Class.forName(name);
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService(cls, i).create().handleIntent();
        } else {
            services.computeIfAbsent(cls, c -> Robolectric.buildService(cls, i).create())
                    .withIntent(i).startCommand(0, ++startId);
        }
    }

    private void print(String line) {
        System.out.println("[" + user + "] " + line);
    }

    // The SDK posts its events from its own threads: print and note them, the host's loop acts.

    @Subscribe
    public void onLogin(CallLoginEvent e) {
        // reason is printed only when the event carries one.
        print("login: " + e.logInResult + " user=" + e.user + (e.reason == null ? "" : " reason=" + e.reason));
        // A later failed login event clears the flag again.
        loggedIn = e.logInResult == CallLoginEvent.LogInResult.SUCCESS;
    }

    @Subscribe
    public void onPushRegister(PushRegisterEvent e) {
        // Prints the registration id the call manager holds at this moment.
        print("push registration: " + e.result + " regid=" + lcm.getPushRegisteId());
        registered = e.result == PushRegisterEvent.PushRegisterResult.SUCCESS;
    }

    @Subscribe
    public void onPushMessage(PushMessageEvent e) {
        print("push message: " + e.msg);
    }

    @Subscribe
    public void onCallSignal(CallSignalStatus e) {
        print("call: " + e.getType() + " id=" + e.callId + (e.caller == null ? "" : " caller=" + e.caller)
                + (e.callConnectStatus == null ? "" : " status=" + e.callConnectStatus)
                + (e.response == null ? "" : " response=" + e.response)
                + (e.callResponseError == null ? "" : " error=" + e.callResponseError));
        // A request records the call id to answer; a response other than ACCECPT means the peer
        // refused, so the call counts as stopped.
        if (e.getType() == CallSignalStatus.Type.CALL_REQUEST_EVENT) {
            incoming = e.callId;
        } else if (e.getType() == CallSignalStatus.Type.CALL_RESPONSE_EVENT
                && e.response != CallSignalStatus.CallResponse.ACCECPT) {
            stopped = true;
        }
    }

    @Subscribe
    public void onConnection(WebRTCConnectionEvent e) {
        print("connection: " + e.connectionState);
        // Set on every state change, so a later state other than CONNECTED clears it.
        connected = e.connectionState == WebRTCConnectionEvent.ConnectionState.CONNECTED;
    }

    @Subscribe
    public void onMessage(DataChannelMessageEvent e) {
        print("message: " + e.data);
    }

    @Subscribe
    public void onStop(CallStopEvent e) {
        print("call stopped: " + e.stopReason + " id=" + e.callId);
        // Ends any wait in run() that checks stopped, including the wait for the call to connect.
        stopped = true;
    }

    @Subscribe
    public void onTimeout(SignalTimeoutEvent e) {
        print("call timed out: id=" + e.callId);
        // A signal timeout counts as the end of the call too.
        stopped = true;
    }
}
