package tech.velvabex.jni;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quadatec.videochatsdk.util.ScreenMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The native converter writes YV12 with ScreenCapturerAndroid's 16-byte aligned strides: Y, V, U.
 */
@RunWith(RobolectricTestRunner.class)
public class YuvUtilsTest {
    private ScreenMaker screenMaker;

    @Before
    public void setUp() {
        // ScreenMaker loads libyuvutils.
        screenMaker = new ScreenMaker(RuntimeEnvironment.getApplication());
    }

    private static int u8(byte b) {
        return b & 0xff;
    }

    private static Bitmap solid(int w, int h, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    @Test
    public void bitmapColoursRepeatedAllocateRelease() {
        // 40x4: yStride 48, uvStride 32, V at 192, U at 256, 320 bytes in all.
        int[][] expected = {{Color.RED, 82, 90, 240}, {Color.WHITE, 235, 128, 128}, {Color.BLACK, 16, 128, 128}};
        for (int[] e : expected) {
            YuvUtils.allocateMemo(40 * 4 * 3 / 2, 40 * 4 * 4, 40 * 4 * 3 / 2);
            byte[] yuv = new byte[320];
            YuvUtils.rgbToYuvBylibyuv(solid(40, 4, e[0]), yuv);
            assertEquals(e[1], u8(yuv[0]));
            assertEquals(e[1], u8(yuv[3 * 48 + 39]));
            assertEquals(0, u8(yuv[40]));
            assertEquals(e[3], u8(yuv[192]));
            assertEquals(e[3], u8(yuv[192 + 32 + 19]));
            assertEquals(e[2], u8(yuv[256]));
            assertEquals(e[2], u8(yuv[256 + 32 + 19]));
            YuvUtils.releaseMemo();
        }
        YuvUtils.releaseMemo();
    }

    @Test
    public void argbArray() {
        // 64x2, left half red, right half blue: V at 128, U at 160.
        int[] argb = new int[64 * 2];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (i % 64) < 32 ? 0xffff0000 : 0xff0000ff;
        }
        byte[] yuv = new byte[64 * 2 * 3 / 2];
        YuvUtils.rgbToYuvByAlgorithms(argb, yuv, 64, 2);
        assertEquals(82, u8(yuv[0]));
        assertEquals(41, u8(yuv[127]));
        assertEquals(240, u8(yuv[128]));
        assertEquals(110, u8(yuv[128 + 16]));
        assertEquals(90, u8(yuv[160]));
        assertEquals(240, u8(yuv[160 + 31]));
    }

    @Test
    public void scaledRegion() {
        // Top half black, bottom half red; the region from top 16 is all red, scaled to 32x8.
        Bitmap bitmap = solid(64, 32, Color.BLACK);
        for (int y = 16; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        byte[] yuv = new byte[32 * 8 * 3 / 2];
        YuvUtils.rgbToYuvWidthScaleBylibyuv(bitmap, yuv, 32, 8, 16, 0);
        assertEquals(82, u8(yuv[0]));
        assertEquals(82, u8(yuv[255]));
        assertEquals(240, u8(yuv[256]));
        assertEquals(90, u8(yuv[383]));
        YuvUtils.releaseMemo();
    }

    @Test
    public void screenMakerStartStop() {
        // No screenshot on this host: the thread ends on its first frame and stop releases the memo.
        screenMaker.init();
        screenMaker.addCallbackBuffer(new byte[64 * 32 * 3 / 2]);
        screenMaker.startPreview(64, 32);
        screenMaker.stopPreview();
        screenMaker.startPreview(64, 32);
        screenMaker.stopPreview();
    }
}
