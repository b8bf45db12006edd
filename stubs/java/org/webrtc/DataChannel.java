// Stand-in for the libjingle org.webrtc media engine (pure Java, no media): data channel messages
// travel over the peer connection's loopback link (see IceLink.java) to the peer's DataChannel.
package org.webrtc;

import java.nio.ByteBuffer;

/** A data channel of a PeerConnection; it opens once ICE is connected. */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;

        public Init() {
        }
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        public void onBufferedAmountChange(long previousAmount);

        public void onStateChange();

        public void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection pc;
    private final String label;
    final int id;
    final boolean negotiated;
    /** True for a channel the peer opened (handed over by onDataChannel). */
    final boolean fromRemote;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection pc, String label, int id, boolean negotiated, boolean fromRemote) {
        this.pc = pc;
        this.label = label;
        this.id = id;
        this.negotiated = negotiated;
        this.fromRemote = fromRemote;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public int id() {
        return id;
    }

    public long bufferedAmount() {
        // Always 0, because send hands the bytes straight to the link. WebRTC reports the bytes
        // still queued for sending.
        return 0;
    }

    /** Sends over the link; false unless the channel is open. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return pc.sendData(this, bytes, buffer.binary);
    }

    public void close() {
        if (state == State.OPEN || state == State.CONNECTING) {
            pc.closeData(this);
        }
    }

    public void dispose() {
        // Only drops the observer and marks the channel CLOSED, without calling onStateChange and
        // without telling the peer. WebRTC's dispose releases the native channel.
        observer = null;
        state = State.CLOSED;
    }

    /** Runs on the peer connection's thread. */
    void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    /** Runs on the peer connection's thread. */
    void deliver(byte[] bytes, boolean binary) {
        Observer current = observer;
        if (current != null && state == State.OPEN) {
            current.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
        }
    }
}
