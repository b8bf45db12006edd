/*
 * Asks for a new login, giving the time, user id, device kind and id, and a reason such as an
 * invalid or expired token.
 */
package com.quadatec.videochatsdk.api.event;

public class ReLoginEvent {

    public String time;
    public ReLoginReason reason;
    public String uid;
    public DevTye devType;
    public String devId;

    public enum DevTye {
        PHONE,
        TV
    }

    public enum ReLoginReason {
        CHECK_RELOGIN,
        TOKEN_INVALID,
        TOKEN_EXPIRE,
        PARAM_ERROR,
        UNKNOWN_ERROR
    }
}
