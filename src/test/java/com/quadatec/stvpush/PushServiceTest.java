/*
 * Runs the embedded push service end to end against the local PushServer, with a fresh PushHost
 * built in setUp and closed in tearDown. Tests start and register through LetvPushManager calls
 * wrapped in host.call, inject commands by starting StvPushService with intents from service(),
 * and make the server send messages, notices, control commands and forwards. Assertions read both
 * sides: the server's registrations, message flags and counters, and on the device the bus events,
 * notifications, alarms, broadcasts and the SDK's PushMsg table. Time-driven paths such as
 * heartbeat, repush, sync and request timeouts are forced with host.fire or by idling the main
 * looper forward.
 */
package com.quadatec.stvpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.letv.android.lcm.LetvPushManager;
import com.letv.android.lcm.PushException;
import com.quadatec.stvpush.aidl.CtrlCallBack;
import com.quadatec.stvpush.aidl.CtrlService;
import com.quadatec.stvpush.db.ExternalDbHelper;
import com.quadatec.stvpush.manager.AppInfoManager;
import com.quadatec.stvpush.manager.ForwardAppManager;
import com.quadatec.stvpush.net.RequestIpTask;
import com.quadatec.stvpush.service.StvPushService;
import com.quadatec.stvpush.util.StorageUtils;

import localserver.LocalServers;
import localserver.PushServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The embedded push service against the local push server, through LetvPushManager, the
 * service's intents and server-sent messages.
 */
@RunWith(RobolectricTestRunner.class)
// the SDK's own clock (repush intervals, log names) follows the host's clock
@Config(instrumentedPackages = { "com.quadatec.stvpush.net", "com.quadatec.stvpush.manager",
        "com.quadatec.stvpush.db", "com.quadatec.stvpush.service", "com.quadatec.stvpush.util" })
public class PushServiceTest {

    // Prefix shared by the SDK's alarm actions, broadcast actions and command extras.
    private static final String PUSH = "com.quadatec.stvpush.";

    private PushHost host;
    private PushServer server;
    private LetvPushManager mgr;

    @Before
    public void setUp() throws Exception {
        // A new host per test resets the SDK's singletons and starts a new server.
        host = new PushHost();
        server = host.server;
        mgr = host.manager();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so the server, the database and the crash handler never
        // leak into the next test.
        host.close();
    }

    @Test
    public void serviceLogsInKeepsItsHeartbeatAndAnswersPings() {
        host.start();
        assertTrue(server.isConnected(host.devId()));
        // Firing the heartbeat makes the service send one type-0 packet; the heartbeat-timeout
        // alarm then disappearing shows the server's answer cancelled the wait.
        host.fire(PUSH + "ACTION_HEART_BEAT");
        host.until(() -> server.received(0) == 1 && host.alarms(PUSH + "ACTION_HEART_BEAT_TIMEOUT").isEmpty());
        assertFalse("next heartbeat planned", host.alarms(PUSH + "ACTION_HEART_BEAT").isEmpty());
        assertTrue(server.ping(host.devId()));
        // The server's ping is answered with a type-8 packet from the device.
        host.until(() -> server.received(8) == 1);
    }

    @Test
    public void callWhileNotConnectedGetsTheServiceError() throws Exception {
        // The server is stopped before init, so the service never connects and register fails with
        // code -4.
        server.stop();
        host.manager().init();
        PushException e = assertThrows(PushException.class, () -> host.call(mgr::register));
        assertEquals(-4, e.getCode());
    }

    @Test
    public void registersTheAppAndReportsItsState() throws Exception {
        host.start();
        assertEquals("NONE", host.call(mgr::getAppState));
        // the server checks PUSH_APP_KEY, so this also needs the key read as the key
        String regId = host.call(mgr::register);
        PushServer.Registration r = server.registrations.get(regId);
        assertEquals(host.appId, r.appId);
        assertEquals(host.devId(), r.devId);
        // The app's local record appears asynchronously, so it is awaited before getAppState is
        // expected to say NORMAL.
        host.until(() -> AppInfoManager.getAppByPkg(host.pkg) != null);
        assertEquals("NORMAL", host.call(mgr::getAppState));
    }

    @Test
    public void subscribesQueriesAndUnsubscribesTopics() throws Exception {
        String regId = host.startRegistered();
        assertTrue(host.call(() -> mgr.subscribe("news")));
        assertTrue(host.call(() -> mgr.subscribe("sport")));
        // The query returns a JSON array in subscription order.
        assertEquals("[\"news\",\"sport\"]", host.call(mgr::querySubscribe));
        assertTrue(host.call(() -> mgr.unsubscribe("news")));
        // After the unsubscribe, the server-side topic set holds only the remaining topic.
        assertEquals(new HashSet<String>(Arrays.asList("sport")), server.registrations.get(regId).topics);
        server.sendToTopic(host.appId, "sport", 2, "goal");
        host.until(() -> host.messages("goal") == 1);
    }

    @Test
    public void pausedAppGetsNoMessagesUntilResumed() throws Exception {
        String regId = host.startRegistered();
        assertTrue(host.call(mgr::pause));
        assertTrue(server.registrations.get(regId).paused);
        // The pause reaches the device asynchronously, so the state is polled; callState yields
        // null on a failing call and polling continues.
        host.until(() -> "PAUSE".equals(callState()));
        long id = server.sendMessage(regId, "held back");
        // One turn gives the link a chance to carry the message; the server keeps it undelivered
        // while the registration is paused.
        host.turn();
        assertFalse(server.messages.get(id).delivered);
        assertTrue(host.call(mgr::resume));
        // Resuming makes the held message arrive without being sent again.
        host.until(() -> host.messages("held back") == 1);
        assertEquals("NORMAL", host.call(mgr::getAppState));
    }

    @Test
    public void setsTheTimedPushWindow() throws Exception {
        String regId = host.startRegistered();
        host.call(() -> {
            // Start hour, start minute, end hour, end minute; the server keeps them as an array in
            // the same order.
            mgr.setTimePush(8, 0, 22, 30);
            return null;
        });
        assertArrayEquals(new int[] { 8, 0, 22, 30 }, server.registrations.get(regId).window);
    }

    @Test
    public void bindsAndUnbindsAUser() throws Exception {
        String regId = host.startRegistered();
        assertTrue(host.call(() -> mgr.bindUser("user-7")));
        assertEquals("user-7", server.registrations.get(regId).user);
        server.sendToUser(host.appId, "user-7", 2, "for you");
        host.until(() -> host.messages("for you") == 1);
        assertTrue(host.call(mgr::unbindUser));
        // Unbinding clears the server's user field to null.
        assertNull(server.registrations.get(regId).user);
    }

    @Test
    public void messageIsAckedDeliveredToTheAppAndCounted() throws Exception {
        String regId = host.startRegistered();
        long id = server.sendMessage(regId, "hello");
        host.until(() -> host.messages("hello") == 1);
        // Delivery alone is not enough: the server must also see the ack and count exactly one
        // handling by the app.
        host.until(() -> server.messages.get(id).acked && server.messages.get(id).counts.get() == 1);
        // the SDK's own push messages become its call events
        server.sendMessage(regId, "KICKOFF&dev-2");
        host.until(() -> host.hasInner(7, "dev-2"));
    }

    @Test
    public void unrepliedMessageIsPushedAgainUntilTheAppReplies() throws Exception {
        String regId = host.startRegistered();
        // With the app service withheld, pushes pile up in host.held and the app never replies.
        host.runAppService = false;
        long id = server.sendMessage(regId, "again");
        host.until(() -> host.held.size() == 1);
        // The repush alarm sends the unreplied message again, giving a second held intent.
        host.fire(PUSH + "ACTION_REPUSH");
        host.until(() -> host.held.size() == 2);
        assertEquals(0, server.messages.get(id).counts.get());
        host.runAppService = true;
        // Once both held intents run, each handling is counted, which gives 2.
        host.until(() -> server.messages.get(id).counts.get() == 2);
        // After the app replies, no repush alarm remains scheduled.
        assertTrue(host.alarms(PUSH + "ACTION_REPUSH").isEmpty());
    }

    @Test
    public void noticeIsShownAndItsClickOpensTheTargetAndIsReported() throws Exception {
        String regId = host.startRegistered();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/offer"));
        Intent show = new Intent("com.example.SHOW_OFFER");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Both target intents must resolve to an activity for the notices' clicks to open them.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(show, browser);
        // notices without a web icon take the app's launcher icon, here an adaptive one
        shadowOf(host.app.getPackageManager()).setApplicationIcon(host.pkg,
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));

        // Action 2 opens web_uri; each notice's notification id is its message id cast to int.
        long id = server.sendNotice(regId, "{\"title\":\"Offer\",\"desc\":\"today\",\"action\":2,"
                + "\"web_uri\":\"http://example.com/offer\"}");
        long id2 = server.sendNotice(regId, "{\"title\":\"Offer 2\",\"action\":1,\"intent_uri\":\""
                + show.toUri(Intent.URI_INTENT_SCHEME) + "\"}");
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.until(() -> shadowOf(nm).getNotification((int) id) != null
                && shadowOf(nm).getNotification((int) id2) != null);
        Notification n = shadowOf(nm).getNotification((int) id);
        assertEquals("Offer", n.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent runs the click path: the server marks the message clicked and
        // an activity is started for the web URI.
        n.contentIntent.send();
        host.until(() -> server.messages.get(id).clicked);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Uri.parse("http://example.com/offer"), opened.getData());
        // action 1 opens the intent its URI names
        shadowOf(nm).getNotification((int) id2).contentIntent.send();
        host.until(() -> server.messages.get(id2).clicked);
        assertEquals("com.example.SHOW_OFFER", shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void uploadLogCommandUploadsTheDaysLog() throws Exception {
        host.startRegistered();
        // The log file's name is used as the date, so a log must already exist once the app is
        // registered.
        String day = new File(StorageUtils.getLogDir()).list()[0];
        int seq = server.sendCtrl(host.devId(), host.pkg, "{\"name\":\"upload_log\",\"date\":\"" + day + "\"}");
        // A status of 0 means the upload succeeded; the bytes are stored under the device id and
        // the date.
        JSONObject reply = server.awaitCtrlReply(seq, 10000);
        assertEquals(0, reply.getInt("status"));
        byte[] log = server.uploads.get(host.devId() + "/" + day);
        assertTrue(new String(log).contains("Receive INIT"));

        // A date with no log yields the "upload file not exist" result.
        seq = server.sendCtrl(host.devId(), host.pkg, "{\"name\":\"upload_log\",\"date\":\"20000101\"}");
        assertEquals("upload file not exist", server.awaitCtrlReply(seq, 10000).getString("result"));
    }

    @Test
    public void crashIsWrittenToTheCrashFolder() {
        host.start();
        // Calling the default handler directly on the test thread simulates an uncaught crash
        // without ending the thread; the host restores the earlier handler on close.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        File[] crashes = new File(StorageUtils.getCrashDir()).listFiles();
        assertEquals(1, crashes.length);
        assertTrue(new String(readAll(crashes[0])).contains("IllegalStateException: boom"));
    }

    @Test
    public void rmMsgAndRmNoticeDeleteTheStoredMessagesTheyName() throws Exception {
        String regId = host.startRegistered();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        long notice = server.sendNotice(regId, "{\"title\":\"Gone soon\"}");
        host.until(() -> shadowOf(nm).getNotification((int) notice) != null);
        long kept = server.sendMessage(regId, "kept");
        host.until(() -> host.messages("kept") == 1);
        long removed = server.sendMessage(regId, "removed");
        // Three stored rows are expected: the notice and both messages.
        host.until(() -> host.messages("removed") == 1 && storedMessages().size() == 3);

        // The ids to remove travel as a string in msgs.
        int seq = server.sendCtrl(host.devId(), host.pkg, "{\"name\":\"rm_notice\",\"msgs\":\"" + notice + "\"}");
        assertEquals(0, server.awaitCtrlReply(seq, 10000).getInt("status"));
        seq = server.sendCtrl(host.devId(), host.pkg,
                "{\"name\":\"rm_msg\",\"rm_type\":1,\"pkg\":\"" + host.pkg + "\",\"msgs\":\"" + removed + "\"}");
        assertEquals(0, server.awaitCtrlReply(seq, 10000).getInt("status"));

        host.until(() -> storedMessages().equals(Arrays.asList(kept)));
        // Removing the notice also cancels its notification.
        assertNull(shadowOf(nm).getNotification((int) notice));
    }

    @Test
    public void otherServicesCommandsReachTheirCtrlCallBack() throws Exception {
        host.start();
        // The binder comes straight from the started service instance, so host.push must already
        // exist, which host.start() ensures.
        IBinder binder = host.push.get().onBind(new Intent(host.app, StvPushService.class));
        CtrlService ctrl = CtrlService.Stub.asInterface(binder);
        assertEquals(0, ctrl.register("com.example.tuner", new CtrlCallBack.Stub() {
            @Override
            public String handle(String cmd) {
                return "done " + cmd;
            }
        }));
        // A command addressed to another package is handed to that package's registered callback,
        // and its return value becomes the reply's result.
        int seq = server.sendCtrl(host.devId(), "com.example.tuner", "rescan");
        JSONObject reply = server.awaitCtrlReply(seq, 10000);
        assertEquals("done rescan", reply.getString("result"));
        assertEquals(0, reply.getInt("status"));

        ctrl.unregister("com.example.tuner");
        seq = server.sendCtrl(host.devId(), "com.example.tuner", "rescan");
        // Once the callback is unregistered the same command gets status 1.
        assertEquals(1, server.awaitCtrlReply(seq, 10000).getInt("status"));
    }

    @Test
    public void forwardAppSendsAndReceives() throws Exception {
        // a database file left by a first launch that ended before its tables were made
        assertTrue(new File(StorageUtils.getDbDir(), "Push.db").createNewFile());
        host.start();
        host.app.startService(service("EXTRA_VALUE_FORWARD_REGISTER").putExtra("service_id", "tvctl")
                .putExtra("sdk_version", 1));
        host.until(() -> ForwardAppManager.getEntityByPkg(host.pkg) != null);
        // Starting from an empty file, the database is still created and brought to version 5.
        assertEquals(5, ExternalDbHelper.getDatabase().getVersion());

        host.app.startService(service("EXTRA_VALUE_FORWARD_IN").putExtra("service_id", "tvctl")
                .putExtra("module", "keys").putExtra("value_message", new byte[] { 1, 2, 3 }));
        host.until(() -> server.forwards.size() == 1);
        PushServer.Forward in = server.forwards.get(0);
        assertEquals("tvctl/keys", in.service + "/" + in.module);
        assertArrayEquals(new byte[] { 1, 2, 3 }, in.body);

        List<Intent> out = host.listen(PUSH + "ACTION_RECEIVE_FORWARD_OUT_MESSAGE", host.pkg);
        // A forward from the server for service id tvctl_9 arrives as a broadcast to this package.
        assertTrue(server.sendForward(host.devId(), "tvctl_9", "keys", new byte[] { 4, 5 }));
        host.until(() -> out.size() == 1);
        assertArrayEquals(new byte[] { 4, 5 }, out.get(0).getByteArrayExtra("value_message"));
    }

    @Test
    public void unregisterAndPackageRemovalDropTheRegistration() throws Exception {
        String regId = host.startRegistered();
        server.addApp("other_app", "other_key", "com.example.other");
        // The second app registers through a raw command intent carrying its own package, id and
        // key.
        host.app.startService(service("EXTRA_VALUE_REGISTER").putExtra("pkg", "com.example.other")
                .putExtra("app_id", "other_app").putExtra("app_key", "other_key"));
        host.until(() -> AppInfoManager.getAppByPkg("com.example.other") != null);
        assertNotNull(server.findRegistration(host.devId(), "other_app"));

        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other"));
        // EXTRA_REPLACING false marks a real removal rather than an update.
        removed.putExtra(Intent.EXTRA_REPLACING, false);
        host.app.sendBroadcast(removed);
        host.until(() -> server.findRegistration(host.devId(), "other_app") == null);

        // The receiver is registered before the command, so the reply broadcast cannot be missed.
        List<Intent> replies = host.listen(PUSH + "ACTION_RECEIVE_PUSH_COMMAND", host.pkg);
        host.app.startService(service("EXTRA_VALUE_UNREGISTER").putExtra("app_id", host.appId)
                .putExtra("app_key", host.appKey));
        host.until(() -> replies.size() == 1);
        // The default of -9 tells a missing result extra apart from a result of 0.
        assertEquals(0, replies.get(0).getIntExtra("value_result", -9));
        assertNull(server.registrations.get(regId));

        // the package running the push service is removed: push starts again within seconds
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + host.pkg))
                .putExtra(Intent.EXTRA_REPLACING, false));
        host.until(() -> !host.alarms(PUSH + "ACTION_REINIT").isEmpty());
        // Delay is trigger time minus now: a trigger at 12000 ms seen at 10000 ms gives 2000,
        // inside the bound.
        long delay = host.alarms(PUSH + "ACTION_REINIT").get(0).triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue("re-init after " + delay + " ms", delay >= 0 && delay < 3000);
    }

    @Test
    public void unansweredRequestGetsTheServiceTimeout() throws Exception {
        host.startRegistered();
        // With no reply from the server, the bind call can only end by the SDK's own timeout.
        server.ignored.add(31); // bind user
        // A bare thread is used instead of host.call, because the test must move the shadowed
        // clock while the call waits.
        FutureTask<Boolean> bind = new FutureTask<Boolean>(() -> mgr.bindUser("user-7"));
        new Thread(bind, "sdk-caller").start();
        host.until(() -> server.received(31) == 1);
        // Idling 30 seconds of shadowed time expires the pending request, which then fails with
        // code -2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.until(bind::isDone);
        ExecutionException e = assertThrows(ExecutionException.class, bind::get);
        assertEquals(-2, ((PushException) e.getCause()).getCode());
    }

    @Test
    public void lookupThatNeverAnswersFailsAndIsAskedAgainLater() throws Exception {
        host.start();
        // The socket accepts connections but never reads or answers, so the lookup hangs until it
        // fails, after which a retry alarm is scheduled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(RequestIpTask.PROP_LOOKUP_URL, "http://127.0.0.1:" + silent.getLocalPort() + "/");
            host.app.startService(service("EXTRA_VALUE_REQ_IP"));
            host.until(() -> !host.alarms(PUSH + "ACTION_REQ_IP").isEmpty());
        } finally {
            // Cleared so later tests use the lookup address they set or none.
            System.clearProperty(RequestIpTask.PROP_LOOKUP_URL);
        }
    }

    @Test
    public void lostSyncReplyTimesOutAndTheServiceSyncsAgain() {
        // The first sync, type 50, goes unanswered; firing its timeout makes the service sync a
        // second time.
        server.ignored.add(50);
        host.start();
        host.until(() -> server.received(50) == 1);
        host.fire(PUSH + "ACTION_SYNC_TIMEOUT");
        host.until(() -> server.received(50) == 2);
    }

    @Test
    public void droppedConnectionCancelsThePendingInitTimeout() {
        // With the login packet, type 1, unanswered, the receive-timeout alarm stays pending until
        // the connection drops.
        server.ignored.add(1);
        host.manager().init();
        host.until(() -> server.received(1) == 1 && !host.alarms(PUSH + "ACTION_RECEIVE_TIMEOUT").isEmpty());
        server.closeConnections();
        host.until(() -> host.alarms(PUSH + "ACTION_RECEIVE_TIMEOUT").isEmpty());
    }

    @Test
    public void droppedLinkReconnectsThroughTheAddressLookup() throws Exception {
        LocalServers.start(0, 0);
        // The lookup server answers with this push server's address, so the reconnect can find it.
        LocalServers.http().api.push = server;
        System.setProperty(RequestIpTask.PROP_LOOKUP_URL, LocalServers.baseUrl() + "api/v1/server");
        try {
            String regId = host.startRegistered();
            server.closeConnections();
            // the dropped address is gone: the next connect asks the lookup
            host.fire(PUSH + "ACTION_RECONNECT");
            // A second type-1 packet shows the service logged in again after the drop.
            host.until(() -> server.received(1) == 2 && server.isConnected(host.devId()));
            server.sendMessage(regId, "after the drop");
            host.until(() -> host.messages("after the drop") == 1);
        } finally {
            System.clearProperty(RequestIpTask.PROP_LOOKUP_URL);
            LocalServers.stop();
        }
    }

    // Returns null on any failing call, so until() keeps polling.
    private String callState() {
        try {
            return host.call(mgr::getAppState);
        } catch (Exception e) {
            return null;
        }
    }

    /** an intent an app's SDK sends to the push service */
    private Intent service(String command) {
        // The command travels as the full action name in extra_push, with this app's package as
        // the sender.
        return new Intent(host.app, StvPushService.class).putExtra("extra_push", PUSH + command)
                .putExtra("pkg", host.pkg);
    }

    private static byte[] readAll(File f) {
        try {
            return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            // An unreadable crash file fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }

    private List<Long> storedMessages() {
        List<Long> ids = new ArrayList<Long>();
        // Reads the SDK's PushMsg table directly, ids in ascending order, so the result compares
        // as a list.
        Cursor c = ExternalDbHelper.getDatabase().rawQuery("select msg_id from PushMsg order by msg_id", null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }
}
