/*
 * Acts as the second device of a 1:1 call. It logs in over LeNet to the local signal server,
 * exchanges msgpack LeProtoSignal records with a header in front of each, and drives an org.webrtc
 * PeerConnection. call builds a peer connection and an offer before sending CALL. answer applies
 * the stored incoming offer and returns the local answer. ICE candidates are held back in both
 * directions until the matching step is done: local ones until this side's CALL or accepting
 * CALL_RESPONSE has gone out, remote ones until a remote description is set. Received records go
 * into an Inbox that await searches by type and predicate. Sdk wraps the SDK's own side with the
 * same kind of inbox over bus events.
 */
package com.quadatec.videochatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.letv.lenet.LeNet;
import com.letv.lenet.LeNetEvent;
import com.letv.lesignal.LeProtoSignal;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.InitParams;
import com.quadatec.videochatsdk.api.LetvCallManager;
import com.quadatec.videochatsdk.api.event.CallLoginEvent;
import com.quadatec.videochatsdk.call.util.CallStacks;
import com.quadatec.videochatsdk.util.BusProvider;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import localserver.LocalServers;

import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * The second host of a 1:1 call in tests: a device that logs in to the local signal server
 * through the SDK's own protocol classes (LeNet, LeProtoSignal records) and runs a stand-in
 * org.webrtc PeerConnection, calling and answering as a second SDK would. It echoes each CALL
 * (autoEcho) and answers VIDEO_RESOLUTION itself; every record it receives (except candidates) is
 * kept for await. Sdk is the SDK's own side (LetvCallManager against LocalServers).
 */
public class TestPeer implements LeNetEvent, PeerConnection.Observer {
    /**
     * Sent as this side's version in CALL, CALL_RESPONSE, ECHO and the call-type-change signal.
     */
    public static final String VERSION = "1.3.6";

    /**
     * Identity used for the login and in every header and record this peer sends.
     */
    public final String appId;
    public final String user;
    public final String devId;
    /** Echo each incoming CALL with CALLEE_IDLE. */
    public volatile boolean autoEcho = true;
    /** Text messages received on the data channel. */
    public final List<String> messages = new CopyOnWriteArrayList<String>();
    /**
     * ICE states in arrival order; connected checks whether CONNECTED ever appeared, not whether
     * it is still the current state.
     */
    public final List<PeerConnection.IceConnectionState> iceStates = new CopyOnWriteArrayList<PeerConnection.IceConnectionState>();
    /**
     * The last CALL received. answer reads its offer and caller version, so answer requires a CALL
     * to have arrived first.
     */
    public volatile LeProtoSignal.Call incoming;
    public volatile MediaStream remoteStream;
    /**
     * Set either by call or by an incoming CALL. send writes these into every header, so records
     * sent before any call carry null ids.
     */
    public volatile String sessionId;
    public volatile String caller;
    public volatile String callee;

    private final LeNet net = new LeNet();
    private final MessagePack msgpack = new MessagePack();
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    private final Inbox inbox = new Inbox();
    /**
     * Completed with the server's errno by onLogin; login waits on it.
     */
    private final CompletableFuture<Integer> login = new CompletableFuture<Integer>();
    /**
     * Candidates held back before signalling (local) or before a remote description (remote); both
     * lists are guarded by this object's lock.
     */
    private final List<IceCandidate> localPending = new ArrayList<IceCandidate>();
    private final List<IceCandidate> remotePending = new ArrayList<IceCandidate>();
    /**
     * False until this side's offer or answer has been sent; guarded by this object's lock, like
     * the pending lists.
     */
    private boolean signalled;
    private volatile PeerConnection pc;
    private volatile DataChannel channel;

    public TestPeer(String appId, String user, String devId) {
        this.appId = appId;
        this.user = user;
        this.devId = devId;
    }

    /** Logs in to the local signal server; fails unless the server accepts. */
    public TestPeer login() throws Exception {
        // Opening the connection leads to onOpen, which sends the login; the server's reply
        // completes the future. This waits at most 10 s and requires errno 0.
        net.open(LocalServers.signal().wsUrl(), 10, this);
        assertEquals(0, (int) login.get(10, TimeUnit.SECONDS));
        return this;
    }

    public void logout() {
        // The peer connection is disposed before the logout and close, so media stops first.
        closePc();
        net.logout();
        net.close();
    }

    /** A call tag as Call.getCallTag writes it. */
    public String tag(boolean control, boolean controller, boolean preview) throws Exception {
        // The same keys the tests parse back: call_type and controller appear only for control
        // calls, together with a fixed 1280 by 720 screen size.
        JSONObject t = new JSONObject().put("caller", user).put("callerdevid", devId).put("isTV", false)
                .put("hascamera", true).put("hasmic", true).put("devmodel", "TestPeer").put("preview_call", preview);
        if (control) {
            t.put("call_type", "remote_control").put("controller", controller)
                    .put("key_screen_width", 1280).put("key_screen_height", 720);
        }
        return t.toString();
    }

    /** Calls callee (devices may be null) with an offer; returns the session id. */
    public String call(String callee, String[] devices, String tag, boolean video) throws Exception {
        // Each call gets a new random session id. caller and callee are stored so every following
        // header names both.
        sessionId = UUID.randomUUID().toString();
        caller = user;
        this.callee = callee;
        // Must precede local, which creates the offer on the new peer connection.
        newPc(video);
        LeProtoSignal.Call c = new LeProtoSignal.Call();
        c.SessionId = sessionId;
        c.Callee = callee;
        c.CalleeDevices = devices;
        c.SdpOffer = local(true, video).description;
        c.Tag = tag;
        c.Caller = user;
        c.CallerDevId = devId;
        c.CallerVersion = VERSION;
        send(LeProtoSignal.CMD_ID.CALL, c);
        // Candidates gathered while the offer was created are held until now, so they never reach
        // the callee ahead of the CALL.
        signalled();
        return sessionId;
    }

    /** Answers the incoming call: an accept carries the answer SDP, then the candidates. */
    public void answer(boolean accept, String tag) throws Exception {
        LeProtoSignal.CallResponse r = new LeProtoSignal.CallResponse();
        r.SessionId = sessionId;
        r.Error = LeProtoSignal.CallResponseError.CALL_RSP_OK.get();
        r.Response = (accept ? LeProtoSignal.CallResponseType.CALLEE_ACCEPT : LeProtoSignal.CallResponseType.CALLEE_DENY).get();
        // A deny leaves the answer SDP empty and creates no peer connection.
        r.SdpAnswer = "";
        r.Callee = user;
        r.CalleeDevId = devId;
        r.Tag = tag;
        r.CallerVersion = incoming.CallerVersion;
        r.CalleeVersion = VERSION;
        if (accept) {
            // The offer decides whether this side adds a video track: any video media line in it
            // means yes.
            boolean video = incoming.SdpOffer.contains("m=video");
            newPc(video);
            // The remote offer must be set before the answer is created; setting it also applies
            // candidates the caller sent early.
            remote(new SessionDescription(SessionDescription.Type.OFFER, incoming.SdpOffer));
            r.SdpAnswer = local(false, video).description;
        }
        send(LeProtoSignal.CMD_ID.CALL_RESPONSE, r);
        if (accept) {
            // Only an accept created a peer connection here, so only then are local candidates
            // released.
            signalled();
        }
    }

    /** Hangs up (STOP TYPE_HANGUP). */
    public void stop() {
        LeProtoSignal.Stop s = new LeProtoSignal.Stop();
        s.SessionId = sessionId;
        s.Reason = LeProtoSignal.CallStopType.TYPE_HANGUP.get();
        send(LeProtoSignal.CMD_ID.STOP, s);
        // The peer connection is disposed right after the STOP is sent, without waiting for the
        // other side.
        closePc();
    }

    public void sendAv(LeProtoSignal.AVSignalType signal, LeProtoSignal.AVControlCmd control) {
        LeProtoSignal.VideoAudioSignal av = new LeProtoSignal.VideoAudioSignal();
        av.SessionId = sessionId;
        av.AVSignal = signal.get();
        av.AVControl = control.get();
        send(LeProtoSignal.CMD_ID.VIDEO_AUDIO_SIGNAL, av);
    }

    public void sendCustom(String custom) {
        LeProtoSignal.EndpointCustom ec = new LeProtoSignal.EndpointCustom();
        ec.SessionId = sessionId;
        ec.Custom = custom;
        // The id is the session id followed by the current milliseconds, e.g. session "s1" at 1234
        // ms gives "s11234".
        ec.MessageId = sessionId + System.currentTimeMillis();
        send(LeProtoSignal.CMD_ID.ENDPOINT_CUSTOM, ec);
    }

    /** The call-type-change signal as LeSignal.sendCallTypeChange writes it ("type_call", "type_control"). */
    public void sendCallTypeChange(String type, boolean isController) throws Exception {
        sendCustom(new JSONObject().put("version", VERSION).put("action", "call_type_change")
                .put("data", new JSONObject().put("call_type", type).put("remote_control_isController", isController))
                .toString());
    }

    public void sendResolution(LeProtoSignal.VideoResolutionType type) {
        LeProtoSignal.VideoResolution vr = new LeProtoSignal.VideoResolution();
        vr.SessionId = sessionId;
        vr.type = type.get();
        send(LeProtoSignal.CMD_ID.VIDEO_RESOLUTION, vr);
    }

    /** Sends a text on this side's data channel once it is open. */
    public void sendMessage(final String text) throws Exception {
        // Waits up to 15 s with no idle action, since the channel opens through WebRTC callbacks
        // alone.
        waitFor(() -> channel != null && channel.state() == DataChannel.State.OPEN, null);
        // false marks the buffer as text, not binary.
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    /** A value of the first stats report whose id contains idPart and which has that value. */
    public String stat(String idPart, String name) {
        // The report arrives through the observer. With no peer connection, or when getStats
        // returns false, the result is null without waiting.
        CompletableFuture<StatsReport[]> f = new CompletableFuture<StatsReport[]>();
        PeerConnection p = pc;
        if (p == null || !p.getStats(f::complete, null)) {
            return null;
        }
        // Reports are searched in the order returned; a report whose id matches but lacks the
        // value name is skipped.
        for (StatsReport r : f.join()) {
            for (StatsReport.Value v : r.values) {
                if (r.id.contains(idPart) && v.name.equals(name)) {
                    return v.value;
                }
            }
        }
        return null;
    }

    public boolean connected() {
        return iceStates.contains(PeerConnection.IceConnectionState.CONNECTED);
    }

    /** Takes the first received record of the type that matches (null: any); waits up to 15 s. */
    public <T> T await(Class<T> type, Predicate<T> match, Runnable idle) throws InterruptedException {
        return inbox.await(type, match, idle);
    }

    public static void waitFor(BooleanSupplier cond, Runnable idle) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The condition is tested first, so one that already holds returns at once. Otherwise each
        // round runs idle and sleeps 20 ms, and the test fails after 15 s.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            if (idle != null) {
                idle.run();
            }
            Thread.sleep(20);
        }
    }

    // ---- signalling ----

    private void send(LeProtoSignal.CMD_ID id, Object record) {
        // Every record goes out with a header carrying the command id and the user ids, handed to
        // LeNet together with the session and app id.
        LeProtoSignal.Header h = new LeProtoSignal.Header();
        h.ID = id.get();
        h.FromUsrId = user;
        h.CallerUsrId = caller;
        h.CalleeUsrId = callee;
        net.in(sessionId, appId, h, record);
    }

    private void sendCandidate(String mid, int index, String sdp) {
        LeProtoSignal.Candidate c = new LeProtoSignal.Candidate();
        c.SessionId = sessionId;
        c.SdpMid = mid;
        c.SdpMlineIndex = index;
        c.Sdp = sdp;
        send(LeProtoSignal.CMD_ID.CANDIDATE, c);
    }

    public void onOpen() {
        // Logs in with the app id and the child apps appId and appId_group, the same pair
        // LoginTest expects the SDK to register.
        net.login(appId, devId, "", user, "", "", "", "android_common", appId + "," + appId + "_group");
    }

    public void onClose(int code, String reason) {
    }

    public void onLogin(int errno, String errString) {
        // The server's errno, where 0 means accepted; a second completion would be ignored by the
        // future.
        login.complete(errno);
    }

    public void onMsg(ByteArrayInputStream in) {
        try {
            // The header is read first and names the record that follows in the same stream;
            // unknown command ids are dropped without a record.
            LeProtoSignal.CMD_ID id = LeProtoSignal.CMD_ID.generate(msgpack.read(in, LeProtoSignal.Header.class).ID);
            if (id == null) {
                return;
            }
            switch (id) {
                case CALL: {
                    LeProtoSignal.Call c = msgpack.read(in, LeProtoSignal.Call.class);
                    // An incoming CALL takes over the session state, so a following answer replies
                    // to it. signalled is reset so candidates wait for that answer.
                    incoming = c;
                    sessionId = c.SessionId;
                    caller = c.Caller;
                    callee = c.Callee;
                    synchronized (this) {
                        signalled = false;
                    }
                    // Echoes CALLEE_IDLE at once; a test that turns autoEcho off gets the CALL
                    // without any echo.
                    if (autoEcho) {
                        LeProtoSignal.Echo e = new LeProtoSignal.Echo();
                        e.SessionId = c.SessionId;
                        e.Status = LeProtoSignal.EchoStatus.CALLEE_IDLE.get();
                        e.User = user;
                        e.DeviceId = devId;
                        e.Version = VERSION;
                        e.Tag = "{}";
                        send(LeProtoSignal.CMD_ID.ECHO, e);
                    }
                    keep(c);
                    break;
                }
                // Candidates are applied, or queued, but never kept for await.
                case CANDIDATE:
                    onCandidate(msgpack.read(in, LeProtoSignal.Candidate.class));
                    break;
                case CALL_RESPONSE: {
                    LeProtoSignal.CallResponse r = msgpack.read(in, LeProtoSignal.CallResponse.class);
                    // Only an OK accept carries an answer SDP to apply; the response is kept in
                    // either case.
                    if (r.Error == LeProtoSignal.CallResponseError.CALL_RSP_OK.get()
                            && r.Response == LeProtoSignal.CallResponseType.CALLEE_ACCEPT.get()) {
                        remote(new SessionDescription(SessionDescription.Type.ANSWER, r.SdpAnswer));
                    }
                    keep(r);
                    break;
                }
                case STOP: {
                    LeProtoSignal.Stop stop = msgpack.read(in, LeProtoSignal.Stop.class);
                    // A STOP for another session is kept but leaves the current peer connection
                    // open.
                    if (stop.SessionId.equals(sessionId)) {
                        closePc();
                    }
                    keep(stop);
                    break;
                }
                case VIDEO_RESOLUTION: {
                    LeProtoSignal.VideoResolution vr = msgpack.read(in, LeProtoSignal.VideoResolution.class);
                    // Every VIDEO_RESOLUTION is confirmed at once with success 1, before the
                    // request is kept.
                    LeProtoSignal.VideoResolutionRes res = new LeProtoSignal.VideoResolutionRes();
                    res.SessionId = vr.SessionId;
                    res.success = 1;
                    send(LeProtoSignal.CMD_ID.VIDEO_RESOLUTION_RES, res);
                    keep(vr);
                    break;
                }
                case ECHO:
                    keep(msgpack.read(in, LeProtoSignal.Echo.class));
                    break;
                case ECHO_CONFIRM:
                    keep(msgpack.read(in, LeProtoSignal.EchoConfirm.class));
                    break;
                case VIDEO_AUDIO_SIGNAL:
                    keep(msgpack.read(in, LeProtoSignal.VideoAudioSignal.class));
                    break;
                case VIDEO_RESOLUTION_RES:
                    keep(msgpack.read(in, LeProtoSignal.VideoResolutionRes.class));
                    break;
                case ENDPOINT_CUSTOM:
                    keep(msgpack.read(in, LeProtoSignal.EndpointCustom.class));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Decoding and WebRTC failures are kept instead of thrown: an await for an exception
            // type can retrieve them, and other awaits simply time out.
            keep(e);
        }
    }

    public void onImMsg(ByteArrayInputStream in) {
    }

    public void onHeartBeat() {
    }

    private void keep(Object o) {
        inbox.keep(o);
    }

    /** A "reOffer"/"reAnswer" candidate carries a renegotiation SDP (Webrtc.addRemoteCandidate). */
    private void onCandidate(LeProtoSignal.Candidate c) throws Exception {
        // Renegotiation rides on CANDIDATE records. A reOffer's SDP is set as the remote offer and
        // answered with a reAnswer candidate at line index 0. A reAnswer's SDP is set as the
        // remote answer.
        if ("reOffer".equalsIgnoreCase(c.SdpMid)) {
            remote(new SessionDescription(SessionDescription.Type.OFFER, c.Sdp));
            sendCandidate("reAnswer", 0, local(false, c.Sdp.contains("m=video")).description);
        } else if ("reAnswer".equalsIgnoreCase(c.SdpMid)) {
            remote(new SessionDescription(SessionDescription.Type.ANSWER, c.Sdp));
        } else {
            IceCandidate ice = new IceCandidate(c.SdpMid, c.SdpMlineIndex, c.Sdp);
            synchronized (this) {
                // A candidate that arrives before the peer connection or its remote description is
                // queued; remote adds it later.
                if (pc == null || pc.getRemoteDescription() == null) {
                    remotePending.add(ice);
                    return;
                }
            }
            pc.addIceCandidate(ice);
        }
    }

    // ---- media ----

    private synchronized void newPc(boolean video) {
        // Disposes any earlier connection and clears both queues and signalled, so nothing from a
        // previous call leaks into this one.
        closePc();
        localPending.clear();
        remotePending.clear();
        signalled = false;
        pc = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(), new MediaConstraints(), this);
        MediaStream s = factory.createLocalMediaStream("PEER");
        // An audio track is always added and a video track only when asked. The data channel is
        // opened from this side; channels the other side opens arrive through onDataChannel.
        s.addTrack(factory.createAudioTrack("PEERa0", factory.createAudioSource(new MediaConstraints())));
        if (video) {
            s.addTrack(factory.createVideoTrack("PEERv0", factory.createVideoSource(null, new MediaConstraints())));
        }
        pc.addStream(s);
        channel = pc.createDataChannel("message", new DataChannel.Init());
    }

    private void closePc() {
        // pc is cleared before dispose, so concurrent readers see null rather than a disposed
        // connection.
        PeerConnection p = pc;
        pc = null;
        if (p != null) {
            p.dispose();
        }
    }

    /** Creates an offer or answer and sets it as the local description. */
    private SessionDescription local(boolean offer, boolean video) throws Exception {
        MediaConstraints mc = new MediaConstraints();
        // The receive constraints follow video, e.g. "" + false yields "false".
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "" + video));
        Sdp created = new Sdp();
        if (offer) {
            pc.createOffer(created, mc);
        } else {
            pc.createAnswer(created, mc);
        }
        // Create and set each wait up to 5 s on their own observer; a failure surfaces as an
        // exception from get.
        SessionDescription d = created.get();
        Sdp set = new Sdp();
        pc.setLocalDescription(set, d);
        set.get();
        return d;
    }

    private void remote(SessionDescription d) throws Exception {
        Sdp set = new Sdp();
        // Queued remote candidates are copied under the lock, then added outside it once the
        // description is set.
        pc.setRemoteDescription(set, d);
        set.get();
        List<IceCandidate> pending;
        synchronized (this) {
            pending = new ArrayList<IceCandidate>(remotePending);
            remotePending.clear();
        }
        for (IceCandidate c : pending) {
            pc.addIceCandidate(c);
        }
    }

    /** From now on local candidates go out at once; those gathered before go now. */
    private void signalled() {
        List<IceCandidate> pending;
        synchronized (this) {
            signalled = true;
            // The queue is copied and cleared under the lock, so a candidate arriving meanwhile is
            // either in the copy or sent directly, never lost.
            pending = new ArrayList<IceCandidate>(localPending);
            localPending.clear();
        }
        for (IceCandidate c : pending) {
            sendCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp);
        }
    }

    /**
     * A one-shot adapter from SdpObserver to a future: create callbacks complete it with the
     * description, set callbacks with null, and failures complete it exceptionally.
     */
    private static class Sdp implements SdpObserver {
        final CompletableFuture<SessionDescription> f = new CompletableFuture<SessionDescription>();

        public void onCreateSuccess(SessionDescription d) {
            f.complete(d);
        }

        public void onSetSuccess() {
            f.complete(null);
        }

        public void onCreateFailure(String error) {
            f.completeExceptionally(new IllegalStateException(error));
        }

        public void onSetFailure(String error) {
            f.completeExceptionally(new IllegalStateException(error));
        }

        SessionDescription get() throws Exception {
            // Times out after 5 s, failing the caller.
            return f.get(5, TimeUnit.SECONDS);
        }
    }

    public void onSignalingChange(PeerConnection.SignalingState s) {
    }

    public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
        iceStates.add(s);
    }

    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
    }

    public void onIceCandidate(IceCandidate c) {
        // Before signalling, candidates are queued for signalled to send.
        synchronized (this) {
            if (!signalled) {
                localPending.add(c);
                return;
            }
        }
        sendCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp);
    }

    public void onAddStream(MediaStream stream) {
        remoteStream = stream;
    }

    public void onRemoveStream(MediaStream stream) {
    }

    /**
     * Only channels opened by the other side get an observer; their messages are decoded as UTF-8
     * and appended to messages.
     */
    public void onDataChannel(DataChannel dc) {
        dc.registerObserver(new DataChannel.Observer() {
            public void onBufferedAmountChange(long previousAmount) {
            }

            public void onStateChange() {
            }

            public void onMessage(DataChannel.Buffer b) {
                // Copies only the bytes remaining in the buffer.
                byte[] bytes = new byte[b.data.remaining()];
                b.data.get(bytes);
                messages.add(new String(bytes, StandardCharsets.UTF_8));
            }
        });
    }

    public void onRenegotiationNeeded() {
    }

    /** Objects kept in arrival order, each taken once by await. */
    static class Inbox {
        /**
         * Guarded by the Inbox's own monitor, which keep and await share.
         */
        private final LinkedList<Object> list = new LinkedList<Object>();

        synchronized void keep(Object o) {
            list.add(o);
            // Wakes an await that is waiting on the monitor.
            notifyAll();
        }

        <T> T await(Class<T> type, Predicate<T> match, Runnable idle) throws InterruptedException {
            // Scans from the oldest record and removes and returns the first match; non-matching
            // records stay for later awaits. Otherwise it waits up to 20 ms, releasing the lock,
            // then runs idle outside the lock, and gives up after 15 s.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                synchronized (this) {
                    for (Iterator<Object> it = list.iterator(); it.hasNext(); ) {
                        Object o = it.next();
                        if (type.isInstance(o) && (match == null || match.test(type.cast(o)))) {
                            it.remove();
                            return type.cast(o);
                        }
                    }
                    wait(20);
                }
                if (idle != null) {
                    idle.run();
                }
            }
            throw new AssertionError("no " + type.getSimpleName());
        }
    }

    /**
     * The SDK's side of a test: starts LocalServers, inits LetvCallManager against them and logs
     * in; bus events are kept for await; the main looper is idled while waiting (Robolectric).
     */
    public static class Sdk {
        /**
         * The process-wide singleton, shared with any other test in the same process.
         */
        public final LetvCallManager lcm = LetvCallManager.getInstance();
        /** Run while waiting; a test that also hosts the push service puts its host loop here. */
        public Runnable idle = () -> shadowOf(Looper.getMainLooper()).idle();
        private final Inbox events = new Inbox();
        private final Object subscriber = new Object() {
            @Subscribe
            public void on(Object e) {
                events.keep(e);
            }
        };
        public String appId;

        /** Starts the servers, inits the SDK and logs user in. */
        public Sdk start(String user) throws Exception {
            // The servers start before registering, init and login, and the login is confirmed by
            // its bus event before the app id is read.
            LocalServers.start(0, 0);
            BusProvider.getInstance().register(subscriber);
            InitParams p = new InitParams();
            p.url = LocalServers.baseUrl();
            assertEquals(0, lcm.init(RuntimeEnvironment.getApplication(), p));
            assertEquals(0, lcm.login(user));
            assertEquals(CallLoginEvent.LogInResult.SUCCESS, await(CallLoginEvent.class, null).logInResult);
            // The app id is taken from the server's single session, so peers created later join
            // the same app.
            appId = LocalServers.signal().sessions().get(0).appId;
            return this;
        }

        /** Ends what a test left: calls, login, servers. */
        public void stop() throws Exception {
            // Every call still on the stack is stopped and removed, then logout runs. The servers
            // stop only after the server has dropped the session.
            for (Call c : CallStacks.getInstance().getAllCall()) {
                c.stop();
                CallStacks.getInstance().removeCall(c);
            }
            if (lcm.isLogin()) {
                lcm.logout();
            }
            waitFor(() -> LocalServers.signal().sessions().isEmpty(), idle);
            BusProvider.getInstance().unregister(subscriber);
            LocalServers.stop();
        }

        /** A peer of the SDK's app, logged in. */
        public TestPeer peer(String user, String devId) throws Exception {
            // Returns only after the server has accepted the peer's login.
            return new TestPeer(appId, user, devId).login();
        }

        public <T> T await(Class<T> type, Predicate<T> match) throws InterruptedException {
            return events.await(type, match, idle);
        }
    }
}
