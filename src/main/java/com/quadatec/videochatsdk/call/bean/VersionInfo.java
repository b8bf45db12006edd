/*
 * Constants giving the SDK version both as an integer code and a name string.
 */
package com.quadatec.videochatsdk.call.bean;

public class VersionInfo {

    public static final int VERSION_CODE = 200;
    public static final String VERSION_NAME = "1.2.0";
}
