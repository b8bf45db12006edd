/*
 * Decodes a raw stream-control signal into a call id, the affected stream kind and a mute flag.
 */
package com.quadatec.videochatsdk.api.event;

public class CallAvStream {
    public String callId;
    public AvStreamType avStream;
    public boolean isMute;

    public CallAvStream(String id, byte type, byte control) {
        callId = id;
        // A type byte of 0x00 means video, and every other value, such as 0x01, maps to audio.
        avStream = (type == 0x00) ? AvStreamType.STREAM_TYPE_VIDEO : AvStreamType.STREAM_TYPE_AUDIO;
        // A control byte of 0x00 means muted, and any nonzero byte means unmuted.
        isMute = (control == 0x00);
    }

    public enum AvStreamType {
        STREAM_TYPE_AUDIO,
        STREAM_TYPE_VIDEO,
    }
}
