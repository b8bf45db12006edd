package com.quadatec.videochatsdk.api;

/**
 * the call way of the call object,one to one or group.
 */
public enum CallType {
    /** the call one to one */
    CALL,
    /** the call one to group */
    GROUP_CALL,
    /** the call is a remote control */
    REMOTE_CONTROL,
    /** the call can't recognize */
    UNKNOWN
}
