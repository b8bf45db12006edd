/*
 * Declares what a stream exposes: whether it is local, its id, and hooks for renderer detach,
 * disable and destruction.
 */
package com.quadatec.videochatsdk.groupchat.interfaces;

public interface StreamDescriptionInterface {

    enum StreamState {
        UNKNOWN, OPENING, ACTIVE, CLOSING, DESTROYED, LOCAL, BLOCKED
    }

    boolean isLocal();

    void detachRenderer();

    void onDisable();

    void onDestroyed();

    String getId();
}
