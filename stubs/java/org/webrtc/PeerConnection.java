// Stand-in for the libjingle org.webrtc media engine: pure Java, no media and no android.* classes
// (a server on a plain JVM can answer offers with it). Offers and answers are SDP text made from the
// constraints and local tracks; after the local description is set a loopback UDP socket gives one
// host candidate per m-section; ICE is CONNECTED only once a check carrying the peer's ufrag/pwd was
// answered over that socket (IceLink.java); media tracks send small packets that the stats count.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/** A peer connection. Observer and SdpObserver callbacks arrive on the connection's own thread. */
public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum KeyType { RSA, ECDSA }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public KeyType keyType = KeyType.ECDSA;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public static interface Observer {
        public void onSignalingChange(SignalingState newState);

        public void onIceConnectionChange(IceConnectionState newState);

        public void onIceConnectionReceivingChange(boolean receiving);

        public void onIceGatheringChange(IceGatheringState newState);

        public void onIceCandidate(IceCandidate candidate);

        public void onAddStream(MediaStream stream);

        public void onRemoveStream(MediaStream stream);

        public void onDataChannel(DataChannel dataChannel);

        public void onRenegotiationNeeded();
    }

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final Random RANDOM = new Random();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    final Observer observer;
    final RTCConfiguration config;
    final MediaConstraints constraints;
    final ScheduledExecutorService executor;
    final IceLink link;
    final List<MediaStream> localStreams = new CopyOnWriteArrayList<MediaStream>();
    final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
    final Map<String, Long> localSsrcs = Collections.synchronizedMap(new HashMap<String, Long>());
    final List<DataChannel> dataChannels = new CopyOnWriteArrayList<DataChannel>();
    final Map<Integer, DataChannel> remoteChannels = new HashMap<Integer, DataChannel>();
    private final long sessionId = Math.abs(RANDOM.nextLong() >> 2);
    private final String fingerprint;
    private int sdpVersion = 1;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    List<Sdp.Section> localSections = new ArrayList<Sdp.Section>();
    List<Sdp.Section> remoteSections = new ArrayList<Sdp.Section>();
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    volatile boolean closed;
    /** Credentials for the next SDP made here; the link uses those of the descriptions set. */
    private String nextUfrag;
    private String nextPwd;
    private String answeredRemoteUfrag;
    String localUfrag;
    String localPwd;
    String remoteUfrag;
    String remotePwd;

    PeerConnection(RTCConfiguration config, MediaConstraints constraints, Observer observer) {
        this.config = config;
        this.constraints = constraints;
        this.observer = observer;
        final String name = "PeerConnection-" + COUNT.incrementAndGet();
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
        StringBuilder fp = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fp.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        // Random bytes, not a certificate hash; the real engine takes the fingerprint from its
        // DTLS certificate, whose key type config.keyType picks, and keyType is never read here.
        fingerprint = fp.toString();
        link = new IceLink(this);
    }

    static String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /** Runs the task on the connection's thread; dropped once the connection is closed. */
    void post(Runnable task) {
        try {
            executor.execute(() -> {
                if (!closed) {
                    task.run();
                }
            });
        } catch (RuntimeException e) {
            // Rejected after close.
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) {
            return null;
        }
        int id = init != null && init.id >= 0 ? init.id : dataChannels.size() * 2 + 1;
        DataChannel channel = new DataChannel(this, label, id, init != null && init.negotiated, false);
        dataChannels.add(channel);
        post(() -> {
            if (dataChannels.size() == 1) {
                observer.onRenegotiationNeeded();
            }
            openDataChannels();
        });
        return channel;
    }

    public boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        post(() -> observer.onRenegotiationNeeded());
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (localStreams.remove(stream)) {
            post(() -> observer.onRenegotiationNeeded());
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints sdpConstraints) {
        post(() -> {
            if (nextUfrag == null || "true".equals(get(sdpConstraints, "IceRestart"))) {
                nextUfrag = randomString(4);
                nextPwd = randomString(24);
            }
            List<String[]> sections = new ArrayList<String[]>();
            for (String kind : new String[] {"audio", "video"}) {
                boolean send = hasTrack(kind);
                String offerToReceive = get(sdpConstraints, kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                boolean recv = offerToReceive != null ? "true".equals(offerToReceive) : (kind.equals("audio") || send);
                if (send || recv || find(localSections, kind) != null || find(remoteSections, kind) != null) {
                    sections.add(new String[] {kind, kind, Sdp.direction(send, recv), null});
                }
            }
            if (!dataChannels.isEmpty() || find(localSections, "application") != null) {
                sections.add(new String[] {"application", "data", null, null});
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                    Sdp.write(sessionId, sdpVersion++, nextUfrag, nextPwd, fingerprint, "actpass", sections, tracks())));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints sdpConstraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
                return;
            }
            if (nextUfrag == null || !remoteUfrag.equals(answeredRemoteUfrag)) {
                nextUfrag = randomString(4);
                nextPwd = randomString(24);
                answeredRemoteUfrag = remoteUfrag;
            }
            List<String[]> sections = new ArrayList<String[]>();
            for (Sdp.Section remote : remoteSections) {
                String dir = null;
                if (!remote.kind.equals("application")) {
                    String receive = get(sdpConstraints, remote.kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                    dir = Sdp.direction(remote.receives() && hasTrack(remote.kind), remote.sends() && !"false".equals(receive));
                }
                sections.add(new String[] {remote.kind, remote.mid, dir, remote.fmt});
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    Sdp.write(sessionId, sdpVersion++, nextUfrag, nextPwd, fingerprint, "active", sections, tracks())));
        });
    }

    /** Tells the observer why a description can't be set (wrong state, no ICE credentials). */
    private boolean refused(SdpObserver sdpObserver, SignalingState next, String ufrag, String pwd) {
        // Only the signaling state and the presence of ice-ufrag and ice-pwd are checked here; the
        // real engine also fails on SDP it cannot fully parse.
        if (next != null && ufrag != null && pwd != null) {
            return false;
        }
        sdpObserver.onSetFailure(next == null ? "Called in wrong state: " + signalingState
                : "Failed to parse SessionDescription: no ice-ufrag/ice-pwd");
        return true;
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            SignalingState next = nextState(sdp.type, true);
            String ufrag = Sdp.attr(sdp.description, "ice-ufrag");
            String pwd = Sdp.attr(sdp.description, "ice-pwd");
            if (refused(sdpObserver, next, ufrag, pwd)) {
                return;
            }
            localDescription = sdp;
            localSections = Sdp.parse(sdp.description);
            setSignalingState(next);
            sdpObserver.onSetSuccess();
            if (!ufrag.equals(localUfrag)) {
                localUfrag = ufrag;
                localPwd = pwd;
                post(this::gather);
            }
            openDataChannels();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            SignalingState next = nextState(sdp.type, false);
            String ufrag = Sdp.attr(sdp.description, "ice-ufrag");
            String pwd = Sdp.attr(sdp.description, "ice-pwd");
            if (refused(sdpObserver, next, ufrag, pwd)) {
                return;
            }
            remoteDescription = sdp;
            remoteSections = Sdp.parse(sdp.description);
            remoteUfrag = ufrag;
            remotePwd = pwd;
            setSignalingState(next);
            updateRemoteStreams();
            for (String candidate : Sdp.candidates(sdp.description)) {
                link.addRemoteCandidate(candidate);
            }
            sdpObserver.onSetSuccess();
            openDataChannels();
        });
    }

    /** False before a remote description is set; a candidate is "candidate:F 1 udp PRIO ADDR PORT typ ...". */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null || candidate == null || candidate.sdp == null) {
            return false;
        }
        post(() -> link.addRemoteCandidate(candidate.sdp));
        return true;
    }

    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        post(() -> statsObserver.onComplete(link.stats(track)));
        return true;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        link.close();
        executor.execute(() -> {
            for (DataChannel channel : allChannels()) {
                channel.setState(DataChannel.State.CLOSED);
            }
            signalingState = SignalingState.CLOSED;
            observer.onSignalingChange(SignalingState.CLOSED);
            iceConnectionState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
        executor.shutdown();
    }

    public void dispose() {
        close();
        // Only forgets the local streams; the real dispose also disposes each local stream and
        // frees the native connection and observer.
        localStreams.clear();
    }

    // ---- on the connection's thread ----

    private static String get(MediaConstraints constraints, String key) {
        return constraints == null ? null : constraints.get(key);
    }

    static Sdp.Section find(List<Sdp.Section> sections, String kind) {
        for (Sdp.Section section : sections) {
            if (section.kind.equals(kind)) {
                return section;
            }
        }
        return null;
    }

    boolean hasTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The local tracks with their stream label and ssrc. */
    List<Sdp.Track> tracks() {
        List<Sdp.Track> tracks = new ArrayList<Sdp.Track>();
        for (MediaStream stream : localStreams) {
            List<MediaStreamTrack> all = new ArrayList<MediaStreamTrack>(stream.audioTracks);
            all.addAll(stream.videoTracks);
            for (MediaStreamTrack track : all) {
                Long ssrc = localSsrcs.get(track.id());
                if (ssrc == null) {
                    ssrc = (long) (RANDOM.nextInt(Integer.MAX_VALUE - 1) + 1);
                    localSsrcs.put(track.id(), ssrc);
                }
                tracks.add(new Sdp.Track(track.kind(), stream.label(), track.id(), ssrc));
            }
        }
        return tracks;
    }

    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        SignalingState state = signalingState;
        if (type == SessionDescription.Type.OFFER) {
            boolean ok = state == SignalingState.STABLE
                    || state == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER);
            return ok ? (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER) : null;
        }
        boolean ok = local ? (state == SignalingState.HAVE_REMOTE_OFFER || state == SignalingState.HAVE_LOCAL_PRANSWER)
                : (state == SignalingState.HAVE_LOCAL_OFFER || state == SignalingState.HAVE_REMOTE_PRANSWER);
        if (!ok) {
            return null;
        }
        if (type == SessionDescription.Type.PRANSWER) {
            return local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        }
        return SignalingState.STABLE;
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    void setIceConnectionState(IceConnectionState state) {
        if (iceConnectionState != state && !closed) {
            iceConnectionState = state;
            observer.onIceConnectionChange(state);
            if (state == IceConnectionState.CONNECTED) {
                openDataChannels();
            }
        }
    }

    /** Opens the socket if needed and hands out one host candidate per local m-section. */
    private void gather() {
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // One loopback host candidate per section is all that is produced, and config is not read
        // in this class; the real engine gathers host candidates on its network interfaces plus
        // server-reflexive and relay candidates from the configured ICE servers.
        int port = link.open();
        if (port > 0) {
            for (int i = 0; i < localSections.size(); i++) {
                observer.onIceCandidate(new IceCandidate(localSections.get(i).mid, i,
                        "candidate:" + Math.abs(("127.0.0.1" + localUfrag).hashCode()) + " 1 udp 2122260223 127.0.0.1 "
                                + port + " typ host generation 0 ufrag " + localUfrag + " network-id 1"));
            }
        }
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        link.start();
    }

    /** Makes the remote streams follow the tracks the remote SDP sends. */
    private void updateRemoteStreams() {
        Map<String, List<Sdp.Track>> byLabel = new LinkedHashMap<String, List<Sdp.Track>>();
        for (Sdp.Section section : remoteSections) {
            if (!section.sends() || section.kind.equals("application")) {
                continue;
            }
            List<Sdp.Track> tracks = section.tracks.isEmpty() ? Collections.singletonList(
                    new Sdp.Track(section.kind, "default", "default" + section.kind.charAt(0) + "0", 0)) : section.tracks;
            for (Sdp.Track track : tracks) {
                byLabel.computeIfAbsent(track.label, k -> new ArrayList<Sdp.Track>()).add(track);
            }
        }
        for (String label : new ArrayList<String>(remoteStreams.keySet())) {
            if (!byLabel.containsKey(label)) {
                observer.onRemoveStream(remoteStreams.remove(label));
            }
        }
        for (Map.Entry<String, List<Sdp.Track>> entry : byLabel.entrySet()) {
            List<String> ids = new ArrayList<String>();
            for (Sdp.Track track : entry.getValue()) {
                ids.add(track.id);
                link.remoteTrack(track);
            }
            MediaStream old = remoteStreams.get(entry.getKey());
            if (old != null && trackIds(old).equals(ids)) {
                continue;
            }
            // The Java API has no track-added callback, so a stream whose tracks changed is
            // handed over again as a new stream.
            if (old != null) {
                remoteStreams.remove(entry.getKey());
                observer.onRemoveStream(old);
            }
            MediaStream stream = new MediaStream(entry.getKey());
            for (Sdp.Track track : entry.getValue()) {
                if (track.kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(track.id, null));
                } else {
                    stream.addTrack(new VideoTrack(track.id, null));
                }
            }
            remoteStreams.put(entry.getKey(), stream);
            observer.onAddStream(stream);
        }
    }

    private static List<String> trackIds(MediaStream stream) {
        List<String> ids = new ArrayList<String>();
        for (AudioTrack track : stream.audioTracks) {
            ids.add(track.id());
        }
        for (VideoTrack track : stream.videoTracks) {
            ids.add(track.id());
        }
        return ids;
    }

    MediaStreamTrack remoteTrack(String id) {
        for (MediaStream stream : remoteStreams.values()) {
            for (MediaStreamTrack track : stream.audioTracks) {
                if (track.id().equals(id)) {
                    return track;
                }
            }
            for (MediaStreamTrack track : stream.videoTracks) {
                if (track.id().equals(id)) {
                    return track;
                }
            }
        }
        return null;
    }

    // ---- data channels ----

    private List<DataChannel> allChannels() {
        List<DataChannel> all = new ArrayList<DataChannel>(dataChannels);
        all.addAll(remoteChannels.values());
        return all;
    }

    /** Once ICE is connected and both descriptions carry m=application, local channels open. */
    private void openDataChannels() {
        if (iceConnectionState != IceConnectionState.CONNECTED
                || find(localSections, "application") == null || find(remoteSections, "application") == null) {
            return;
        }
        for (DataChannel channel : dataChannels) {
            if (channel.state() == DataChannel.State.CONNECTING) {
                if (!channel.negotiated) {
                    link.sendOpen(channel.id, channel.label());
                }
                channel.setState(DataChannel.State.OPEN);
            }
        }
    }

    /** A channel the peer opened: handed to onDataChannel. */
    void onRemoteOpen(int id, String label) {
        if (!remoteChannels.containsKey(id)) {
            DataChannel channel = new DataChannel(this, label, id, false, true);
            remoteChannels.put(id, channel);
            channel.setState(DataChannel.State.OPEN);
            observer.onDataChannel(channel);
        }
    }

    /** ownedBySender: the channel was created (not negotiated) by the sending side. */
    DataChannel channelFor(boolean ownedBySender, int id) {
        if (ownedBySender) {
            return remoteChannels.get(id);
        }
        for (DataChannel channel : dataChannels) {
            if (channel.id == id) {
                return channel;
            }
        }
        return null;
    }

    boolean sendData(DataChannel channel, byte[] data, boolean binary) {
        if (closed) {
            return false;
        }
        post(() -> link.sendData(!channel.negotiated && !channel.fromRemote, channel.id, data, binary));
        return true;
    }

    void closeData(DataChannel channel) {
        post(() -> {
            link.sendClose(!channel.negotiated && !channel.fromRemote, channel.id);
            channel.setState(DataChannel.State.CLOSING);
            channel.setState(DataChannel.State.CLOSED);
        });
    }

    /** The peer closed its connection: its channels close. */
    void onPeerBye() {
        for (DataChannel channel : allChannels()) {
            channel.setState(DataChannel.State.CLOSED);
        }
    }
}
