// Stands in for the media server (the SFU behind group calls), which is not rebuilt: each publish
// or subscribe offer of a group client is answered by a stand-in org.webrtc PeerConnection on
// loopback. Part of the local signal server (see GroupRooms); state in memory.
package localserver;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One answering connection per leg: a publisher's stream (receive only) or one subscriber's copy
 * of a stream (sends an audio and a video track with no capturer). Legs are named by key(...).
 */
public class MediaServer {

    /** The answering connection of one leg and what it reports. */
    private static class Leg implements PeerConnection.Observer, SdpObserver {
        final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        final List<IceCandidate> candidates = new CopyOnWriteArrayList<IceCandidate>();
        final CountDownLatch gathered = new CountDownLatch(1);
        PeerConnection pc;
        MediaStream stream;

        Object next() throws InterruptedException {
            return results.poll(5, TimeUnit.SECONDS);
        }

        public void onCreateSuccess(SessionDescription sdp) { results.add(sdp); }
        public void onSetSuccess() { results.add("set"); }
        public void onCreateFailure(String error) { results.add("fail " + error); }
        public void onSetFailure(String error) { results.add("fail " + error); }
        public void onIceCandidate(IceCandidate candidate) { candidates.add(candidate); }
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            if (state == PeerConnection.IceGatheringState.COMPLETE) {
                gathered.countDown();
            }
        }
        public void onSignalingChange(PeerConnection.SignalingState state) {}
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
        public void onIceConnectionReceivingChange(boolean receiving) {}
        public void onAddStream(MediaStream stream) {}
        public void onRemoveStream(MediaStream stream) {}
        public void onDataChannel(DataChannel channel) {}
        public void onRenegotiationNeeded() {}
    }

    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    private final Map<String, Leg> legs = new ConcurrentHashMap<String, Leg>();

    /** The name of a leg: the publisher's when subscriberDevId is null. */
    static String key(String roomId, String streamId, String subscriberDevId) {
        return roomId + "\n" + streamId + "\n" + (subscriberDevId == null ? "" : subscriberDevId);
    }

    /**
     * Answers offer on a new connection for the leg (replacing an older one). A subscriber's leg
     * sends audio and video, enabled as given; a publisher's (tracks null) sends nothing. Returns
     * the answer once set and the connection's candidates gathered (added to candidatesOut), or
     * null when the offer cannot be answered.
     */
    public String answer(String key, String offer, boolean[] tracks, List<IceCandidate> candidatesOut) {
        Leg leg = new Leg();
        leg.pc = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(), new MediaConstraints(), leg);
        if (tracks != null) {
            // Unlike the media server it stands in for, a subscriber's leg never relays the
            // publisher's media: it sends its own audio and video tracks with no capturer, and
            // only their enabled flags follow the publisher, here and through setEnabled.
            leg.stream = factory.createLocalMediaStream("ARDAMS");
            leg.stream.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(null)));
            leg.stream.addTrack(factory.createVideoTrack("ARDAMSv0", factory.createVideoSource(null, null)));
            leg.stream.audioTracks.get(0).setEnabled(tracks[1]);
            leg.stream.videoTracks.get(0).setEnabled(tracks[0]);
            leg.pc.addStream(leg.stream);
        }
        close(key);
        legs.put(key, leg);
        try {
            leg.pc.setRemoteDescription(leg, new SessionDescription(SessionDescription.Type.OFFER, offer));
            if ("set".equals(leg.next())) {
                leg.pc.createAnswer(leg, new MediaConstraints());
                Object answer = leg.next();
                if (answer instanceof SessionDescription) {
                    leg.pc.setLocalDescription(leg, (SessionDescription) answer);
                    if ("set".equals(leg.next()) && leg.gathered.await(5, TimeUnit.SECONDS)) {
                        candidatesOut.addAll(leg.candidates);
                        return ((SessionDescription) answer).description;
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close(key);
        return null;
    }

    /** A client's candidate for a leg; dropped when there is no such leg. */
    public void addCandidate(String key, IceCandidate candidate) {
        Leg leg = legs.get(key);
        if (leg != null) {
            leg.pc.addIceCandidate(candidate);
        }
    }

    public void close(String key) {
        Leg leg = legs.remove(key);
        if (leg != null) {
            leg.pc.dispose();
        }
    }

    /** Closes the legs whose key starts with prefix and ends with suffix. */
    public void closeAll(String prefix, String suffix) {
        for (String key : new ArrayList<String>(legs.keySet())) {
            if (key.startsWith(prefix) && key.endsWith(suffix)) {
                close(key);
            }
        }
    }

    /** Turns the video (or audio) track of every subscriber's copy of a stream on or off. */
    public void setEnabled(String roomId, String streamId, boolean video, boolean on) {
        for (Map.Entry<String, Leg> e : legs.entrySet()) {
            MediaStream stream = e.getValue().stream;
            if (stream != null && e.getKey().startsWith(key(roomId, streamId, ""))) {
                List<? extends MediaStreamTrack> tracks = video ? stream.videoTracks : stream.audioTracks;
                for (MediaStreamTrack track : tracks) {
                    track.setEnabled(on);
                }
            }
        }
    }

    /** The answering connections of a room. */
    public List<PeerConnection> connections(String roomId) {
        List<PeerConnection> list = new ArrayList<PeerConnection>();
        for (Map.Entry<String, Leg> e : legs.entrySet()) {
            if (e.getKey().startsWith(roomId + "\n")) {
                list.add(e.getValue().pc);
            }
        }
        return list;
    }
}
