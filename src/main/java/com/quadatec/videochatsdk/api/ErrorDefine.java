/*
 * Integer result codes shared across the SDK's API. Success is 0 and every failure or state code
 * is negative.
 */
package com.quadatec.videochatsdk.api;

public class ErrorDefine {
    /**
     * The codes run from -1 to -24 with no gaps, each used once. A new code should take -25 so
     * that no two codes collide.
     */
    public static final int OK = 0;
    public static final int PARAM_ERROR = -1;
    public static final int INVALIDATE_CALL_STATUS = -2;
    public static final int NOT_LOGIN = -3;
    public static final int HAS_LOGIN = -4;
    public static final int NOT_ALLOW_CALL_SELF = -5;
    public static final int HAS_ACTIVE_CALL = -6;
    public static final int WEBRTC_INIT_ERROR = -7;
    public static final int HAS_STOP = -8;
    public static final int PARAM_NULL = -9;
    public static final int WEBRTC_INIT_TIMEOUT = -10;
    public static final int LOGIN_ERROR = -11;
    public static final int LOGIN_TIMEOUT = -12;
    public static final int SIGNAL_TIMEOUT = -13;
    public static final int WEBRTC_ERROR_PENDING = -14;
    public static final int GETICE_FAILED = -15;
    public static final int CONNECTING = -16;
    public static final int CONNECTED = -17;
    public static final int DISCONNECTED = -18;
    public static final int HAS_SUBSCRIBE = -19;
    public static final int HAS_UN_SUBSCRIBE = -20;
    public static final int PUBLISH_COUNT_LIMIT = -21;
    public static final int HAS_PUBLISH=-22;
    public static final int MEMBER_NUM_LIMIT=-23;
    public static final int MEMBER_REPEAT = -24;

}
