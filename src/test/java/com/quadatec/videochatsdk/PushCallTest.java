/*
 * Exercises the embedded push path end to end. A PushHost runs the push service in-process. The
 * SDK logs in as alice, registers for push, and is then logged out, so a 1:1 call or a group
 * invitation can reach alice only through a push message. The host's turn method replaces the
 * SDK's idle action, so every wait in TestPeer and Sdk drives the host. Group tests borrow
 * GroupCallTest's listener, invitation list and member helpers. tearDown closes whatever each test
 * created.
 */
package com.quadatec.videochatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.letv.lesignal.LeProtoSignal;
import com.quadatec.stvpush.PushHost;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.VideoScale;
import com.quadatec.videochatsdk.api.event.CallSignalStatus;
import com.quadatec.videochatsdk.api.event.PushInnerEvent;
import com.quadatec.videochatsdk.api.event.WebRTCConnectionEvent;
import com.quadatec.videochatsdk.groupchat.api.LeGroupCallManager;
import com.quadatec.videochatsdk.groupchat.room.Room;
import com.quadatec.videochatsdk.manager.LeVideoChatPushManager;
import com.quadatec.videochatsdk.push.PushRegisterManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import localserver.LocalServers;
import localserver.PushServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A call to a user with no signalling session reaches the SDK through the embedded
 * push service ("VIDEOCALL&" message), which logs in and handles the call as if it had come over
 * signalling. A group invitation reaches it the same way ("GROUPCALL&" message).
 */
@RunWith(RobolectricTestRunner.class)
public class PushCallTest {
    /**
     * Created only by some tests, so tearDown checks each of these for null before closing it.
     */
    private PushHost host;
    private TestPeer.Sdk sdk;
    private TestPeer bob;
    /** Records the SDK's group-call listener and holds the other group members. */
    private final GroupCallTest group = new GroupCallTest();

    @After
    public void tearDown() throws Exception {
        // Peers and group members go first, then the SDK, which logs out and stops LocalServers,
        // and the push host last.
        if (bob != null) {
            bob.logout();
        }
        for (GroupTestMember m : group.members) {
            m.close();
        }
        if (sdk != null) {
            sdk.stop();
        }
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void groupInvitationToLoggedOutUserWakesItByPushAndItJoins() throws Exception {
        startLoggedOut();
        LeGroupCallManager gcm = LeGroupCallManager.getInstance();
        gcm.setGroupCallListener(group.listener);
        // Every publisher gets the same rectangle; only stream events are asserted, not layout.
        gcm.setDisplayAlgorithm(publisher -> new VideoScale(0, 0, 50, 50));
        // Members are created in the SDK's app, so their invitations address alice's app.
        group.appId = sdk.appId;
        GroupTestMember carol = group.member("carol");
        GroupTestMember dave = group.member("dave");
        // carol invites alice and dave; alice has no signalling session at this point.
        carol.groupCall("alice", "dave");
        // alice stays invited while the server wakes her device with a push message
        assertEquals(LeProtoSignal.GroupCallResult.JOIN_ROOM_OK.get(),
                carol.await(LeProtoSignal.GroupCallResponse.class, r -> true).UIdMemberResults[0].Result);
        // dave joins, so the room already has two members when alice arrives.
        dave.accept(dave.echo());
        // The invitation appears only after the push message has logged alice in; the
        // PushInnerEvent check shows it arrived by push.
        host.until(() -> !group.invitations.isEmpty());
        assertTrue(host.events.stream().anyMatch(e -> e instanceof PushInnerEvent && ((PushInnerEvent) e).type == PushInnerEvent.TYPE_PUSH_GROUP_CALL));
        Room room = group.invitations.get(0);
        // Joining returns 0. The awaited stream events then show alice's own stream as local and
        // both other members' streams as remote.
        assertEquals(0, room.accept(true));
        host.until(() -> group.events.containsAll(Arrays.asList("stream+ alice local=true",
                "stream+ carol local=false", "stream+ dave local=false")));
        carol.awaitStreamsFrom("alice", "dave");
        dave.awaitStreamsFrom("alice", "carol");
        assertEquals(0, room.quit());
    }

    /** Starts the push host and the SDK as alice, registered for push, then logs alice out. */
    private void startLoggedOut() throws Exception {
        // A new host stands for a fresh device process and is started before the SDK, so the push
        // registration done during init has a service to reach.
        host = new PushHost();
        host.start();
        // Run before sdk.start, so the init inside start registers afresh instead of running
        // retries left by an earlier test.
        clearPushRegistration();
        sdk = new TestPeer.Sdk();
        // Set before start, so the login wait inside start already drives the push host.
        sdk.idle = host::turn;
        sdk.start("alice");
        // With the host's push server attached, the signal server can wake a user who has no
        // session.
        LocalServers.signal().setPushServer(host.server);
        // init registered the app with the push service of this device
        LeVideoChatPushManager lpm = LeVideoChatPushManager.getInstance();
        // Registration completes asynchronously; this waits until the SDK reports it and the push
        // server holds the same registration id.
        host.until(() -> lpm.isRegister() && host.server.registrations.containsKey(lpm.getPushRegisterId()));
        PushServer.Registration reg = host.server.registrations.get(lpm.getPushRegisterId());
        assertEquals(sdk.appId, reg.appId);
        // The registered device id must be the one the signal server recorded for alice, so a push
        // for alice reaches this device.
        assertEquals(LocalServers.signal().knownDevices(sdk.appId, "alice").iterator().next(), reg.devId);
        // logged out as after idle heartbeats; the app keeps its user for the push login
        assertEquals(0, sdk.lcm.logout());
        sdk.lcm.setUser("alice");
        // Once the server holds no session, any call to alice can only travel by push.
        TestPeer.waitFor(() -> LocalServers.signal().sessions().isEmpty(), sdk.idle);
    }

    @Test
    public void callToLoggedOutUserWakesItByPushAndConnects() throws Exception {
        startLoggedOut();
        // The SDK's call type is set before the call, so the call woken by push is handled as a
        // plain call.
        sdk.lcm.setCallType(CallType.CALL);
        bob = sdk.peer("bob", "bob-1");
        // An ordinary tag (no control, no preview) with video, and no device list.
        String session = bob.call("alice", null, bob.tag(false, false, false), true);
        // the server wakes alice's device with a push message, which logs it in and echoes the call
        host.until(() -> host.events.stream().anyMatch(e -> e instanceof PushInnerEvent && ((PushInnerEvent) e).type == PushInnerEvent.TYPE_PUSH_CALL));
        CallSignalStatus req = sdk.await(CallSignalStatus.class, s -> s.getType() == CallSignalStatus.Type.CALL_REQUEST_EVENT);
        assertEquals(session, req.callId);
        assertEquals("bob", req.caller);
        assertTrue(sdk.lcm.isLogin());
        // bob must receive the SDK's echo before the call is answered.
        bob.await(LeProtoSignal.Echo.class, null, sdk.idle);
        Call call = sdk.lcm.getCallById(session);
        assertEquals(0, call.reply(true));
        assertEquals(LeProtoSignal.CallResponseType.CALLEE_ACCEPT.get(),
                bob.await(LeProtoSignal.CallResponse.class, null, sdk.idle).Response);
        sdk.await(WebRTCConnectionEvent.class, e -> e.connectionState == WebRTCConnectionEvent.ConnectionState.CONNECTED);
        TestPeer.waitFor(bob::connected, sdk.idle);
    }

    @Test
    public void appStartingOnAnAlreadyRegisteredDeviceGetsItsRegId() throws Exception {
        host = new PushHost();
        // The host already holds a registration for the app before the SDK starts; its id is
        // returned.
        String regId = host.startRegistered();
        clearPushRegistration();
        // Overwrites any id an earlier test left in the singleton, so the wait below is satisfied
        // only by the host's registration id.
        PushRegisterManager.getInstance().registId = "";
        LeVideoChatPushManager lpm = LeVideoChatPushManager.getInstance();
        lpm.initAndRegisterPush(host.app);
        host.until(() -> lpm.isRegister() && regId.equals(lpm.getPushRegisterId()));
    }

    /** The registration singleton outlives earlier tests' inits (a new host is a new process). */
    private static void clearPushRegistration() throws Exception {
        // Reflection reaches private state of the singleton. A pending retry runnable is first
        // removed from its handler, then the runnable and the retry count are reset. This way
        // retries scheduled in an earlier test neither fire later nor count against this one.
        PushRegisterManager prm = PushRegisterManager.getInstance();
        Field runnable = PushRegisterManager.class.getDeclaredField("runnable");
        Field handler = PushRegisterManager.class.getDeclaredField("mHandler");
        Field times = PushRegisterManager.class.getDeclaredField("registerTimes");
        runnable.setAccessible(true);
        handler.setAccessible(true);
        times.setAccessible(true);
        Runnable r = (Runnable) runnable.get(prm);
        if (r != null) {
            ((Handler) handler.get(prm)).removeCallbacks(r);
        }
        runnable.set(prm, null);
        times.set(prm, 0);
    }
}
