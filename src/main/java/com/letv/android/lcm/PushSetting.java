package com.letv.android.lcm;

import android.os.Bundle;

/**
 * 设置服务接口
 *
 */
interface PushSetting {

    public void setTimePush(int hour1, int min1, int hour2, int min2) throws PushException;
    
    public void onSetTimeReceive(Bundle bundle, int result);
    
}
