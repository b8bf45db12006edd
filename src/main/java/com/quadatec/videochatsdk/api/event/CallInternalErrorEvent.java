/*
 * Wraps a failure label string, and the constants here supply the labels a sender can pass to the
 * constructor.
 */
package com.quadatec.videochatsdk.api.event;

public class CallInternalErrorEvent {

    public static final String FAIL_ONLECALL_ISCALLSTACKED = "FAIL_onLeCall_isCallStacked";
    public static final String FAIL_ONLECALL_SENDBUSYCALLRESPONSE = "FAIL_onLeCall_sendBusyCallResponse";
    public static final String FAIL_DOPUSHCALL_PARSEPUSHCALL = "FAIL_doPushCall_parsePushCall";
    public static final String FAIL_DOPUSHCALLPENDING_LOGINASYNC = "FAIL_doPushCallPending_loginAsync";
    public static final String FAIL_INITANDREGISTERPUSH = "FAIL_initAndRegisterPush_PushException";
    /**
     * Ends with a colon, so it reads as a prefix that a sender follows with an appended error
     * code.
     */
    public static final String FAIL_LELOGIN_ERRORCODE = "FAIL_LeLogin_errorCode:";
    /**
     * Set by the constructor, but it is public, so it can be replaced later.
     */
    public String failType;

    public CallInternalErrorEvent(String type) {
        failType = type;
    }

}
