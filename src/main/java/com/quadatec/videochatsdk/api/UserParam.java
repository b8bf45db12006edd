/*
 * Mutable holder of account, token, app, push and device settings in public fields, with no
 * behaviour.
 */
package com.quadatec.videochatsdk.api;

public class UserParam {
  public String user;
  public String token;
  public String appId;
  public String appKey;

  public String userData;
  public String uToken;
  public String pushAppId;
  public boolean isLeDev;
  public String devRegions;
  public boolean isUseKick;
  public String devId;
}
