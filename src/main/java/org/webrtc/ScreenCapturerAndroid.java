package org.webrtc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.util.SPUtil;
import com.quadatec.videochatsdk.util.ScreenMaker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures screen frames through ScreenMaker on a private looper thread and hands them to a
 * CapturerObserver. Buffer bookkeeping and frame callbacks all run on that thread.
 */
@SuppressWarnings("deprecation")
public class ScreenCapturerAndroid extends VideoCapturer implements ScreenMakerCallback {
  private ScreenMaker mScreenMaker;
  private final static String TAG = "ScreenCapturerAndroid";
  private static LogUtils sLogUtils = LogUtils.getInstance("videochatsdk", TAG);
  private static final int SCREEN_OBSERVER_PERIOD_MS = 5000;
  public static final int SCREEN_FPS = 10;
  // Requested size of each captured frame.
  private int width;
  private int height;
  private int framerate;

  // Context to access the different Android APIs.
  private Context applicationContext;

  // Handler used to set capture formats from the native capture thread.
  private Handler screenThreadHandler;

  // Thread used to manage the screen parameters.
  private class ScreenThread extends Thread {
    // Handler used to post jobs into the thread.
    private Exchanger<Handler> handlerExchanger;

    public ScreenThread(Exchanger<Handler> handlerExchanger) {
      this.handlerExchanger = handlerExchanger;
    }

    public void run() {
      // Looper.prepare must come before new Handler(), which binds to the current thread's looper.
      // loop() then blocks until stopCaptureOnScreenThread quits it.
      Looper.prepare();
      // Hands the handler back to startCapture, which is blocked in the matching exchange.
      exchange(handlerExchanger, new Handler());
      Looper.loop();
    }
  }

  private ScreenThread screenThread;

  /**
   * An instance of this class is used as a bridge between \ScreenCapturerAndroid and android screen. It stores
   * capture Byte[] buffers and its timestamp in a list.
   */
  private static class FramePool {
    private static class Frame {
      private final ByteBuffer buffer;
      public long timeStamp;
      public final int frameSize;
      Frame(int frameSize) {
        timeStamp = -1;
        this.frameSize = frameSize;
        buffer = ByteBuffer.allocate(frameSize);
      }

      byte[] data() { return buffer.array(); }

      void reset() { timeStamp = -1; }
    }
    /**
     * A frame with timeStamp -1 is free. Any other value marks a buffer held downstream, keyed by
     * that timestamp.
     */
    private final List<Frame> screenFrames = new ArrayList<Frame>();
    private static final int NUM_CAPTURE_BUFFERS = 3;
    public int numCaptureBuffersAvailable = 0;
    private ByteBuffer tmpBuffer = null;
    public int frameSize = 0;

    // Reference to screen. Needed for queueScreenBuffer() and returnBuffer() for enqueing
    // the buffers to screen mScreenMaker callback. This reference is invalidated
    // (set to null) when the screen is stopped. After the screen is stopped
    // returnBuffer() should not be used.
    private ScreenMaker screenMaker = null;

    // Allocates NUM_CAPTURE_BUFFERS byte buffers (or reuses them if the frame
    // size is unchanged) and hands them to the screen maker via
    // addCallbackBuffer().
    void queueScreenBuffers(int width, int height, int format, ScreenMaker screenMaker) {
      // Every call must be preceded by stopReturnBuffersToScreenMaker. Since videoBuffers is
      // static, starting a second capturer while one runs throws here.
      if (this.screenMaker != null) {
        throw new RuntimeException("screenMaker already set.");
      }
      this.screenMaker = screenMaker;
      int newFrameSize = CaptureFormat.frameSize(width, height, format);
      // Reset the count of available buffers.
      numCaptureBuffersAvailable = 0;
      // When the size is unchanged, the free frames are re-queued. Frames still held downstream
      // keep their timestamps, and returnBuffer re-queues them when they come back.
      if (newFrameSize != frameSize) {
        // Create and enqueue new array of buffers.
        screenFrames.clear();

        for (int i = 0; i < NUM_CAPTURE_BUFFERS; ++i) {
          Frame frame = new Frame(newFrameSize);
          screenFrames.add(frame);
          this.screenMaker.addCallbackBuffer(frame.data());
        }

        if (!bYV12Supported) {
          if (tmpBuffer != null) {
            tmpBuffer = null;
          }
          // Scratch space for the chroma data during de-interleaving. Half a frame exceeds the
          // one-third chroma share, e.g. 691200 versus 460800 bytes at 1280x720.
          tmpBuffer = ByteBuffer.allocate(newFrameSize >> 1);
        }
        numCaptureBuffersAvailable = NUM_CAPTURE_BUFFERS;
      } else {
        // Add all frames to to mScreenMaker.
        for (int i = 0; i < NUM_CAPTURE_BUFFERS; ++i) {
          Frame frame = screenFrames.get(i);
          if (frame != null && frame.timeStamp == -1) {
            this.screenMaker.addCallbackBuffer(frame.data());
            ++numCaptureBuffersAvailable;
            frame.reset();
          } else if (frame == null) {
            sLogUtils.e(" encodeFrames " + i + "is null");
          }
        }
      }
      frameSize = newFrameSize;
      sLogUtils.d("queueScreenBuffers enqued " + numCaptureBuffersAvailable
          + " buffers of size " + frameSize + ".");
    }

    String pendingFramesTimeStamps() {
      String pendingTimeStamps = new String();
      for (Frame frame : screenFrames) {
        if (frame.timeStamp > -1) {
          pendingTimeStamps += " " + TimeUnit.NANOSECONDS.toMillis(frame.timeStamp);
        }
      }
      return pendingTimeStamps;
    }

    void stopReturnBuffersToScreenMaker() {
      screenMaker = null;
      String pendingTimeStamps = pendingFramesTimeStamps();
      sLogUtils.d("stopReturnBuffersToScreenMaker called."
          + (pendingTimeStamps.isEmpty() ?
          " All buffers have been returned."
          : " Pending buffers: [" + pendingTimeStamps + "]."));
    }

    // Assigns a buffer to a timestamp. Returns null if frame is unknown to screen framework, otherwise frame buffer.
    byte[] reserveByteBuffer(byte[] data, long timeStamp) {
      for (Frame frame : screenFrames) {
        // Matches by array identity, not content, so only arrays this pool handed to the maker are
        // recognised.
        if (data == frame.data()) {
          if (frame.timeStamp > 0)
            throw new RuntimeException("Frame already in use !");

          frame.timeStamp = timeStamp;
          --numCaptureBuffersAvailable;
          if (numCaptureBuffersAvailable == 0) {
            sLogUtils.v("Screen is running out of capture buffers."
                + " Pending buffers: [" + pendingFramesTimeStamps() + "]");
          }
          return data;
        }
      }
      // We did not find the frame corresponding to the data buffer given. The
      // frameSize has likely changed since queueScreenBuffers() was last
      // called. Ignore this buffer.
      sLogUtils.e("unknown data buffer?!?");
      return null;
    }

    byte[] reserveByteBufferYV12(byte[] data, long timeStamp) {
      sLogUtils.d("reserveByteBufferYV12: " + timeStamp);
      for (Frame frame : screenFrames) {
        if (data == frame.data()) {
          if (frame.timeStamp > 0)
            throw new RuntimeException("Frame already in use !");


          frame.timeStamp = timeStamp;
          YUV420SP2YUV420(data, frame.frameSize);

          return data;
        }
      }
      // We did not find the frame corresponding to the data buffer given. The
      // frameSize has likely changed since queueScreenBuffers() was last
      // called. Ignore this buffer.
      sLogUtils.e("unknown data buffer?!?");
      return null;
    }

    // De-interleaves the chroma plane in place into separate U and V planes.
    private void YUV420SP2YUV420(byte[] frame, int frameSize) {
      // Assumes luma takes two thirds of the frame. For frameSize 1382400: offSet 921600, uvSize
      // 460800, secondPlaneOffset 1152000. Even bytes of the interleaved chroma go to the plane at
      // offSet and odd bytes to the plane at secondPlaneOffset.
      int offSet = frameSize * 2 / 3;
      int uvSize = offSet >> 1;

      byte[] temp = tmpBuffer.array();
      int secondPlaneOffset = offSet + (offSet >> 2);

      // Copy the chroma out first, because the writes below overwrite the interleaved source.
      System.arraycopy(frame, offSet, temp, 0, uvSize);
      int nMove = 0;
      for (int i = 0; i < uvSize; i += 2) {
        frame[offSet + nMove] = temp[i];
        frame[secondPlaneOffset + nMove] = temp[i + 1];
        nMove++;
      }
    }

    // Releases buffer with timestamp to screen mScreenMaker.
    void returnBuffer(long timeStamp) {
      Frame returnedFrame = null;
      for (Frame frame : screenFrames) {
        // Timestamps are the only key, so the first frame with a matching timestamp is the one
        // released.
        if (timeStamp == frame.timeStamp) {
          frame.timeStamp = -1;
          returnedFrame = frame;
          break;
        }
      }
      if (returnedFrame == null) {
        sLogUtils.e(" unknown data buffer with " + timeStamp +
            "returned?!?");
        return;
      }

      // A frame is re-queued only while a maker is attached and its size matches the current one.
      // Frames of an older size are removed from the pool instead.
      if (screenMaker != null && returnedFrame.frameSize == frameSize) {
        screenMaker.addCallbackBuffer(returnedFrame.data());
        if (numCaptureBuffersAvailable == 0) {
          sLogUtils.v("Frame returned when screen is running out of capture"
              + " buffers for TS "
              + TimeUnit.NANOSECONDS.toMillis(timeStamp));
        }
        ++numCaptureBuffersAvailable;
      } else if (returnedFrame.frameSize != frameSize) {
        sLogUtils.d("returnBuffer with time stamp "
            + TimeUnit.NANOSECONDS.toMillis(timeStamp)
            + " called with old frame size, " + returnedFrame.frameSize + ".");
        // Since this frame has the wrong size, remove it from the list.
        screenFrames.remove(returnedFrame);
      } else {
        sLogUtils.d("returnBuffer with time stamp "
            + TimeUnit.NANOSECONDS.toMillis(timeStamp)
            + " called after screen has been stopped.");
      }
    }
  }
  // Buffer pool shared with the screen maker.
  private static final FramePool videoBuffers = new FramePool();

  private CapturerObserver frameObserver = null;
  private ScreenErrorHandler errorHandler = null;

  private static boolean bYV12Supported = true;
  private boolean mSupportActiveOpen;

  // Screen error callback.
  public interface ScreenErrorHandler {
    public void onScreenError(String errorDescription);
  }

  /**
   * Returns null when VideoCapturer.create yields nothing. The error handler is attached only on
   * success.
   */
  public static ScreenCapturerAndroid create(String name, ScreenErrorHandler errorHandler) {
    VideoCapturer capturer = VideoCapturer.create(name);
    if (capturer != null) {
      ScreenCapturerAndroid capturerAndroid = (ScreenCapturerAndroid)capturer;
      capturerAndroid.errorHandler = errorHandler;
      return capturerAndroid;
    }
    return null;
  }

  synchronized public void onOutputFormatRequest(
      final int width, final int height, final int framerate) {
    // Posting keeps the observer call on the screen thread. The request is dropped once capture
    // has stopped.
    if (screenThreadHandler == null) {
      sLogUtils.e("Calling onOutputFormatRequest() for already stopped screen.");
      return;
    }
    screenThreadHandler.post(new Runnable() {
        @Override public void run() {
          onOutputFormatRequestOnScreenThread(width, height, framerate);
        }
      });
  }

  /**
   * Forwards capturer events to native code, passing the handle given at construction.
   */
  static class NativeObserver implements CapturerObserver {
    private final long nativeCapturer;

    public NativeObserver(long nativeCapturer) {
      this.nativeCapturer = nativeCapturer;
    }

    @Override
    public void OnCapturerStarted(boolean success) {
      nativeCapturerStarted(nativeCapturer, success);
    }
    @Override
    public void OnFrameCaptured(byte[] data, int length, int rotation,
                                long timeStamp) {
      nativeOnFrameCaptured(nativeCapturer, data, length, rotation,
          timeStamp);
    }

    @Override
    public void OnOutputFormatRequest(int width, int height, int fps) {
      nativeOnOutputFormatRequest(nativeCapturer, width, height, fps);
    }

    private native void nativeCapturerStarted(long nativeCapturer,
        boolean success);
    private native void nativeOnFrameCaptured(long nativeCapturer,
        byte[] data, int length, int rotation, long timeStamp);
    private native void nativeOnOutputFormatRequest(long nativeCapturer,
        int width, int height, int fps);
  }

  // Receives capturer state changes and captured frames.
  interface CapturerObserver {
    void OnCapturerStarted(boolean success);

    void OnFrameCaptured(byte[] data, int length, int rotation, long timeStamp);

    void OnOutputFormatRequest(int width, int height, int fps);
  }

  private ScreenCapturerAndroid() {
    sLogUtils.d("ScreenCapturerAndroid");
    // This also fixes the frame-drop interval in onPreviewFrame at 1000 / 10 = 100 ms.
    targetFs = SCREEN_FPS;
  }

  synchronized boolean init(
      String indexOrName) {
    sLogUtils.d("init: " + indexOrName);
    // Enables the single default format reported by getSupportedFormatsAsJson. Any name is
    // accepted.
    mSupportActiveOpen = true;
    return true;
  }

  String getSupportedFormatsAsJson() throws JSONException {
    return getSupportedFormatsAsJson(0);
  }

  static class CaptureFormat {
    // Preview size parameters.
    public final int width;
    public final int height;
    public final int minFramerate;
    public final int maxFramerate;

    // Preview format for screen is YV12.
    public final int imageFormat = ImageFormat.YV12;

    public CaptureFormat(int width, int height,
        int minFramerate, int maxFramerate) {
      this.width = width;
      this.height = height;
      this.minFramerate = minFramerate;
      this.maxFramerate = maxFramerate;
    }

    public int frameSize() {
      return frameSize(width, height, imageFormat);
    }

    /**
     * The imageFormat argument does not affect the result; the layout is always 4:2:0 with 16-byte
     * aligned strides. At 1280x720: yStride 1280, uvStride 640, ySize 921600, uvSize 230400, total
     * 1382400. At 100x10: yStride 112, uvStride 64, total 1120 + 2 * 320 = 1760.
     */
    public static int frameSize(int width, int height, int imageFormat) {
      int yStride   = roundUp(width, 16);
      int uvStride  = roundUp(yStride / 2, 16);
      int ySize     = yStride * height;
      int uvSize    = uvStride * height / 2;
      int size      = ySize + uvSize * 2;
      return size;
    }

    private static int roundUp(int x, int alignment) {
      // Rounds up to a multiple, e.g. roundUp(100, 16) = ceil(6.25) * 16 = 112.
      return (int)Math.ceil(x / (double)alignment) * alignment;
    }
  }
  private String getSupportedFormatsAsJson(int id)
      throws JSONException {
    JSONArray json_formats = new JSONArray();
    // Before init() has run, this yields an empty array.
    if (mSupportActiveOpen) {
      sLogUtils.d("getSupportedFormatsAsJson default parameter");
      JSONObject json_format = new JSONObject();
      json_format.put("width", SPUtil.screenVideoWidth);
      json_format.put("height", SPUtil.screenVideoHeight);
      json_format.put("framerate",SCREEN_FPS);
      json_formats.put(json_format);
    }
    sLogUtils.d("Supported formats for screen : " + json_formats.toString(2));
    return json_formats.toString();
  }
  private long prevCaptureTimeMs;
  private int modCaptureTimeMs;
  private int screenFramesCount;
  private int captureBuffersCount;
  private int targetFs;
  // Runs repeatedly on the Screen thread and checks the state of the camera.
  private final Runnable screenObserver = new Runnable() {
      @Override
      public void run() {
        // Periodically log information about captured frames.
        final int screenFps =
            (screenFramesCount * 1000 + 2500) / SCREEN_OBSERVER_PERIOD_MS;

        double averageCaptureBuffersCount = 0;
        if (screenFramesCount > 0) {
          averageCaptureBuffersCount =
              (double)captureBuffersCount / screenFramesCount;
        }
        sLogUtils.d("Screen fps: " +
            screenFps +
            ". CaptureBuffers: " +
            String.format("%.1f", averageCaptureBuffersCount) +
            ". Pending buffers: [" + videoBuffers.pendingFramesTimeStamps() + "]");

        // The observer reposts itself before the stop, and stopCaptureNoRemoveObserver leaves it
        // scheduled. A frozen screen is therefore reported again every period while no frames
        // arrive.
        if (screenFramesCount == 0) {
          sLogUtils.e("Screen freezed.");
          if (screenThreadHandler != null) {
            screenFramesCount = 0;
            captureBuffersCount = 0;
            screenThreadHandler.postDelayed(this,SCREEN_OBSERVER_PERIOD_MS);
            screenThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopCaptureNoRemoveObserver();
                }
            });
          }
          if (errorHandler != null) {
            errorHandler.onScreenError("screen failure.");
          }
        } else {
          screenFramesCount = 0;
          captureBuffersCount = 0;
          if (screenThreadHandler != null) {
            screenThreadHandler.postDelayed(this,SCREEN_OBSERVER_PERIOD_MS);
          }
        }
      }
    };

  /**
   * Blocks until the screen thread has published its handler; capture itself starts asynchronously
   * on that thread. Throws if already started, so stopCapture must run first.
   */
  synchronized void startCapture(
      final int width, final int height,final int framerate, final Context applicationContext,final CapturerObserver frameObserver) {
    sLogUtils.d("startCapture requested: " + width + "x" + height + "@" + framerate);
    if (applicationContext == null) {
      throw new RuntimeException("applicationContext not set.");
    }
    if (frameObserver == null) {
      throw new RuntimeException("frameObserver not set.");
    }
    if (screenThreadHandler != null) {
      throw new RuntimeException("Screen has already been started.");
    }

    this.width = width;
    this.height = height;
    this.framerate = framerate;
    Exchanger<Handler> handlerExchanger = new Exchanger<Handler>();
    screenThread = new ScreenThread(handlerExchanger);
    screenThread.start();
    screenThreadHandler = exchange(handlerExchanger, null);
    screenThreadHandler.post(new Runnable() {
      @Override public void run() {
        startCaptureOnScreenThread(width, height,framerate,frameObserver,applicationContext);
      }
    });
  }

  private void startCaptureOnScreenThread(int width,int height,int framerate, CapturerObserver frameObserver,Context applicationContext) {
    Throwable error = null;
    this.applicationContext = applicationContext;
    this.frameObserver = frameObserver;
    try {
      mScreenMaker = new ScreenMaker(applicationContext);
      mScreenMaker.init();
      // Buffers are queued and the callback set before startPreview. Counters are reset so that
      // the first frame sees prevCaptureTimeMs == -1.
      videoBuffers.queueScreenBuffers(width, height, 0, mScreenMaker);
      mScreenMaker.setPreviewCallbackWithBuffer(this);
      screenFramesCount = 0;
      prevCaptureTimeMs = -1;
      modCaptureTimeMs = 0;
      captureBuffersCount = 0;
      mScreenMaker.startPreview(width, height);

      frameObserver.OnCapturerStarted(true);

      // The error handler receives null after every successful start.
      if (errorHandler != null) {
        errorHandler.onScreenError(null);
      }

      // Start initial observer.
      screenThreadHandler.postDelayed(screenObserver, SCREEN_OBSERVER_PERIOD_MS);
      return;
    } catch (RuntimeException e) {
      error = e;
    }
    // On failure the looper is quit and the handler cleared, so startCapture can be called again.
    sLogUtils.e("startCapture failed", error);
    stopCaptureOnScreenThread();
    screenThreadHandler = null;
    frameObserver.OnCapturerStarted(false);
    if (errorHandler != null) {
      errorHandler.onScreenError("Screen can not be started.");
    }
    return;
  }

  // Blocks until camera is known to be stopped.
  public synchronized void stopCapture() throws InterruptedException {
    if (screenThreadHandler == null) {
      sLogUtils.e("Calling stopCapture() for already stopped screen.");
      return;
    }
    sLogUtils.d("stopCapture");

    screenThreadHandler.post(new Runnable() {
      @Override public void run() {
        stopCaptureOnScreenThread();
      }
    });
    // Returns once stopCaptureOnScreenThread has quit the looper, which happens even when no maker
    // was running.
    screenThread.join();
    screenThreadHandler = null;
    sLogUtils.d("stopCapture done");
  }

  /**
   * Unlike doStopCaptureOnScreenThread, this leaves screenObserver scheduled and the looper
   * running, so the thread stays usable.
   */
  private void stopCaptureNoRemoveObserver() {
    sLogUtils.d("stopCaptureNoRemoveObserver");
    if(mScreenMaker==null) return;
    try {
      sLogUtils.d("Stop preview.");
      mScreenMaker.stopPreview();
      mScreenMaker.setPreviewCallbackWithBuffer(null);
      videoBuffers.stopReturnBuffersToScreenMaker();
      mScreenMaker.unInit();
      mScreenMaker = null;
    } catch (Exception e) {
      sLogUtils.e("Failed to stop mScreenMaker", e);
    }
  }

  private void stopCaptureOnScreenThread() {
    doStopCaptureOnScreenThread();
    // Quitting lets run() return, which unblocks the join in stopCapture.
    Looper.myLooper().quit();
    return;
  }

  private void doStopCaptureOnScreenThread() {
    sLogUtils.d("stopCaptureOnScreenThread");
    if(mScreenMaker==null) return;
    // Note that the receiving of video buffers as well as the firing of
    // frameObserver.OnOutputFormatRequest is done on the screen thread. Therefore, after calling
    // removeCallbacks() we are guarranteed no more calls to either of those will occur.
    try {
      if (screenThreadHandler != null) {
        screenThreadHandler.removeCallbacks(screenObserver);
      }
      sLogUtils.d("Stop preview.");
      mScreenMaker.stopPreview();
      mScreenMaker.setPreviewCallbackWithBuffer(null);
      videoBuffers.stopReturnBuffersToScreenMaker();
      mScreenMaker.unInit();
      mScreenMaker = null;
    } catch (Exception e) {
      sLogUtils.e("Failed to stop mScreenMaker", e);
    }

  }

  // Used on the screen thread to handle onOutputFormatRequest().
  private void onOutputFormatRequestOnScreenThread(
      int width, int height, int framerate) {
    if(mScreenMaker==null) return;
    sLogUtils.d("onOutputFormatRequestOnScreenThread: " + width + "x" +
        height + "@" + framerate);
    frameObserver.OnOutputFormatRequest(width, height, framerate);
  }

  // Returns a webrtc buffer to the screen. Since this method is called from a
  // different thread, it posts a message on the Screen thread if it is running.

  synchronized void returnBuffer(final long timeStamp) {
    // While the screen thread runs, pool updates are posted to it so that FramePool is touched
    // from one thread. Otherwise the pool is updated on the caller's thread.
    if (screenThreadHandler == null) {
      // The screen thread is not running; return the buffer directly.
      videoBuffers.returnBuffer(timeStamp);
      return;
    }

    screenThreadHandler.post(new Runnable() {
        @Override public void run() {
          videoBuffers.returnBuffer(timeStamp);
        }
      });

  }

  private int getDeviceOrientation() {
    int orientation = 0;

    WindowManager wm = (WindowManager)applicationContext.getSystemService(
        Context.WINDOW_SERVICE);
    // Unknown rotation values map to 0 degrees.
    switch(wm.getDefaultDisplay().getRotation()) {
      case Surface.ROTATION_90:
        orientation = 90;
        break;
      case Surface.ROTATION_180:
        orientation = 180;
        break;
      case Surface.ROTATION_270:
        orientation = 270;
        break;
      case Surface.ROTATION_0:
      default:
        orientation = 0;
        break;
    }
    return orientation;
  }

  @Override
  public void onPreviewFrame(byte[] data) {
    // FramePool and the frame counters are unsynchronized and rely on running only on this thread.
    if (Thread.currentThread() != screenThread) {
      throw new RuntimeException("Screen callback not on Screen thread?!?");
    }
    if(mScreenMaker==null) {
      sLogUtils.d("onPreviewFrame Screen is null");
      return;
    }

    // This value has millisecond resolution. It is also the key returnBuffer later uses to find
    // the frame.
    long captureTimeNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
    ++screenFramesCount;
    // Summed per frame so that screenObserver can report the average number of free buffers.
    captureBuffersCount += videoBuffers.numCaptureBuffersAvailable;
    long realCaptureTimeMs = 0;
    long currCaptureTimeMs = 0;
    {
      // Drop frames arriving faster than the target frame rate.
      int frameMs = 1000 / targetFs;
      if (prevCaptureTimeMs == -1) {
        prevCaptureTimeMs = captureTimeNs / 1000000;
      }
      realCaptureTimeMs = captureTimeNs / 1000000;
      // prevCaptureTimeMs advances by exactly frameMs rather than to now, which keeps the long-run
      // rate at targetFs. At 100 ms with prev 0, a frame at 250 passes and prev becomes 100; a
      // frame at 260 then also passes while catching up.
      currCaptureTimeMs = prevCaptureTimeMs + frameMs;
      if (realCaptureTimeMs < currCaptureTimeMs) {
        // Dropped frames go straight back to the maker so the buffer pool is not drained.
        mScreenMaker.addCallbackBuffer(data);
        return;
      }
      prevCaptureTimeMs += frameMs;
    }
    final int rotation = getDeviceOrientation();
    byte[] reservedData = null;
    if (bYV12Supported) {
      reservedData = videoBuffers.reserveByteBuffer(data, captureTimeNs);
    } else {
      reservedData = videoBuffers.reserveByteBufferYV12(data, captureTimeNs);
    }

    if (reservedData != null) {
      frameObserver.OnFrameCaptured(reservedData, videoBuffers.frameSize, rotation, captureTimeNs);
    } else {
      sLogUtils.d("unknown buffer can be used");
      // Buffers the pool does not own are returned to the maker instead of being delivered.
      mScreenMaker.addCallbackBuffer(data);
    }
  }

  /**
   * Blocks the caller until the screen thread has run everything posted before this call.
   */
  void runCameraThreadUntilIdle() {
    if (screenThreadHandler == null) {
      return;
    }
    final Exchanger<Boolean> result = new Exchanger<Boolean>();
    screenThreadHandler.post(new Runnable() {
        @Override public void run() {
          // This camera thread is idle. Wait until someone telss us to continue.
          exchange(result, true);
        }
      });
    exchange(result, false);
    return;
  }

  private static <T> T exchange(Exchanger<T> exchanger, T value) {
    try {
      return exchanger.exchange(value);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);  // Should not happen, we can't be interrupted.
    }
  }
}
