/*
 * Contract pairing the receive-time-window request with the callback that takes the service's
 * answer.
 */
package com.letv.android.lcm;

import android.os.Bundle;

/**
 * 设置服务接口
 *
 */
interface PushSetting {

    public void setTimePush(int startHour, int startMin, int endHour, int endMin) throws PushException;
    
    public void onSetTimeReceive(Bundle bundle, int result);
    
}
