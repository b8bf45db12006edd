/*
 * Listener interface for peer-connection client events, each carrying the affected
 * StreamDescription or stream id: camera result, stream added or removed, audio or video source
 * toggled, ICE disconnection with a GroupCallTrace error, and disposal of a connection by id.
 */
package com.quadatec.videochatsdk.groupchat.callback;

import com.quadatec.videochatsdk.groupchat.api.GroupCallTrace;
import com.quadatec.videochatsdk.groupchat.apprtc.StreamDescription;

public interface PeerconnectionClientEvent {
	public void onCameraResult(boolean success, String msg);
    public void onStreamAdd(StreamDescription streamDescription);
    public void onStreamRemoved(StreamDescription streamDescription);
    public void onStreamVideoSourceChange(StreamDescription streamDescription, boolean hasVideo);
    public void onStreamAudioSourceChange(StreamDescription streamDescription, boolean hasAudio);
    public void onGroupIceDisconnected(GroupCallTrace.GroupCallTraceError error, String streamId);
    public void onPcDispose(String id);
}
