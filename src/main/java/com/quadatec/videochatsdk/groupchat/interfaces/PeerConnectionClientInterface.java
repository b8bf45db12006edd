/*
 * Declares the lifecycle of a WebRTC peer connection client. A client is set up with a context, a
 * stream and room parameters, and video rendering is bound to a stream. It then publishes or
 * subscribes using room parameters, a list of ICE servers and an event callback. Each of these has
 * a matching call that undoes it.
 */
package com.quadatec.videochatsdk.groupchat.interfaces;

import android.content.Context;

import com.quadatec.videochatsdk.groupchat.apprtc.PeerconnectionClientFactory;
import com.quadatec.videochatsdk.groupchat.apprtc.StreamDescription;
import com.quadatec.videochatsdk.groupchat.callback.PeerconnectionClientEvent;
import com.quadatec.videochatsdk.groupchat.room.RoomParams;

import java.util.List;

import org.webrtc.PeerConnection;

public interface PeerConnectionClientInterface {

    void init(Context context, StreamDescription stream, RoomParams params);
    void attachRenderer(PeerconnectionClientFactory.VideoParams params
            ,StreamDescription stream);
    void publish(RoomParams params,List<PeerConnection.IceServer> iceServers, PeerconnectionClientEvent callback);
    /**
     * Takes no arguments, so an implementation must keep whatever state the earlier publish call
     * set up.
     */
    void unPublish();
    void subscribe(RoomParams params,List<PeerConnection.IceServer> iceServers, PeerconnectionClientEvent callback);
    void unSubscribe();

}
