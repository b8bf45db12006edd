/*
 * Audio-only outgoing call whose constructor fills the same starting fields as VideoCall, but
 * always with video disabled.
 */
package com.quadatec.videochatsdk.call;

import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.call.bean.CallStatus;
import com.quadatec.videochatsdk.manager.LeCallUrlManager;
import com.quadatec.videochatsdk.manager.LeInitManager;

import java.util.UUID;

public class AudioCall extends Call {

    public AudioCall() {
        // A fresh random UUID gives each call its own id, and the caller and device id are read
        // from their managers at construction time.
        callId = UUID.randomUUID().toString();
        this.isCallee = false;
        currentStatus = CallStatus.IDLE;
        caller = LeInitManager.getInstance().getCurrentUser();
        this.callerDevid = LeCallUrlManager.getInstance().getDevId();
        this.videoCallEnabled = false;
    }
}
