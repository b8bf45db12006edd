/*
 * Carries the outcome of a device bind request as a status and an error message, both set once by
 * the constructor.
 */
package com.quadatec.videochatsdk.api.queryresult;

public class BindDeviceResult {
        public enum BindDevStatus {
            OK, ERROR_NETWORK, ERROR_JSON,
            ERROR_PARAM, ERROR_UNKNOW, BIND_FAILED
        }

        public BindDeviceResult(BindDevStatus status, String msg) {
            bindDevStatus = status;
            errorMsg = msg;
        }

        public BindDevStatus bindDevStatus;
        public String errorMsg;

}
