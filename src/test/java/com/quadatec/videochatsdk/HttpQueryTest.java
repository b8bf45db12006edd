/*
 * Drives the SDK's LetvCallManager HTTP queries under Robolectric against LocalServers started for
 * each test, seeding server state directly (call and room records, key-value entries, features,
 * bindings) and checking what the SDK decodes. setUp starts the servers, initialises the singleton
 * with their base URL, and reads the device id and the PUSH_APP_ID manifest value the servers'
 * records are keyed by. tearDown logs out when needed and waits for the signal server to drop
 * every session before stopping it.
 */
package com.quadatec.videochatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quadatec.videochatsdk.api.InitParams;
import com.quadatec.videochatsdk.api.LetvCallManager;
import com.quadatec.videochatsdk.api.queryresult.BindDeviceResult;
import com.quadatec.videochatsdk.api.queryresult.BlackInfoResult;
import com.quadatec.videochatsdk.api.queryresult.GroupCallFeatureResult;
import com.quadatec.videochatsdk.api.queryresult.HistoryCallInfo;
import com.quadatec.videochatsdk.api.queryresult.HistoryCallResult;
import com.quadatec.videochatsdk.api.queryresult.HistoryGroupCallInfo;
import com.quadatec.videochatsdk.api.queryresult.HistoryGroupCallResult;
import com.quadatec.videochatsdk.api.queryresult.UnbindDeviceResult;
import com.quadatec.videochatsdk.api.queryresult.UpdateInfoResult;
import com.quadatec.videochatsdk.api.queryresult.UserDeviceInfo;
import com.quadatec.videochatsdk.api.queryresult.UserDeviceResult;
import com.quadatec.videochatsdk.groupchat.api.AccountManagerGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServers;
import localserver.Records;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;

/**
 * The HTTP queries through LetvCallManager against the local servers started here on free
 * loopback ports; every answer comes from the state the test gave the servers.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpQueryTest {

    private Context context;
    private LetvCallManager lcm;
    private String appId;
    private String devId;

    @Before
    public void setUp() throws Exception {
        LocalServers.start(0, 0);
        context = RuntimeEnvironment.getApplication();
        lcm = LetvCallManager.getInstance();
        InitParams p = new InitParams();
        p.url = LocalServers.baseUrl();
        // The singleton must accept the local base URL; every query below goes there.
        assertEquals(0, lcm.init(context, p));
        devId = lcm.getDevid(context);
        appId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                android.content.pm.PackageManager.GET_META_DATA).metaData.getString("PUSH_APP_ID");
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that call login leave a signal session open.
        if (lcm.isLogin()) {
            lcm.logout();
        }
        // Stopping waits until the logout has reached the signal server, so no session is left
        // open when the servers stop.
        waitFor(() -> LocalServers.signal().sessions().isEmpty());
        LocalServers.stop();
    }

    private void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Passes TestPeer.waitFor a step that idles the main looper, so SDK work posted there can
        // run while the condition is polled.
        TestPeer.waitFor(cond, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    private static ArrayList<String> list(String... s) {
        // Copies into an ArrayList so the caller gets a list it can modify, not a fixed-size view.
        return new ArrayList<String>(Arrays.asList(s));
    }

    @Test
    public void devicesByPhoneFromLoginsDeviceInfoAndBinds() throws Exception {
        // Device info is sent before login, so the server already has the model, name and user
        // name when alice's device registers.
        assertEquals(UpdateInfoResult.OK, lcm.updateDeviceInfo(
                "{\"DeviceModel\":\"M1\",\"DeviceName\":\"Alice's\",\"SdkVersion\":\"1.3.6\",\"AppVersion\":\"2\",\"UserName\":\"Alice\"}"));
        lcm.login("alice");
        // The session's appearance shows that the login reached the server before the device
        // query.
        waitFor(() -> !LocalServers.signal().sessions().isEmpty());
        assertEquals(BindDeviceResult.BindDevStatus.OK,
                lcm.bindDeviceId("bob", "tv-b", "tok-b", 1, appId).bindDevStatus);

        // Results come back in the order of the phone array. alice lists her own device from the
        // login, with an empty binding. bob lists only the TV bound with type 1, reported as not
        // online. An unknown number still gets an entry, with no name, no binding and no devices.
        UserDeviceResult r = lcm.getUserDeviceByPhone(new String[]{"alice", "bob", "nobody"}, "alice", devId);
        assertEquals(UserDeviceResult.UserDeviceStatus.OK, r.userDeviceStatus);
        assertEquals(3, r.userDeviceInfos.length);
        UserDeviceInfo alice = r.userDeviceInfos[0];
        assertEquals("alice", alice.phone);
        assertEquals("Alice", alice.userName);
        assertEquals(1, alice.devies.size());
        UserDeviceInfo.DeviceInfo d = alice.devies.get(0);
        assertEquals(devId, d.devId);
        assertEquals("M1", d.devMode);
        assertEquals("Alice's", d.devName);
        assertEquals(UserDeviceInfo.DevType.PHONE, d.devType);
        assertTrue(d.status);
        assertNull(alice.bindInfo.devId);

        UserDeviceInfo bob = r.userDeviceInfos[1];
        assertEquals("bob", bob.userName);
        assertEquals("tv-b", bob.bindInfo.devId);
        assertEquals(UserDeviceInfo.DevType.TV, bob.bindInfo.devType);
        assertFalse(bob.bindInfo.status);
        assertEquals("tv-b", bob.devies.get(0).devId);

        UserDeviceInfo nobody = r.userDeviceInfos[2];
        assertEquals("nobody", nobody.phone);
        assertNull(nobody.userName);
        assertNull(nobody.bindInfo);
        assertTrue(nobody.devies.isEmpty());
    }

    @Test
    public void updateDeviceInfoKeepsFormCharacters() {
        // Ampersand, equals, plus, space and percent would all change meaning if form-encoded
        // wrongly; the server must store the JSON exactly as sent, under this device id.
        String data = "{\"UserName\":\"A&B=C+D 100%\"}";
        assertEquals(UpdateInfoResult.OK, lcm.updateDeviceInfo(data));
        assertEquals(data, LocalServers.http().api.deviceInfo.get(devId));
    }

    @Test
    public void historyOfCallsAndRooms() {
        Records rec = LocalServers.signal().records;
        // Times are in milliseconds and come back in whole seconds: t is 1700000000000, so the
        // start reads "1700000000", and t + 60000 gives "1700000060".
        long t = 1700000000000L;
        // The last flag decides ACCEPT or IGNORE. carol's call involves neither side of alice's
        // query, so alice sees two entries, in recorded order.
        rec.recordCall(appId, "alice", devId, "bob", "dev-b", t, t + 60000, true);
        rec.recordCall(appId, "bob", "dev-b", "alice", devId, t + 120000, t + 130000, false);
        rec.recordCall(appId, "carol", "dev-c", "bob", "dev-b", t, t + 1000, true);

        HistoryCallResult all = lcm.getHistoryCall("alice", "0", HistoryCallInfo.CallDirection.ALL,
                HistoryCallInfo.CallState.ALL);
        assertEquals(HistoryCallResult.HistoryCallStatus.OK, all.historyCallStatus);
        assertEquals(2, all.historyCallInfoList.size());
        HistoryCallInfo out = all.historyCallInfoList.get(0);
        assertEquals(HistoryCallInfo.CallDirection.OUT, out.callDirection);
        assertEquals(HistoryCallInfo.CallState.ACCEPT, out.callState);
        assertEquals("bob", out.calleeNum);
        assertEquals("dev-b", out.calleeDevId);
        assertEquals("1700000000", out.callStartTime);
        assertEquals("1700000060", out.callEndTime);
        assertEquals(HistoryCallInfo.CallDirection.IN, all.historyCallInfoList.get(1).callDirection);
        assertEquals(HistoryCallInfo.CallState.IGNORE, all.historyCallInfoList.get(1).callState);

        // Direction IN and state IGNORE together leave only bob's call to alice; OUT with IGNORE
        // matches nothing.
        HistoryCallResult in = lcm.getHistoryCall("alice", "1700000100", HistoryCallInfo.CallDirection.IN,
                HistoryCallInfo.CallState.IGNORE);
        assertEquals(1, in.historyCallInfoList.size());
        assertEquals("bob", in.historyCallInfoList.get(0).callerNum);
        assertTrue(lcm.getHistoryCall("alice", "0", HistoryCallInfo.CallDirection.OUT,
                HistoryCallInfo.CallState.IGNORE).historyCallInfoList.isEmpty());

        List<String> members = Arrays.asList("alice", "bob");
        // One room gets a row per member: alice's flags make it OUT and ACCEPT for her, and bob's
        // make it IN and IGNORE for him.
        rec.recordRoom("r1", "team", "alice", members, t, t + 5000, true, true);
        rec.recordRoom("r1", "team", "bob", members, t, t + 5000, false, false);
        lcm.setUser("alice");
        // This overload takes its uid from the setUser call above; bob's queries pass the uid
        // explicitly.
        HistoryGroupCallResult mine = lcm.getHistoryGroupCall("0", HistoryGroupCallInfo.CallDirection.ALL,
                HistoryGroupCallInfo.CallStatus.ALL);
        assertEquals(HistoryGroupCallResult.HistoryGroupCallStatus.OK, mine.historyCallStatus);
        assertEquals(1, mine.historyCallInfoList.size());
        HistoryGroupCallInfo g = mine.historyCallInfoList.get(0);
        assertEquals("r1", g.RoomId);
        assertEquals("team", g.RoomName);
        assertEquals(members, g.UserIds);
        assertEquals(HistoryGroupCallInfo.CallDirection.OUT, g.getCallDirection());
        assertEquals(HistoryGroupCallInfo.CallStatus.ACCEPT, g.getCallState());

        HistoryGroupCallResult bobs = lcm.getHistoryGroupCall("bob", "0", HistoryGroupCallInfo.CallDirection.IN,
                HistoryGroupCallInfo.CallStatus.IGNORE);
        assertEquals(1, bobs.historyCallInfoList.size());
        assertEquals("bob", bobs.historyCallInfoList.get(0).UserId);
        assertTrue(lcm.getHistoryGroupCall("bob", "0", HistoryGroupCallInfo.CallDirection.OUT,
                HistoryGroupCallInfo.CallStatus.ALL).historyCallInfoList.isEmpty());
    }

    @Test
    public void blacklistGrowsAnswersChecksAndShrinks() {
        lcm.setUser("alice");
        // Blacklist calls act for the user set by setUser; entries come back in insertion order,
        // each carrying the owner's uid.
        BlackInfoResult r = lcm.insertBlackInfo(list("x", "y"));
        assertEquals(BlackInfoResult.BlackInfoStatus.OK, r.blackInfoStatus);
        assertTrue(r.resultFlag);
        r = lcm.queryBlackInfo();
        assertTrue(r.resultFlag);
        assertEquals(2, r.blackInfoList.size());
        assertEquals("alice", r.blackInfoList.get(0).uid);
        assertEquals("x", r.blackInfoList.get(0).blackUid);
        assertEquals("y", r.blackInfoList.get(1).blackUid);
        assertTrue(lcm.checkBlackInfo(list("x")).resultFlag);
        // A uid not on the list still yields an OK status; only resultFlag tells the answer.
        r = lcm.checkBlackInfo(list("z"));
        assertEquals(BlackInfoResult.BlackInfoStatus.OK, r.blackInfoStatus);
        assertFalse(r.resultFlag);

        assertTrue(lcm.deleteBlackInfo(list("x")).resultFlag);
        r = lcm.queryBlackInfo();
        assertEquals(1, r.blackInfoList.size());
        assertEquals("y", r.blackInfoList.get(0).blackUid);
        assertFalse(lcm.checkBlackInfo(list("x")).resultFlag);
        lcm.setUser("bob");
        // A user without entries gets a null list, not an empty one.
        assertNull(lcm.queryBlackInfo().blackInfoList);
    }

    @Test
    public void bindThenUnbind() {
        assertEquals(BindDeviceResult.BindDevStatus.OK,
                lcm.bindDeviceId("erin", "dev-e", "tok-e", 0, appId).bindDevStatus);
        assertEquals("dev-e", LocalServers.signal().callRelay.bindings(appId, "erin").get(0).devId);
        // While erin has dev-e bound, a bind request for dev-f fails.
        assertEquals(BindDeviceResult.BindDevStatus.BIND_FAILED,
                lcm.bindDeviceId("erin", "dev-f", "tok-e", 0, appId).bindDevStatus);
        // Unbinding checks the token: "wrong" fails and leaves the binding; the bind token removes
        // it.
        assertEquals(UnbindDeviceResult.UnbindDevStatus.UNBIND_FAILED,
                lcm.unbindDeviceId("erin", "dev-e", "wrong", 0, appId).unbindDevStatus);
        assertEquals(UnbindDeviceResult.UnbindDevStatus.OK,
                lcm.unbindDeviceId("erin", "dev-e", "tok-e", 0, appId).unbindDevStatus);
        assertTrue(LocalServers.signal().callRelay.bindings(appId, "erin").isEmpty());
    }

    @Test
    public void valueFromKeyAndFeatures() {
        LocalServers.http().api.kv.put("greeting", "hello");
        // NetworkUtil ends every line it reads with "\n".
        assertEquals("hello\n", lcm.getValueFromKey("greeting"));
        // An absent key yields null, not an empty string.
        assertNull(lcm.getValueFromKey("missing"));

        GroupCallFeatureResult f = lcm.getSupportFeatures("android", "1.3.6");
        assertEquals(GroupCallFeatureResult.GroupCallFeatureStatus.SUCCESS, f.status);
        assertTrue(f.isSupportGroupCall);
        // With the server's feature list emptied, group call is reported as unsupported.
        LocalServers.http().api.features.clear();
        assertFalse(lcm.getSupportFeatures("android", "1.3.6").isSupportGroupCall);
    }

    @Test
    public void groupAccountManagerAsksTheBaseUrlsHost() {
        AccountManagerGroup account = new AccountManagerGroup();
        // The group account manager derives its comet URL by appending "getcomet" to the base URL,
        // and gets its ICE server list from the same local host.
        assertTrue(account.setBaseUrl(LocalServers.baseUrl()));
        assertEquals(LocalServers.baseUrl() + "getcomet", account.getCometApiUrl());
        PeerConnection.IceServer[] ice = account.getIceServer();
        assertEquals(1, ice.length);
        assertEquals("stun:127.0.0.1:3478", ice[0].uri);
    }
}
