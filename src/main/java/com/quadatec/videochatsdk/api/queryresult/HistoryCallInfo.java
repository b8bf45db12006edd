/*
 * Describes one entry of single-call history: its state, audio or video type and direction, the
 * caller and callee numbers, device ids and model names, and start and end times kept as strings.
 */
package com.quadatec.videochatsdk.api.queryresult;

public class HistoryCallInfo {
    public enum CallState {
        ALL,ACCEPT, IGNORE
    }

    public enum CallDirection {
        ALL, IN, OUT
    }

    public enum CallType {
        AUDIO, VIDEO
    }

    public CallState callState;
    public CallType callType;
    public CallDirection callDirection;
    public String callerNum;
    public String calleeNum;
    public String callerDevId;
    public String callerModelName;
    public String calleeDevId;
    public String calleeModelName;
    public String callStartTime;
    public String callEndTime;
}
