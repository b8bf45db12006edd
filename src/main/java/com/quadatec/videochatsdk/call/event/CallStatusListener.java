/*
 * Callback interface through which a new CallStatus value is delivered to an implementer.
 */
package com.quadatec.videochatsdk.call.event;

import com.quadatec.videochatsdk.call.bean.CallStatus;

public interface CallStatusListener {
    void callStatusChange(CallStatus status);
}
