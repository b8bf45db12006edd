/*
 * Carries the outcome of a device unbind request as a status and an error message, both set once
 * by the constructor.
 */
package com.quadatec.videochatsdk.api.queryresult;

public class UnbindDeviceResult {
    public enum UnbindDevStatus {
        OK, ERROR_NETWORK, ERROR_JSON,
        ERROR_PARAM, ERROR_UNKNOW, UNBIND_FAILED
    }

    public UnbindDeviceResult(UnbindDevStatus status, String msg) {
        unbindDevStatus = status;
        errorMsg = msg;
    }

    public UnbindDevStatus unbindDevStatus;
    public String errorMsg;

}
