/*
 * Factory contract for creating video calls of a given type and audio calls.
 */
package com.quadatec.videochatsdk.call;

public abstract class AbstractCallFactory {

    public abstract VideoCall createVideoCall(VideoCall.VideoType videoType);

    public abstract AudioCall createAudioCall();

}
