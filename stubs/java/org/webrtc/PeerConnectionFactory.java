// Stand-in for the libjingle org.webrtc media engine (pure Java, no media, no android.* classes used
// here, so a server on a plain JVM can answer offers with it); see PeerConnection.java.
package org.webrtc;

import java.util.List;

/** Makes peer connections, local streams, sources and tracks. */
public class PeerConnectionFactory {
    public static class Options {
        public static final int ADAPTER_TYPE_UNKNOWN = 0;
        public static final int ADAPTER_TYPE_ETHERNET = 1 << 0;
        public static final int ADAPTER_TYPE_WIFI = 1 << 1;
        public static final int ADAPTER_TYPE_CELLULAR = 1 << 2;
        public static final int ADAPTER_TYPE_VPN = 1 << 3;
        public static final int ADAPTER_TYPE_LOOPBACK = 1 << 4;

        public int networkIgnoreMask;
        public boolean disableEncryption;
    }

    /** The android Context given to initializeAndroidGlobals; the screen capturer is started with it. */
    static volatile Object applicationContext;
    static volatile String fieldTrials;
    private volatile Options options;
    private volatile boolean disposed;

    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration, Object renderEGLContext) {
        applicationContext = context;
        // Ignores the audio, video, hardware-acceleration and EGL arguments and always returns
        // true; libjingle initializes the Android media globals with them and can report failure.
        return true;
    }

    public static void initializeFieldTrials(String fieldTrialsInitString) {
        fieldTrials = fieldTrialsInitString;
    }

    public PeerConnectionFactory() {
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    /** ICE servers are kept but unused: the only network is loopback, so candidates are host ones. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return disposed ? null : new PeerConnection(rtcConfig, constraints, observer);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /** The source starts its capturer at once, in the format the constraints ask for. */
    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer, constraints);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public void dispose() {
        // Only sets a flag, after which createPeerConnection returns null; libjingle frees the
        // native factory here instead.
        disposed = true;
    }
}
