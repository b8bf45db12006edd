/*
 * Marks a connected WebRTC session by the call id it belongs to.
 */
package com.quadatec.videochatsdk.api.event;

public class WebrtcConnected {
    public String callId;
}
