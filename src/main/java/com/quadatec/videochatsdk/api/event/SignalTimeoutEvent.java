/*
 * Names the call whose signalling timed out by its call id.
 */
package com.quadatec.videochatsdk.api.event;

public class SignalTimeoutEvent {
    public String callId;
}
