/*
 * Base callbacks shared by the event interfaces: errors, login result, device-bind reply, and a
 * reference-count query.
 */
package com.letv.lesignal.event;

import com.letv.lesignal.LeProtoSignal;

public interface LeSignalEvent {
    void onLeError(int code, String error);
    void onLeLogin(int errcode, String errmsg);
    
    int getRefCount();

    void onLeDevBindResp(LeProtoSignal.UidDevBindResp oUidDevBindResp);
}
