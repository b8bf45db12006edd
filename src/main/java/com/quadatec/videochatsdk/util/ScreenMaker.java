/*
 * Captures the screen through a `screenshot(int, int)` method found by reflection, converts each
 * capture into a byte buffer supplied by the caller, and hands the result to a
 * `ScreenMakerCallback` on a `Handler` thread. Call `init` before `startPreview`. The caller
 * queues empty buffers with `addCallbackBuffer`, and `startPreview` starts a worker that takes one
 * buffer per frame, captures, converts through the native `YuvUtils` and posts the filled buffer
 * to `EventHandler`. `bufferList` is guarded by the `ScreenMaker` monitor, and the worker sleeps
 * on its own monitor while the queue is empty. `stopPreview` joins the worker and frees the native
 * conversion buffers.
 */
package com.quadatec.videochatsdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.letv.logutil.LogUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.ScreenMakerCallback;

import tech.velvabex.jni.YuvUtils;

public class ScreenMaker
{
    private static LogUtils sLogUtils = LogUtils.getInstance("videochatsdk", "ScreenMaker");
    // Provides YuvUtils' natives (libyuvutils.so).
    static
    {
        System.loadLibrary("yuvutils");
    }
    private static final int EGL14_SDK_VERSION = android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Read once at class load; `init` compares it with `JELLY_BEAN_MR1` to pick the class that
     * holds `screenshot`.
     */
    private static final int CURRENT_SDK_VERSION = android.os.Build.VERSION.SDK_INT;
    /**
     * The `what` code of frame messages, the only code `EventHandler` handles without logging an
     * error.
     */
    private static final int SCREEN_MSG_POSTVIEW_FRAME = 0x0001;
    private WindowManager mWindowManager;
    private Display mDisplay;
    private DisplayMetrics mDisplayMetrics;
    private int mWidth;
    private int mHeight;

    /**
     * FIFO queue of empty frame buffers: `getAvailable` takes from index 0 and `addCallbackBuffer`
     * appends. Each access holds the `ScreenMaker` monitor.
     */
    private List<byte[]> bufferList = new ArrayList<byte[]>();
    private ScreenMakerCallback mScreenMakerCallback;
    private ScreenMakerThread screenMakerThread;
    private EventHandler mEventHandler;
    private Class<?> mSurfaceClass;
    private Method screenshotMethod;
    /**
     * Set once in the constructor; when false, `screenshot` returns null, so the worker's first
     * frame ends the worker.
     */
    private boolean hasPermission;
    /**
     * Holds the latest capture, written only by the worker; conversion recycles it, so it cannot
     * be read after that.
     */
    private Bitmap bitmap;

    public ScreenMaker(Context context)
    {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Checked against this process's own pid and uid.
        hasPermission = hasPermission(context, "android.permission.READ_FRAME_BUFFER");
        sLogUtils.d("hasPermission READ_FRAME_BUFFER: " + hasPermission);
    }

    private boolean hasPermission(Context context, String permission)
    {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Must run before startPreview. The class holding screenshot depends on the SDK level: Surface
     * up to 17, SurfaceControl after. Lookup failures are only logged and leave screenshotMethod
     * null; the result is always 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int init()
    {
        sLogUtils.d("init");
        mDisplay = mWindowManager.getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        mDisplay.getRealMetrics(mDisplayMetrics);

        // Frames are delivered on the looper of the thread calling `init` if it has one, else on
        // the main looper; with no handler, frames are still converted but never delivered.
        Looper looper;
        if ((looper = Looper.myLooper()) != null)
        {
            mEventHandler = new EventHandler(looper);
        } else if ((looper = Looper.getMainLooper()) != null)
        {
            mEventHandler = new EventHandler(looper);
        } else
        {
            mEventHandler = null;
        }

        try
        {
            if (CURRENT_SDK_VERSION <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mSurfaceClass = Class.forName("android.view.Surface");
            } else {
                mSurfaceClass = Class.forName("android.view.SurfaceControl");
            }
            screenshotMethod = mSurfaceClass.getMethod("screenshot", int.class, int.class);
        } catch (ClassNotFoundException e)
        {
            sLogUtils.d("init: " + e.toString());
        } catch (NoSuchMethodException e)
        {
            e.printStackTrace();
            sLogUtils.d("init: " + e.toString());
        }
        return 0;
    }

    /**
     * Runs on the looper chosen in `init`. It reads `mScreenMakerCallback` when each message is
     * handled, so a callback set to null after posting drops that frame.
     */
    private class EventHandler extends Handler
    {
        public EventHandler(Looper looper)
        {
            super(looper);
        }

        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SCREEN_MSG_POSTVIEW_FRAME:
                    if (mScreenMakerCallback != null)
                    {
                        mScreenMakerCallback.onPreviewFrame((byte[]) msg.obj);
                    }
                    return;
                default:
                    sLogUtils.e("Unknown message type " + msg.what);
                    return;
            }
        }
    }

    public void unInit()
    {
    }

    /**
     * Returns null when the class or method lookup failed, the permission is missing, the call
     * returns null, or the call throws. The method is static, hence the null receiver.
     */
    private Bitmap screenshot(int width, int height)
    {
        Bitmap bp = null;
        try
        {
            if (!(mSurfaceClass == null || screenshotMethod == null || !hasPermission)) {
                bp = (Bitmap) screenshotMethod.invoke(null, width, height);
                if (bp == null) {
                    sLogUtils.e("screenshot invoke get bitmap is null");
                }
            }
            return bp;
        } catch (Exception e)
        {
            sLogUtils.d("screenshot error:" + e);
            return bp;
        }
    }

    /**
     * Adds the buffer under the `ScreenMaker` lock, then, holding only the worker's monitor, wakes
     * the worker if it is waiting. The two locks are never held together here, so this does not
     * clash with the worker, which nests them in the order thread monitor, then `ScreenMaker`. The
     * worker also calls this to return a buffer it could not fill.
     */
    public void addCallbackBuffer(byte[] data)
    {
        synchronized (this)
        {
            if (bufferList != null)
            {
                bufferList.add(data);
            }
        }
        if (screenMakerThread != null)
        {
            synchronized (screenMakerThread)
            {
                if (screenMakerThread.isWait)
                {
                    sLogUtils.d("addCallbackBuffer notify() has available buffer");
                    screenMakerThread.notifyThread();
                }
            }
        }
    }

    public void setPreviewCallbackWithBuffer(ScreenMakerCallback screenMakerCallback)
    {
        mScreenMakerCallback = screenMakerCallback;
    }

    public static final int RAW_IMAGE_WIDTH = 0; //capture width
    public static final int RAW_IMAGE_HEIGHT = 1; //capture height

    /**
     * Blocks until any running worker ends before starting a new one, so only one worker reads
     * `bufferList`. The native buffer size is not reset here, so buffers sized earlier are reused
     * unless `stopPreview` ran.
     */
    public void startPreview(int width, int height)
    {
        sLogUtils.d("startPreview:  width " + width + " height " + height);
        mWidth = width;
        mHeight = height;
        if (null != screenMakerThread)
        {
            sLogUtils.d("ScreenMakerThread is not null");
            screenMakerThread.joinThread();
            screenMakerThread = null;
        }
        screenMakerThread = new ScreenMakerThread("AudioRecordJavaThread");
        screenMakerThread.start();

    }

    /**
     * Reads a previously saved JPEG named after index from external storage. decodeFile returns
     * null if the file is missing or cannot be decoded.
     */
    public Bitmap takeScreenShot(int index)
    {
        // Index 3 gives `<external storage>/hometime_image/3.jpg`.
        String mSavedPath = Environment.getExternalStorageDirectory() + File.separator + "hometime_image"
                + File.separator + index + ".jpg";
        sLogUtils.d("takeScreenShotL path: " + mSavedPath);
        return BitmapFactory.decodeFile(mSavedPath);
    }

    /**
     * Returns the oldest queued buffer, or null when the queue is empty.
     */
    private byte[] getAvailable()
    {
        synchronized (this)
        {
            if (bufferList != null && bufferList.size() > 0)
            {
                return bufferList.remove(0);
            } else
            {
                return null;
            }
        }
    }

    private class ScreenMakerThread extends Thread
    {
        /**
         * Cleared by `joinThread`; volatile so the run loop sees the stop on its next check.
         */
        private volatile boolean keepAlive = true;
        /**
         * True only while the worker is about to wait or is waiting; `addCallbackBuffer` reads it
         * under this thread's monitor to decide whether to notify.
         */
        private volatile boolean isWait = false;

        public ScreenMakerThread(String name)
        {
            super(name);
        }

        /**
         * Synchronized on the thread object, the same monitor the worker waits on, so the wake-up
         * cannot slip in while the worker sets `isWait`.
         */
        public synchronized void notifyThread()
        {
            this.notifyAll();
            isWait = false;
        }

        /**
         * One buffer per iteration: wait while none is queued, otherwise capture, convert and
         * post. If a capture returns null, the buffer goes back to the queue and the loop ends, so
         * no more frames arrive until `startPreview` runs again. Exceptions are logged and the
         * loop goes on.
         */
        public void run()
        {
            while (keepAlive)
            {
                try
                {
                    byte[] availableData = getAvailable();
                    if (null == availableData)
                    {
                        sLogUtils.d("screenMakerThread wait() no available buffer");
                        synchronized (screenMakerThread)
                        {
                            // Set under the same monitor that notifyThread takes, so the notifier
                            // sees the flag. A stop or a buffer that came after the check above
                            // clears it here, so the thread never waits for a missed notify.
                            synchronized (ScreenMaker.this)
                            {
                                isWait = keepAlive && bufferList.isEmpty();
                            }
                            if (isWait) this.wait();
                        }
                        // Goes back to check `keepAlive` and the queue again after each wake-up.
                        continue;
                    }
                    // Captures at the size given to `startPreview`.
                    bitmap = screenshot(mWidth, mHeight);
                    if (null != bitmap)
                    {
                        // The conversion fills `availableData` and returns that same array, so the
                        // callback gets the caller's own buffer, which has to come back through
                        // `addCallbackBuffer` to keep frames flowing.
                        byte[] data = getNV21Bylibyuv(availableData, bitmap);
                        if (mEventHandler != null)
                        {
                            Message message = mEventHandler.obtainMessage(SCREEN_MSG_POSTVIEW_FRAME, data);
                            mEventHandler.sendMessage(message);
                        }
                    } else
                    {
                        sLogUtils.e("screenshot bitmap is null");
                        // Returns the unused buffer to the queue before the worker ends.
                        addCallbackBuffer(availableData);
                        break;
                    }
                } catch (Exception e)
                {
                    sLogUtils.e("get screen error: " + e.toString());
                }
            }
        }

        /**
         * Clears keepAlive, wakes the thread if it waits for a buffer, and blocks until it has
         * ended, joining in one-second slices. An interrupt is logged and waiting goes on.
         */
        public void joinThread()
        {
            keepAlive = false;
            notifyThread();
            while (isAlive())
            {
                try
                {
                    join(1000);
                } catch (InterruptedException e)
                {
                    Log.e("ContentValues", "join failed: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The worker must be joined before `releaseMemo`, because it uses the native buffers.
     * Resetting `srcYuvLength` to 0 makes the next frame allocate them again.
     */
    public void stopPreview()
    {
        sLogUtils.d("stopPreview");
        if (screenMakerThread != null)
        {
            screenMakerThread.joinThread();
            screenMakerThread = null;
        }
        sLogUtils.d("releaseMemo");
        YuvUtils.releaseMemo();
        srcYuvLength = 0;
    }

    /**
     * Pure-Java conversion: copies the bitmap's pixels row by row into an int array of
     * `inputWidth*inputHeight`, encodes them into `data`, then recycles the bitmap. `data` must
     * hold `inputWidth*inputHeight*3/2` bytes.
     */
    private byte[] getNV21(byte[] data, int inputWidth, int inputHeight, Bitmap scaled)
    {
        int[] argb = new int[inputWidth * inputHeight];
        scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        encodeYUV420SP(data, argb, inputWidth, inputHeight);
        scaled.recycle();
        return data;
    }

    /**
     * 0 means no native buffers are allocated; `getNV21Bylibyuv` grows these sizes only when a
     * frame is larger.
     */
    private int srcYuvLength = 0;
    private int srcArgbLength = 0;
    private int dstYuvLength = 0;

    private byte[] getNV21Bylibyuv(byte[] data, Bitmap scaled)
    {
        // Native buffers are allocated on the first frame after a start, and again for a larger
        // bitmap, sized from that bitmap. A 1280x720 frame gives 1,382,400 bytes for each YUV
        // buffer (w*h*3/2) and 3,686,400 for ARGB (w*h*4).
        if (srcYuvLength < scaled.getWidth() * scaled.getHeight() * 3 / 2) {
            srcYuvLength = scaled.getWidth() * scaled.getHeight() * 3 / 2;
            srcArgbLength = scaled.getWidth() * scaled.getHeight() * 4;
            dstYuvLength = scaled.getWidth() * scaled.getHeight() * 3 / 2;
            YuvUtils.allocateMemo(srcYuvLength, srcArgbLength, dstYuvLength);
        }
        // Writes the converted frame into `data`; the bitmap is recycled right after, so it must
        // not be used again.
        YuvUtils.rgbToYuvBylibyuv(scaled, data);
        scaled.recycle();
        return data;
    }

    /**
     * Writes a full-size Y plane first, then one interleaved V,U byte pair for each even row and
     * even pixel index. A 1280x720 frame gives 921,600 Y bytes followed by 460,800 chroma bytes,
     * 1,382,400 in all. For example, white (R=G=B=255) gives Y = (56228>>8)+16 = 235, and U = V =
     * 128 because the coefficients of each sum cancel. For even widths the parity of `index`
     * matches the column.
     */
    private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height)
    {
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int a, R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++)
        {
            for (int i = 0; i < width; i++)
            {
                a = (argb[index] & 0xff000000) >> 24;
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                // Clamps Y to 0..255 before narrowing to a byte; V and U below are clamped the
                // same way.
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : (Y > 255) ? 255 : Y);
                if (j % 2 == 0 && index % 2 == 0)
                {
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }
                index++;
            }
        }
    }
}
