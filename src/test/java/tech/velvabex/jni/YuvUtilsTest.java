package tech.velvabex.jni;

import com.quadatec.videochatsdk.util.ScreenMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ScreenMaker, the screen source of remote control, with the native converter it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class YuvUtilsTest {
    private ScreenMaker screenMaker;

    @Before
    public void setUp() {
        // ScreenMaker loads libyuvutils.
        screenMaker = new ScreenMaker(RuntimeEnvironment.getApplication());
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
