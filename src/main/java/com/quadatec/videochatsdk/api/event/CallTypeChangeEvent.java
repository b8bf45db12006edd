/*
 * Reports a new call type and whether this side is the controller.
 */
package com.quadatec.videochatsdk.api.event;

import com.quadatec.videochatsdk.api.CallType;

public class CallTypeChangeEvent {
    public boolean isController;
    public CallType callType;
}
