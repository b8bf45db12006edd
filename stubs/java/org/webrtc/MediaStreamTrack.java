// Stand-in for the libjingle org.webrtc media engine (pure Java, no media); see PeerConnection.java.
package org.webrtc;

/** A local or remote track; a disabled local track sends nothing over the link. */
public class MediaStreamTrack {
    public enum State { INITIALIZING, LIVE, ENDED, FAILED }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    volatile State state = State.LIVE;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        // Always true; the real class returns the result of its native call.
        return true;
    }

    public State state() {
        return state;
    }

    public void dispose() {
        state = State.ENDED;
    }
}
