// Stand-in for the libjingle org.webrtc media engine (pure Java, no media); see VideoRendererGui.java.
package org.webrtc;

import java.nio.ByteBuffer;

/** Hands frames of a video track to its Callbacks. */
public class VideoRenderer {
    /** A frame: its size and rotation; the stand-in's frames carry no planes. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public final boolean yuvFrame;
        public int textureId;
        public int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
            this.yuvFrame = true;
        }

        public I420Frame(int width, int height, int rotationDegree, int textureId) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = null;
            this.yuvPlanes = null;
            this.yuvFrame = false;
            this.textureId = textureId;
        }

        public int rotatedWidth() {
            return (rotationDegree % 180 == 0) ? width : height;
        }

        public int rotatedHeight() {
            return (rotationDegree % 180 == 0) ? height : width;
        }

        public String toString() {
            return width + "x" + height + ":" + rotationDegree;
        }
    }

    /** Receives frames; the maker added getScalingType and getBufferFrame (the last frame kept). */
    public static interface Callbacks {
        public void renderFrame(I420Frame frame);

        public VideoRendererGui.ScalingType getScalingType();

        public I420Frame getBufferFrame();
    }

    /**
     * Empty here; libjingle's native call hands the frame's buffers back to the engine.
     */
    public static void renderFrameDone(I420Frame frame) {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Empty here; libjingle frees the native renderer.
     */
    public void dispose() {
    }
}
