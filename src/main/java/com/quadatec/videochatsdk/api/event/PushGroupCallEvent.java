/*
 * Wraps one raw push message string given to the constructor.
 */
package com.quadatec.videochatsdk.api.event;

public class PushGroupCallEvent {
    public String mPushMsg;

    public PushGroupCallEvent(String pushMsg) {
        this.mPushMsg = pushMsg;
    }
}
