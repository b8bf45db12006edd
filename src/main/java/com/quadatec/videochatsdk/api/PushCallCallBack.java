/*
 * Single-method callback, set through setPushCallCallBack, that signals a needed login.
 */
package com.quadatec.videochatsdk.api;

public interface PushCallCallBack {
  /**
   * 需要登录时的回调
   */
  void onNeedLogin();
}
