// Local stand-in for the signal (comet) server that com.letv.lenet and com.letv.lesignal talk to,
// which cannot be had here. Loopback only; all state is in memory.
package localserver;

import com.letv.lenet.LeProto;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.msgpack.MessagePack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * WebSocket server speaking the client's binary framing: each frame is msgpack values back to back,
 * a LeProto.Header [Version, Cmd, Seq], the command's record, then an optional payload. Replies
 * carry the Seq of the frame they answer. LOGIN opens a session for one device, HEARTBEAT and PING
 * are echoed, LOGOUT or a closed connection ends the session. IN payloads are handed to GroupRooms
 * for the child app appId + "_group" and to CallRelay for all others. The devices each user has
 * logged in from are kept, so that a call or a group invitation can wake one through the push
 * server (setPushServer, wake).
 */
public class SignalServer extends WebSocketServer {

    /**
     * One device logged in on one connection, as its LOGIN frame described it.
     */
    public static class Session {
        public final WebSocket conn;
        public final String appId;
        public final String token;
        public final String devId;
        public final String user;
        public final String uToken;
        public final String userData;
        public final String devRegions;
        public final String devPlatform;
        /** The ChildAppList of the login; OUT frames of other child apps are not delivered. */
        public final List<String> childApps;
        public final long loginTime = System.currentTimeMillis();

        Session(WebSocket conn, LeProto.Login lgn) {
            this.conn = conn;
            appId = lgn.Appid;
            token = lgn.Token;
            devId = lgn.Devid;
            user = lgn.User;
            uToken = lgn.UToken;
            userData = lgn.UserData;
            devRegions = lgn.DevRegions;
            devPlatform = lgn.DevPlatform;
            childApps = lgn.ChildAppList == null ? new ArrayList<String>()
                    : Arrays.asList(lgn.ChildAppList.split(","));
        }

        @Override
        public String toString() {
            return "Session{appId=" + appId + ", user=" + user + ", devId=" + devId + ", childApps=" + childApps + "}";
        }
    }

    // Command and error codes are the enum ordinals (LeProto's get() is package-private).
    private static final byte ERR_OK = (byte) LeProto.ERR_NO.RESP_OK.ordinal();
    private static final byte ERR_AUTH_FAIL = (byte) LeProto.ERR_NO.RESP_AUTH_FAIL.ordinal();
    private static final byte ERR_VERSION = (byte) LeProto.ERR_NO.RESP_VERSION_ERROR.ordinal();

    private final MessagePack msgpack = new MessagePack();
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<WebSocket, Session>();
    private final AtomicInteger serverSeq = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    /** Sent in LOGIN_RESP; the client sends a heartbeat this often (seconds). */
    public volatile int heartBeatInterval = Integer.getInteger("localserver.heartbeat", 10);

    public final CallRelay callRelay = new CallRelay(this);
    public final GroupRooms groupRooms = new GroupRooms(this);
    /** Calls and rooms seen, for the HTTP history queries. */
    public final Records records = new Records();
    /** Wakes callees and invitees that have no live session; null: no push. */
    volatile PushServer push;
    /** The devices each user has logged in from, key appId + "\n" + user. */
    private final Map<String, Set<String>> userDevices = new ConcurrentHashMap<String, Set<String>>();

    public SignalServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    /**
     * Starts listening and waits until the port is bound.
     */
    public void startAndWait() throws IOException, InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("signal server did not start");
        }
        if (startError != null) {
            throw new IOException("signal server did not start", startError);
        }
    }

    /** The address clients get from getcomet. */
    public String wsUrl() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    // ---------------- public view of the state ----------------

    /** All logged-in sessions. */
    public List<Session> sessions() {
        return new ArrayList<Session>(sessions.values());
    }

    /** Logged-in sessions of one user of one app, one per device. */
    public List<Session> sessionsOf(String appId, String user) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions.values()) {
            if (s.appId.equals(appId) && s.user.equals(user)) {
                list.add(s);
            }
        }
        return list;
    }

    /** The session of a device of an app, or null when it is not logged in. */
    public Session device(String appId, String devId) {
        for (Session s : sessions.values()) {
            if (s.appId.equals(appId) && s.devId.equals(devId)) {
                return s;
            }
        }
        return null;
    }

    /** The devices a user of an app has logged in from, logged in now or not. */
    public Set<String> knownDevices(String appId, String user) {
        return userDevices.computeIfAbsent(appId + "\n" + user, k -> ConcurrentHashMap.<String>newKeySet());
    }

    /** The push server that CallRelay and GroupRooms wake users through; null (the default) for none. */
    public void setPushServer(PushServer push) {
        this.push = push;
    }

    /**
     * Wakes the user's devices that pass, are not logged in and are registered with the push
     * server, by a push message type + "&" + Base64(msgpack record). Returns the devices sent to.
     */
    public List<String> wake(String appId, String user, String type, Object record, Predicate<String> pass) {
        List<String> woken = new ArrayList<String>();
        PushServer push = this.push;
        if (push == null) {
            return woken;
        }
        String msg = type + "&" + Base64.getEncoder().encodeToString(pack(record));
        for (String dev : knownDevices(appId, user)) {
            PushServer.Registration r = push.findRegistration(dev, appId);
            if (r != null && pass.test(dev) && device(appId, dev) == null && push.sendMessage(r.regId, msg) >= 0) {
                woken.add(dev);
            }
        }
        return woken;
    }

    public Session session(WebSocket conn) {
        return sessions.get(conn);
    }

    // ---------------- sending ----------------

    /** msgpack values back to back. */
    public byte[] pack(Object... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Object r : records) {
                msgpack.write(out, r);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return out.toByteArray();
    }

    /**
     * Sends one frame: Header [0, cmd, seq], the record, then payload (may be null).
     */
    public void send(WebSocket conn, LeProto.CMD_TYPE cmd, int seq, Object record, byte[] payload) {
        LeProto.Header hdr = new LeProto.Header();
        hdr.Version = LeProto.PROTOCOL_VERSION;
        hdr.Cmd = (byte) cmd.ordinal();
        hdr.Seq = seq;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(pack(hdr, record));
            if (payload != null) {
                out.write(payload);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (conn.isOpen()) {
            conn.send(out.toByteArray());
        }
    }

    /**
     * Delivers a payload (signal Header + body) to a session as OUT [] + payload. Returns false,
     * sending nothing, when the session did not list childApp in its login.
     */
    public boolean deliver(Session to, String childApp, byte[] payload) {
        if (!to.childApps.contains(childApp)) {
            return false;
        }
        send(to.conn, LeProto.CMD_TYPE.MSG_OUT, serverSeq.incrementAndGet(), new LeProto.Out(), payload);
        return true;
    }

    // ---------------- receiving ----------------

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // Raised before or instead of onStart, e.g. when the port is taken.
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // The protocol has binary frames only.
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            LeProto.Header hdr = msgpack.read(in, LeProto.Header.class);
            LeProto.CMD_TYPE cmd = LeProto.CMD_TYPE.generate(hdr.Cmd);
            if (cmd == null) {
                return;
            }
            switch (cmd) {
                case MSG_LOGIN:
                    login(conn, hdr, msgpack.read(in, LeProto.Login.class));
                    break;
                case MSG_LOGOUT:
                    leave(conn);
                    break;
                case MSG_HEARTBEAT:
                    send(conn, LeProto.CMD_TYPE.MSG_HEARTBEAT_ECHO, hdr.Seq, new LeProto.HeartBeatEcho(), null);
                    break;
                case MSG_PING:
                    send(conn, LeProto.CMD_TYPE.MSG_PONG, hdr.Seq, new LeProto.Pone(), null);
                    break;
                case MSG_IN: {
                    LeProto.In rec = msgpack.read(in, LeProto.In.class);
                    byte[] payload = new byte[in.available()];
                    in.read(payload, 0, payload.length);
                    in(conn, hdr, rec, payload);
                    break;
                }
                default:
                    // Commands a client does not send.
                    break;
            }
        } catch (IOException e) {
            // A frame that does not decode is dropped.
        }
    }

    private void login(WebSocket conn, LeProto.Header hdr, LeProto.Login lgn) {
        LeProto.LoginResponse resp = new LeProto.LoginResponse();
        if (hdr.Version != LeProto.PROTOCOL_VERSION) {
            resp.Errno = ERR_VERSION;
            resp.ErrMsg = "unsupported version " + hdr.Version;
        } else if (isEmpty(lgn.Appid) || isEmpty(lgn.Devid) || isEmpty(lgn.User)) {
            resp.Errno = ERR_AUTH_FAIL;
            resp.ErrMsg = "Appid, Devid and User are required";
        } else {
            Session s = new Session(conn, lgn);
            synchronized (this) {
                // A device has one session: a new login of the same device replaces the older one.
                Session old = device(s.appId, s.devId);
                if (old != null) {
                    leave(old.conn);
                }
                leave(conn);
                sessions.put(conn, s);
            }
            knownDevices(s.appId, s.user).add(s.devId);
            resp.Errno = ERR_OK;
            resp.ErrMsg = "";
            resp.HeartBeatInterval = heartBeatInterval;
        }
        send(conn, LeProto.CMD_TYPE.MSG_LOGIN_RESP, hdr.Seq, resp, null);
    }

    private void leave(WebSocket conn) {
        Session s = sessions.remove(conn);
        if (s != null) {
            callRelay.onLeave(s);
            groupRooms.onLeave(s);
        }
    }

    private void in(WebSocket conn, LeProto.Header hdr, LeProto.In rec, byte[] payload) {
        Session s = sessions.get(conn);
        LeProto.InResponse resp = new LeProto.InResponse();
        resp.Errno = s == null ? ERR_AUTH_FAIL : ERR_OK;
        resp.ErrMsg = s == null ? "not logged in" : "";
        send(conn, LeProto.CMD_TYPE.MSG_IN_RESP, hdr.Seq, resp, null);
        if (s == null) {
            return;
        }
        if ((s.appId + "_group").equals(rec.ChildApp)) {
            groupRooms.onIn(s, rec.Rkey, rec.ChildApp, payload);
        } else {
            callRelay.onIn(s, rec.Rkey, rec.ChildApp, payload);
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
