/*
 * Static checks used around a call: device kind from the stored platform value, network
 * reachability through ConnectivityManager, and whether an SDP offer carries video. One static
 * flag records camera presence from plug events.
 */
package com.quadatec.videochatsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small device and call helpers of the video-chat code.
 */
public class AppRTCUtils {

    /**
     * Camera presence as last reported by a USB plug event.
     */
    private static volatile boolean sCameraStatus = false;

    /**
     * A device is a phone unless init() was given a TV platform (InitParams.platform, kept in
     * SPUtil.tv_platform; -1, the default, means none).
     */
    public static boolean isPhone() {
        // Any value of 0 or above counts as a TV platform: 2 gives false, -1 gives true.
        return SPUtil.tv_platform < 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Returns false for a null context, a missing ConnectivityManager or no active network.
        // Otherwise it returns whether the active network is connected.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void saveCameraStatus(boolean exist) {
        sCameraStatus = exist;
    }

    /**
     * An offer is a video call when its SDP has a video media section.
     */
    public static boolean isVideoCall(String sdpOffer) {
        // A plain substring test: any "m=video" text in the offer counts, and null gives false.
        return sdpOffer != null && sdpOffer.contains("m=video");
    }
}
