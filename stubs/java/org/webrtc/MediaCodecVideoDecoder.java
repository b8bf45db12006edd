// Stand-in for the libjingle org.webrtc media engine (pure Java, no media): codec switches are recorded only.
package org.webrtc;

/** Hardware decoder switches, including the maker's hard/dual decoder settings. */
public class MediaCodecVideoDecoder {
    static volatile boolean supportHardDecode = true;
    static volatile boolean supportDualDecode = false;

    public static void setSupportHardDecode(boolean isHardDecode) {
        supportHardDecode = isHardDecode;
    }

    public static void setSupportDualDecode(boolean isDualDecode) {
        supportDualDecode = isDualDecode;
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
