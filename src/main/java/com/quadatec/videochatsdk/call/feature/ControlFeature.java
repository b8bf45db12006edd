/*
 * Thin wrapper that logs the requested audio source and forwards it to the LeSingleCallManager
 * singleton, which is fetched once when this object is created.
 */
package com.quadatec.videochatsdk.call.feature;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.event.SwitchAudioSourceEvent;
import com.quadatec.videochatsdk.manager.LeSingleCallManager;

public class ControlFeature {
    private LogUtils sLogUtils = LogUtils.getInstance("videochatsdk", ControlFeature.class.getSimpleName());
    private LeSingleCallManager mLeSingleCallManager = LeSingleCallManager.getInstance();

    public void switchAudioSource(SwitchAudioSourceEvent.AudioSource source){
        if(source != null){
            sLogUtils.d("switchAudioSource: " + source.toString());
        }
        // Forwarded even when source is null; only the log line is skipped in that case.
        mLeSingleCallManager.switchAudioSource(source);
    }
}
