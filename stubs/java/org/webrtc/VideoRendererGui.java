// Stand-in for the libjingle org.webrtc media engine (pure Java, no media): the GL renderer only
// records the view, layouts and frames it is given, and never throws.
package org.webrtc;

import android.opengl.GLSurfaceView;

import com.quadatec.videochatsdk.api.CallType;

import java.util.ArrayList;
import java.util.List;

/** Renders video tracks into one GLSurfaceView; each Callbacks is one rectangle of it (percent units). */
public class VideoRendererGui {
    public static enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** One rectangle of the view, as last laid out. */
    public static class YuvImageRenderer implements VideoRenderer.Callbacks {
        public volatile int x, y, width, height;
        public volatile ScalingType scalingType;
        public volatile boolean mirror;
        public final boolean isLocal;
        public volatile int framesRendered;
        private volatile VideoRenderer.I420Frame bufferFrame;

        YuvImageRenderer(int x, int y, int width, int height, ScalingType scalingType, boolean mirror, boolean isLocal) {
            setPosition(x, y, width, height, scalingType, mirror);
            this.isLocal = isLocal;
        }

        synchronized void setPosition(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }

        public void renderFrame(VideoRenderer.I420Frame frame) {
            // Keeps the given frame object and draws nothing; libjingle's renderer copies the
            // frame and draws it on the GL thread.
            bufferFrame = frame;
            framesRendered++;
            VideoRenderer.renderFrameDone(frame);
        }

        public ScalingType getScalingType() {
            return scalingType;
        }

        public VideoRenderer.I420Frame getBufferFrame() {
            return bufferFrame;
        }
    }

    static GLSurfaceView view;
    static CallType callType;
    static float[] glColor = {0f, 0f, 0f, 1f};
    static int reverseCount;
    static int resetLevelCount;
    static final List<YuvImageRenderer> renderers = new ArrayList<YuvImageRenderer>();

    /** Keeps the view; the EGL context counts as ready at once, so the callback runs here. */
    public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        view = surface;
        if (eglContextReadyCallback != null) {
            eglContextReadyCallback.run();
        }
    }

    public static synchronized void setNewSurfaceView(GLSurfaceView surface) {
        view = surface;
    }

    /** No EGL context exists behind the stand-in. */
    public static Object getEGLContext() {
        return null;
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
            ScalingType scalingType, boolean mirror, boolean isLocal) {
        // No range check here; libjingle throws when x, y, width or height fall outside 0 to 100
        // or when x plus width or y plus height exceeds 100.
        YuvImageRenderer renderer = new YuvImageRenderer(x, y, width, height, scalingType, mirror, isLocal);
        renderers.add(renderer);
        return renderer;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
            ScalingType scalingType, boolean mirror) {
        if (renderer instanceof YuvImageRenderer) {
            ((YuvImageRenderer) renderer).setPosition(x, y, width, height, scalingType, mirror);
        }
    }

    public static synchronized void remove(VideoRenderer.Callbacks renderer) {
        // Only drops it from the list; libjingle also releases the renderer's GL resources.
        renderers.remove(renderer);
    }

    public static synchronized void setCallType(CallType type) {
        callType = type;
    }

    public static synchronized void reverseRenderers() {
        reverseCount++;
    }

    public static synchronized void resetLevelPosition() {
        resetLevelCount++;
    }

    public static synchronized void setGLColor(float red, float green, float blue, float alpha) {
        glColor = new float[] {red, green, blue, alpha};
    }

    public static synchronized CallType getCallType() {
        return callType;
    }

    public static synchronized List<YuvImageRenderer> getRenderers() {
        return new ArrayList<YuvImageRenderer>(renderers);
    }
}
