/*
 * Carries the scaling type for remote video, which is null until set.
 */
package com.quadatec.videochatsdk.api.event;

import com.quadatec.videochatsdk.api.VideoScalingType;

public class VideoSizeChange {
    public VideoScalingType remoteScalingType;
}
