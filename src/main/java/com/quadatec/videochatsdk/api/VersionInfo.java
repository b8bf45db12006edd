/*
 * Compile-time constants giving the SDK's numeric version code and its version name.
 */
package com.quadatec.videochatsdk.api;

public class VersionInfo {
  public static final int VERSION_CODE = 213;
  public static final String VERSION_NAME = "1.3.6";
}
