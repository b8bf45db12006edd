/*
 * Signalling error with an integer code, which defaults to 0, and a reason string.
 */
package com.quadatec.videochatsdk.api.event;

public class CallSingalErrorEvent {
    public int code;
    public String reason;
}
