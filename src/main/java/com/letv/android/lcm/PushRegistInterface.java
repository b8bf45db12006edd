/*
 * Package-private contract for the registration engine that LetvPushManager delegates to, always
 * as a RegistEngine. Each request method, such as register, bindUser, pause or getAppState, has an
 * on...Receive callback taking that command's Bundle and result code. The manager's broadcast
 * receiver calls the callback when the push service answers. The result argument is -2 when the
 * broadcast carried no result.
 */
package com.letv.android.lcm;

import android.os.Bundle;

import java.util.List;

interface PushRegistInterface {
    
    public String register(String appId, String appKey, String token) throws PushException;

    public String register(String appId, String appKey) throws PushException;

    public String register(List<String> sendIds) throws PushException;

    public String register(String token, List<String> sendIds) throws PushException;

    public boolean unRegister(String appId, String appKey) throws PushException;

    public boolean unRegister() throws PushException;
    
    public boolean unRegister(String sendId) throws PushException;

    public void onRegistReceive(Bundle bundle, int result);

    public void onUnRegistReceive(Bundle bundle, int result);
    
    /**
     * 绑定用户
     * @param token
     * @return
     */
    public boolean bindUser(String token) throws PushException;
    
    /**
     * 解绑用户
     * @return
     */
    public boolean unbindUser() throws PushException;
    
    public void onBindReceive(Bundle bundle, int result);
    
    public void onPauseReceive(Bundle bundle, int result);
    
    public void onResumeReceive(Bundle bundle, int result);
    
    public void onGetAppStateReceive(Bundle bundle, int result);
    
    public boolean pause(String appId) throws PushException;
    
    public boolean resume(String appId) throws PushException;
    
    public String getAppState(String appId) throws PushException;
    
}
