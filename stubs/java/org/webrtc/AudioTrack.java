// Stand-in for the libjingle org.webrtc media engine (pure Java, no media); see PeerConnection.java.
package org.webrtc;

/** An audio track; local ones come from an AudioSource. */
public class AudioTrack extends MediaStreamTrack {
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id, "audio");
        this.source = source;
    }
}
