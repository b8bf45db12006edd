// Stand-in for the libjingle org.webrtc media engine (pure Java, no media): a camera capturer
// without a camera. It records formats and facing and reports them to its handlers; it never throws.
package org.webrtc;

import android.hardware.Camera;

/** The camera capturer: two cameras, 0 facing back and 1 facing front. */
public class VideoCapturerAndroid extends VideoCapturer {
    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(int cameraId);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** The maker's addition: told the facing of the camera each time one is opened or switched to. */
    public interface CameraFacingCallback {
        void switchCameraFacing(Camera.CameraInfo info);
    }

    /**
     * Always these two cameras, whatever the device; libjingle lists the device's cameras through
     * the Camera API.
     */
    private static final String[] DEVICE_NAMES = {
            "Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"};

    private volatile int id;
    private final CameraEventsHandler eventsHandler;
    private volatile CameraFacingCallback facingCallback;

    private VideoCapturerAndroid(int id, CameraEventsHandler eventsHandler) {
        this.id = id;
        this.eventsHandler = eventsHandler;
    }

    /** An empty or null name gives camera 0; an unknown name gives null. */
    public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler) {
        int id = (name == null || name.isEmpty()) ? 0 : -1;
        for (int i = 0; i < DEVICE_NAMES.length; i++) {
            if (DEVICE_NAMES[i].equals(name)) {
                id = i;
            }
        }
        return id < 0 ? null : new VideoCapturerAndroid(id, eventsHandler);
    }

    public void setCameraFacingCallback(CameraFacingCallback callback) {
        facingCallback = callback;
        reportFacing();
    }

    public static int getDeviceCount() {
        return DEVICE_NAMES.length;
    }

    public static String getDeviceName(int index) {
        return (index < 0 || index >= DEVICE_NAMES.length) ? null : DEVICE_NAMES[index];
    }

    public static String getNameOfFrontFacingDevice() {
        return DEVICE_NAMES[1];
    }

    public static String getNameOfBackFacingDevice() {
        return DEVICE_NAMES[0];
    }

    public boolean isFrontFacing() {
        return id == 1;
    }

    public void switchCamera(CameraSwitchHandler handler) {
        // Flips at once on the calling thread and always reports success; libjingle switches on
        // its camera thread and reports an error when there is only one camera.
        id = 1 - id;
        reportFacing();
        if (handler != null) {
            handler.onCameraSwitchDone(isFrontFacing());
        }
    }

    public void onOutputFormatRequest(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    /**
     * Only records the format; libjingle restarts the camera in the new format.
     */
    public void changeCaptureFormat(int width, int height, int framerate) {
        onOutputFormatRequest(width, height, framerate);
    }

    void startSource(MediaConstraints constraints) {
        super.startSource(constraints);
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(id);
            // Sent right away with no frame captured; libjingle sends it when the first frame
            // arrives.
            eventsHandler.onFirstFrameAvailable();
        }
        reportFacing();
    }

    void stopSource() {
        boolean wasCapturing = capturing;
        super.stopSource();
        if (wasCapturing && eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    private void reportFacing() {
        CameraFacingCallback callback = facingCallback;
        if (callback != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = isFrontFacing() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            callback.switchCameraFacing(info);
        }
    }
}
