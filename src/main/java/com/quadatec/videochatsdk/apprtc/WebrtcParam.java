package com.quadatec.videochatsdk.apprtc;

/**
 * Holds camera settings; facing stays null until assigned.
 */
public class WebrtcParam {

    /** facing of camera */
    public CameraFacing facing;
}
