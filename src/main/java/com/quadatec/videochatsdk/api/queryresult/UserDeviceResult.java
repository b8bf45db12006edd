/*
 * Pairs a user-device query status with an array of UserDeviceInfo entries, both stored by the
 * constructor as passed, without copying or null checks.
 */
package com.quadatec.videochatsdk.api.queryresult;

public class UserDeviceResult {
    public enum UserDeviceStatus {
        OK, ERROR_NETWORK, ERROR_JSON,
        ERROR_PARAM, ERROR_UNKNOWN, URL_NULL
    }

    public UserDeviceResult(UserDeviceStatus userDeviceStatus,
            UserDeviceInfo[] userDeviceInfos) {

        this.userDeviceInfos = userDeviceInfos;
        this.userDeviceStatus = userDeviceStatus;
    }

    public UserDeviceStatus userDeviceStatus;
    public UserDeviceInfo[] userDeviceInfos;
}
