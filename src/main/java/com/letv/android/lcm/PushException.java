/*
 * Exception the SDK throws to callers, carrying a numeric code alongside its message. The codes
 * run from 2000 to 2080 in steps of 10. Each CODE_ constant has an ERROR_ string to pair with it,
 * as LetvPushManager does when it throws CODE_SDK_ERROR with ERROR_SDK_ERROR.
 */
package com.letv.android.lcm;

import android.util.AndroidException;

/**
 * 客户端自定义异常  
 *
 */
public class PushException extends AndroidException {
    
    private static final long serialVersionUID = 801042086161118126L;
    public static final int CODE_MAIN_THREAD = 2000;
    public static final int CODE_NET_UNAVAILABLE = 2010;
    public static final int CODE_SERVER_NOTEXIT = 2020;
    public static final int CODE_TIME_OUT = 2030;
    public static final int CODE_PERMISSION_ERROR = 2040;
    public static final int CODE_NULL_POINTER = 2050;
    public static final int CODE_ILLEGAL_ARGUMENT = 2060;
    public static final int CODE_SERVER_NOTRUN = 2070;
    public static final int CODE_SDK_ERROR = 2080;
    
    public static final String ERROR_MAIN_THREAD = "can't invoke in main thread";
    public static final String ERROR_NET_UNAVAILABLE = "network is unavailable";
    public static final String ERROR_SERVER_NOTEXIT = "server does not exit";
    public static final String ERROR_TIME_OUT = "time out";
    public static final String ERROR_PERMISSION = "miss permission";
    public static final String ERROR_NULL_POINTER = "can't be null";
    public static final String ERROR_ILLEGAL_ARGUMENT = "illegal argument";
    public static final String ERROR_SERVER_NOTRUN = "service isn't running";
    public static final String ERROR_SDK_ERROR = "sdk error";
    
    /**
     * Set only by the constructor; getCode returns it so callers can branch on the number instead
     * of the message text.
     */
    private int code;
    
    public PushException(int code,String msg) {
        super(msg);
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
}
