/*
 * Describes a user's profile fields, the devices on the account and one bound device, with DevType
 * mapping each device kind to a fixed integer code.
 */
package com.quadatec.videochatsdk.api.queryresult;

import java.util.List;

public class UserDeviceInfo {
    public static final int RESP_OK = 0;
    public static final int RESP_VERSION_ERROR = 1;
    public static final int NOT_LETV_ACCOUNT = 2;
    public static final int NO_BIND_DEVICE = 3;
    public static final int OTHER_ERROR = 4;

    /**
     * DeviceInfo and BindInfo are non-static inner classes with identical fields, so creating one
     * needs an enclosing instance, as in info.new DeviceInfo().
     */
    public class DeviceInfo {
        public String devMode;
        public String devId;
        public String devName;
        public DevType devType;
        public String sdkVersion;
        public String appVer;
        public String supportFeature;
        public boolean status;
    }
    public class BindInfo {
        public String devMode;
        public String devId;
        public String devName;
        public DevType devType;
        public String sdkVersion;
        public String appVer;
        public String supportFeature;
        public boolean status;
    }
    public enum DevType {
        TV(1),PHONE(2),TRIPARTITE(100);

        private int value=0;
        DevType(int value){
            this.value=value;
        }
        public int value(){
            return value;
        }

        /**
         * Reverse of value(): 1, 2 and 100 map back to TV, PHONE and TRIPARTITE; any other code,
         * for example 3, returns null, so callers must check the result.
         */
        public static DevType valueOf(int value) {
            switch (value) {
            case 1:
                return TV;
            case 2:
                return PHONE;
            case 100:
                return TRIPARTITE;
            default:
                return null;
            }
        }
    }

    public String phone;
    public String userName;
    public String picture;
    public List<DeviceInfo> devies;
    public BindInfo bindInfo;
}
