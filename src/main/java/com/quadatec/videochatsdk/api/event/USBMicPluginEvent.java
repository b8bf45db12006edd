/*
 * Reports a USB microphone being plugged in or out, along with a control-type flag.
 */
package com.quadatec.videochatsdk.api.event;

public class USBMicPluginEvent {
    public MicPlugAction micPlugAction;
    public boolean isControlType;

    public enum MicPlugAction {
        MicPlugIn,
        MicPlugOut
    }
}
