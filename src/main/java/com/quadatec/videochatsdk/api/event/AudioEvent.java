/*
 * Carries an audio notification whose kind is fixed at construction; audioLevel is set separately
 * and stays 0 unless assigned.
 */
package com.quadatec.videochatsdk.api.event;

public class AudioEvent {
    public float audioLevel;
    /**
     * Never changes after construction, and only getType reads it.
     */
    private Type type;

    public AudioEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        /**
         * 音频等级
         */
        AUDIO_LEVEL,

        AUDIO_RECORD_READ_FAIL

    }
}
