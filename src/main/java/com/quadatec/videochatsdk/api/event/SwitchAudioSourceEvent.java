/*
 * Selects the audio input: a USB microphone or the TV default.
 */
package com.quadatec.videochatsdk.api.event;

public class SwitchAudioSourceEvent {
    public AudioSource audioSource;

    public enum AudioSource {
        UsbMicSource, TVDefault
    }
}
