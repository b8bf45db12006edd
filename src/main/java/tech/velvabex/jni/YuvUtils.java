/*
 * Declares static native entry points that write YUV output into caller-supplied byte arrays from
 * RGB int arrays or Android bitmaps, plus calls sized by three buffer lengths.
 */
package tech.velvabex.jni;

import android.graphics.Bitmap;

/**
 * Native bindings for converting RGB data and bitmaps to YUV.
 */
public class YuvUtils {

    public static native void rgbToYuvByAlgorithms(int[] rgb,byte[] yuv,int width,int height);

    public static native void rgbToYuvBylibyuv(Bitmap bitmap,byte[] yuv);

    public static native void rgbToYuvWidthScaleBylibyuv(Bitmap srcBitmap,byte[] dstYuv,int dstWidth,int dstHeight,int top,int left);

    public static native void allocateMemo(int srcYuvLength,int srcArgbLength,int dstYuvLength);

    public static native void releaseMemo();
}
