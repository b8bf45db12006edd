/*
 * A mutable placement rectangle given in percent; nothing checks the range, and toString prints
 * the four values for logs.
 */
package com.quadatec.videochatsdk.api;

/**
 * Where a video goes in its view, in percent of the view: x and y of the top-left corner, then
 * width and height. For example (0, 0, 100, 100) fills the whole view.
 */
public class VideoScale {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * For example, (50, 50, 50, 50) would take the bottom-right quarter of the view.
     */
    public VideoScale(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "VideoScale{x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "}";
    }
}
