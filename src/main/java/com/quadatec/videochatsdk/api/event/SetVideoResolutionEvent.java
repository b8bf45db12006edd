/*
 * Reports a video resolution, whether it applies to the remote side, and whether the change
 * succeeded.
 */
package com.quadatec.videochatsdk.api.event;

import com.quadatec.videochatsdk.api.VideoResolution;

public class SetVideoResolutionEvent {
    public boolean isRemote;
    public VideoResolution type;
    public boolean success;

    /**
     * The output begins with a space and labels the type field as VideoResolution.
     */
    @Override
    public String toString() {
        // An unset type prints as null.
        return
                " isRemote=" + isRemote +
                        " VideoResolution=" + type +
                        " success=" + success;
    }
}
