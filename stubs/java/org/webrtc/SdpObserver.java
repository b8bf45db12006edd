// Stand-in for the libjingle org.webrtc media engine (pure Java, no media); see PeerConnection.java.
package org.webrtc;

/** Interface for observing SDP-related events. */
public interface SdpObserver {
    public void onCreateSuccess(SessionDescription sdp);

    public void onSetSuccess();

    public void onCreateFailure(String error);

    public void onSetFailure(String error);
}
