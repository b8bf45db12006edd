// Stand-in for the libjingle org.webrtc media engine (pure Java, no media); see PeerConnection.java.
package org.webrtc;

import java.util.LinkedList;

/** A labelled set of audio and video tracks. */
public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public synchronized boolean addTrack(AudioTrack track) {
        return !audioTracks.contains(track) && audioTracks.add(track);
    }

    public synchronized boolean addTrack(VideoTrack track) {
        return !videoTracks.contains(track) && videoTracks.add(track);
    }

    public synchronized boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public synchronized boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    public String label() {
        return label;
    }

    /**
     * Disposes each track and empties both lists; unlike libjingle, which also frees the native
     * stream, this stub has no native object.
     */
    public synchronized void dispose() {
        for (AudioTrack track : audioTracks) {
            track.dispose();
        }
        for (VideoTrack track : videoTracks) {
            track.dispose();
        }
        audioTracks.clear();
        videoTracks.clear();
    }

    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
