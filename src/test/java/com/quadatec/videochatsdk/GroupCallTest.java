/*
 * Exercises group calls against the local servers, with alice logged in through LetvCallManager
 * and GroupTestMember clients as the other members. The listener turns every callback into a line
 * of text in events, and also records stream lines in roomStreams, responses and invitations.
 * waitFor polls those lists while idling the members, so tests check sets of lines rather than an
 * order. setUp starts the servers, points the SDK at them, registers the listener and a fixed
 * layout, logs alice in and takes the appId from her server session so members join the same app.
 * The responseGate latch and tasks queued on ThreadControlBusiness let a test hold the SDK at a
 * chosen step.
 */
package com.quadatec.videochatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.letv.lesignal.LeProtoSignal;
import com.quadatec.videochatsdk.api.InitParams;
import com.quadatec.videochatsdk.api.LetvCallManager;
import com.quadatec.videochatsdk.api.VideoScale;
import com.quadatec.videochatsdk.groupchat.api.GroupCallListener;
import com.quadatec.videochatsdk.groupchat.api.GroupCallTrace;
import com.quadatec.videochatsdk.groupchat.api.LeGroupCallManager;
import com.quadatec.videochatsdk.groupchat.api.MemberChangeType;
import com.quadatec.videochatsdk.groupchat.api.MemberStatus;
import com.quadatec.videochatsdk.groupchat.apprtc.StreamDescription;
import com.quadatec.videochatsdk.groupchat.room.Room;
import com.quadatec.videochatsdk.groupchat.room.RoomError;
import com.quadatec.videochatsdk.util.ThreadControlBusiness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
import org.webrtc.StatsReport;

/**
 * Group calls through LeGroupCallManager against the local servers. The SDK is "alice";
 * the other members are GroupTestMembers. The host's listener is recorded as lines of text.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {

    /**
     * Written from SDK threads while the test thread reads it, hence the copy-on-write list.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    /** The stream events again, as "ROOMID stream+ USER" and "ROOMID stream- USER". */
    private final List<String> roomStreams = new CopyOnWriteArrayList<String>();
    /** When set, onGroupCallResponse waits for it before the SDK goes on with the response. */
    private volatile CountDownLatch responseGate;
    /**
     * Rooms from onGroupCall in arrival order; a test accepts an invitation through its Room.
     */
    final List<Room> invitations = new CopyOnWriteArrayList<Room>();
    /**
     * One map per onGroupCallResponse, indexed by the order in which the test started its group
     * calls.
     */
    private final List<HashMap<String, MemberStatus>> responses = new CopyOnWriteArrayList<HashMap<String, MemberStatus>>();
    /**
     * Closed in tearDown, after alice has quit her room.
     */
    final List<GroupTestMember> members = new ArrayList<GroupTestMember>();
    private LetvCallManager lcm;
    private LeGroupCallManager gcm;
    /**
     * Taken from alice's own server session so every member logs into the same app.
     */
    String appId;

    final GroupCallListener listener = new GroupCallListener() {
        public void onGroupCall(Room room, String userId) {
            invitations.add(room);
            events.add("call " + userId);
        }

        public void onMemberConnected(String roomId, String userId, MemberChangeType state) {
            events.add("member+ " + userId + " " + state);
        }

        public void onMemberDisconnect(String roomId, String userId, MemberChangeType state) {
            events.add("member- " + userId + " " + state);
        }

        public void onRoomError(String roomId, RoomError error, String message) {
            events.add("error " + error);
        }

        public void onAddStream(String roomId, String userId, boolean videoTrack, boolean audioTrack, boolean isLocalStream) {
            events.add("stream+ " + userId + " local=" + isLocalStream);
            roomStreams.add(roomId + " stream+ " + userId);
        }

        public void onRemoveStream(String roomId, String userId) {
            events.add("stream- " + userId);
            roomStreams.add(roomId + " stream- " + userId);
        }

        public void onCameraResult(boolean success, String msg) {
        }

        // When a gate is set, this blocks the SDK thread that delivered the response until the
        // test counts the gate down.
        public void onGroupCallResponse(String callId, RoomError error, HashMap<String, MemberStatus> memberStatuses) {
            responses.add(memberStatuses);
            events.add("response " + error);
            if (responseGate != null) {
                await(responseGate);
            }
        }

        public void onMemberResponse(String roomId, String memberId, MemberStatus memberStatus) {
            events.add("echo " + memberId + " " + memberStatus);
        }

        public void onSyncRoom(String roomId, List<String> memberIds) {
        }

        public void onAudioVideoSwitch(String roomId, String fromName, String streamId, boolean isVideo, boolean enabled) {
        }
    };

    @Before
    public void setUp() throws Exception {
        LocalServers.start(0, 0);
        lcm = LetvCallManager.getInstance();
        InitParams p = new InitParams();
        p.url = LocalServers.baseUrl();
        assertEquals(0, lcm.init(RuntimeEnvironment.getApplication(), p));
        gcm = LeGroupCallManager.getInstance();
        gcm.setGroupCallListener(listener);
        // Gives every publisher the same 50x50 box at the origin; the test that swaps in a
        // blocking algorithm restores this one.
        gcm.setDisplayAlgorithm(publisher -> new VideoScale(0, 0, 50, 50));
        assertEquals(0, lcm.login("alice"));
        // Login completes asynchronously; exactly one server session must exist, alice's, before
        // the appId is read from it.
        waitFor(() -> lcm.isLogin() && LocalServers.signal().sessions().size() == 1);
        appId = LocalServers.signal().sessions().get(0).appId;
    }

    @After
    public void tearDown() throws Exception {
        // Alice leaves any room first, then members close and alice logs out.
        if (gcm.getCurrentRoom() != null) {
            gcm.getCurrentRoom().quit();
        }
        for (GroupTestMember m : members) {
            m.close();
        }
        if (lcm.isLogin()) {
            lcm.logout();
        }
        // Waits until the server has no sessions, which setUp's check for exactly one session in
        // the next test relies on.
        waitFor(() -> LocalServers.signal().sessions().isEmpty());
        LocalServers.stop();
    }

    GroupTestMember member(String user) throws Exception {
        // Registered before login, so a member whose login throws is still closed in tearDown.
        GroupTestMember m = new GroupTestMember(appId, user, "dev-" + user);
        members.add(m);
        m.login();
        return m;
    }

    private void waitFor(BooleanSupplier cond) {
        // 15 seconds in all; a timeout fails with every event seen so far, and each pass idles the
        // members instead of sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            GroupTestMember.idle();
        }
    }

    private void waitFor(String... expected) {
        // Order and extra events are ignored, and a repeated line counts once; tests that need a
        // count use Collections.frequency instead.
        waitFor(() -> events.containsAll(Arrays.asList(expected)));
    }

    private static void await(CountDownLatch latch) {
        try {
            // Interruption becomes an AssertionError so this can run inside listener callbacks and
            // lambdas that cannot throw checked exceptions.
            assertTrue(latch.await(15, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The member ids the server sent in an echo confirm, kept in the order given.
     */
    private static List<String> uids(LeProtoSignal.GroupEchoConfirm confirm) {
        List<String> uids = new ArrayList<String>();
        for (LeProtoSignal.Member m : confirm.Members) {
            uids.add(m.UId);
        }
        return uids;
    }

    @Test
    public void threeMembersHoldOneGroupCallUntilTheLastLeaves() throws Exception {
        GroupTestMember bob = member("bob");
        GroupTestMember carol = member("carol");
        assertTrue(lcm.setVideoStartBitrate("800"));
        Room room = gcm.createRoom();
        assertEquals(0, room.groupCall(Arrays.asList("bob", "carol")));
        waitFor("response OK");
        assertEquals(MemberStatus.OK, responses.get(0).get("bob"));
        assertEquals(MemberStatus.OK, responses.get(0).get("carol"));

        // Each member echoes; the confirm lists alice first and then the invitees.
        LeProtoSignal.GroupEchoConfirm toBob = bob.echo();
        LeProtoSignal.GroupEchoConfirm toCarol = carol.echo();
        waitFor("echo bob IDLE", "echo carol IDLE");
        assertEquals(Arrays.asList("alice", "bob", "carol"), uids(toBob));
        bob.accept(toBob);
        carol.accept(toCarol);
        // Each member sees the others join and gets their streams; alice's own is local.
        waitFor("member+ bob ACCEPT", "member+ carol ACCEPT", "stream+ alice local=true",
                "stream+ bob local=false", "stream+ carol local=false");
        bob.awaitMember(LeProtoSignal.MemberChangeReason.MEMBER_ACCEPT, "carol");
        bob.awaitStreamsFrom("alice", "carol");
        carol.awaitStreamsFrom("alice", "bob");
        assertEquals(Arrays.asList("alice", "bob", "carol"), room.getAllMembers());
        // Three published streams, each subscribed by two: nine media legs, all connected.
        waitFor(() -> {
            List<PeerConnection> pcs = LocalServers.signal().groupRooms.media.connections(room.getRoomID());
            pcs.removeIf(pc -> pc.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED);
            return pcs.size() == 9;
        });
        // Alice's publish and her two subscriptions carry the start bitrates; the members' offers don't.
        assertEquals(3, LocalServers.signal().groupRooms.media.connections(room.getRoomID()).stream()
                .filter(pc -> pc.getRemoteDescription().description.contains("x-google-start-bitrate=800")
                        && pc.getRemoteDescription().description.contains("maxaveragebitrate=100000")).count());

        bob.quit();
        // Alice sees bob's stream removed and bob leaving by HANGUP; carol gets an unpublish and
        // an ORDER_REMOVE with MEMBER_LEAVE_QUIT.
        waitFor("stream- bob", "member- bob HANGUP");
        carol.awaitStream(LeProtoSignal.StreamChangeMode.ORDER_UNPUBLISH, "bob");
        assertEquals(LeProtoSignal.MemberChangeMode.ORDER_REMOVE.get(),
                carol.awaitMember(LeProtoSignal.MemberChangeReason.MEMBER_LEAVE_QUIT, "bob").ChangMode);
        assertEquals(Arrays.asList("alice", "carol"), room.getAllMembers());

        // Alice is the last one left when carol goes: the room ends for her too.
        carol.quit();
        // With only alice left the SDK reports REMOTE_HANG_UP and drops the room, and the server
        // deletes it as well.
        waitFor("error REMOTE_HANG_UP");
        assertNull(gcm.getCurrentRoom());
        assertNull(LocalServers.signal().groupRooms.room(room.getRoomID()));
        List<String> recorded = new ArrayList<String>();
        // One record per member, each naming all three users; the two invitees' accepted records
        // come before alice's outgoing one.
        for (Records.Room r : LocalServers.signal().records.rooms()) {
            assertEquals(Arrays.asList("alice", "bob", "carol"), r.userIds);
            recorded.add(r.userId + (r.outgoing ? " out" : " in") + (r.accepted ? " accepted" : ""));
        }
        assertEquals(Arrays.asList("bob in accepted", "carol in accepted", "alice out accepted"), recorded);
    }

    @Test
    public void invitedSdkAcceptsSeesTheOthersAndQuits() throws Exception {
        GroupTestMember bob = member("bob");
        GroupTestMember carol = member("carol");
        // Bob invites alice and carol; alice's invitation arrives through onGroupCall, and carol
        // accepts before alice does.
        bob.groupCall("alice", "carol");
        waitFor("call bob");
        carol.accept(carol.echo());
        Room room = invitations.get(0);
        assertEquals(0, room.accept(true));
        waitFor("stream+ alice local=true", "stream+ bob local=false", "stream+ carol local=false");
        assertEquals(Arrays.asList("alice", "bob", "carol"), room.getAllMembers());
        assertEquals(LeProtoSignal.MemberChangeMode.ORDER_ADD.get(),
                bob.awaitMember(LeProtoSignal.MemberChangeReason.MEMBER_ACCEPT, "alice").ChangMode);
        bob.awaitStreamsFrom("alice", "carol");
        carol.awaitStreamsFrom("alice", "bob");

        // Alice's mute reaches the others and the server's copies of her stream.
        gcm.videoMute(true);
        assertEquals(LeProtoSignal.AVControlCmd.OFF.get(), bob.await(LeProtoSignal.GroupVideoAudioSignal.class,
                av -> av.Uid.equals("alice")).AVControl);
        // The server's copy of alice's first published stream now has Video false.
        assertFalse(LocalServers.signal().groupRooms.room(room.getRoomID()).members.get("alice").published.get(0).Video);

        // Both others see alice leave and her stream unpublished, and the server room keeps the
        // two who remain.
        assertEquals(0, room.quit());
        for (GroupTestMember m : Arrays.asList(bob, carol)) {
            m.awaitMember(LeProtoSignal.MemberChangeReason.MEMBER_LEAVE_QUIT, "alice");
            m.awaitStream(LeProtoSignal.StreamChangeMode.ORDER_UNPUBLISH, "alice");
        }
        assertNull(gcm.getCurrentRoom());
        waitFor(() -> LocalServers.signal().groupRooms.room(room.getRoomID()).members.size() == 2);
    }

    @Test
    public void invitingAUserWhoIsNotLoggedInGivesThatMembersFailedResult() throws Exception {
        // The first room is dropped before its publish client is made: the SDK's worker, which
        // makes it, waits behind a task of the test's until the drop.
        CountDownLatch dropped = new CountDownLatch(1);
        ThreadControlBusiness.getInstance().execute(() -> await(dropped));
        Room alone = gcm.createRoom();
        assertEquals(0, alone.groupCall(Arrays.asList("nobody")));
        // With nobody reachable the room is dropped at once.
        waitFor("response OK", "error INVITE_FAILED");
        assertEquals(MemberStatus.USER_STATE_ERROR, responses.get(0).get("nobody"));
        assertNull(gcm.getCurrentRoom());
        assertNull(LocalServers.signal().groupRooms.room(alone.getRoomID()));
        dropped.countDown();
        // Queued behind what the dropped room left on the worker, so awaiting it lets that work
        // finish before the second room starts.
        CountDownLatch made = new CountDownLatch(1);
        ThreadControlBusiness.getInstance().execute(made::countDown);
        await(made);

        // The second is dropped while its publish client reports the stream: the response waits
        // until the display algorithm is asked for the stream's layout, and that waits for the drop.
        CountDownLatch adding = new CountDownLatch(1);
        CountDownLatch droppedWhileAdding = new CountDownLatch(1);
        // The response callback now blocks until the layout is asked for, and the layout blocks
        // until droppedWhileAdding, so the drop happens mid-add.
        responseGate = adding;
        gcm.setDisplayAlgorithm(publisher -> {
            adding.countDown();
            await(droppedWhileAdding);
            return new VideoScale(0, 0, 50, 50);
        });
        Room dropping = gcm.createRoom();
        assertEquals(0, dropping.groupCall(Arrays.asList("nobody")));
        // The first INVITE_FAILED came from the first room, so a count of two means the second
        // room has been dropped too.
        waitFor(() -> Collections.frequency(events, "error INVITE_FAILED") == 2);
        // Released only after the drop, then the plain layout is restored for the live room below.
        responseGate = null;
        droppedWhileAdding.countDown();
        gcm.setDisplayAlgorithm(publisher -> new VideoScale(0, 0, 50, 50));

        GroupTestMember bob = member("bob");
        Room room = gcm.createRoom();
        // One reachable and one unreachable invitee: the room survives with alice and bob, and
        // responses index 2 belongs to this third call.
        assertEquals(0, room.groupCall(Arrays.asList("bob", "nobody")));
        waitFor(() -> responses.size() == 3);
        assertEquals(MemberStatus.OK, responses.get(2).get("bob"));
        assertEquals(MemberStatus.USER_STATE_ERROR, responses.get(2).get("nobody"));
        assertEquals(Arrays.asList("alice", "bob"), room.getAllMembers());
        assertEquals(Arrays.asList("alice", "bob"), uids(bob.echo()));
        // Neither dropped room published or reported its stream, and the second reports the
        // removal of its own stream only. The live room's publish went out after theirs would have.
        waitFor(() -> LocalServers.signal().groupRooms.publishes.contains(room.getRoomID())
                && roomStreams.contains(room.getRoomID() + " stream+ alice"));
        // Only the live room ever published, although two rooms were made before it.
        assertEquals(Arrays.asList(room.getRoomID()), LocalServers.signal().groupRooms.publishes);
        assertEquals(Arrays.asList(dropping.getRoomID() + " stream- alice", room.getRoomID() + " stream+ alice"),
                roomStreams);

        // The inviter hangs up before anyone accepted.
        assertEquals(0, room.quit());
        // Bob, who echoed but never accepted, gets a StopEvent with INVITE_HANG_UP.
        assertEquals(LeProtoSignal.StopEventType.INVITE_HANG_UP.get(),
                bob.await(LeProtoSignal.StopEvent.class, e -> true).Reason);
    }

    @Test
    public void aDenialEndsTheInvitersRoom() throws Exception {
        GroupTestMember bob = member("bob");
        Room room = gcm.createRoom();
        assertEquals(0, room.groupCall(Arrays.asList("bob")));
        bob.echo();
        // Bob's deny shows up as member- bob DENY plus a REMOTE_DENY room error, and the room is
        // gone on both the SDK and the server.
        bob.answer(LeProtoSignal.AcceptType.ACCEPT_TYPE_DENY);
        waitFor("member- bob DENY", "error REMOTE_DENY");
        assertNull(gcm.getCurrentRoom());
        assertNull(LocalServers.signal().groupRooms.room(room.getRoomID()));
    }

    @Test
    public void aGroupCallWhoseLoginFailsLeavesTheRoomWithoutMembers() throws Exception {
        // Logged out, the SDK has no user to log in again: the call fails, and so does a retry,
        // rather than finding its invitee already in the room.
        lcm.logout();
        waitFor(() -> !lcm.isLogin());
        Room room = gcm.createRoom();
        // Both attempts return -1 and neither adds bob, so the member list stays empty.
        assertEquals(-1, room.groupCall(Arrays.asList("bob")));
        assertEquals(-1, room.groupCall(Arrays.asList("bob")));
        assertTrue(room.getAllMembers().isEmpty());
    }

    @Test
    public void aStreamTraceTakesOneBitrateSamplePerStatsCallback() {
        // The audio connection report comes second: the averages are its rates alone, 5000 and
        // 10000 bytes over the 5 s period.
        GroupCallTrace trace = new GroupCallTrace("alice", "dev-alice", "room");
        // Registers stream s1 for alice, so stats passed in for s1 are credited to it.
        trace.onPublish(new StreamDescription("room", "s1", false, true, true, "alice"));
        trace.onWebrtcStats("s1", new StatsReport[] {
                new StatsReport("ssrc_1_send", "ssrc", 0, new StatsReport.Value[] {
                        new StatsReport.Value("bytesSent", "4000")}),
                new StatsReport("Conn-audio-1-0", "googCandidatePair", 0, new StatsReport.Value[] {
                        new StatsReport.Value("bytesSent", "5000"),
                        new StatsReport.Value("bytesReceived", "10000")})});
        // 5000 bytes / 5 s = 1000 sent and 10000 bytes / 5 s = 2000 received; the ssrc report's
        // 4000 bytes does not enter the result.
        assertEquals(1000, trace.getSendBitrate("s1"));
        assertEquals(2000, trace.getRecvBitrate("s1"));
    }
}
