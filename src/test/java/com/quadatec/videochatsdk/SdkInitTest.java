package com.quadatec.videochatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quadatec.stvpush.service.StvPushService;
import com.quadatec.videochatsdk.api.InitParams;
import com.quadatec.videochatsdk.api.LetvCallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    @Test
    public void initStartsTheEmbeddedPushServiceFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        InitParams params = new InitParams();
        params.url = "http://127.0.0.1:1/";

        assertEquals(0, LetvCallManager.getInstance().init(app, params));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null
                    && StvPushService.class.getName().equals(i.getComponent().getClassName())) {
                started = i;
            }
        }
        assertNotNull("StvPushService was not started", started);
        // the component resolves through the project's own manifest
        assertNotNull(app.getPackageManager().resolveService(started, 0));
    }

    @Test
    public void initRejectsMissingArguments() {
        assertEquals(-1, LetvCallManager.getInstance().init(null, new InitParams()));
        assertEquals(-1, LetvCallManager.getInstance().init(RuntimeEnvironment.getApplication(), null));
    }
}
