/*
 * Checks the SDK's login lifecycle against local signal and relay servers. Each test starts the
 * servers, inits the singleton call manager with their base URL, and registers an anonymous bus
 * subscriber that queues login and unbind events. The tests then call the manager. await takes the
 * next matching event from that queue while idling the Robolectric main looper, so work the SDK
 * posted there gets to run. Assertions then check the server's view of sessions and relay
 * bindings. tearDown logs out if needed and waits until the server holds no session before it
 * unregisters and stops, so no session carries over into the next test.
 */
package com.quadatec.videochatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.letv.lesignal.LeSignal;
import com.quadatec.videochatsdk.api.InitParams;
import com.quadatec.videochatsdk.api.LetvCallManager;
import com.quadatec.videochatsdk.api.event.CallLoginEvent;
import com.quadatec.videochatsdk.api.event.DevUnBindRespEvent;
import com.quadatec.videochatsdk.util.BusProvider;
import com.squareup.otto.Subscribe;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import localserver.CallRelay;
import localserver.LocalServers;
import localserver.SignalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Log in and out, device bind and unbind, through LetvCallManager against the local
 * servers started here on free loopback ports.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Filled from the bus callbacks and drained only by await, which polls it with a timeout.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    /**
     * Registered in setUp and unregistered in tearDown. Otto dispatches by parameter type, so only
     * these two event types ever reach the queue.
     */
    private final Object subscriber = new Object() {
        @Subscribe
        public void onLogin(CallLoginEvent e) {
            events.add(e);
        }

        @Subscribe
        public void onUnbind(DevUnBindRespEvent e) {
            events.add(e);
        }
    };
    private Context context;
    private LetvCallManager lcm;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the servers pick free ports, so baseUrl can only be read after start.
        LocalServers.start(0, 0);
        context = RuntimeEnvironment.getApplication();
        lcm = LetvCallManager.getInstance();
        // Registering before init and login means no login event can be posted before the
        // subscriber exists.
        BusProvider.getInstance().register(subscriber);
        InitParams p = new InitParams();
        p.url = LocalServers.baseUrl();
        // init returns 0 on success; any other value fails the test before its body runs.
        assertEquals(0, lcm.init(context, p));
    }

    @After
    public void tearDown() throws Exception {
        // Logs out only when logged in, since a second logout returns -3, as logoutEndsSession
        // expects.
        if (lcm.isLogin()) {
            lcm.logout();
        }
        // Stopping the servers while the session is still open could leave it visible to the next
        // test's setUp, so this waits first.
        waitFor(() -> LocalServers.signal().sessions().isEmpty());
        BusProvider.getInstance().unregister(subscriber);
        LocalServers.stop();
    }

    private void waitFor(BooleanSupplier cond) throws InterruptedException {
        TestPeer.waitFor(cond, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /**
     * Loops for up to 15 s. Each round idles the main looper, then waits up to 20 ms for an event.
     * Events of other types are taken and dropped, so awaiting DevUnBindRespEvent discards any
     * CallLoginEvent still queued.
     */
    private <T> T await(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object e = events.poll(20, TimeUnit.MILLISECONDS);
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Checks a successful login for user on both sides: the SDK reports SUCCESS and is logged in,
     * and the server holds exactly one session with that user and the manager's device id. That
     * session is returned for further checks.
     */
    private SignalServer.Session loginOk(String user) throws InterruptedException {
        CallLoginEvent e = await(CallLoginEvent.class);
        assertEquals(CallLoginEvent.LogInResult.SUCCESS, e.logInResult);
        assertEquals(user, e.user);
        assertTrue(lcm.isLogin());
        List<SignalServer.Session> sessions = LocalServers.signal().sessions();
        assertEquals(1, sessions.size());
        SignalServer.Session s = sessions.get(0);
        assertEquals(user, s.user);
        assertEquals(lcm.getDevid(context), s.devId);
        return s;
    }

    @Test
    public void loginRaisesLoginEvent() throws Exception {
        assertEquals(0, lcm.login("alice"));
        SignalServer.Session s = loginOk("alice");
        assertEquals("alice", lcm.getCurrentUser());
        // The child apps follow the app id that init set, not the placeholders.
        assertEquals(List.of(s.appId, s.appId + "_group"), s.childApps);
        // A login without a token leaves no relay binding for the user.
        assertTrue(LocalServers.signal().callRelay.bindings(s.appId, "alice").isEmpty());
    }

    @Test
    public void loginWithTokenBindsThenRaisesLoginEvent() throws Exception {
        assertEquals(0, lcm.login("bob", "tok-b", true));
        SignalServer.Session s = loginOk("bob");
        List<CallRelay.Binding> b = LocalServers.signal().callRelay.bindings(s.appId, "bob");
        assertEquals(1, b.size());
        assertEquals(s.devId, b.get(0).devId);
        assertEquals("tok-b", b.get(0).token);
        // The token may be bound, but it must never appear in any message captured by
        // Robolectric's ShadowLog.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("tok-b"));
        }
    }

    @Test
    public void loginWhileRetryingMovesToTheNewUrl() throws Exception {
        // A loopback socket with backlog 1 accepts a single connection and closes it, so the SDK's
        // first login attempt reaches it and fails.
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 15 s, so the test cannot hang if the SDK never connects.
            down.setSoTimeout(15000);
            InitParams p = new InitParams();
            p.url = "http://127.0.0.1:" + down.getLocalPort() + "/";
            lcm.init(context, p);
            assertEquals(0, lcm.login("alice"));
            down.accept().close(); // the login thread asked the first server and retries
            // Re-inits with the real server's URL while the first login is still retrying, then
            // logs in again; loginOk proves the session ends up on the new server.
            p.url = LocalServers.baseUrl();
            lcm.init(context, p);
            assertEquals(0, lcm.login("alice"));
        }
        loginOk("alice");
    }

    @Test
    public void imSyncBeforeLoginSendsNothing() throws Exception {
        // An IM sync request made before any login must not open a session on the server.
        LeSignal.getInstance().sendCMSyncReq("flag", 10, "conv-1", 0);
        assertFalse(lcm.isLogin());
        assertTrue(LocalServers.signal().sessions().isEmpty());
    }

    @Test
    public void logoutEndsSession() throws Exception {
        lcm.login("alice");
        loginOk("alice");
        assertEquals(0, lcm.logout());
        assertFalse(lcm.isLogin());
        waitFor(() -> LocalServers.signal().sessions().isEmpty());
        // With the session already gone, a second logout returns -3.
        assertEquals(-3, lcm.logout());
    }

    @Test
    public void devUnBindRaisesServerResult() throws Exception {
        lcm.login("carol", "tok-c", true);
        SignalServer.Session s = loginOk("carol");
        // With a wrong token the server answers UNBIND_TOKEN_INVALID. With the bound token it
        // answers UNBIND_CHECK_PASS, after which the binding is gone.
        lcm.sendDevUnBindReq("carol", s.devId, "other");
        assertEquals(DevUnBindRespEvent.DevUnBindResult.UNBIND_TOKEN_INVALID, await(DevUnBindRespEvent.class).result);
        lcm.sendDevUnBindReq("carol", s.devId, "tok-c");
        assertEquals(DevUnBindRespEvent.DevUnBindResult.UNBIND_CHECK_PASS, await(DevUnBindRespEvent.class).result);
        assertTrue(LocalServers.signal().callRelay.bindings(s.appId, "carol").isEmpty());
    }

    @Test
    public void emptyUserIdIsRejected() throws Exception {
        // Empty and null user ids both return -1, and no session reaches the server.
        assertEquals(-1, lcm.login(""));
        assertEquals(-1, lcm.login(null, "tok", true));
        assertFalse(lcm.isLogin());
        assertTrue(LocalServers.signal().sessions().isEmpty());
    }

    @Test
    public void setUserSetsCurrentUser() {
        // setUser changes the current user without logging in.
        lcm.setUser("dave");
        assertEquals("dave", lcm.getCurrentUser());
    }
}
