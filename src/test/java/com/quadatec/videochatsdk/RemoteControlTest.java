/*
 * Drives remote-control calls between the SDK as alice and a TestPeer bob of the same app. setUp
 * logs both in, with the SDK's call type set to CALL. Each test creates a call. answered waits for
 * bob's CALL and the SDK's connect event, has bob accept, and waits until both sides report a
 * connection. The tests then check the tag bob received, the call's control flags, and which
 * capturer the SDK uses. The capturer is read by reflection from the PeerConnectionClient
 * singleton. The controller flags show that a tag's or signal's controller value names the
 * receiving side's role, while the call's own flags name this side's role.
 */
package com.quadatec.videochatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.letv.lesignal.LeProtoSignal;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.event.CallSignalStatus;
import com.quadatec.videochatsdk.api.event.CallStopEvent;
import com.quadatec.videochatsdk.api.event.CallTypeChangeEvent;
import com.quadatec.videochatsdk.api.event.WebRTCConnectionEvent;
import com.quadatec.videochatsdk.apprtc.PeerConnectionClient;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturerAndroid;

/**
 * Remote-control calls between the SDK (alice) and TestPeer devices: the controlled side
 * sends its screen (ScreenCapturerAndroid), the controller its camera; switchCallType and the
 * peer's call-type-change signal switch a running call; capture and call stop cleanly.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * Created fresh in setUp and released in tearDown for every test.
     */
    private TestPeer.Sdk sdk;
    private TestPeer bob;

    @Before
    public void setUp() throws Exception {
        sdk = new TestPeer.Sdk().start("alice");
        sdk.lcm.setCallType(CallType.CALL);
        bob = sdk.peer("bob", "bob-1");
    }

    @After
    public void tearDown() throws Exception {
        bob.logout();
        sdk.stop();
    }

    /** A field of the SDK's PeerConnectionClient: videoCapturer (null when none), videoSourceStopped. */
    private static Object pcc(String name) {
        try {
            Field f = PeerConnectionClient.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(PeerConnectionClient.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Idles until the capturer is an instance of type, for at most 15 s; a null capturer never
     * matches.
     */
    private void waitForSource(Class<?> type) throws Exception {
        TestPeer.waitFor(() -> type.isInstance(pcc("videoCapturer")), sdk.idle);
    }

    /** bob answers the CALL he got and both sides connect; returns the call's tag. */
    private JSONObject answered() throws Exception {
        // bob receives the CALL before the SDK reports CALL_CONNECT_EVENT. The tag is parsed from
        // bob's copy, so it shows exactly what alice sent.
        LeProtoSignal.Call c = bob.await(LeProtoSignal.Call.class, null, sdk.idle);
        sdk.await(CallSignalStatus.class, s -> s.getType() == CallSignalStatus.Type.CALL_CONNECT_EVENT);
        // bob accepts with a plain tag, so alice's role comes only from her own request.
        bob.answer(true, bob.tag(false, false, false));
        connected();
        return new JSONObject(c.Tag);
    }

    private void connected() throws Exception {
        // Both ends must see the connection: the SDK through its connection event, bob through his
        // recorded ICE states.
        sdk.await(WebRTCConnectionEvent.class, e -> e.connectionState == WebRTCConnectionEvent.ConnectionState.CONNECTED);
        TestPeer.waitFor(bob::connected, sdk.idle);
    }

    @Test
    public void startControlMakesThePeerTheControlledSide() throws Exception {
        Call call = sdk.lcm.createCall(true);
        // alice becomes the controller. The tag tells bob he is controlled (controller false), and
        // alice captures her camera.
        assertEquals(0, call.startControl("bob"));
        JSONObject tag = answered();
        assertEquals("remote_control", tag.getString("call_type"));
        assertFalse(tag.getBoolean("controller"));
        assertTrue(call.isControl() && call.isController());
        waitForSource(VideoCapturerAndroid.class);
    }

    @Test
    public void requestControlConnectsWithTheScreenSource() throws Exception {
        Call call = sdk.lcm.createCall(true);
        // alice asks to be controlled. The tag tells bob he is the controller, and alice must send
        // her screen.
        assertEquals(0, call.requestControl("bob"));
        assertTrue(answered().getBoolean("controller"));
        assertTrue(call.isControl() && !call.isController());
        waitForSource(ScreenCapturerAndroid.class);
    }

    @Test
    public void incomingControlCallIsAnsweredWithTheScreen() throws Exception {
        // bob's tag asks for control with controller false, which makes alice the controlled side,
        // so she answers with her screen.
        bob.call("alice", null, bob.tag(true, false, false), true);
        CallSignalStatus req = sdk.await(CallSignalStatus.class, s -> s.getType() == CallSignalStatus.Type.CALL_REQUEST_EVENT);
        assertTrue(req.isControl && !req.isController);
        assertEquals(0, sdk.lcm.getCallById(req.callId).reply(true));
        connected();
        waitForSource(ScreenCapturerAndroid.class);
    }

    @Test
    public void startControlByselfDevicesRingsTheOwnDevice() throws Exception {
        // A second device of alice herself, logged in to the same app.
        TestPeer tv = sdk.peer("alice", "alice-tv");
        try {
            Call call = sdk.lcm.createCall(true);
            // Only the listed device receives the CALL, with a remote_control tag; bob must have
            // received no CALL at all.
            assertEquals(0, call.startControlByselfDevices(new String[] {"alice-tv"}));
            LeProtoSignal.Call c = tv.await(LeProtoSignal.Call.class, null, sdk.idle);
            assertEquals("alice-tv", c.CalleeDevices[0]);
            assertEquals("remote_control", new JSONObject(c.Tag).getString("call_type"));
            assertTrue(bob.incoming == null);
        } finally {
            tv.logout();
        }
    }

    @Test
    public void switchCallTypeChangesARunningCallOnBothSides() throws Exception {
        Call call = sdk.lcm.createCall(true);
        assertEquals(0, call.startCall("bob"));
        answered();
        waitForSource(VideoCapturerAndroid.class);
        // This side switches and tells the peer, whose role is the opposite one.
        call.switchCallType(CallType.REMOTE_CONTROL, false);
        // The switch travels as an ENDPOINT_CUSTOM record whose JSON carries the new type under
        // data.
        JSONObject data = new JSONObject(bob.await(LeProtoSignal.EndpointCustom.class, null, sdk.idle).Custom)
                .getJSONObject("data");
        assertEquals("type_control", data.getString("call_type"));
        assertTrue(data.getBoolean("remote_control_isController"));
        assertTrue(call.isControl() && !call.isController());
        waitForSource(ScreenCapturerAndroid.class);
        // The peer switches back: this side follows and raises CallTypeChangeEvent.
        bob.sendCallTypeChange("type_call", false);
        CallTypeChangeEvent e = sdk.await(CallTypeChangeEvent.class, null);
        assertEquals(CallType.CALL, e.callType);
        assertFalse(call.isControl());
        waitForSource(VideoCapturerAndroid.class);
        // bob now switches to control and marks alice as controller; she follows, raises the event
        // and captures her camera again.
        bob.sendCallTypeChange("type_control", true);
        e = sdk.await(CallTypeChangeEvent.class, null);
        assertEquals(CallType.REMOTE_CONTROL, e.callType);
        assertTrue(e.isController && call.isControl() && call.isController());
    }

    @Test
    public void captureStartsStopsAndEndsWithTheCall() throws Exception {
        Call call = sdk.lcm.createCall(true);
        assertEquals(0, call.startCall("bob"));
        answered();
        waitForSource(VideoCapturerAndroid.class);
        // A camera call switches to the screen; stopping and restarting the capture keep it.
        sdk.lcm.activeStarCapture();
        waitForSource(ScreenCapturerAndroid.class);
        sdk.lcm.activeStopCapture();
        // videoSourceStopped is read by reflection. Stopping the capture sets it true and
        // restarting sets it false, while the capturer stays the screen one.
        TestPeer.waitFor(() -> Boolean.TRUE.equals(pcc("videoSourceStopped")), sdk.idle);
        sdk.lcm.activeStarCapture();
        TestPeer.waitFor(() -> Boolean.FALSE.equals(pcc("videoSourceStopped")), sdk.idle);
        // Hanging up sends bob a STOP with TYPE_HANGUP and releases the capturer.
        assertEquals(0, call.stop());
        assertEquals(LeProtoSignal.CallStopType.TYPE_HANGUP.get(), bob.await(LeProtoSignal.Stop.class, null, sdk.idle).Reason);
        TestPeer.waitFor(() -> pcc("videoCapturer") == null, sdk.idle);
        // A controlled call the peer ends drops its screen source too.
        assertEquals(0, sdk.lcm.createCall(true).requestControl("bob"));
        answered();
        waitForSource(ScreenCapturerAndroid.class);
        // Here the peer hangs up instead. The SDK reports HUNGUP and also drops its screen
        // capturer.
        bob.stop();
        assertEquals(CallStopEvent.CallStopReason.HUNGUP, sdk.await(CallStopEvent.class, null).stopReason);
        TestPeer.waitFor(() -> pcc("videoCapturer") == null, sdk.idle);
    }
}
