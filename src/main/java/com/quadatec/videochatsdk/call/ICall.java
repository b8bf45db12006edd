package com.quadatec.videochatsdk.call;

import com.quadatec.videochatsdk.call.bean.CallStatus;

/**
 * Call control contract; every action returns an int code. startCall overloads take the callee
 * phone, optionally with the caller icon url and device list.
 */
public interface ICall {

    int startCallSelf(String devId);

    int startCallSelf(String[] devIds);

    int startCallSelf(boolean isControl, boolean isController, String[] devIds);

    int startCall(String calleePhone);

    int startCall(String calleePhone, String callerIconUrl);

    int startCall(String calleePhone, String[] devIds);

    int startCall(String calleePhone, String callerIconUrl, String[] devIds);

    int reply(boolean isAccept);

    int stop();

    int signalTimeoutStop(boolean isSendStop);

    CallStatus getCurrentStatus();
}
