/*
 * Callback interface that hands an implementer a new WebRTC PeerConnection ICE connection state.
 */
package com.quadatec.videochatsdk.call.event;

import org.webrtc.PeerConnection;

public interface IceConnectionStateListener {
    void iceConnectionStateChange(PeerConnection.IceConnectionState newState);
}
