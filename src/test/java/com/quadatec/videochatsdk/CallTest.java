/*
 * Exercises one-to-one calls end to end. Each test starts the SDK as "alice" with call type CALL,
 * makes TestPeer devices through it, and drives calls through sdk.lcm and Call. It then checks
 * both the events the SDK posts and the protocol messages each peer receives. The helpers build on
 * each other: ring sends alice's offer and checks bob got it and echoed, outgoing adds bob's
 * acceptance and a connected media path, and incoming has bob call alice and returns her Call.
 * Several tests also read shared singletons (CallStacks, PeerConnectionClient, the server's
 * records) and expect the call stack to be empty once a call ends.
 */
package com.quadatec.videochatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.letv.lesignal.LeProtoSignal;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.VideoResolution;
import com.quadatec.videochatsdk.api.VideoScalingType;
import com.quadatec.videochatsdk.api.event.AppCustomEvent;
import com.quadatec.videochatsdk.api.event.CallAvStream;
import com.quadatec.videochatsdk.api.event.CallSignalStatus;
import com.quadatec.videochatsdk.api.event.CallStopEvent;
import com.quadatec.videochatsdk.api.event.DataChannelMessageEvent;
import com.quadatec.videochatsdk.api.event.NetWorkStatusEvent;
import com.quadatec.videochatsdk.api.event.SetVideoResolutionEvent;
import com.quadatec.videochatsdk.api.event.SignalTimeoutEvent;
import com.quadatec.videochatsdk.api.event.StatsReportEvent;
import com.quadatec.videochatsdk.api.event.WebRTCConnectionEvent;
import com.quadatec.videochatsdk.apprtc.CameraFacing;
import com.quadatec.videochatsdk.apprtc.PeerConnectionClient;
import com.quadatec.videochatsdk.call.CallFactory;
import com.quadatec.videochatsdk.call.VideoCall;
import com.quadatec.videochatsdk.call.bean.CallStatus;
import com.quadatec.videochatsdk.call.event.MyLeSignalEvent;
import com.quadatec.videochatsdk.call.util.CallStacks;
import com.quadatec.videochatsdk.manager.LeInitManager;
import com.quadatec.videochatsdk.manager.LeSingleCallManager;
import com.quadatec.videochatsdk.util.BusProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServers;
import localserver.Records;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRendererGui;

/**
 * 1:1 calls between the SDK (alice) and TestPeer devices, through LetvCallManager and
 * Call against the local servers.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Made anew in every setUp; its lcm, idle and await are what all the helpers below go through.
     */
    private TestPeer.Sdk sdk;
    /**
     * Every peer made through peer(); tearDown logs each one out before the SDK is stopped.
     */
    private final List<TestPeer> peers = new ArrayList<TestPeer>();

    @Before
    public void setUp() throws Exception {
        sdk = new TestPeer.Sdk().start("alice");
        // Every test here starts from the CALL type; the other call modes are reached through
        // their own creation calls (createCall, CallFactory).
        sdk.lcm.setCallType(CallType.CALL);
    }

    @After
    public void tearDown() throws Exception {
        // Peers are logged out first and the SDK stopped last, so no peer outlives the SDK session
        // it was made from.
        for (TestPeer p : peers) {
            p.logout();
        }
        sdk.stop();
    }

    /**
     * Peers must be made here rather than with sdk.peer directly, or they are never logged out
     * after the test.
     */
    private TestPeer peer(String user, String devId) throws Exception {
        TestPeer p = sdk.peer(user, devId);
        peers.add(p);
        return p;
    }

    /**
     * Passes a predicate on the type, so events of other CallSignalStatus types are not the ones
     * returned; the first match is.
     */
    private CallSignalStatus signal(CallSignalStatus.Type type) throws InterruptedException {
        return sdk.await(CallSignalStatus.class, s -> s.getType() == type);
    }

    /** alice calls bob, bob rings and echoes. */
    private Call ring(TestPeer bob) throws Exception {
        // The checks below require this call's offer to contain an m=video section, unlike the
        // createCall(false) and VIDEO_CONTROL cases further down.
        Call call = sdk.lcm.createCall(true);
        // startCall reports success as 0; the callee is named by user only, so the server picks
        // the device.
        assertEquals(0, call.startCall(bob.user));
        LeProtoSignal.Call c = bob.await(LeProtoSignal.Call.class, null, sdk.idle);
        // Alice's callId is the session id the peer sees, which is what lets later steps match
        // signals to this Call.
        assertEquals(call.callId, c.SessionId);
        assertEquals("alice", c.Caller);
        assertTrue(c.SdpOffer.contains("m=video"));
        // Bob's echo is what moves alice on: it arrives as a CALL_CONNECT_EVENT with IDLE, and the
        // call then sits in WAITINGRESPONSE until bob answers or the ring times out.
        assertEquals(CallSignalStatus.CallConnectStatus.IDLE, signal(CallSignalStatus.Type.CALL_CONNECT_EVENT).callConnectStatus);
        assertEquals(CallStatus.WAITINGRESPONSE, call.currentStatus);
        return call;
    }

    /**
     * Both ends must agree: the SDK's CONNECTED WebRTC event alone does not prove the peer's side
     * has finished connecting, so bob::connected is polled too.
     */
    private void connected(TestPeer bob) throws Exception {
        sdk.await(WebRTCConnectionEvent.class, e -> e.connectionState == WebRTCConnectionEvent.ConnectionState.CONNECTED);
        TestPeer.waitFor(bob::connected, sdk.idle);
    }

    /** alice calls bob, bob accepts, both connect. */
    private Call outgoing(TestPeer bob) throws Exception {
        Call call = ring(bob);
        // The tag with all three flags false; the preview test sets the third flag, which makes
        // the callee's Call a preview call.
        bob.answer(true, bob.tag(false, false, false));
        assertEquals(CallSignalStatus.CallResponse.ACCECPT, signal(CallSignalStatus.Type.CALL_RESPONSE_EVENT).response);
        connected(bob);
        assertEquals(CallStatus.ACTIVE, call.currentStatus);
        return call;
    }

    /** bob calls alice; returns alice's call once CALL_REQUEST_EVENT is raised. */
    private Call incoming(TestPeer bob, String tag) throws Exception {
        // bob.call returns the session id it generated; alice's request event must carry that same
        // id plus bob's user, device and video flag.
        String session = bob.call("alice", null, tag, true);
        CallSignalStatus req = signal(CallSignalStatus.Type.CALL_REQUEST_EVENT);
        assertEquals(session, req.callId);
        assertEquals("bob", req.caller);
        assertEquals(bob.devId, req.callerDevid);
        assertTrue(req.isVideoCall);
        // Waiting for alice's echo first means her side has answered the ring before the test
        // replies or stops.
        bob.await(LeProtoSignal.Echo.class, null, sdk.idle);
        // Alice's Call is found by the caller's session id, since both ends share it.
        return sdk.lcm.getCallById(session);
    }

    @Test
    public void startCallRingsPeerAndAnswerConnects() throws Exception {
        // Set before the call so it goes into both SDPs; maxaveragebitrate=100000 is checked too
        // although this test never sets it.
        assertTrue(sdk.lcm.setVideoStartBitrate("800"));
        outgoing(peer("bob", "bob-1"));
        // Alice's offer and bob's answer, as she set them, carry the start bitrates.
        PeerConnection pc = PeerConnectionClient.getInstance().peerConnection;
        for (SessionDescription d : new SessionDescription[] {pc.getLocalDescription(), pc.getRemoteDescription()}) {
            assertTrue(d.description, d.description.contains("x-google-start-bitrate=800"));
            assertTrue(d.description, d.description.contains("maxaveragebitrate=100000"));
        }
    }

    @Test
    public void incomingCallRaisesRequestAndReplyConnects() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        Call call = incoming(bob, bob.tag(false, false, false));
        assertEquals(CallStatus.WAITINGRESPONSE, call.currentStatus);
        assertEquals(0, call.reply(true));
        LeProtoSignal.CallResponse r = bob.await(LeProtoSignal.CallResponse.class, null, sdk.idle);
        assertEquals(LeProtoSignal.CallResponseType.CALLEE_ACCEPT.get(), r.Response);
        assertTrue(r.SdpAnswer.contains("m=video"));
        connected(bob);
    }

    @Test
    public void replyFalseAndDenyCallEndTheCallersCall() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        // reply(false) sends CALLEE_DENY and removes the call from CallStacks, so the second
        // incoming call below starts from an empty stack.
        assertEquals(0, incoming(bob, bob.tag(false, false, false)).reply(false));
        assertEquals(LeProtoSignal.CallResponseType.CALLEE_DENY.get(), bob.await(LeProtoSignal.CallResponse.class, null, sdk.idle).Response);
        assertEquals(0, CallStacks.getInstance().size());
        // denyCall's reason travels to the caller inside the response Tag as JSON under
        // key_deny_call_reason.
        assertEquals(0, incoming(bob, bob.tag(false, false, false)).denyCall("in a meeting"));
        LeProtoSignal.CallResponse r = bob.await(LeProtoSignal.CallResponse.class, null, sdk.idle);
        assertEquals(LeProtoSignal.CallResponseType.CALLEE_DENY.get(), r.Response);
        assertEquals("in a meeting", new JSONObject(r.Tag).getString("key_deny_call_reason"));
        // The other way round: bob denies alice's call, which ends with the deny result.
        Call call = ring(bob);
        // The reverse case: bob's deny tag carries the reason under the same key, and alice's SDK
        // surfaces it as denyCallReason.
        bob.answer(false, new JSONObject().put("isTV", true).put("key_deny_call_reason", "busy").toString());
        CallSignalStatus res = signal(CallSignalStatus.Type.CALL_RESPONSE_EVENT);
        assertEquals(CallSignalStatus.CallResponse.DENY, res.response);
        assertEquals("busy", res.denyCallReason);
        TestPeer.waitFor(() -> call.currentStatus == CallStatus.STOP, sdk.idle);
        assertEquals(0, CallStacks.getInstance().size());
        // Three calls happened in this test (two from bob, then this one), so index 2 is alice's
        // denied call and must not be marked accepted.
        TestPeer.waitFor(() -> LocalServers.signal().records.calls().size() == 3, sdk.idle);
        assertFalse(LocalServers.signal().records.calls().get(2).accepted);
    }

    @Test
    public void stopRaisesCallStopEventOnTheOtherSide() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        Call call = outgoing(bob);
        // Bob hanging up gives alice a HUNGUP stop event and an empty CallStacks, which is what
        // lets outgoing run again with the same peer.
        bob.stop();
        CallStopEvent e = sdk.await(CallStopEvent.class, null);
        assertEquals(call.callId, e.callId);
        assertEquals(CallStopEvent.CallStopReason.HUNGUP, e.stopReason);
        assertEquals(0, CallStacks.getInstance().size());
        call = outgoing(bob);
        // Stopping from alice's side reaches bob as a Stop with TYPE_HANGUP.
        assertEquals(0, call.stop());
        assertEquals(LeProtoSignal.CallStopType.TYPE_HANGUP.get(), bob.await(LeProtoSignal.Stop.class, null, sdk.idle).Reason);
        // The server recorded both calls for the history query.
        TestPeer.waitFor(() -> LocalServers.signal().records.calls().size() == 2, sdk.idle);
        // Index 1 is the second call, the one alice placed to bob-1 and stopped herself.
        Records.Call rec = LocalServers.signal().records.calls().get(1);
        assertEquals("alice", rec.caller);
        assertEquals("bob-1", rec.calleeDevId);
        assertTrue(rec.accepted && rec.endTime >= rec.startTime);
    }

    @Test
    public void unansweredCallTimesOutWithSignalTimeoutEvent() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        Call call = ring(bob);
        // Advances Robolectric's main looper 46 seconds with no answer from bob. The SDK's ring
        // timeout falls within that span, so it posts SignalTimeoutEvent, sends bob a Stop with
        // TYPE_BREAK and sets the call to STOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(call.callId, sdk.await(SignalTimeoutEvent.class, null).callId);
        assertEquals(LeProtoSignal.CallStopType.TYPE_BREAK.get(), bob.await(LeProtoSignal.Stop.class, null, sdk.idle).Reason);
        assertEquals(CallStatus.STOP, call.currentStatus);
    }

    @Test
    public void callingUserNotLoggedInEndsWithNoCallableDevice() throws Exception {
        // "nobody" has no logged-in device, so the server's answer arrives as
        // CALLEE_RSP_NO_CALLABLE_DEVICE and the call stops and leaves the stack.
        Call call = sdk.lcm.createCall(false);
        assertEquals(0, call.startCall("nobody"));
        CallSignalStatus res = signal(CallSignalStatus.Type.CALL_RESPONSE_EVENT);
        assertEquals(CallSignalStatus.CallResponseErr.CALLEE_RSP_NO_CALLABLE_DEVICE, res.callResponseError);
        TestPeer.waitFor(() -> call.currentStatus == CallStatus.STOP, sdk.idle);
        assertEquals(0, CallStacks.getInstance().size());
    }

    @Test
    public void startCallSelfRingsOnlyTheGivenOwnDevice() throws Exception {
        TestPeer tv = peer("alice", "alice-tv");
        Call call = sdk.lcm.createCall(true);
        // Calling the very device alice is on returns -5; only another of her devices is accepted,
        // and the Call names just that device in CalleeDevices.
        assertEquals(-5, call.startCallSelf(call.callerDevid));
        assertEquals(0, call.startCallSelf("alice-tv"));
        LeProtoSignal.Call c = tv.await(LeProtoSignal.Call.class, null, sdk.idle);
        assertEquals("alice", c.Callee);
        assertEquals("alice-tv", c.CalleeDevices[0]);
        tv.answer(true, tv.tag(false, false, false));
        connected(tv);
    }

    @Test
    public void previewCallSendsVideoOnlyAfterReplyPreviewCall() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        Call out = sdk.lcm.createCall(true);
        // startPreviewCall marks the offer's Tag with preview_call true; the call is stopped once
        // bob has echoed, so the incoming preview call below is alone on the stack.
        assertEquals(0, out.startPreviewCall("bob", null));
        assertTrue(new JSONObject(bob.await(LeProtoSignal.Call.class, null, sdk.idle).Tag).getBoolean("preview_call"));
        signal(CallSignalStatus.Type.CALL_CONNECT_EVENT);
        out.stop();
        Call call = incoming(bob, bob.tag(false, false, true));
        assertTrue(call.isPreviewCall);
        // previewVideo connects the media, but the stream bob receives carries no video track
        // until replyPreviewCall(true) adds one. Frame-width stats then show that frames arrive.
        assertEquals(0, call.previewVideo());
        connected(bob);
        TestPeer.waitFor(() -> bob.remoteStream != null, sdk.idle);
        assertTrue(bob.remoteStream.videoTracks.isEmpty());
        call.replyPreviewCall(true);
        TestPeer.waitFor(() -> bob.remoteStream.videoTracks.size() == 1, sdk.idle);
        TestPeer.waitFor(() -> bob.stat("_recv", "googFrameWidthReceived") != null, sdk.idle);
    }

    @Test
    public void videoMuteAudioMuteAndSwitchCameraReachThePeer() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        Call call = outgoing(bob);
        // videoMute both signals VIDEO OFF to bob and sets the call trace's _isOverWithVoice flag.
        sdk.lcm.videoMute(true);
        LeProtoSignal.VideoAudioSignal av = bob.await(LeProtoSignal.VideoAudioSignal.class, null, sdk.idle);
        assertEquals(LeProtoSignal.AVSignalType.VIDEO.get(), av.AVSignal);
        assertEquals(LeProtoSignal.AVControlCmd.OFF.get(), av.AVControl);
        assertTrue(sdk.lcm.getVideoMute());
        assertTrue(call.trace._isOverWithVoice);
        // sendAudioMute only signals AUDIO OFF; setAudioMute actually stops the audio packets,
        // which audioSilent measures on bob's side.
        sdk.lcm.sendAudioMute(true);
        av = bob.await(LeProtoSignal.VideoAudioSignal.class, null, sdk.idle);
        assertEquals(LeProtoSignal.AVSignalType.AUDIO.get(), av.AVSignal);
        assertEquals(LeProtoSignal.AVControlCmd.OFF.get(), av.AVControl);
        sdk.lcm.setAudioMute(true);
        TestPeer.waitFor(() -> audioSilent(bob), sdk.idle);
        sdk.lcm.setAudioMute(false);
        TestPeer.waitFor(() -> !audioSilent(bob), sdk.idle);
        // The camera starts front-facing; the switch completes later, hence the poll.
        assertEquals(CameraFacing.CAMERA_FACING_FRONT, sdk.lcm.getCameraFacing());
        sdk.lcm.switchCamera();
        TestPeer.waitFor(() -> sdk.lcm.getCameraFacing() == CameraFacing.CAMERA_FACING_BACK, sdk.idle);
    }

    /** True when the first stream bob receives (the audio) got no packet for 300 ms. */
    private static boolean audioSilent(TestPeer bob) {
        // Samples the packet count twice, 300 ms apart. For example, "120" then "120" means silent
        // and "120" then "135" means not; a missing stat never counts as silent.
        String before = bob.stat("_recv", "packetsReceived");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // An interrupted sleep answers false, so a polling waitFor just tries again.
            return false;
        }
        return before != null && before.equals(bob.stat("_recv", "packetsReceived"));
    }

    @Test
    public void peerAvSignalsRaiseCallAvStreamAndOnlyVideoOffTurnsVideoOff() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        Call call = outgoing(bob);
        // An audio-off signal from bob raises CallAvStream for audio but leaves videoCallEnabled
        // true; only the video-off signal clears it.
        bob.sendAv(LeProtoSignal.AVSignalType.AUDIO, LeProtoSignal.AVControlCmd.OFF);
        CallAvStream s = sdk.await(CallAvStream.class, null);
        assertEquals(CallAvStream.AvStreamType.STREAM_TYPE_AUDIO, s.avStream);
        assertTrue(s.isMute);
        assertTrue(call.videoCallEnabled);
        bob.sendAv(LeProtoSignal.AVSignalType.VIDEO, LeProtoSignal.AVControlCmd.OFF);
        assertEquals(CallAvStream.AvStreamType.STREAM_TYPE_VIDEO, sdk.await(CallAvStream.class, null).avStream);
        assertFalse(call.videoCallEnabled);
    }

    @Test
    public void setVideoResoIsAnsweredBothWays() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        outgoing(bob);
        // Alice's request reaches bob as a VideoResolution message, and his answer comes back as a
        // SetVideoResolutionEvent marked remote and successful.
        sdk.lcm.setVideoReso(VideoResolution.RESOLUTION_320X240);
        assertEquals(LeProtoSignal.VideoResolutionType.RESOLUTION_320X240.get(),
                bob.await(LeProtoSignal.VideoResolution.class, null, sdk.idle).type);
        SetVideoResolutionEvent e = sdk.await(SetVideoResolutionEvent.class, null);
        assertTrue(e.isRemote && e.success);
        // The other direction: alice's SDK answers bob's request with a VideoResolutionRes whose
        // success is 1.
        bob.sendResolution(LeProtoSignal.VideoResolutionType.RESOLUTION_1280X720);
        assertEquals(1, bob.await(LeProtoSignal.VideoResolutionRes.class, null, sdk.idle).success);
    }

    @Test
    public void appCustomAndDataChannelMessagesReachTheOtherSide() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        Call call = outgoing(bob);
        // sendAppCustom travels over signaling as EndpointCustom, unlike sendMessage below, which
        // travels over the data channel.
        assertEquals(0, call.sendAppCustom("{\"k\":1}"));
        assertEquals("{\"k\":1}", bob.await(LeProtoSignal.EndpointCustom.class, null, sdk.idle).Custom);
        bob.sendCustom("from bob");
        AppCustomEvent e = sdk.await(AppCustomEvent.class, null);
        assertEquals(call.callId, e.callId);
        assertEquals("from bob", e.data);
        bob.sendMessage("dc from bob");
        DataChannelMessageEvent m = sdk.await(DataChannelMessageEvent.class, null);
        assertEquals("dc from bob", m.data);
        assertEquals(call.callId, m.callId);
        // The send is repeated on every poll until bob's messages contain it, so bob may receive
        // it more than once.
        TestPeer.waitFor(() -> {
            call.sendMessage("dc from alice");
            return bob.messages.contains("dc from alice");
        }, sdk.idle);
    }

    @Test
    public void statsRaiseNetWorkStatusEvent() throws Exception {
        outgoing(peer("bob", "bob-1"));
        // BAND events carry non-negative send and receive bandwidth; PACKET_LOST events come from
        // the same stats.
        NetWorkStatusEvent e = sdk.await(NetWorkStatusEvent.class, n -> n.getType() == NetWorkStatusEvent.Type.BAND);
        assertTrue(e.sendBandwidth >= 0 && e.receiveBandwidth >= 0);
        assertNotNull(sdk.await(NetWorkStatusEvent.class, n -> n.getType() == NetWorkStatusEvent.Type.PACKET_LOST));
    }

    @Test
    public void videoSettingsReadBackAndAreKept() {
        assertTrue(sdk.lcm.setVideoResolution(VideoResolution.RESOLUTION_1280X720));
        assertEquals(VideoResolution.RESOLUTION_1280X720, sdk.lcm.getVideoResolution());
        assertTrue(sdk.lcm.setVideoCodec("VP8"));
        assertEquals("VP8", sdk.lcm.getVideoCodec());
        // A non-numeric bitrate is refused and leaves the stored value alone.
        assertFalse(sdk.lcm.setVideoStartBitrate("fast"));
        assertTrue(sdk.lcm.setVideoStartBitrate("600"));
        assertEquals(600, sdk.lcm.getVideoStartBitrate());
        // The settings are kept in the SDK's preferences: the resolution as its enum ordinal, the
        // bitrate as the string given.
        assertEquals(VideoResolution.RESOLUTION_1280X720.ordinal(), LeInitManager.getInstance().getSP().getInt("resolution_preference", -1));
        assertEquals("600", LeInitManager.getInstance().getSP().getString("startvideobitratevalue_preference", ""));
        // Set again at the end because the values are kept, so later calls do not run at 1280x720,
        // VP8 and 600.
        sdk.lcm.setVideoResolution(VideoResolution.RESOLUTION_640X480);
        sdk.lcm.setVideoCodec("H264");
        sdk.lcm.setVideoStartBitrate("1000");
    }

    @Test
    public void factoryControlCallOffersNoVideo() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        // A VIDEO_CONTROL call from the factory offers no m=video section at all.
        VideoCall control = CallFactory.getInstance().createVideoCall(VideoCall.VideoType.VIDEO_CONTROL);
        assertEquals(0, control.startCall(bob.user));
        assertFalse(bob.await(LeProtoSignal.Call.class, null, sdk.idle).SdpOffer.contains("m=video"));
    }

    @Test
    public void acceptingASecondCallEndsTheFirstForGood() throws Exception {
        TestPeer bob = peer("bob", "bob-1");
        Call first = outgoing(bob);
        TestPeer bob2 = peer("bob", "bob-2");
        Call second = incoming(bob2, bob2.tag(false, false, false));
        assertEquals(0, second.reply(true));
        // Accepting bob-2's call hangs up the active call with bob-1 by TYPE_HANGUP and sets it to
        // STOP before the answer goes out.
        assertEquals(LeProtoSignal.CallStopType.TYPE_HANGUP.get(), bob.await(LeProtoSignal.Stop.class, null, sdk.idle).Reason);
        assertEquals(CallStatus.STOP, first.currentStatus);
        // The deferred answer still reaches the second caller, and that call connects.
        assertEquals(LeProtoSignal.CallResponseType.CALLEE_ACCEPT.get(), bob2.await(LeProtoSignal.CallResponse.class, null, sdk.idle).Response);
        connected(bob2);
        assertEquals(CallStatus.ACTIVE, second.currentStatus);
    }

    @Test
    public void statsWithoutAnActiveCallStillRaiseBandEvent() throws Exception {
        // A hand-built candidate-pair report with byte counts, posted straight on the bus with no
        // call running.
        StatsReport conn = new StatsReport("Conn-audio-1-0", "googCandidatePair", 0, new StatsReport.Value[] {
                new StatsReport.Value("bytesSent", "5000"), new StatsReport.Value("bytesReceived", "5000")});
        BusProvider.post(new StatsReportEvent(new StatsReport[] {conn}));
        assertNotNull(sdk.await(NetWorkStatusEvent.class, n -> n.getType() == NetWorkStatusEvent.Type.BAND));
    }

    @Test
    public void scalingTypeChangeLeavesRemoteVideoUnmirrored() throws Exception {
        // The view is set before the call so renderers exist when the scaling type changes;
        // afterwards only the local renderer may be mirrored.
        sdk.lcm.setVideoView(new GLSurfaceView(RuntimeEnvironment.getApplication()));
        outgoing(peer("bob", "bob-1"));
        LeSingleCallManager.getInstance().setVideoType(VideoScalingType.SCALE_ASPECT_FIT);
        for (VideoRendererGui.YuvImageRenderer r : VideoRendererGui.getRenderers()) {
            assertTrue(r.isLocal || !r.mirror);
        }
    }

    @Test
    public void echoMovesTheCallItFoundNotTheTopCall() {
        // Two calls share the stack: alice's own, CONNECTING, and a callee call added after it,
        // WAITING_ECHO_CONFIRM. An Echo naming alice's session must move only hers to
        // WAITINGRESPONSE.
        Call mine = sdk.lcm.createCall(true);
        mine.currentStatus = CallStatus.CONNECTING;
        Call other = new Call();
        other.callId = "other";
        other.isCallee = true;
        other.currentStatus = CallStatus.WAITING_ECHO_CONFIRM;
        assertEquals(0, CallStacks.getInstance().addNewCall(other));
        LeProtoSignal.Echo echo = new LeProtoSignal.Echo();
        echo.SessionId = mine.callId;
        echo.Status = LeProtoSignal.EchoStatus.CALLEE_IDLE.get();
        MyLeSignalEvent.getInstance().onLeEcho(echo);
        assertEquals(CallStatus.WAITINGRESPONSE, mine.currentStatus);
        assertEquals(CallStatus.WAITING_ECHO_CONFIRM, other.currentStatus);
        // Both are removed by hand; with the stack empty, getCurrentCall returns null.
        CallStacks.getInstance().removeCall(other);
        CallStacks.getInstance().removeCall(mine);
        assertNull(sdk.lcm.getCurrentCall());
    }
}
