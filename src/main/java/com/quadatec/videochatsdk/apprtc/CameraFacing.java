/*
 * Names the two camera directions, back and front.
 */
package com.quadatec.videochatsdk.apprtc;

public enum CameraFacing {

    /** back */
    CAMERA_FACING_BACK,
    /** front */
    CAMERA_FACING_FRONT
}
