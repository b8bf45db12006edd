/*
 * Single-method callback that receives a StreamDescription, named for a stream's first frame.
 */
package com.quadatec.videochatsdk.groupchat.apprtc;

public interface VideoRenderCallBack {
    void firstFrame(StreamDescription streamDescription);
}
