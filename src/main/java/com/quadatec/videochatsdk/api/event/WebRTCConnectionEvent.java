/*
 * Reports a WebRTC connection as connected or disconnected; the constructor sets the state, but
 * the field stays publicly writable.
 */
package com.quadatec.videochatsdk.api.event;

public class WebRTCConnectionEvent {


    public ConnectionState connectionState;

    public WebRTCConnectionEvent(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }


    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

}
