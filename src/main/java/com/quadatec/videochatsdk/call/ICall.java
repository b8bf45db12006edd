package com.quadatec.videochatsdk.call;

import com.quadatec.videochatsdk.call.bean.CallStatus;

/**
 * Call control contract; every action returns an int code. startCall overloads take the target
 * model, optionally with account and device list.
 */
public interface ICall {

    int startCallSelf(String availableDevs);

    int startCallSelf(String[] availableDevs);

    int startCallSelf(boolean audioEnable, boolean videoEnable, String[] availableDevs);

    int startCall(String dstModel);

    int startCall(String dstAccount, String dstModel);

    int startCall(String dstModel, String[] availableDevs);

    int startCall(String dstAccount, String dstModel, String[] availableDevs);

    int reply(boolean ok);

    int stop();

    int signalTimeoutStop(boolean byMyself);

    CallStatus getCurrentStatus();
}
