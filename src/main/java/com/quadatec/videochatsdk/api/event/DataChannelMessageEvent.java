/*
 * Pairs a call id with a data-channel message string, both set by the constructor.
 */
package com.quadatec.videochatsdk.api.event;

public class DataChannelMessageEvent {
    public String callId;
    public String data;

    public DataChannelMessageEvent(String callId, String data) {
        this.callId = callId;
        this.data = data;
    }
}
