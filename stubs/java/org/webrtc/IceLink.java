// Stand-in for the libjingle org.webrtc media engine (pure Java, no media, no android.* classes): the
// transport of one PeerConnection, a UDP socket on 127.0.0.1. Packets start with a type byte:
// Q check (peer ufrag, own ufrag, peer pwd, id), R check answer, M media (kind, ssrc, seq, width,
// height, padding), O data channel open, D data channel message, C data channel close, B bye.
package org.webrtc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Loopback ICE: connectivity checks, consent, media packets, data channel messages and the counts for stats. */
final class IceLink {
    private static final int TICK_MS = 100;
    private static final int CONSENT_TIMEOUT_MS = 5000;
    private static final int AUDIO_PAYLOAD = 160;

    /** Per-ssrc counts of media packets. */
    private static final class Counter {
        String kind;
        String trackId;
        long bytes;
        long packets;
        int seq;
        long firstSeq = -1;
        long maxSeq = -1;
        int width;
        int height;
        long since;
    }

    private final PeerConnection pc;
    private DatagramSocket socket;
    private ScheduledFuture<?> timer;
    private final List<InetSocketAddress> candidates = new ArrayList<InetSocketAddress>();
    private final Set<InetSocketAddress> validated = new HashSet<InetSocketAddress>();
    private volatile InetSocketAddress selected;
    private boolean byeReceived;
    private long lastHeard;
    private long lastCheck;
    private long rttMs;
    private long bytesSent, bytesReceived, packetsSent, packetsReceived;
    private long requestsSent, requestsReceived, responsesSent, responsesReceived;
    private final Map<Long, Counter> sendCounters = new LinkedHashMap<Long, Counter>();
    private final Map<Long, Counter> recvCounters = new LinkedHashMap<Long, Counter>();
    private long lastStatsTime = System.currentTimeMillis();
    private long lastStatsSent, lastStatsReceived;

    IceLink(PeerConnection pc) {
        this.pc = pc;
    }

    /** Binds the socket (once) and starts its receiving thread; returns the port, or -1. */
    int open() {
        if (socket == null) {
            try {
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            } catch (IOException e) {
                return -1;
            }
            final DatagramSocket s = socket;
            Thread receiver = new Thread(() -> {
                byte[] buffer = new byte[65535];
                while (!s.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        s.receive(packet);
                    } catch (IOException e) {
                        return;
                    }
                    final InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                    final byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                    pc.post(() -> onPacket(from, data));
                }
            }, Thread.currentThread().getName() + "-link");
            receiver.setDaemon(true);
            receiver.start();
        }
        return socket.getLocalPort();
    }

    void start() {
        if (timer == null && socket != null) {
            timer = pc.executor.scheduleAtFixedRate(() -> {
                try {
                    if (!pc.closed) {
                        tick();
                    }
                } catch (RuntimeException e) {
                    // A periodic task must never end by throwing.
                }
            }, 0, TICK_MS, TimeUnit.MILLISECONDS);
        }
    }

    void close() {
        if (selected != null) {
            send(selected, packet('B'));
        }
        if (timer != null) {
            timer.cancel(false);
        }
        if (socket != null) {
            socket.close();
        }
    }

    /** Takes "candidate:F 1 udp PRIO ADDR PORT typ host ..."; only UDP on loopback can be reached. */
    void addRemoteCandidate(String sdp) {
        String[] parts = sdp.trim().split(" ");
        // Only candidates with at least six fields and a "udp" transport are kept, and bad ones
        // are dropped without a word. WebRTC also takes TCP and relay candidates. An address that
        // fails to resolve or a port that is not a number is dropped silently too.
        if (parts.length < 6 || !parts[2].equalsIgnoreCase("udp")) {
            return;
        }
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(parts[4]), Integer.parseInt(parts[5]));
            if (!candidates.contains(address)) {
                candidates.add(address);
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable candidate is left out.
        }
    }

    /** A track the remote SDP announced: its ssrc is counted under its id. */
    void remoteTrack(Sdp.Track track) {
        Counter counter = recvCounters.computeIfAbsent(track.ssrc, k -> new Counter());
        counter.kind = track.kind;
        counter.trackId = track.id;
    }

    private void tick() {
        long now = System.currentTimeMillis();
        if (pc.localUfrag != null && pc.remoteUfrag != null && !candidates.isEmpty() && !byeReceived) {
            boolean connected = pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED;
            if (pc.iceConnectionState() == PeerConnection.IceConnectionState.NEW) {
                pc.setIceConnectionState(PeerConnection.IceConnectionState.CHECKING);
            }
            if (now - lastCheck >= (connected ? 1000 : 200)) {
                lastCheck = now;
                for (InetSocketAddress address : connected ? Arrays.asList(selected) : new ArrayList<InetSocketAddress>(candidates)) {
                    requestsSent++;
                    // The check is a home-made 'Q' packet, not a STUN binding request as in
                    // WebRTC. Its id is the sender's System.nanoTime(), so when the 'R' answer
                    // echoes it back, the handler can turn the difference into rttMs.
                    send(address, packet('Q', pc.remoteUfrag, pc.localUfrag, pc.remotePwd, System.nanoTime()));
                }
            }
            if (connected && now - lastHeard > CONSENT_TIMEOUT_MS) {
                pc.observer.onIceConnectionReceivingChange(false);
                pc.setIceConnectionState(PeerConnection.IceConnectionState.DISCONNECTED);
            }
        }
        if (selected != null && !byeReceived) {
            sendMedia(now);
        }
    }

    private boolean sending(String kind) {
        Sdp.Section local = PeerConnection.find(pc.localSections, kind);
        Sdp.Section remote = PeerConnection.find(pc.remoteSections, kind);
        return local != null && remote != null && local.sends() && remote.receives();
    }

    /** Each enabled local track of a negotiated kind sends one packet per tick; video only while captured. */
    private void sendMedia(long now) {
        for (MediaStream stream : pc.localStreams) {
            List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack track : tracks) {
                Long ssrc = pc.localSsrcs.get(track.id());
                if (ssrc == null || !track.enabled() || !sending(track.kind())) {
                    continue;
                }
                int width = 0;
                int height = 0;
                if (track instanceof VideoTrack) {
                    VideoSource source = ((VideoTrack) track).source;
                    if (source != null && (!source.running() || (source.capturer != null && !source.capturer.isCapturing()))) {
                        continue;
                    }
                    width = source != null && source.capturer != null ? source.capturer.getWidth() : 640;
                    height = source != null && source.capturer != null ? source.capturer.getHeight() : 480;
                }
                Counter counter = sendCounters.computeIfAbsent(ssrc, k -> new Counter());
                counter.kind = track.kind();
                counter.trackId = track.id();
                counter.width = width;
                counter.height = height;
                if (counter.since == 0) {
                    counter.since = now;
                }
                // The payload is zero-filled bytes of a made-up size, not encoded RTP media as
                // WebRTC sends. Audio always gets 160 bytes. A 640x480 video track gets 200 +
                // 307200 / 800 = 584 bytes, and the size is capped at 1200. There is one packet
                // per track per 100 ms tick.
                byte[] payload = new byte[width == 0 ? AUDIO_PAYLOAD : Math.min(1200, 200 + width * height / 800)];
                byte[] data = packet('M', (byte) (width == 0 ? 0 : 1), ssrc.intValue(), counter.seq++,
                        (short) width, (short) height, payload);
                if (send(selected, data)) {
                    counter.bytes += data.length;
                    counter.packets++;
                }
            }
        }
    }

    void sendOpen(int id, String label) {
        if (selected != null) {
            send(selected, packet('O', id, label));
        }
    }

    void sendData(boolean ownedBySender, int id, byte[] data, boolean binary) {
        if (selected != null) {
            send(selected, packet('D', ownedBySender, id, binary, data));
        }
    }

    void sendClose(boolean ownedBySender, int id) {
        if (selected != null) {
            send(selected, packet('C', ownedBySender, id));
        }
    }

    private void onPacket(InetSocketAddress from, byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            byte type = in.readByte();
            long now = System.currentTimeMillis();
            if (type == 'Q') {
                String ufrag = in.readUTF();
                in.readUTF();
                String pwd = in.readUTF();
                long id = in.readLong();
                if (ufrag.equals(pc.localUfrag) && pwd.equals(pc.localPwd)) {
                    requestsReceived++;
                    validated.add(from);
                    if (!candidates.contains(from)) {
                        candidates.add(from);
                    }
                    responsesSent++;
                    send(from, packet('R', pc.localUfrag, id));
                }
                return;
            }
            if (type == 'R') {
                String ufrag = in.readUTF();
                long id = in.readLong();
                if (ufrag.equals(pc.remoteUfrag) && candidates.contains(from)) {
                    responsesReceived++;
                    rttMs = (System.nanoTime() - id) / 1000000;
                    validated.add(from);
                    selected = from;
                    lastHeard = now;
                    if (pc.iceConnectionState() == PeerConnection.IceConnectionState.DISCONNECTED) {
                        pc.observer.onIceConnectionReceivingChange(true);
                    }
                    pc.setIceConnectionState(PeerConnection.IceConnectionState.CONNECTED);
                }
                return;
            }
            if (!validated.contains(from)) {
                return;
            }
            lastHeard = now;
            bytesReceived += data.length;
            packetsReceived++;
            if (type == 'M') {
                onMedia(in.readByte(), in.readInt() & 0xffffffffL, in.readInt(), in.readShort(), in.readShort(), data.length, now);
            } else if (type == 'O') {
                pc.onRemoteOpen(in.readInt(), in.readUTF());
            } else if (type == 'D' || type == 'C') {
                DataChannel channel = pc.channelFor(in.readBoolean(), in.readInt());
                if (channel != null && type == 'C') {
                    channel.setState(DataChannel.State.CLOSED);
                } else if (channel != null) {
                    boolean binary = in.readBoolean();
                    channel.deliver(Arrays.copyOfRange(data, 7, data.length), binary);
                }
            } else if (type == 'B') {
                byeReceived = true;
                pc.setIceConnectionState(PeerConnection.IceConnectionState.DISCONNECTED);
                pc.onPeerBye();
            }
        } catch (IOException e) {
            // A malformed packet is dropped.
        }
    }

    private void onMedia(byte kind, long ssrc, int seq, int width, int height, int length, long now) {
        Counter counter = recvCounters.get(ssrc);
        if (counter == null) {
            counter = new Counter();
            counter.kind = kind == 0 ? "audio" : "video";
            for (MediaStream stream : pc.remoteStreams.values()) {
                List<? extends MediaStreamTrack> tracks = kind == 0 ? stream.audioTracks : stream.videoTracks;
                if (counter.trackId == null && !tracks.isEmpty()) {
                    counter.trackId = tracks.get(0).id();
                }
            }
            recvCounters.put(ssrc, counter);
        }
        counter.bytes += length;
        counter.packets++;
        counter.firstSeq = counter.firstSeq < 0 ? seq : Math.min(counter.firstSeq, seq);
        counter.maxSeq = Math.max(counter.maxSeq, seq);
        counter.width = width;
        counter.height = height;
        if (counter.since == 0) {
            counter.since = now;
        }
        MediaStreamTrack track = counter.trackId == null ? null : pc.remoteTrack(counter.trackId);
        if (track instanceof VideoTrack && track.enabled()) {
            ((VideoTrack) track).deliverFrame(width, height);
        }
    }

    /** The reports: Conn-audio-1-0 (googCandidatePair), ssrc_N_send / ssrc_N_recv (ssrc), bweforvideo (VideoBwe). */
    StatsReport[] stats(MediaStreamTrack track) {
        long now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<StatsReport>();
        if (socket != null) {
            InetSocketAddress remote = selected != null ? selected : (candidates.isEmpty() ? null : candidates.get(0));
            boolean active = selected != null && pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED;
            // packetsDiscardedOnSend is always "0" here, and both candidate types are always
            // "local". WebRTC counts the packets it really discards and reports the actual
            // candidate types. A send that throws here is simply left out of packetsSent.
            reports.add(report(now, "Conn-audio-1-0", "googCandidatePair",
                    "googActiveConnection", "" + active, "googReadable", "" + active, "googWritable", "" + active,
                    "googChannelId", "Channel-audio-1", "googTransportType", "udp",
                    "googLocalAddress", "127.0.0.1:" + socket.getLocalPort(), "googLocalCandidateType", "local",
                    "googRemoteAddress", remote == null ? "" : "127.0.0.1:" + remote.getPort(),
                    "googRemoteCandidateType", "local", "googRtt", "" + rttMs,
                    "bytesSent", "" + bytesSent, "bytesReceived", "" + bytesReceived,
                    "packetsSent", "" + packetsSent, "packetsReceived", "" + packetsReceived, "packetsDiscardedOnSend", "0",
                    "requestsSent", "" + requestsSent, "requestsReceived", "" + requestsReceived,
                    "responsesSent", "" + responsesSent, "responsesReceived", "" + responsesReceived));
        }
        for (boolean send : new boolean[] {true, false}) {
            for (Map.Entry<Long, Counter> entry : (send ? sendCounters : recvCounters).entrySet()) {
                Counter c = entry.getValue();
                if (track != null && !track.id().equals(c.trackId)) {
                    continue;
                }
                boolean video = "video".equals(c.kind);
                Sdp.Section section = PeerConnection.find(pc.localSections, c.kind);
                // The frame rate is packets per second since the first packet, not decoded or
                // encoded frames as in WebRTC. With one packet per 100 ms tick it comes to about
                // 10, and it is 0 before any packet or when now equals since.
                String fps = "" + (c.since == 0 || now == c.since ? 0 : c.packets * 1000 / (now - c.since));
                // Loss exists only on the receive side: maxSeq - firstSeq + 1 - packets. For
                // example, seq 0..9 with 8 packets received gives 2 lost. The send side is always
                // 0, whereas WebRTC fills sender loss from the peer's RTCP reports.
                String lost = "" + (send || c.maxSeq < 0 ? 0 : Math.max(0, c.maxSeq - c.firstSeq + 1 - c.packets));
                List<String> values = new ArrayList<String>(Arrays.asList("ssrc", "" + entry.getKey(),
                        "googTrackId", "" + c.trackId, "mediaType", c.kind, "transportId", "Channel-audio-1",
                        "googCodecName", section == null ? "" : section.codec(),
                        send ? "bytesSent" : "bytesReceived", "" + c.bytes,
                        send ? "packetsSent" : "packetsReceived", "" + c.packets, "packetsLost", lost));
                if (video) {
                    String suffix = send ? "Sent" : "Received";
                    values.addAll(Arrays.asList("googFrameWidth" + suffix, "" + c.width,
                            "googFrameHeight" + suffix, "" + c.height, "googFrameRate" + suffix, fps));
                } else {
                    // The level is a fixed "1000" once any packet was counted and "0" before that.
                    // WebRTC reports the measured audio level instead.
                    values.addAll(Arrays.asList(send ? "audioInputLevel" : "audioOutputLevel", c.packets > 0 ? "1000" : "0"));
                }
                reports.add(report(now, "ssrc_" + entry.getKey() + (send ? "_send" : "_recv"), "ssrc",
                        values.toArray(new String[0])));
            }
        }
        long elapsed = Math.max(1, now - lastStatsTime);
        // Every bitrate in bweforvideo is the same measured socket rate, not WebRTC's bandwidth
        // estimate or separate encoder rates. It counts all packet types, checks included: 12500
        // bytes over 1000 ms gives 100000. Because each call resets the baseline, two calls in
        // quick succession give close to 0 the second time. googRetransmitBitrate and
        // googBucketDelay are always "0".
        long sendBps = (bytesSent - lastStatsSent) * 8000 / elapsed;
        long recvBps = (bytesReceived - lastStatsReceived) * 8000 / elapsed;
        lastStatsTime = now;
        lastStatsSent = bytesSent;
        lastStatsReceived = bytesReceived;
        reports.add(report(now, "bweforvideo", "VideoBwe", "googAvailableSendBandwidth", "" + sendBps,
                "googAvailableReceiveBandwidth", "" + recvBps, "googTransmitBitrate", "" + sendBps,
                "googActualEncBitrate", "" + sendBps, "googTargetEncBitrate", "" + sendBps,
                "googRetransmitBitrate", "0", "googBucketDelay", "0"));
        return reports.toArray(new StatsReport[0]);
    }

    private static StatsReport report(long now, String id, String type, String... pairs) {
        StatsReport.Value[] values = new StatsReport.Value[pairs.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value(pairs[2 * i], pairs[2 * i + 1]);
        }
        return new StatsReport(id, type, now, values);
    }

    private boolean send(InetSocketAddress to, byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, to));
            bytesSent += data.length;
            packetsSent++;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static byte[] packet(char type, Object... fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(type);
            for (Object field : fields) {
                if (field instanceof String) {
                    out.writeUTF((String) field);
                } else if (field instanceof Long) {
                    out.writeLong((Long) field);
                } else if (field instanceof Integer) {
                    out.writeInt((Integer) field);
                } else if (field instanceof Short) {
                    out.writeShort((Short) field);
                } else if (field instanceof Byte) {
                    out.writeByte((Byte) field);
                } else if (field instanceof Boolean) {
                    out.writeBoolean((Boolean) field);
                } else {
                    out.write((byte[]) field);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
