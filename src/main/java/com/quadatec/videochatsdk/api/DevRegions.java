package com.quadatec.videochatsdk.api;

/**
 * the device's region to call.
 */
public enum DevRegions {
    /** tv set is in the china */
    REGION_CN,
    /** tv set is in the us */
    REGION_US
}
