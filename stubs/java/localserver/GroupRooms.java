// Part of the local stand-in for the signal server (see SignalServer): the group child app
// (ChildApp = appId + "_group"). Loopback only; state in memory.
package localserver;

import com.letv.lesignal.LeProtoSignal;
import com.letv.lesignal.LeProtoSignal.CMD_GROUP_ID;

import org.msgpack.MessagePack;
import org.webrtc.IceCandidate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles IN payloads of the group child app: a LeProtoSignal.Header whose ID is a CMD_GROUP_ID
 * and the record it names. Keeps rooms, their members (invited, then bound to the device that
 * echoed, joined once accepted) and the streams each member publishes and subscribes to. An
 * invitee with no session that takes group calls is woken like a 1:1 callee (SignalServer.wake) by
 * a push message "GROUPCALL&" + Base64(msgpack GroupCall) and stays invited. Offers
 * are answered by MediaServer. Member and stream changes go to the other members that have a
 * device; when one member or none is left, or none has joined, the room ends with STOP_EVENT to
 * those left. Each member's part in a room is kept in SignalServer.records when it ends.
 */
public class GroupRooms {

    /** One user in a room. */
    public static class Member {
        public final String uid;
        public final boolean inviter;
        /** The device that answers for the member (echo, accept, join, sync); null until then. */
        public volatile SignalServer.Session session;
        public volatile boolean joined;
        public final List<LeProtoSignal.StreamInfo> published = new ArrayList<LeProtoSignal.StreamInfo>();
        public final List<LeProtoSignal.StreamInfo> subscribed = new ArrayList<LeProtoSignal.StreamInfo>();
        /** DevType ("0" phone, "1" TV) of each published stream, by stream id. */
        final Map<String, String> devTypes = new ConcurrentHashMap<String, String>();

        Member(String uid, boolean inviter) {
            this.uid = uid;
            this.inviter = inviter;
        }

        String devId() {
            return session == null ? "" : session.devId;
        }
    }

    public static class Room {
        public final String id;
        public final String name;
        public final String appId;
        public final String token = UUID.randomUUID().toString();
        public final long startTime = System.currentTimeMillis();
        /** By uid, in the order they came. */
        public final Map<String, Member> members = new LinkedHashMap<String, Member>();
        /** Everyone ever in the room. */
        public final List<String> userIds = new ArrayList<String>();

        Room(String id, String name, String appId) {
            this.id = id;
            this.name = name;
            this.appId = appId;
        }
    }

    private final SignalServer server;
    private final MessagePack msgpack = new MessagePack();
    private final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
    public final MediaServer media = new MediaServer();
    /** The room id of every publish that reached the server, known room or not. */
    public final List<String> publishes = new CopyOnWriteArrayList<String>();

    GroupRooms(SignalServer server) {
        this.server = server;
    }

    public Room room(String id) {
        return rooms.get(id);
    }

    synchronized void onIn(SignalServer.Session from, String rkey, String childApp, byte[] payload) {
        ByteArrayInputStream in = new ByteArrayInputStream(payload);
        try {
            CMD_GROUP_ID id = CMD_GROUP_ID.generate(msgpack.read(in, LeProtoSignal.Header.class).ID);
            if (id == null) {
                return;
            }
            switch (id) {
                case GROUP_CALL:
                    groupCall(from, msgpack.read(in, LeProtoSignal.GroupCall.class));
                    break;
                case ECHO:
                    echo(from, msgpack.read(in, LeProtoSignal.GroupEcho.class));
                    break;
                case ACCEPT: {
                    LeProtoSignal.Accept a = msgpack.read(in, LeProtoSignal.Accept.class);
                    Room r = rooms.get(a.SessionId);
                    Member m = r == null ? null : r.members.get(from.user);
                    if (m == null) {
                        break;
                    }
                    if (a.Response == LeProtoSignal.AcceptType.ACCEPT_TYPE_OK.get()) {
                        join(r, m, from, LeProtoSignal.MemberChangeReason.MEMBER_ACCEPT);
                    } else {
                        remove(r, m, LeProtoSignal.MemberChangeReason.MEMBER_DENY_QUIT);
                    }
                    break;
                }
                case JOIN: {
                    LeProtoSignal.Join j = msgpack.read(in, LeProtoSignal.Join.class);
                    Room r = rooms.get(j.SessionId);
                    LeProtoSignal.JoinResponse resp = new LeProtoSignal.JoinResponse();
                    resp.SessionId = j.SessionId;
                    resp.SessionName = r == null ? j.SessionName : r.name;
                    resp.Token = r == null ? "" : r.token;
                    resp.JoinResp = (r == null ? LeProtoSignal.JoinResponseType.SESSION_ILLEGAL
                            : LeProtoSignal.JoinResponseType.OK).get();
                    send(from, CMD_GROUP_ID.JOIN_RESPONSE, resp);
                    if (r != null) {
                        join(r, add(r, from.user, false), from, LeProtoSignal.MemberChangeReason.MEMBER_JOIN);
                    }
                    break;
                }
                case LEAVE_ROOM: {
                    LeProtoSignal.LeaveRoom l = msgpack.read(in, LeProtoSignal.LeaveRoom.class);
                    Room r = rooms.get(l.SessionId);
                    if (r != null && r.members.containsKey(from.user)) {
                        remove(r, r.members.get(from.user), LeProtoSignal.MemberChangeReason.MEMBER_LEAVE_QUIT);
                    }
                    break;
                }
                case SYNC:
                    sync(from, msgpack.read(in, LeProtoSignal.SessionSync.class));
                    break;
                case STREAM_PUBLISH:
                    publish(from, msgpack.read(in, LeProtoSignal.PublishStream.class));
                    break;
                case STREAM_UNPUBILSH: {
                    LeProtoSignal.UnPublishStream u = msgpack.read(in, LeProtoSignal.UnPublishStream.class);
                    Room r = rooms.get(u.SessionId);
                    Member m = r == null ? null : r.members.get(from.user);
                    LeProtoSignal.StreamInfo si = m == null ? null : find(m.published, u.StreamId);
                    if (si != null) {
                        unpublish(r, m, si);
                    }
                    break;
                }
                case STREAM_SUBSCIRBE:
                    subscribe(from, msgpack.read(in, LeProtoSignal.SubscribeStream.class));
                    break;
                case STREAM_UNSUBSCRIBE: {
                    // May come after the member left: unknown rooms and streams are ignored.
                    LeProtoSignal.UnSubscribeStream u = msgpack.read(in, LeProtoSignal.UnSubscribeStream.class);
                    media.close(MediaServer.key(u.SessionId, u.StreamId, from.devId));
                    Room r = rooms.get(u.SessionId);
                    Member m = r == null ? null : r.members.get(from.user);
                    if (m != null) {
                        m.subscribed.remove(find(m.subscribed, u.StreamId));
                    }
                    break;
                }
                case CANDIDATE: {
                    LeProtoSignal.GroupCandidate c = msgpack.read(in, LeProtoSignal.GroupCandidate.class);
                    boolean sub = c.CandidateType == LeProtoSignal.GroupCandidateStatus.SUBSCRIBE.get();
                    media.addCandidate(MediaServer.key(c.SessionId, c.StreamId, sub ? from.devId : null),
                            new IceCandidate(c.SdpMid, c.SdpMlineIndex, c.Sdp));
                    break;
                }
                case VIDEO_AUDIO_SIGNAL:
                    avSignal(from, msgpack.read(in, LeProtoSignal.GroupVideoAudioSignal.class));
                    break;
                default:
                    // Answers and events, which only the server sends.
                    break;
            }
        } catch (IOException e) {
            // A payload that does not decode is dropped.
        }
    }

    /** Called when a session logs out or its connection closes: its members go offline. */
    synchronized void onLeave(SignalServer.Session s) {
        for (Room r : new ArrayList<Room>(rooms.values())) {
            for (Member m : new ArrayList<Member>(r.members.values())) {
                if (m.session == s) {
                    remove(r, m, LeProtoSignal.MemberChangeReason.MEMBER_OFFLINE_QUIT);
                }
            }
        }
    }

    // ---------------- invitations ----------------

    /**
     * Opens the room (or, for a second call, adds to it), invites the users' sessions and answers
     * the inviter with each invitee's result.
     */
    private void groupCall(SignalServer.Session from, LeProtoSignal.GroupCall gc) {
        Room r = rooms.get(gc.SessionId);
        if (r == null) {
            r = new Room(gc.SessionId, gc.SessionName, from.appId);
            rooms.put(r.id, r);
            Member inviter = add(r, from.user, true);
            inviter.session = from;
            inviter.joined = true;
        }
        gc.Token = r.token;
        byte[] call = pack(CMD_GROUP_ID.GROUP_CALL, gc);
        List<SignalServer.Session> invited = new ArrayList<SignalServer.Session>();
        List<LeProtoSignal.UIdMemberResult> uids = new ArrayList<LeProtoSignal.UIdMemberResult>();
        for (String uid : gc.InviteeUIds == null ? new String[0] : gc.InviteeUIds) {
            LeProtoSignal.UIdMemberResult res = new LeProtoSignal.UIdMemberResult();
            res.UId = uid;
            res.Result = invite(r, uid, gc, server.sessionsOf(r.appId, uid), invited).get();
            uids.add(res);
        }
        LeProtoSignal.GroupCallResponse resp = new LeProtoSignal.GroupCallResponse();
        resp.Result = LeProtoSignal.GroupCallError.CREATE_SESSION_SUCCESS.get();
        resp.SessionId = r.id;
        resp.SessionName = r.name;
        resp.Token = r.token;
        resp.UIdMemberResults = uids.toArray(new LeProtoSignal.UIdMemberResult[0]);
        resp.DevIdMemberResults = new LeProtoSignal.DevIdMemberResult[0];
        send(from, CMD_GROUP_ID.GROUP_CALL_RESPONSE, resp);
        for (SignalServer.Session s : invited) {
            server.deliver(s, s.appId + "_group", call);
        }
        // With nobody to wait for, the inviter's client drops the room by itself.
        if (r.members.size() <= 1) {
            end(r, null);
        }
    }

    /** Adds uid to the room as invited when one of its sessions takes group calls or a device is woken. */
    private LeProtoSignal.GroupCallResult invite(Room r, String uid, LeProtoSignal.GroupCall gc,
                                                 List<SignalServer.Session> sessions, List<SignalServer.Session> invited) {
        if (r.members.containsKey(uid)) {
            return LeProtoSignal.GroupCallResult.ALREADY_IN_THIS_GROUP;
        }
        for (Room other : rooms.values()) {
            if (other != r && other.members.containsKey(uid)) {
                return LeProtoSignal.GroupCallResult.BEING_IN_GROUP;
            }
        }
        List<SignalServer.Session> group = new ArrayList<SignalServer.Session>();
        for (SignalServer.Session s : sessions) {
            if (s.childApps.contains(s.appId + "_group")) {
                group.add(s);
            }
        }
        if (group.isEmpty() && server.wake(r.appId, uid, "GROUPCALL", gc, dev -> true).isEmpty()) {
            return LeProtoSignal.GroupCallResult.USER_STATE_ERROR;
        }
        Member m = add(r, uid, false);
        memberChange(r, m, LeProtoSignal.MemberChangeMode.ORDER_ADD, LeProtoSignal.MemberChangeReason.MEMBER_INVITE);
        invited.addAll(group);
        return LeProtoSignal.GroupCallResult.JOIN_ROOM_OK;
    }

    /** An invitee's device answers the invitation: the inviter hears it, the device is confirmed. */
    private void echo(SignalServer.Session from, LeProtoSignal.GroupEcho e) {
        Room r = rooms.get(e.SessionId);
        Member m = r == null ? null : r.members.get(from.user);
        LeProtoSignal.GroupEchoConfirm ec = new LeProtoSignal.GroupEchoConfirm();
        ec.SessionId = e.SessionId;
        ec.Members = new LeProtoSignal.Member[0];
        if (m == null) {
            ec.Result = (r == null ? LeProtoSignal.GroupEchoConfirmType.SESSION_END
                    : LeProtoSignal.GroupEchoConfirmType.SESSION_ILLEGAL).get();
            send(from, CMD_GROUP_ID.ECHO_CONFIRM, ec);
            return;
        }
        for (Member inviter : r.members.values()) {
            if (inviter.inviter && inviter.session != null) {
                send(inviter.session, CMD_GROUP_ID.ECHO, e);
            }
        }
        if (e.Status != LeProtoSignal.GroupEchoStatus.ECHO_STATUS_IDLE.get()) {
            remove(r, m, LeProtoSignal.MemberChangeReason.MEMBER_DENY_QUIT);
            return;
        }
        m.session = from;
        ec.Result = LeProtoSignal.GroupEchoConfirmType.SESSION_OK.get();
        ec.Members = members(r);
        send(from, CMD_GROUP_ID.ECHO_CONFIRM, ec);
    }

    private void join(Room r, Member m, SignalServer.Session from, LeProtoSignal.MemberChangeReason reason) {
        m.session = from;
        m.joined = true;
        memberChange(r, m, LeProtoSignal.MemberChangeMode.ORDER_ADD, reason);
    }

    private void sync(SignalServer.Session from, LeProtoSignal.SessionSync sync) {
        Room r = rooms.get(sync.SessionId);
        Member m = r == null ? null : r.members.get(from.user);
        LeProtoSignal.SessionSyncResponse resp = new LeProtoSignal.SessionSyncResponse();
        resp.SessionId = sync.SessionId;
        resp.Members = new LeProtoSignal.Member[0];
        if (r == null) {
            resp.Result = LeProtoSignal.SyncResponseType.SYN_SESSION_NOT_EXIST.get();
        } else if (m == null) {
            resp.Result = LeProtoSignal.SyncResponseType.SYN_USER_OFFLINE.get();
        } else {
            m.session = from;
            resp.Result = LeProtoSignal.SyncResponseType.SYN_OK.get();
            resp.Members = members(r);
        }
        send(from, CMD_GROUP_ID.SYNC_RESPONSE, resp);
    }

    // ---------------- streams ----------------

    private void publish(SignalServer.Session from, LeProtoSignal.PublishStream p) {
        publishes.add(p.SessionId);
        Room r = rooms.get(p.SessionId);
        Member m = r == null ? null : r.members.get(from.user);
        LeProtoSignal.PublishStreamResponse resp = new LeProtoSignal.PublishStreamResponse();
        resp.SessionId = p.SessionId;
        resp.StreamId = p.StreamId;
        List<IceCandidate> candidates = new ArrayList<IceCandidate>();
        String answer = m == null ? null : media.answer(MediaServer.key(r.id, p.StreamId, null), p.SdpOffer, null, candidates);
        resp.SdpAnswer = answer == null ? "" : answer;
        resp.Result = (m == null ? LeProtoSignal.PublishResponseType.PUBLISH_SESSIONID_ILLEGAL
                : answer == null ? LeProtoSignal.PublishResponseType.PUBLISH_INNER_ERROR
                : LeProtoSignal.PublishResponseType.PUBLISH_OK).get();
        send(from, CMD_GROUP_ID.STREAM_PUBLISH_RESPONSE, resp);
        if (answer == null) {
            return;
        }
        sendCandidates(from, r, p.StreamId, LeProtoSignal.GroupCandidateStatus.PUBLISH, candidates);
        LeProtoSignal.StreamInfo si = new LeProtoSignal.StreamInfo();
        si.StreamId = p.StreamId;
        si.Audio = p.Audio;
        si.Video = p.Video;
        si.DataChannel = p.DataChannel;
        si.UId = m.uid;
        si.DevId = from.devId;
        m.published.remove(find(m.published, p.StreamId));
        m.published.add(si);
        m.devTypes.put(p.StreamId, p.DevType == null ? "" : p.DevType);
        streamChange(r, m, LeProtoSignal.StreamChangeMode.ORDER_PUBLISH, si);
    }

    private void unpublish(Room r, Member m, LeProtoSignal.StreamInfo si) {
        m.published.remove(si);
        // The publisher's leg and every subscriber's copy.
        media.closeAll(MediaServer.key(r.id, si.StreamId, ""), "");
        streamChange(r, m, LeProtoSignal.StreamChangeMode.ORDER_UNPUBLISH, si);
    }

    private void subscribe(SignalServer.Session from, LeProtoSignal.SubscribeStream sub) {
        Room r = rooms.get(sub.SessionId);
        Member m = r == null ? null : r.members.get(from.user);
        Member publisher = null;
        LeProtoSignal.StreamInfo si = null;
        for (Member p : r == null ? new ArrayList<Member>() : r.members.values()) {
            if (find(p.published, sub.StreamId) != null) {
                publisher = p;
                si = find(p.published, sub.StreamId);
            }
        }
        LeProtoSignal.SubscribeStreamResponse resp = new LeProtoSignal.SubscribeStreamResponse();
        resp.SessionId = sub.SessionId;
        resp.Token = r == null ? "" : r.token;
        resp.StreamId = sub.StreamId;
        resp.SdpAnswer = "";
        resp.DevType = publisher == null ? "" : publisher.devTypes.get(sub.StreamId);
        List<IceCandidate> candidates = new ArrayList<IceCandidate>();
        LeProtoSignal.SubscribeResponseType type;
        if (m == null) {
            type = LeProtoSignal.SubscribeResponseType.SUBSCRIBE_SESSIONID_ILLEGAL;
        } else if (si == null) {
            type = LeProtoSignal.SubscribeResponseType.STREAM_NOT_EXIST;
        } else if (publisher == m) {
            type = LeProtoSignal.SubscribeResponseType.SUBSCRIBE_SELF;
        } else {
            String answer = media.answer(MediaServer.key(r.id, sub.StreamId, from.devId), sub.SdpOffer,
                    new boolean[] {si.Video, si.Audio}, candidates);
            type = answer == null ? LeProtoSignal.SubscribeResponseType.INNER_ERROR
                    : LeProtoSignal.SubscribeResponseType.SUBSCRIBE_OK;
            resp.SdpAnswer = answer == null ? "" : answer;
        }
        resp.Result = type.get();
        send(from, CMD_GROUP_ID.STREAM_SUBSCRIBE_RESPONSE, resp);
        if (type == LeProtoSignal.SubscribeResponseType.SUBSCRIBE_OK) {
            sendCandidates(from, r, sub.StreamId, LeProtoSignal.GroupCandidateStatus.SUBSCRIBE, candidates);
            m.subscribed.remove(find(m.subscribed, sub.StreamId));
            m.subscribed.add(si);
        }
    }

    /** A publisher's mute or unmute: reflected in the stream's copies and told to the others. */
    private void avSignal(SignalServer.Session from, LeProtoSignal.GroupVideoAudioSignal av) {
        Room r = rooms.get(av.SessionId);
        Member m = r == null ? null : r.members.get(from.user);
        if (m == null) {
            return;
        }
        boolean video = av.AVSignal == LeProtoSignal.AVSignalType.VIDEO.get();
        boolean on = av.AVControl == LeProtoSignal.AVControlCmd.ON.get();
        LeProtoSignal.StreamInfo si = find(m.published, av.StreamId);
        if (si != null) {
            if (video) {
                si.Video = on;
            } else {
                si.Audio = on;
            }
            media.setEnabled(r.id, av.StreamId, video, on);
        }
        toOthers(r, m, pack(CMD_GROUP_ID.VIDEO_AUDIO_SIGNAL, av));
    }

    private void sendCandidates(SignalServer.Session to, Room r, String streamId,
                                LeProtoSignal.GroupCandidateStatus type, List<IceCandidate> candidates) {
        for (IceCandidate c : candidates) {
            LeProtoSignal.GroupCandidate gc = new LeProtoSignal.GroupCandidate();
            gc.SessionId = r.id;
            gc.Token = r.token;
            gc.StreamId = streamId;
            gc.SdpMid = c.sdpMid;
            gc.SdpMlineIndex = c.sdpMLineIndex;
            gc.Sdp = c.sdp;
            gc.CandidateType = type.get();
            send(to, CMD_GROUP_ID.CANDIDATE, gc);
        }
    }

    // ---------------- members ----------------

    private Member add(Room r, String uid, boolean inviter) {
        Member m = r.members.get(uid);
        if (m == null) {
            m = new Member(uid, inviter);
            r.members.put(uid, m);
            if (!r.userIds.contains(uid)) {
                r.userIds.add(uid);
            }
        }
        return m;
    }

    /**
     * Takes a member out: its streams are unpublished, its copies closed, the others told, its
     * part recorded; then the room ends if one member or none is left or none has joined.
     */
    private void remove(Room r, Member m, LeProtoSignal.MemberChangeReason reason) {
        for (LeProtoSignal.StreamInfo si : new ArrayList<LeProtoSignal.StreamInfo>(m.published)) {
            unpublish(r, m, si);
        }
        if (m.session != null) {
            media.closeAll(r.id + "\n", "\n" + m.devId());
        }
        r.members.remove(m.uid);
        memberChange(r, m, LeProtoSignal.MemberChangeMode.ORDER_REMOVE, reason);
        record(r, m);
        boolean joined = false;
        for (Member left : r.members.values()) {
            joined |= left.joined;
        }
        if (r.members.size() <= 1 || !joined) {
            LeProtoSignal.StopEventType stop = LeProtoSignal.StopEventType.REMOTE_HANG_UP;
            if (reason == LeProtoSignal.MemberChangeReason.MEMBER_DENY_QUIT) {
                stop = LeProtoSignal.StopEventType.REMOTE_DENY;
            } else if (reason == LeProtoSignal.MemberChangeReason.MEMBER_OFFLINE_QUIT) {
                stop = LeProtoSignal.StopEventType.REMOTE_OFFLINE;
            } else if (!joined) {
                stop = LeProtoSignal.StopEventType.INVITE_HANG_UP;
            }
            end(r, stop);
        }
    }

    /** Ends the room: STOP_EVENT (when reason is given) to the members left, whose parts end too. */
    private void end(Room r, LeProtoSignal.StopEventType reason) {
        rooms.remove(r.id);
        media.closeAll(r.id + "\n", "");
        for (Member m : r.members.values()) {
            if (reason != null && m.session != null) {
                LeProtoSignal.StopEvent se = new LeProtoSignal.StopEvent();
                se.Reason = reason.get();
                se.SessionId = r.id;
                send(m.session, CMD_GROUP_ID.STOP_EVENT, se);
            }
            record(r, m);
        }
    }

    private void record(Room r, Member m) {
        server.records.recordRoom(r.id, r.name, m.uid, r.userIds, r.startTime, System.currentTimeMillis(),
                m.inviter, m.joined);
    }

    private LeProtoSignal.Member[] members(Room r) {
        List<LeProtoSignal.Member> list = new ArrayList<LeProtoSignal.Member>();
        for (Member m : r.members.values()) {
            LeProtoSignal.Member pm = new LeProtoSignal.Member();
            pm.UId = m.uid;
            pm.DevId = m.devId();
            pm.PublishStream = m.published.toArray(new LeProtoSignal.StreamInfo[0]);
            pm.SubscribeStream = m.subscribed.toArray(new LeProtoSignal.StreamInfo[0]);
            list.add(pm);
        }
        return list.toArray(new LeProtoSignal.Member[0]);
    }

    private void memberChange(Room r, Member m, LeProtoSignal.MemberChangeMode mode,
                              LeProtoSignal.MemberChangeReason reason) {
        LeProtoSignal.MemberChangeEvent e = new LeProtoSignal.MemberChangeEvent();
        e.ChangMode = mode.get();
        e.SessionId = r.id;
        e.UId = m.uid;
        e.DevId = m.devId();
        e.Reason = reason.get();
        toOthers(r, m, pack(CMD_GROUP_ID.MEMBER_CHANGE_EVENT, e));
    }

    private void streamChange(Room r, Member m, LeProtoSignal.StreamChangeMode mode, LeProtoSignal.StreamInfo si) {
        LeProtoSignal.StreamChangeEvent e = new LeProtoSignal.StreamChangeEvent();
        e.ChangMode = mode.get();
        e.SessionId = r.id;
        e.StreamDetail = si;
        e.UId = m.uid;
        e.DevId = m.devId();
        toOthers(r, m, pack(CMD_GROUP_ID.STREAM_CHANGE_EVENT, e));
    }

    /** To every member of the room but m that has a device. */
    private void toOthers(Room r, Member m, byte[] payload) {
        for (Member o : r.members.values()) {
            if (o != m && o.session != null) {
                server.deliver(o.session, o.session.appId + "_group", payload);
            }
        }
    }

    private static LeProtoSignal.StreamInfo find(List<LeProtoSignal.StreamInfo> list, String streamId) {
        for (LeProtoSignal.StreamInfo si : list) {
            if (si.StreamId.equals(streamId)) {
                return si;
            }
        }
        return null;
    }

    private byte[] pack(CMD_GROUP_ID id, Object record) {
        LeProtoSignal.Header hdr = new LeProtoSignal.Header();
        hdr.Vesion = LeProtoSignal.PROTOCOL_VERSION;
        hdr.ID = id.get();
        hdr.FromUsrId = "";
        hdr.CallerUsrId = "";
        hdr.CalleeUsrId = "";
        return server.pack(hdr, record);
    }

    private void send(SignalServer.Session to, CMD_GROUP_ID id, Object record) {
        server.deliver(to, to.appId + "_group", pack(id, record));
    }
}
