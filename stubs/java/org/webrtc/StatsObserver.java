// Stand-in for the libjingle org.webrtc media engine (pure Java, no media); see PeerConnection.java.
package org.webrtc;

/** Receives the reports of PeerConnection.getStats. */
public interface StatsObserver {
    public void onComplete(StatsReport[] reports);
}
