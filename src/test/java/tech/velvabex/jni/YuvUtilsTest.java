/*
 * Drives ScreenMaker's capture thread under Robolectric. The test watches that thread through its
 * own log output, not through ScreenMaker's fields. setUp puts a print stream into ShadowLog that
 * records each thread that logs "no available buffer" and, when hold is set, pauses that thread
 * there. This holds the thread in the gap after it has found no buffer but before it waits, so the
 * test can queue a buffer in that gap. tearDown removes the stream so no later test logs into this
 * instance or its latch.
 */
package tech.velvabex.jni;

import static org.junit.Assert.assertFalse;

import com.quadatec.videochatsdk.TestPeer;
import com.quadatec.videochatsdk.util.ScreenMaker;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * ScreenMaker, the screen source of remote control, with the native converter it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class YuvUtilsTest {
    private ScreenMaker screenMaker;
    /** Each capture thread that found no buffer queued, as it logs so before it waits. */
    private final List<Thread> waiting = new CopyOnWriteArrayList<Thread>();
    /** When set, a capture thread that found no buffer is held at that log line until it opens. */
    private volatile CountDownLatch hold;

    @Before
    public void setUp() {
        // ScreenMaker loads libyuvutils.
        screenMaker = new ScreenMaker(RuntimeEnvironment.getApplication());
        // ShadowLog prints each android.util.Log call to this stream on the thread that made the
        // call, so Thread.currentThread() here is the capture thread itself. The base stream
        // discards every other line.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("no available buffer")) {
                    waiting.add(Thread.currentThread());
                    try {
                        // With hold null, as in the first test and the first half of the second,
                        // the thread goes straight on to its wait. If the latch is not opened
                        // within 15 s, the AssertionError is thrown in the capture thread, not in
                        // the test thread.
                        if (hold != null && !hold.await(15, TimeUnit.SECONDS)) {
                            throw new AssertionError("not released");
                        }
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
    }

    @After
    public void tearDown() {
        // Robolectric keeps ShadowLog.stream from one test to the next, so it is cleared here.
        ShadowLog.stream = null;
    }

    @Test
    public void screenMakerStartStop() {
        // No screenshot on this host: the thread ends on its first frame and stop releases the memo.
        screenMaker.init();
        // A 64x32 frame at 12 bits per pixel: 64*32*3/2 = 3072 bytes, that is a 2048-byte Y plane
        // plus two 512-byte chroma planes.
        screenMaker.addCallbackBuffer(new byte[64 * 32 * 3 / 2]);
        screenMaker.startPreview(64, 32);
        screenMaker.stopPreview();
        // A second start after a stop checks that a stopped ScreenMaker can start again.
        screenMaker.startPreview(64, 32);
        screenMaker.stopPreview();
    }

    @Test
    public void screenMakerWaitingForABufferWakesForAStopOrABuffer() throws Exception {
        screenMaker.init();
        // Stopped while it waits for a buffer, the thread ends and stopPreview returns.
        screenMaker.startPreview(64, 32);
        // The check waits until the thread is parked in WAITING, not just until it has logged.
        // Only then does the stop below test waking a thread that is really waiting.
        TestPeer.waitFor(() -> waiting.size() == 1
                && waiting.get(0).getState() == Thread.State.WAITING, null);
        // stopPreview runs on a daemon thread, so a hang fails the assertion after 15 s instead of
        // blocking the test run.
        Thread stop = new Thread(screenMaker::stopPreview);
        stop.setDaemon(true);
        stop.start();
        stop.join(15000);
        assertFalse("stopPreview hangs", stop.isAlive());
        // A buffer queued after the thread found none but before it waits still reaches it: it
        // takes the buffer and ends on the missing screenshot.
        hold = new CountDownLatch(1);
        screenMaker.startPreview(64, 32);
        // The second entry is the new capture thread. It is now held inside println.
        TestPeer.waitFor(() -> waiting.size() == 2, null);
        // The buffer is queued while the thread is still held in that gap. The thread is released
        // only after this.
        screenMaker.addCallbackBuffer(new byte[64 * 32 * 3 / 2]);
        hold.countDown();
        // The join is on the capture thread itself, so the assertion below fails if that thread
        // went on waiting after the buffer arrived.
        waiting.get(1).join(15000);
        assertFalse("capture thread waits with a buffer queued", waiting.get(1).isAlive());
        screenMaker.stopPreview();
    }
}
