/*
 * Listener for connection-factory events: camera result, stream add and remove, and audio or video
 * source changes, each reported with the StreamDescription concerned.
 */
package com.quadatec.videochatsdk.groupchat.callback;

import com.quadatec.videochatsdk.groupchat.apprtc.StreamDescription;

public interface PeerconnectionClientFactoryEvent {
	public void onCameraResult(boolean success, String msg);
    public void onStreamAdd(StreamDescription streamDescription);
    public void onStreamRemove(StreamDescription streamDescription);
    public void onVideoSourceChange(StreamDescription streamDescription, boolean hasVideo);
    public void onAudioSourceChange(StreamDescription streamDescription, boolean hasAudio);
}
