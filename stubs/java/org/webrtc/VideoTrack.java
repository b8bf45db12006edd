// Stand-in for the libjingle org.webrtc media engine (pure Java, no media); see PeerConnection.java.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** A video track; remote ones hand a frame to their renderers for each video packet received. */
public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    final CopyOnWriteArrayList<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();

    VideoTrack(String id, VideoSource source) {
        super(id, "video");
        this.source = source;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    /**
     * Only removes the renderer, while libjingle's removeRenderer also disposes it.
     */
    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    void deliverFrame(int width, int height) {
        for (VideoRenderer renderer : renderers) {
            if (renderer.callbacks != null) {
                // Frames carry only a size and null planes, unlike libjingle's pixel data.
                renderer.callbacks.renderFrame(new VideoRenderer.I420Frame(width, height, 0, null, null));
            }
        }
    }

    public void dispose() {
        renderers.clear();
        super.dispose();
    }
}
