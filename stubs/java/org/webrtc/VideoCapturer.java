// Stand-in for the libjingle org.webrtc media engine (pure Java, no media): a capturer records the
// format it is asked for; a ScreenCapturerAndroid is started and stopped as the native engine would.
package org.webrtc;

import org.json.JSONArray;
import org.json.JSONObject;

/** Base of the camera and screen capturers. */
public class VideoCapturer {
    /** Names starting with this give the screen source (ScreenCapturerAndroid). */
    public static final String SCREEN_NAME = "screen";

    volatile int width = 640;
    volatile int height = 480;
    volatile int framerate = 30;
    volatile boolean capturing;
    /** Frames a started ScreenCapturerAndroid delivered. */
    volatile long framesCaptured;

    protected VideoCapturer() {
    }

    /** A name starting with "screen" gives a ScreenCapturerAndroid, any other a camera capturer. */
    public static VideoCapturer create(String name) {
        if (name != null && name.toLowerCase().startsWith(SCREEN_NAME)) {
            try {
                java.lang.reflect.Constructor<?> ctor =
                        Class.forName("org.webrtc.ScreenCapturerAndroid").getDeclaredConstructor();
                ctor.setAccessible(true);
                ScreenCapturerAndroid capturer = (ScreenCapturerAndroid) ctor.newInstance();
                return capturer.init(name) ? capturer : null;
            } catch (Exception e) {
                return null;
            }
        }
        return VideoCapturerAndroid.create(name, null);
    }

    /** Called by a new or restarted VideoSource: picks the format and starts capturing. */
    void startSource(MediaConstraints constraints) {
        if (this instanceof ScreenCapturerAndroid) {
            startScreen((ScreenCapturerAndroid) this);
            return;
        }
        // A max constraint wins over a min one, and either over the kept value (640x480 at 30 to
        // start). No format is matched against real camera formats, as the native engine does.
        width = intConstraint(constraints, "maxWidth", intConstraint(constraints, "minWidth", width));
        height = intConstraint(constraints, "maxHeight", intConstraint(constraints, "minHeight", height));
        framerate = intConstraint(constraints, "maxFrameRate", intConstraint(constraints, "minFrameRate", framerate));
        capturing = true;
    }

    /** Called when the VideoSource stops or is disposed. */
    void stopSource() {
        if (this instanceof ScreenCapturerAndroid) {
            try {
                ((ScreenCapturerAndroid) this).stopCapture();
            } catch (Throwable e) {
                // The stand-in never throws from a capturer.
            }
        }
        capturing = false;
    }

    /** Starts the screen with the first format it offers, handing its frames back as the engine does. */
    private void startScreen(final ScreenCapturerAndroid screen) {
        try {
            JSONObject format = new JSONArray(screen.getSupportedFormatsAsJson()).getJSONObject(0);
            width = format.getInt("width");
            height = format.getInt("height");
            framerate = format.getInt("framerate");
            screen.startCapture(width, height, framerate,
                    (android.content.Context) PeerConnectionFactory.applicationContext,
                    new ScreenCapturerAndroid.CapturerObserver() {
                        public void OnCapturerStarted(boolean success) {
                            capturing = success;
                        }

                        public void OnFrameCaptured(byte[] data, int length, int rotation, long timeStamp) {
                            framesCaptured++;
                            screen.returnBuffer(timeStamp);
                        }

                        public void OnOutputFormatRequest(int w, int h, int fps) {
                            width = w;
                            height = h;
                            framerate = fps;
                        }
                    });
        } catch (Throwable e) {
            capturing = false;
        }
    }

    static int intConstraint(MediaConstraints constraints, String key, int fallback) {
        String value = constraints == null ? null : constraints.get(key);
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** True while capturing: a source's video track sends packets only then. */
    public boolean isCapturing() {
        return capturing;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void dispose() {
        // Stops capture; libjingle's dispose frees the native capturer instead.
        stopSource();
    }
}
