package com.quadatec.videochatsdk.apprtc;

import static org.junit.Assert.*;

import android.hardware.Camera;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.VideoResolution;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.*;

@RunWith(RobolectricTestRunner.class)
public class TmpH3PccSmokeTest {
    final BlockingQueue<String> ev = new LinkedBlockingQueue<>();
    final List<IceCandidate> pccCands = new CopyOnWriteArrayList<>();
    final List<IceCandidate> peerCands = new CopyOnWriteArrayList<>();
    final BlockingQueue<DataChannel> peerChannels = new LinkedBlockingQueue<>();
    final BlockingQueue<String> peerMsgs = new LinkedBlockingQueue<>();

    class Events implements PeerConnectionClient.PeerConnectionEvents, VideoCapturerAndroid.CameraFacingCallback {
        public void onLocalDescription(SessionDescription sdp, boolean b) { ev.add("localDesc " + b); }
        public void onLocalCreateSdp(SessionDescription sdp, boolean b) { ev.add("create " + b); }
        public void onIceCandidate(IceCandidate c) { pccCands.add(c); }
        public void onIceConnected() { ev.add("connected"); }
        public void onIceDisconnected() { ev.add("disconnected"); }
        public void onPeerConnectionClosed() { ev.add("closed"); }
        public void onPeerConnectionStatsReady(StatsReport[] r) { ev.add("stats " + r.length); }
        public void onPeerConnectionError(String d) { ev.add("error " + d); }
        public void onSetVideoResolution(VideoResolution t, boolean r) { ev.add("reso " + t + " " + r); }
        public void onDataChannelMessageEvent(String m) { ev.add("msg " + m); }
        public void switchCameraFacing(Camera.CameraInfo info) { ev.add("facing " + info.facing); }
    }

    String waitFor(String prefix) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String e = ev.poll(100, TimeUnit.MILLISECONDS);
            if (e != null) System.out.println("EV " + e);
            if (e != null && e.startsWith(prefix)) return e;
        }
        fail("no " + prefix);
        return null;
    }

    @Test
    public void smoke() throws Exception {
        PeerConnectionClient pcc = PeerConnectionClient.getInstance();
        PeerConnectionClient.PeerConnectionParameters p = new PeerConnectionClient.PeerConnectionParameters(true, false,
                640, 480, 1280, 720, 10, 1000, "H264", true, 100, "opus", false, false);
        List<PeerConnection.IceServer> servers = Collections.singletonList(new PeerConnection.IceServer("stun:x", "", ""));
        VideoRenderer.Callbacks remote = VideoRendererGui.create(0, 0, 100, 100, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, false, false);
        for (int round = 0; round < 1; round++) {
            pccCands.clear(); peerCands.clear();
            pcc.createPeerConnectionFactory(RuntimeEnvironment.getApplication(), null, p, new Events());
            pcc.setPeerConnectionClientType(false, false, false);
            pcc.createPeerConnection(null, remote, servers);
            pcc.createOffer();
            waitFor("localDesc");
            SessionDescription offer = pcc.peerConnection.getLocalDescription();
            System.out.println(offer.description);
            PeerConnectionFactory f = new PeerConnectionFactory();
            BlockingQueue<Object> sdp = new LinkedBlockingQueue<>();
            SdpObserver so = new SdpObserver() {
                public void onCreateSuccess(SessionDescription d) { sdp.add(d); }
                public void onSetSuccess() { sdp.add("ok"); }
                public void onCreateFailure(String e) { sdp.add(e); }
                public void onSetFailure(String e) { sdp.add(e); }
            };
            PeerConnection peer = f.createPeerConnection(servers, new MediaConstraints(), new PeerConnection.Observer() {
                public void onSignalingChange(PeerConnection.SignalingState s) {}
                public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
                public void onIceConnectionReceivingChange(boolean r) {}
                public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
                public void onIceCandidate(IceCandidate c) { peerCands.add(c); }
                public void onAddStream(MediaStream s) { System.out.println("peer got stream " + s); }
                public void onRemoveStream(MediaStream s) {}
                public void onDataChannel(DataChannel d) { peerChannels.add(d); d.registerObserver(new DataChannel.Observer() {
                    public void onBufferedAmountChange(long a) {}
                    public void onStateChange() {}
                    public void onMessage(DataChannel.Buffer b) { byte[] x = new byte[b.data.remaining()]; b.data.get(x); peerMsgs.add(new String(x)); }
                }); }
                public void onRenegotiationNeeded() {}
            });
            MediaStream ms = f.createLocalMediaStream("PEER");
            ms.addTrack(f.createAudioTrack("pa", f.createAudioSource(null)));
            ms.addTrack(f.createVideoTrack("pv", f.createVideoSource(null, null)));
            peer.addStream(ms);
            DataChannel peerDc = peer.createDataChannel("x", new DataChannel.Init());
            peer.setRemoteDescription(so, offer); assertEquals("ok", sdp.poll(5, TimeUnit.SECONDS));
            peer.createAnswer(so, null); SessionDescription answer = (SessionDescription) sdp.poll(5, TimeUnit.SECONDS);
            peer.setLocalDescription(so, answer); assertEquals("ok", sdp.poll(5, TimeUnit.SECONDS));
            Thread.sleep(300);
            for (IceCandidate c : peerCands) pcc.addRemoteIceCandidate(c);
            pcc.setRemoteDescription(answer);
            for (IceCandidate c : pccCands) peer.addIceCandidate(c);
            waitFor("connected");
            pcc.enableStatsEvents(true, 1000);
            waitFor("stats");
            Thread.sleep(300);
            pcc.sendMessageByDataChannel("hi");
            assertEquals("hi", peerMsgs.poll(5, TimeUnit.SECONDS));
            peerDc.send(new DataChannel.Buffer(ByteBuffer.wrap("yo".getBytes()), false));
            waitFor("msg yo");
            pcc.setVideoResolution(VideoResolution.RESOLUTION_320X240);
            waitFor("reso");
            System.out.println("facing " + pcc.getCameraFacing());
            pcc.switchCamera();
            waitFor("facing 0");
            System.out.println("facing " + pcc.getCameraFacing());
            System.out.println("change to screen: " + pcc.changeWebRtcVideoSource(CallType.REMOTE_CONTROL, false));
            Thread.sleep(1500);
            System.out.println("change to camera: " + pcc.changeWebRtcVideoSource(CallType.CALL, false));
            System.out.println("remote frames: " + ((VideoRendererGui.YuvImageRenderer) remote).framesRendered + " " + remote.getBufferFrame());
            pcc.iceRestart();
            pcc.createOffer();
            waitFor("localDesc");
            SessionDescription offer2 = pcc.peerConnection.getLocalDescription();
            assertNotEquals(offer.description, offer2.description);
            peer.setRemoteDescription(so, offer2); assertEquals("ok", sdp.poll(5, TimeUnit.SECONDS));
            peer.createAnswer(so, null); SessionDescription answer2 = (SessionDescription) sdp.poll(5, TimeUnit.SECONDS);
            peer.setLocalDescription(so, answer2); assertEquals("ok", sdp.poll(5, TimeUnit.SECONDS));
            pcc.setRemoteDescription(answer2);
            Thread.sleep(7000);
            pcc.sendMessageByDataChannel("after restart");
            assertEquals("after restart", peerMsgs.poll(5, TimeUnit.SECONDS));
            System.out.println("state after restart " + pcc.peerConnection.iceConnectionState() + " " + peer.iceConnectionState());
            pcc.close();
            waitFor("closed");
            peer.dispose();
        }
    }
}
