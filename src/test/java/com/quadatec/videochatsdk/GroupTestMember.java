/*
 * Plays one group-call participant against the local signal server, using the SDK's own protocol
 * classes. login opens the LeNet socket and waits on the status queue for the open and login
 * callbacks; then groupCall (as inviter), or echo followed by accept (as invitee), takes it into a
 * room. onMsg decodes each incoming record by its header ID, routes SDP answers and ICE candidates
 * to the matching Leg, subscribes or unsubscribes on stream-change events while inRoom, and
 * appends every record or failure to got. Test code reads got through await while idling the
 * Robolectric main looper.
 */
package com.quadatec.videochatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.letv.lenet.LeNet;
import com.letv.lenet.LeNetEvent;
import com.letv.lesignal.LeProtoSignal;
import com.letv.lesignal.LeProtoSignal.CMD_GROUP_ID;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import localserver.LocalServers;

import org.msgpack.MessagePack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * A group-call member played by the test beside the SDK (a process singleton): it logs in with the
 * SDK's own protocol classes (LeNet, LeProtoSignal) and media goes through stand-in peer
 * connections. Like the SDK, once in a room it publishes one stream and subscribes to the others'.
 */
class GroupTestMember implements LeNetEvent {
    final String user;
    final String devId;
    private final String appId;
    private final LeNet net = new LeNet();
    private final MessagePack msgpack = new MessagePack();
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    /**
     * Receives "open", "closed" and the login errno in callback order; login takes the first two
     * entries, so it must be the first thing called.
     */
    private final BlockingQueue<Object> status = new LinkedBlockingQueue<Object>();
    /** Every group record received, in order. */
    final List<Object> got = new CopyOnWriteArrayList<Object>();
    /** Own publish leg under "", subscribe legs by stream id. */
    final Map<String, Leg> legs = new ConcurrentHashMap<String, Leg>();
    /** Streams received on subscribe legs, by stream id. */
    final Map<String, MediaStream> streams = new ConcurrentHashMap<String, MediaStream>();
    /**
     * Set by groupCall (a fresh UUID) or by echo (from the invitation); every record built
     * afterwards carries it.
     */
    volatile String roomId;
    /**
     * Stays empty until a GroupCallResponse or an invitation supplies the server's token.
     */
    volatile String token = "";
    /**
     * Gates onMsg's automatic subscribe and unsubscribe. It is set before publish in groupCall and
     * accept, and cleared first in quit and close, so stream events after leaving are only
     * recorded.
     */
    private volatile boolean inRoom;

    GroupTestMember(String appId, String user, String devId) {
        this.appId = appId;
        this.user = user;
        this.devId = devId;
    }

    void login() throws Exception {
        net.open(LocalServers.signal().wsUrl(), 10, this);
        assertEquals("open", status.poll(5, TimeUnit.SECONDS));
        // Both waits give up after five seconds; a timed-out poll returns null, which fails the
        // assertion instead of hanging.
        assertEquals(0, net.login(appId, devId, "", user, "", "", "", "0", appId + "," + appId + "_group"));
        assertEquals(0, status.poll(5, TimeUnit.SECONDS));
    }

    void close() {
        // Cleared before disposal so that a stream event arriving during teardown creates no new
        // Leg; legs stay in the map after their connections are disposed.
        inRoom = false;
        for (Leg leg : legs.values()) {
            leg.pc.dispose();
        }
        net.close();
    }

    // ---------------- signals ----------------

    void send(CMD_GROUP_ID id, Object record) {
        // Each signal is tagged with the command number and this member's uid, and goes out under
        // the current roomId; a nonzero return from net.in fails the test at once.
        LeProtoSignal.Header hdr = new LeProtoSignal.Header();
        hdr.ID = id.get();
        hdr.FromUsrId = user;
        assertEquals(0, net.in(roomId, appId + "_group", hdr, record));
    }

    /** Opens a room inviting uids, and publishes. */
    void groupCall(String... uids) {
        // The inviter picks the session id itself, as a fresh random UUID per call.
        roomId = UUID.randomUUID().toString();
        LeProtoSignal.GroupCall gc = new LeProtoSignal.GroupCall();
        gc.SessionId = roomId;
        gc.SessionName = "";
        gc.InviterVersion = "1.3.6";
        gc.InviterUId = user;
        gc.InviterDevId = devId;
        gc.InviteeUIds = uids;
        gc.InviteeDevIds = new String[0];
        send(CMD_GROUP_ID.GROUP_CALL, gc);
        // The predicate accepts any record, so this returns the earliest GroupCallResponse in got.
        token = await(LeProtoSignal.GroupCallResponse.class, r -> true).Token;
        // inRoom is set before publishing so that stream events for other members, arriving from
        // now on, trigger subscriptions in onMsg.
        inRoom = true;
        publish();
    }

    /** Answers the invitation with an idle echo and waits for the server's confirmation. */
    LeProtoSignal.GroupEchoConfirm echo() {
        // The first GroupCall ever recorded supplies the room id and token that every later record
        // of this member uses.
        LeProtoSignal.GroupCall gc = await(LeProtoSignal.GroupCall.class, c -> true);
        roomId = gc.SessionId;
        token = gc.Token;
        LeProtoSignal.GroupEcho echo = new LeProtoSignal.GroupEcho();
        echo.SessionId = roomId;
        echo.Token = token;
        echo.InviteeUId = user;
        echo.InviteeDevId = devId;
        echo.Status = LeProtoSignal.GroupEchoStatus.ECHO_STATUS_IDLE.get();
        send(CMD_GROUP_ID.ECHO, echo);
        // Matching on the session id skips confirmations that belong to another room.
        return await(LeProtoSignal.GroupEchoConfirm.class, c -> c.SessionId.equals(roomId));
    }

    /** Accepts, publishes and subscribes to the streams the confirmation listed or published since. */
    void accept(LeProtoSignal.GroupEchoConfirm confirm) {
        // Subscriptions come from two sources. The confirmation's member list covers streams
        // published before this member joined. The rescan of got catches ORDER_PUBLISH events that
        // onMsg recorded while inRoom was still false. subscribe ignores own streams and ids it
        // already has, so overlap between the two sources, or with onMsg subscribing concurrently,
        // adds no second leg.
        answer(LeProtoSignal.AcceptType.ACCEPT_TYPE_OK);
        inRoom = true;
        publish();
        for (LeProtoSignal.Member m : confirm.Members) {
            for (LeProtoSignal.StreamInfo si : m.PublishStream) {
                subscribe(si);
            }
        }
        for (Object o : got) {
            if (o instanceof LeProtoSignal.StreamChangeEvent
                    && ((LeProtoSignal.StreamChangeEvent) o).ChangMode == LeProtoSignal.StreamChangeMode.ORDER_PUBLISH.get()) {
                subscribe(((LeProtoSignal.StreamChangeEvent) o).StreamDetail);
            }
        }
    }

    /**
     * Sends any AcceptType without entering the room; only accept follows it with inRoom and
     * publishing.
     */
    void answer(LeProtoSignal.AcceptType type) {
        LeProtoSignal.Accept a = new LeProtoSignal.Accept();
        a.SessionId = roomId;
        a.Token = token;
        a.InviteeUId = user;
        a.InviteeDevId = devId;
        a.Response = type.get();
        send(CMD_GROUP_ID.ACCEPT, a);
    }

    void quit() {
        // Cleared before LeaveRoom is sent, so later stream events stop creating subscriptions;
        // open legs remain until close.
        inRoom = false;
        LeProtoSignal.LeaveRoom l = new LeProtoSignal.LeaveRoom();
        l.SessionId = roomId;
        l.SessionName = "";
        l.Token = token;
        l.UId = user;
        l.DevId = devId;
        send(CMD_GROUP_ID.LEAVE_ROOM, l);
    }

    private void publish() {
        // The publish leg is keyed "" while its stream id is a fresh UUID. The constructor
        // registers it before the offer, so the PublishStreamResponse can find it.
        Leg leg = new Leg("", UUID.randomUUID().toString(), LeProtoSignal.GroupCandidateStatus.PUBLISH);
        // One audio and one video track, which is exactly what awaitStreamsFrom checks on the
        // receiving members.
        MediaStream local = factory.createLocalMediaStream("ARDAMS");
        local.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(null)));
        local.addTrack(factory.createVideoTrack("ARDAMSv0", factory.createVideoSource(null, null)));
        leg.pc.addStream(local);
        LeProtoSignal.PublishStream p = new LeProtoSignal.PublishStream();
        p.SessionId = roomId;
        p.Token = token;
        p.Audio = true;
        p.Video = true;
        p.StreamId = leg.id;
        p.DevType = LeProtoSignal.DevType.PHONE.get();
        p.SdpOffer = leg.offer(false);
        send(CMD_GROUP_ID.STREAM_PUBLISH, p);
        // Marked only after the publish signal is out, so candidates gathered while the offer was
        // created reach the server after the stream they refer to.
        leg.offerSent();
    }

    /**
     * Synchronized because accept and onMsg can both reach here for the same stream; the
     * containsKey check and the Leg constructor's put happen under one lock.
     */
    private synchronized void subscribe(LeProtoSignal.StreamInfo si) {
        if (si.UId.equals(user) || legs.containsKey(si.StreamId)) {
            return;
        }
        // The remote stream id is both the map key and the leg id, so responses and candidates
        // carrying that StreamId, and onAddStream, all resolve to this leg.
        Leg leg = new Leg(si.StreamId, si.StreamId, LeProtoSignal.GroupCandidateStatus.SUBSCRIBE);
        LeProtoSignal.SubscribeStream s = new LeProtoSignal.SubscribeStream();
        s.SessionId = roomId;
        s.Token = token;
        s.StreamId = si.StreamId;
        s.Audio = si.Audio;
        s.Video = si.Video;
        s.SdpOffer = leg.offer(true);
        send(CMD_GROUP_ID.STREAM_SUBSCIRBE, s);
        leg.offerSent();
    }

    private void unsubscribe(String streamId) {
        // Removing first means that a repeated unpublish event finds nothing and sends no second
        // UnSubscribeStream; the entry in streams is kept.
        Leg leg = legs.remove(streamId);
        if (leg != null) {
            leg.pc.dispose();
            LeProtoSignal.UnSubscribeStream u = new LeProtoSignal.UnSubscribeStream();
            u.SessionId = roomId;
            u.Token = token;
            u.StreamId = streamId;
            send(CMD_GROUP_ID.STREAM_UNSUBSCRIBE, u);
        }
    }

    /** Lets the main looper run its due tasks, then sleeps a little. */
    static void idle() {
        // Runs the tasks posted to the paused main looper so SDK callbacks advance; the short
        // sleep gives the network threads time between polls.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The first record of a type that matches, waited for while the main looper idles. */
    <T> T await(Class<T> type, Predicate<T> match) {
        // Each round rescans got from the start, so the earliest match is returned, even one an
        // earlier await already returned. After 15 seconds the failure lists the user and
        // everything received, including recorded exceptions.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (Object o : got) {
                if (type.isInstance(o) && match.test(type.cast(o))) {
                    return type.cast(o);
                }
            }
            idle();
        }
        throw new AssertionError(user + ": no " + type.getSimpleName() + " in " + got);
    }

    LeProtoSignal.MemberChangeEvent awaitMember(LeProtoSignal.MemberChangeReason reason, String uid) {
        return await(LeProtoSignal.MemberChangeEvent.class, e -> e.Reason == reason.get() && e.UId.equals(uid));
    }

    LeProtoSignal.StreamChangeEvent awaitStream(LeProtoSignal.StreamChangeMode mode, String uid) {
        return await(LeProtoSignal.StreamChangeEvent.class, e -> e.ChangMode == mode.get() && e.UId.equals(uid));
    }

    /** Waits until this member receives the stream of each uid, one audio and one video track. */
    void awaitStreamsFrom(String... uids) {
        for (String uid : uids) {
            String id = null;
            long end = System.currentTimeMillis() + 15000;
            // Each uid gets its own 15-second budget. The stream id is taken from whichever
            // appears later in got: a StreamChangeEvent from that uid, of any mode, or that
            // member's first published stream in a GroupEchoConfirm.
            while ((id == null || !streams.containsKey(id)) && System.currentTimeMillis() < end) {
                for (Object o : got) {
                    if (o instanceof LeProtoSignal.StreamChangeEvent && ((LeProtoSignal.StreamChangeEvent) o).UId.equals(uid)) {
                        id = ((LeProtoSignal.StreamChangeEvent) o).StreamDetail.StreamId;
                    }
                    for (LeProtoSignal.Member m : o instanceof LeProtoSignal.GroupEchoConfirm
                            ? ((LeProtoSignal.GroupEchoConfirm) o).Members : new LeProtoSignal.Member[0]) {
                        // When the member doesn't match or publishes nothing, the previous id is
                        // kept.
                        id = m.UId.equals(uid) && m.PublishStream.length > 0 ? m.PublishStream[0].StreamId : id;
                    }
                }
                idle();
            }
            assertTrue(user + " has no stream of " + uid, id != null && streams.containsKey(id));
            assertEquals(1, streams.get(id).audioTracks.size());
            assertEquals(1, streams.get(id).videoTracks.size());
        }
    }

    // ---------------- LeNetEvent ----------------

    public void onOpen() {
        status.add("open");
    }

    public void onClose(int code, String reason) {
        status.add("closed");
    }

    public void onLogin(int errno, String errString) {
        status.add(errno);
    }

    public void onImMsg(ByteArrayInputStream in) {
    }

    public void onHeartBeat() {
    }

    public void onMsg(ByteArrayInputStream in) {
        try {
            // The header and then the body are read in turn from the same stream.
            CMD_GROUP_ID id = CMD_GROUP_ID.generate(msgpack.read(in, LeProtoSignal.Header.class).ID);
            // The record of each CMD_GROUP_ID, by ordinal; null for those only clients send.
            Class<?>[] types = {LeProtoSignal.GroupCandidate.class, LeProtoSignal.GroupCall.class,
                    LeProtoSignal.GroupCallResponse.class, LeProtoSignal.GroupEcho.class,
                    LeProtoSignal.GroupEchoConfirm.class, null, null, LeProtoSignal.PublishStreamResponse.class,
                    null, null, LeProtoSignal.SubscribeStreamResponse.class, null, null,
                    LeProtoSignal.MemberChangeEvent.class, LeProtoSignal.StreamChangeEvent.class,
                    LeProtoSignal.StopEvent.class, null, LeProtoSignal.SessionSyncResponse.class,
                    LeProtoSignal.GroupVideoAudioSignal.class, null, LeProtoSignal.JoinResponse.class};
            // Indexing by ordinal relies on CMD_GROUP_ID's declaration order matching the array.
            // An ordinal past its end throws, and the catch below records that.
            Object o = msgpack.read(in, types[id.ordinal()]);
            if (o instanceof LeProtoSignal.PublishStreamResponse) {
                LeProtoSignal.PublishStreamResponse r = (LeProtoSignal.PublishStreamResponse) o;
                // There is a single publish leg, so every publish answer goes to key "".
                legs.get("").answer(r.SdpAnswer);
            } else if (o instanceof LeProtoSignal.SubscribeStreamResponse) {
                LeProtoSignal.SubscribeStreamResponse r = (LeProtoSignal.SubscribeStreamResponse) o;
                legs.get(r.StreamId).answer(r.SdpAnswer);
            } else if (o instanceof LeProtoSignal.GroupCandidate) {
                LeProtoSignal.GroupCandidate c = (LeProtoSignal.GroupCandidate) o;
                // Publish candidates go to the own leg; subscribe candidates go to the leg of
                // their stream id.
                Leg leg = legs.get(c.CandidateType == LeProtoSignal.GroupCandidateStatus.PUBLISH.get() ? "" : c.StreamId);
                assertTrue(leg.pc.addIceCandidate(new IceCandidate(c.SdpMid, c.SdpMlineIndex, c.Sdp)));
            } else if (o instanceof LeProtoSignal.StreamChangeEvent && inRoom) {
                LeProtoSignal.StreamChangeEvent e = (LeProtoSignal.StreamChangeEvent) o;
                if (e.ChangMode == LeProtoSignal.StreamChangeMode.ORDER_PUBLISH.get()) {
                    subscribe(e.StreamDetail);
                } else if (e.ChangMode == LeProtoSignal.StreamChangeMode.ORDER_UNPUBLISH.get()) {
                    unsubscribe(e.StreamDetail.StreamId);
                }
            }
            // Recorded only after routing, so once await sees a response in got, its answer has
            // already been applied.
            got.add(o);
        } catch (Throwable e) {
            // Exceptions and failed assertions in this callback end up in got, where await's
            // failure message shows them.
            got.add(e);
            e.printStackTrace();
        }
    }

    /**
     * One stand-in peer connection to the media server; its candidates go out once its offer has.
     */
    class Leg implements PeerConnection.Observer, SdpObserver {
        final PeerConnection pc;
        final LeProtoSignal.GroupCandidateStatus type;
        /**
         * Holds SDP observer outcomes: the created description, "set" for a successful set, or an
         * error string; offer and answer each take them in order, one operation at a time.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        /**
         * Guarded by the Leg's monitor together with sent, so onIceCandidate and offerSent cannot
         * lose a candidate between them.
         */
        final List<IceCandidate> pending = new ArrayList<IceCandidate>();
        volatile PeerConnection.IceConnectionState state;
        final String id;
        private boolean sent;

        Leg(String key, String id, LeProtoSignal.GroupCandidateStatus type) {
            this.id = id;
            this.type = type;
            // The connection gets no ICE servers and default constraints.
            pc = factory.createPeerConnection(Collections.<PeerConnection.IceServer>emptyList(), new MediaConstraints(), this);
            // Self-registers in the outer legs map, replacing any leg already under that key.
            legs.put(key, this);
        }

        private Object next() {
            try {
                // Returns null after five seconds without a result.
                return results.poll(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * receive becomes the "true" or "false" OfferToReceive flags: subscribe legs ask to
         * receive, and the publish leg only sends. A creation error arrives as a String and fails
         * the cast to SessionDescription; a set error fails the comparison with "set".
         */
        String offer(boolean receive) {
            MediaConstraints c = new MediaConstraints();
            c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(receive)));
            c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(receive)));
            pc.createOffer(this, c);
            SessionDescription offer = (SessionDescription) next();
            pc.setLocalDescription(this, offer);
            assertEquals("set", next());
            return offer.description;
        }

        /**
         * Flushes the candidates held back until now; from then on onIceCandidate sends candidates
         * directly.
         */
        synchronized void offerSent() {
            sent = true;
            for (IceCandidate c : pending) {
                sendCandidate(c);
            }
        }

        void answer(String sdp) {
            // Must follow offer on the same leg, since the answer applies to the local offer
            // already set.
            pc.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            assertEquals("set", next());
        }

        private void sendCandidate(IceCandidate c) {
            LeProtoSignal.GroupCandidate gc = new LeProtoSignal.GroupCandidate();
            gc.SessionId = roomId;
            gc.Token = token;
            gc.StreamId = id;
            gc.SdpMid = c.sdpMid;
            gc.SdpMlineIndex = c.sdpMLineIndex;
            gc.Sdp = c.sdp;
            // The publish or subscribe type lets the receiving side pick the right leg, as onMsg
            // does here.
            gc.CandidateType = type.get();
            send(CMD_GROUP_ID.CANDIDATE, gc);
        }

        public synchronized void onIceCandidate(IceCandidate c) {
            if (sent) {
                sendCandidate(c);
            } else {
                pending.add(c);
            }
        }

        public void onAddStream(MediaStream stream) {
            // For subscribe legs the id is the remote stream id, which awaitStreamsFrom polls for.
            streams.put(id, stream);
        }

        public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            state = s;
        }

        public void onCreateSuccess(SessionDescription d) { results.add(d); }
        public void onSetSuccess() { results.add("set"); }
        public void onCreateFailure(String error) { results.add(error); }
        public void onSetFailure(String error) { results.add(error); }
        public void onSignalingChange(PeerConnection.SignalingState s) {}
        public void onIceConnectionReceivingChange(boolean receiving) {}
        public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
        public void onRemoveStream(MediaStream stream) {}
        public void onDataChannel(DataChannel channel) {}
        public void onRenegotiationNeeded() {}
    }
}
