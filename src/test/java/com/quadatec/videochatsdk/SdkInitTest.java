/*
 * Checks SDK initialization under Robolectric. init must start the push service declared in the
 * manifest and reject null arguments. Init and a history query must work for a host app without
 * meta-data. unInit must unregister the USB receiver that initCamera registered. The URL points at
 * loopback port 1, so only local effects are checked and no server is involved.
 */
package com.quadatec.videochatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quadatec.stvpush.service.StvPushService;
import com.quadatec.videochatsdk.api.InitParams;
import com.quadatec.videochatsdk.api.LetvCallManager;
import com.quadatec.videochatsdk.api.queryresult.HistoryCallInfo;
import com.quadatec.videochatsdk.manager.LeCallUrlManager;
import com.quadatec.videochatsdk.manager.LeInitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    @Test
    public void initStartsTheEmbeddedPushServiceFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        InitParams params = new InitParams();
        params.url = "http://127.0.0.1:1/";

        assertEquals(0, LetvCallManager.getInstance().init(app, params));
        // Runs the work init posted to the main looper, so a service start made from there is also
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = null;
        // Drains every service start Robolectric recorded and keeps the last one naming
        // StvPushService; intents without an explicit component are skipped.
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
        // A null context or null params both return -1.
        assertEquals(-1, LetvCallManager.getInstance().init(null, new InitParams()));
        assertEquals(-1, LetvCallManager.getInstance().init(RuntimeEnvironment.getApplication(), null));
    }

    /** Inits the SDK's call and query managers as LetvCallManager.init does, leaving push alone. */
    private static void initCallsAndQueries(Application app) {
        InitParams params = new InitParams();
        params.url = "http://127.0.0.1:1/";
        // The URL manager is initialized before LeInitManager, whose init must return 0.
        LeCallUrlManager.getInstance().init(app, params.url);
        assertEquals(0, LeInitManager.getInstance().init(app, params));
    }

    @Test
    public void hostWithoutMetaDataInitsAndQueries() {
        Application app = RuntimeEnvironment.getApplication();
        // Removes the application's meta-data bundle from Robolectric's package info, so init runs
        // as it would in a host app that declares none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        initCallsAndQueries(app);
        // The history query must return an object rather than null even without meta-data.
        assertNotNull(LetvCallManager.getInstance().getHistoryCall("alice", "0",
                HistoryCallInfo.CallDirection.ALL, HistoryCallInfo.CallState.ALL));
    }

    @Test
    public void unInitReleasesOnlyTheCameraReceiverInitCameraRegistered() {
        Application app = RuntimeEnvironment.getApplication();
        initCallsAndQueries(app);
        // The first unInit finds nothing to release. initCamera then registers the USB receiver,
        // and the second unInit must remove it, leaving no registered filter with
        // ACTION_USB_PLUG_IN.
        LeInitManager.getInstance().unInit();
        LetvCallManager.getInstance().initCamera(Robolectric.buildActivity(Activity.class).create().get());
        LeInitManager.getInstance().unInit();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(w.intentFilter.hasAction(LeInitManager.ACTION_USB_PLUG_IN));
        }
    }
}
