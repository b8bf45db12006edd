/*
 * Strategy interface that returns the VideoScale for displaying a given stream id.
 */
package com.quadatec.videochatsdk.groupchat.api;

import com.quadatec.videochatsdk.api.VideoScale;

public interface  IDisplayAlgorithm {
    VideoScale getVideoScale(String streamId);
}
