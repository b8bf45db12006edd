/*
 * Push registration outcome, SUCCESS or FAILED, which is null until a sender sets it.
 */
package com.quadatec.videochatsdk.api.event;

public class PushRegisterEvent {
    public PushRegisterResult result;

    public enum PushRegisterResult {
        SUCCESS,
        FAILED
    }
}
