/*
 * Mutable holder pairing a call id with an opaque data string.
 */
package com.quadatec.videochatsdk.api.event;

public class AppCustomEvent {
    public String callId;
    public String data;
}
