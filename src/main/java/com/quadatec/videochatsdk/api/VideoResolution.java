/*
 * Encoding resolutions for the resolution setters, each named as width by height.
 */
package com.quadatec.videochatsdk.api;

public enum VideoResolution {
    RESOLUTION_1280X720,
    RESOLUTION_640X480,
    RESOLUTION_320X240,
    RESOLUTION_640X360,
}
