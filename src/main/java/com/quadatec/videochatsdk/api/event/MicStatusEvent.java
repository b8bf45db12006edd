/*
 * Holds whether the microphone started or stopped; it is null until assigned.
 */
package com.quadatec.videochatsdk.api.event;

public class MicStatusEvent {
    public MicStatus micStatusEvent;

    public enum MicStatus {
        MicStart,
        MicStop
    }
}
