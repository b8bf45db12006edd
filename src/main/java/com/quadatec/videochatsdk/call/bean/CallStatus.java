/*
 * Lists the call states, declared from IDLE through CONNECTING, waiting and ACTIVE to STOP.
 */
package com.quadatec.videochatsdk.call.bean;

public enum CallStatus {
    IDLE,
    CONNECTING,
    WAITING_ECHO_CONFIRM,
    WAITINGRESPONSE,
    ESTABLISHING,
    ACTIVE,
    STOP;
}
