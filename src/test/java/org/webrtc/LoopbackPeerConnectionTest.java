package org.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two stand-in peer connections on a plain JVM: offer/answer and candidates exchanged by hand,
 * ICE connected over loopback, a data channel message carried, and stats counted from the link.
 */
public class LoopbackPeerConnectionTest {
    /** Records what one peer connection reports. */
    static class Peer implements PeerConnection.Observer, SdpObserver {
        final List<IceCandidate> candidates = new CopyOnWriteArrayList<IceCandidate>();
        final List<PeerConnection.IceConnectionState> states = new CopyOnWriteArrayList<PeerConnection.IceConnectionState>();
        final BlockingQueue<Object> sdp = new LinkedBlockingQueue<Object>();
        final BlockingQueue<MediaStream> streams = new LinkedBlockingQueue<MediaStream>();
        final BlockingQueue<DataChannel> channels = new LinkedBlockingQueue<DataChannel>();
        PeerConnection pc;

        public void onSignalingChange(PeerConnection.SignalingState s) {}
        public void onIceConnectionChange(PeerConnection.IceConnectionState s) { states.add(s); }
        public void onIceConnectionReceivingChange(boolean receiving) {}
        public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
        public void onIceCandidate(IceCandidate candidate) { candidates.add(candidate); }
        public void onAddStream(MediaStream stream) { streams.add(stream); }
        public void onRemoveStream(MediaStream stream) {}
        public void onDataChannel(DataChannel channel) { channels.add(channel); }
        public void onRenegotiationNeeded() {}
        public void onCreateSuccess(SessionDescription d) { sdp.add(d); }
        public void onSetSuccess() { sdp.add("set"); }
        public void onCreateFailure(String error) { sdp.add("fail " + error); }
        public void onSetFailure(String error) { sdp.add("fail " + error); }

        SessionDescription create(boolean offer, MediaConstraints constraints) throws Exception {
            if (offer) pc.createOffer(this, constraints); else pc.createAnswer(this, constraints);
            return (SessionDescription) sdp.poll(5, TimeUnit.SECONDS);
        }

        void set(boolean local, SessionDescription d) throws Exception {
            if (local) pc.setLocalDescription(this, d); else pc.setRemoteDescription(this, d);
            assertEquals("set", sdp.poll(5, TimeUnit.SECONDS));
        }

        void waitFor(PeerConnection.IceConnectionState state) throws Exception {
            for (int i = 0; i < 100 && !states.contains(state); i++) Thread.sleep(100);
            assertTrue("state " + state + " in " + states, states.contains(state));
        }
    }

    private static StatsReport stats(PeerConnection pc, MediaStreamTrack track, String idPart) throws Exception {
        BlockingQueue<StatsReport[]> result = new LinkedBlockingQueue<StatsReport[]>();
        assertTrue(pc.getStats(result::add, track));
        for (StatsReport report : result.poll(5, TimeUnit.SECONDS)) if (report.id.contains(idPart)) return report;
        return null;
    }

    private static String value(StatsReport report, String name) {
        for (StatsReport.Value v : report.values) if (v.name.equals(name)) return v.value;
        return null;
    }

    @Test
    public void peersConnectOverLoopbackAndCarryDataAndStats() throws Exception {
        PeerConnectionFactory factory = new PeerConnectionFactory();
        List<PeerConnection.IceServer> servers = Collections.emptyList();
        Peer a = new Peer();
        Peer b = new Peer();
        a.pc = factory.createPeerConnection(servers, new MediaConstraints(), a);
        b.pc = factory.createPeerConnection(servers, new MediaConstraints(), b);
        MediaStream streamA = factory.createLocalMediaStream("ARDAMS");
        streamA.addTrack(factory.createAudioTrack("a0", factory.createAudioSource(new MediaConstraints())));
        streamA.addTrack(factory.createVideoTrack("v0", factory.createVideoSource(null, new MediaConstraints())));
        a.pc.addStream(streamA);
        b.pc.addStream(factory.createLocalMediaStream("B"));
        DataChannel channelA = a.pc.createDataChannel("chat", new DataChannel.Init());

        MediaConstraints receive = new MediaConstraints();
        receive.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        SessionDescription offer = a.create(true, receive);
        assertTrue(offer.description.contains("m=audio") && offer.description.contains("m=video"));
        assertTrue(offer.description.contains("m=application") && offer.description.contains("a=ice-ufrag:"));
        a.set(true, offer);
        b.set(false, offer);
        SessionDescription answer = b.create(false, receive);
        assertEquals(SessionDescription.Type.ANSWER, answer.type);
        assertTrue(answer.description.contains("a=recvonly"));
        b.set(true, answer);
        a.set(false, answer);
        assertEquals(PeerConnection.SignalingState.STABLE, a.pc.signalingState());

        // Without the candidates neither side can reach the other.
        Thread.sleep(500);
        assertFalse(a.states.contains(PeerConnection.IceConnectionState.CONNECTED));
        assertFalse(a.candidates.isEmpty());
        assertTrue(a.candidates.get(0).sdp.contains(" udp ") && a.candidates.get(0).sdp.contains("127.0.0.1"));
        for (IceCandidate c : a.candidates) assertTrue(b.pc.addIceCandidate(c));
        for (IceCandidate c : b.candidates) assertTrue(a.pc.addIceCandidate(c));
        a.waitFor(PeerConnection.IceConnectionState.CONNECTED);
        b.waitFor(PeerConnection.IceConnectionState.CONNECTED);

        MediaStream remote = b.streams.poll(5, TimeUnit.SECONDS);
        assertNotNull(remote);
        assertEquals("ARDAMS", remote.label());
        assertEquals(1, remote.audioTracks.size());
        assertEquals(1, remote.videoTracks.size());

        DataChannel channelB = b.channels.poll(5, TimeUnit.SECONDS);
        assertNotNull(channelB);
        assertEquals("chat", channelB.label());
        BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
        channelB.registerObserver(new DataChannel.Observer() {
            public void onBufferedAmountChange(long previousAmount) {}
            public void onStateChange() {}
            public void onMessage(DataChannel.Buffer buffer) {
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                messages.add(new String(bytes, StandardCharsets.UTF_8));
            }
        });
        for (int i = 0; i < 50 && channelA.state() != DataChannel.State.OPEN; i++) Thread.sleep(100);
        assertTrue(channelA.send(new DataChannel.Buffer(ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8)), false)));
        assertEquals("hello", messages.poll(5, TimeUnit.SECONDS));

        Thread.sleep(500);
        StatsReport conn = stats(a.pc, null, "Conn-audio-1-0");
        assertEquals("true", value(conn, "googActiveConnection"));
        assertTrue(Long.parseLong(value(conn, "bytesSent")) > 0);
        assertNotNull(value(conn, "googRtt"));
        StatsReport videoRecv = stats(b.pc, remote.videoTracks.get(0), "_recv");
        assertEquals("640", value(videoRecv, "googFrameWidthReceived"));
        assertTrue(Long.parseLong(value(videoRecv, "packetsReceived")) > 0);
        assertEquals("0", value(videoRecv, "packetsLost"));

        a.pc.close();
        a.waitFor(PeerConnection.IceConnectionState.CLOSED);
        b.waitFor(PeerConnection.IceConnectionState.DISCONNECTED);
        b.pc.dispose();
        factory.dispose();
    }
}
