/*
 * Reports which call ended and why; stopReason stays null until a sender picks one of the enum
 * values.
 */
package com.quadatec.videochatsdk.api.event;

public class CallStopEvent {

    public String callId;
    public enum CallStopReason {
        BREAKE,
        HUNGUP,
        CANCEL,
        TIMEOUT,
        CLOSE,
        STAT_ERROR,
        KICKOFF,
        FEATURE_NOT_SUPPORT
    }

    public CallStopReason stopReason;
}
