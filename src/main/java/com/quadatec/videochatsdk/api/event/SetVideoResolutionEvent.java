package com.quadatec.videochatsdk.api.event;

import com.quadatec.videochatsdk.api.VideoResolution;

public class SetVideoResolutionEvent {
    public boolean isRemote;
    public VideoResolution type;
    public boolean success;

    @Override
    public String toString() {
        // type must be set before this is called, because type.toString() throws
        // NullPointerException when type is null.
        return
                " isRemote=" + isRemote +
                        " VideoResolution=" + type.toString() +
                        " success=" + success;
    }
}
