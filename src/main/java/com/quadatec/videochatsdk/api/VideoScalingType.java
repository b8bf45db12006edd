/*
 * Two remote-video scaling modes, fit or fill, returned during a call.
 */
package com.quadatec.videochatsdk.api;

public enum VideoScalingType {
  SCALE_ASPECT_FIT,
  SCALE_ASPECT_FILL,
}
