// Stand-in for the libjingle org.webrtc media engine (pure Java, no media); see PeerConnection.java.
package org.webrtc;

/**
 * A video source fed by a capturer. While it is stopped (stop()) its tracks send no video packets;
 * restart() resumes them. The frame size sent is the capturer's current format.
 */
public class VideoSource extends MediaSource {
    final VideoCapturer capturer;
    final MediaConstraints constraints;

    VideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        this.capturer = capturer;
        this.constraints = constraints;
        if (capturer != null) {
            capturer.startSource(constraints);
        }
    }

    public void stop() {
        state = State.MUTED;
        if (capturer != null) {
            capturer.stopSource();
        }
    }

    public void restart() {
        state = State.LIVE;
        if (capturer != null) {
            capturer.startSource(constraints);
        }
    }

    boolean running() {
        return state == State.LIVE;
    }

    public void dispose() {
        if (state == State.LIVE && capturer != null) {
            capturer.stopSource();
        }
        super.dispose();
    }
}
