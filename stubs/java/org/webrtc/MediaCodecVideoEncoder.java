// Stand-in for the libjingle org.webrtc media engine (pure Java, no media): codec switches are recorded only.
package org.webrtc;

/** Hardware encoder switches, including the maker's hard/dual encoder settings. */
public class MediaCodecVideoEncoder {
    static volatile boolean supportHardEncode = true;
    static volatile boolean supportDualEncoder = false;

    public static void setSupportHardEncode(boolean isHardEncode) {
        supportHardEncode = isHardEncode;
    }

    public static void setSupportDualEncoder(boolean isDualEncoder) {
        supportDualEncoder = isDualEncoder;
    }

    /** No hardware codec exists behind the stand-in. */
    public static boolean isVp8HwSupported() {
        // Always false, like H.264 below; the real class queries Android's MediaCodecList.
        return false;
    }

    public static boolean isH264HwSupported() {
        return false;
    }
}
