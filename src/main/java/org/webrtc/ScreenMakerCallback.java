/*
 * Callback through which a screen source hands over each captured frame's bytes.
 */
package org.webrtc;

public interface ScreenMakerCallback {
    public void onPreviewFrame(byte[] data);
}
