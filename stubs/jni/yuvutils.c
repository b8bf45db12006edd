/*
 * Stand-in for the maker's native libyuvutils (libyuv based), which backs tech.velvabex.jni.YuvUtils.
 * Plain C, BT.601 integer math. Output is the layout ScreenCapturerAndroid hands on (CaptureFormat:
 * YV12): Y plane with stride roundUp(w, 16), then V and U planes of (h + 1) / 2 rows with stride
 * roundUp(yStride / 2, 16). With w a multiple of 32 this is ScreenMaker's packed w * h * 3 / 2.
 * Chroma is taken from the average of each 2x2 block. At most the array's length is written.
 * allocateMemo takes ScreenMaker's byte lengths (source YUV, source ARGB, destination YUV) and
 * allocates the scratch buffers; a converter grows one that is missing or too small.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { SRC_YUV, SRC_ARGB, DST_YUV };
static uint8_t *memo[3];
static size_t memoLen[3];

static uint8_t *scratch(int i, size_t n)
{
    if (memoLen[i] < n) {
        free(memo[i]);
        memo[i] = malloc(n);
        memoLen[i] = memo[i] ? n : 0;
    }
    return memo[i];
}

static int align16(int x) { return (x + 15) & ~15; }
static uint8_t clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* Sizes of the destination layout; returns the total. */
static size_t layout(int w, int h, int *ys, int *cs)
{
    *ys = align16(w);
    *cs = align16(*ys / 2);
    return (size_t) *ys * h + (size_t) 2 * *cs * ((h + 1) / 2);
}

/* ARGB (0xAARRGGBB ints, stride in pixels) to planar: Y, then the first and second chroma plane. */
static void argb_to_planar(const uint32_t *argb, int stride, int w, int h,
                           uint8_t *y, int ys, uint8_t *c1, uint8_t *c2, int cs, int vFirst)
{
    for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
            uint32_t p = argb[j * stride + i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            y[j * ys + i] = clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
    }
    for (int j = 0; j < h; j += 2) {
        for (int i = 0; i < w; i += 2) {
            int r = 0, g = 0, b = 0, n = 0;
            for (int dj = 0; dj < 2 && j + dj < h; dj++) {
                for (int di = 0; di < 2 && i + di < w; di++, n++) {
                    uint32_t p = argb[(j + dj) * stride + i + di];
                    r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                }
            }
            r /= n; g /= n; b /= n;
            uint8_t u = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            uint8_t v = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            c1[(j / 2) * cs + i / 2] = vFirst ? v : u;
            c2[(j / 2) * cs + i / 2] = vFirst ? u : v;
        }
    }
}

/* Converts w x h ARGB into the destination layout in the DST_YUV scratch and copies it to yuv. */
static void argb_to_yuv_array(JNIEnv *env, const uint32_t *argb, int stride, int w, int h, jbyteArray yuv)
{
    int ys, cs;
    size_t n = layout(w, h, &ys, &cs);
    uint8_t *dst = scratch(DST_YUV, n);
    if (dst == NULL) return;
    memset(dst, 0, n);
    uint8_t *v = dst + (size_t) ys * h;
    argb_to_planar(argb, stride, w, h, dst, ys, v, v + (size_t) cs * ((h + 1) / 2), cs, 1);
    jsize len = (*env)->GetArrayLength(env, yuv);
    (*env)->SetByteArrayRegion(env, yuv, 0, (jsize) n < len ? (jsize) n : len, (const jbyte *) dst);
}

/* Reads the bitmap's pixels through Bitmap.getWidth/getHeight/getPixels into the SRC_ARGB scratch. */
static uint32_t *bitmap_pixels(JNIEnv *env, jobject bitmap, int *w, int *h)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jsize n = *w * *h;
    jintArray pixels = (*env)->NewIntArray(env, n);
    if (pixels == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixels, 0, *w, 0, 0, *w, *h);
    uint32_t *argb = (uint32_t *) scratch(SRC_ARGB, (size_t) n * 4);
    if (!(*env)->ExceptionCheck(env) && argb != NULL)
        (*env)->GetIntArrayRegion(env, pixels, 0, n, (jint *) argb);
    (*env)->DeleteLocalRef(env, pixels);
    return (*env)->ExceptionCheck(env) ? NULL : argb;
}

/* Bilinear scale of one plane, 16.16 fixed point. */
static void scale_plane(const uint8_t *src, int sw, int sh, int ss, uint8_t *dst, int dw, int dh, int ds)
{
    for (int j = 0; j < dh; j++) {
        int64_t fy = dh > 1 ? ((int64_t) (sh - 1) << 16) * j / (dh - 1) : 0;
        int y0 = fy >> 16, y1 = y0 + 1 < sh ? y0 + 1 : y0, wy = fy & 0xffff;
        for (int i = 0; i < dw; i++) {
            int64_t fx = dw > 1 ? ((int64_t) (sw - 1) << 16) * i / (dw - 1) : 0;
            int x0 = fx >> 16, x1 = x0 + 1 < sw ? x0 + 1 : x0, wx = fx & 0xffff;
            int64_t top = src[y0 * ss + x0] * (int64_t) (65536 - wx) + src[y0 * ss + x1] * (int64_t) wx;
            int64_t bot = src[y1 * ss + x0] * (int64_t) (65536 - wx) + src[y1 * ss + x1] * (int64_t) wx;
            dst[j * ds + i] = (uint8_t) ((top * (65536 - wy) + bot * wy + ((int64_t) 1 << 31)) >> 32);
        }
    }
}

JNIEXPORT void JNICALL Java_tech_velvabex_jni_YuvUtils_rgbToYuvByAlgorithms(
        JNIEnv *env, jclass clazz, jintArray rgb, jbyteArray yuv, jint width, jint height)
{
    jint *argb = (*env)->GetIntArrayElements(env, rgb, NULL);
    if (argb == NULL) return;
    argb_to_yuv_array(env, (const uint32_t *) argb, width, width, height, yuv);
    (*env)->ReleaseIntArrayElements(env, rgb, argb, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_tech_velvabex_jni_YuvUtils_rgbToYuvBylibyuv(
        JNIEnv *env, jclass clazz, jobject bitmap, jbyteArray yuv)
{
    int w, h;
    uint32_t *argb = bitmap_pixels(env, bitmap, &w, &h);
    if (argb != NULL) argb_to_yuv_array(env, argb, w, w, h, yuv);
}

/* Takes the region from (left, top) to the bitmap's right and bottom edges, converts it to packed
 * I420 in the SRC_YUV scratch, and scales each plane to dstWidth x dstHeight in the output layout. */
JNIEXPORT void JNICALL Java_tech_velvabex_jni_YuvUtils_rgbToYuvWidthScaleBylibyuv(
        JNIEnv *env, jclass clazz, jobject srcBitmap, jbyteArray dstYuv,
        jint dstWidth, jint dstHeight, jint top, jint left)
{
    int w, h, ys, cs;
    uint32_t *argb = bitmap_pixels(env, srcBitmap, &w, &h);
    if (argb == NULL) return;
    int rw = w - left, rh = h - top, rcw = (rw + 1) / 2, rch = (rh + 1) / 2;
    uint8_t *src = scratch(SRC_YUV, (size_t) rw * rh + (size_t) 2 * rcw * rch);
    size_t n = layout(dstWidth, dstHeight, &ys, &cs);
    uint8_t *dst = scratch(DST_YUV, n);
    if (src == NULL || dst == NULL) return;
    uint8_t *su = src + (size_t) rw * rh, *sv = su + (size_t) rcw * rch;
    argb_to_planar(argb + (size_t) top * w + left, w, rw, rh, src, rw, su, sv, rcw, 0);
    int dcw = (dstWidth + 1) / 2, dch = (dstHeight + 1) / 2;
    uint8_t *dv = dst + (size_t) ys * dstHeight, *du = dv + (size_t) cs * dch;
    memset(dst, 0, n);
    scale_plane(src, rw, rh, rw, dst, dstWidth, dstHeight, ys);
    scale_plane(sv, rcw, rch, rcw, dv, dcw, dch, cs);
    scale_plane(su, rcw, rch, rcw, du, dcw, dch, cs);
    jsize len = (*env)->GetArrayLength(env, dstYuv);
    (*env)->SetByteArrayRegion(env, dstYuv, 0, (jsize) n < len ? (jsize) n : len, (const jbyte *) dst);
}

JNIEXPORT void JNICALL Java_tech_velvabex_jni_YuvUtils_allocateMemo(
        JNIEnv *env, jclass clazz, jint srcYuvLength, jint srcArgbLength, jint dstYuvLength)
{
    scratch(SRC_YUV, srcYuvLength);
    scratch(SRC_ARGB, srcArgbLength);
    scratch(DST_YUV, dstYuvLength);
}

JNIEXPORT void JNICALL Java_tech_velvabex_jni_YuvUtils_releaseMemo(JNIEnv *env, jclass clazz)
{
    for (int i = 0; i < 3; i++) {
        free(memo[i]);
        memo[i] = NULL;
        memoLen[i] = 0;
    }
}
