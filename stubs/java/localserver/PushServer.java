// Local stand-in for the push server that the embedded StvPushService (com.quadatec.stvpush)
// talks to, which cannot be had here, plus the log upload target of S3Uploader. Loopback only;
// all state is in memory. Runs on a plain JVM too (no Android runtime; it uses the project's
// AesUtils, org.json and msgpack):
//   java -cp <classes>:<android-all>:<msgpack jars> localserver.PushServer [port] [appid:appkey:pkg ...]
package localserver;

import com.quadatec.stvpush.util.AesUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.unpacker.Unpacker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TCP push server. Frames are a 10-byte big-endian header (type u8, version u8, seq int32, body
 * length int32) and an AES/CFB body (JSON, or msgpack [service, module, body] for types 100 and
 * 101); the client's heartbeat is one 0x00 byte, answered by a type-0 header. Replies carry the
 * request's seq. The server keeps the apps it knows (appid, appkey, package), the devices that
 * have sent INIT, each device's registrations with their topics, bound user, paused state and
 * time window, and every message sent until it is acked. Messages for a paused registration or
 * outside its time window wait until it is resumed or the window opens (checked on each frame
 * from the device); unacked ones are sent again when the device reconnects.
 */
public class PushServer {

    public static final int VERSION = 1;

    /** an app as registered with the push service's console */
    public static class App {
        public final String appId;
        public final String appKey;
        public final String pkg;

        App(String appId, String appKey, String pkg) {
            this.appId = appId;
            this.appKey = appKey;
            this.pkg = pkg;
        }
    }

    /** an app registered on one device */
    public static class Registration {
        public final String regId;
        public final String appId;
        public final String pkg;
        public final String devId;
        public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());
        public final Set<String> sendIds = Collections.synchronizedSet(new LinkedHashSet<String>());
        public volatile String user;
        public volatile boolean paused;
        /** start hour, start minute, end hour, end minute; null: any time */
        public volatile int[] window;

        Registration(String regId, String appId, String pkg, String devId) {
            this.regId = regId;
            this.appId = appId;
            this.pkg = pkg;
            this.devId = devId;
        }
    }

    /** a message or notice sent to a registration */
    public static class Msg {
        public final long msgId;
        public final String regId;
        /** 1 notice, 2 message */
        public final int type;
        public final String content;
        /** epoch seconds */
        public final long expire;
        public volatile boolean delivered;
        public volatile boolean acked;
        public volatile boolean clicked;
        public final AtomicInteger counts = new AtomicInteger();

        Msg(long msgId, String regId, int type, String content, long expire) {
            this.msgId = msgId;
            this.regId = regId;
            this.type = type;
            this.content = content;
            this.expire = expire;
        }
    }

    /** a FORWARD_IN frame received from a device */
    public static class Forward {
        public final String devId;
        public final String service;
        public final String module;
        public final byte[] body;

        Forward(String devId, String service, String module, byte[] body) {
            this.devId = devId;
            this.service = service;
            this.module = module;
            this.body = body;
        }
    }

    public final Map<String, App> apps = new ConcurrentHashMap<String, App>();
    public final Map<String, Registration> registrations = new ConcurrentHashMap<String, Registration>();
    public final Map<Long, Msg> messages = new ConcurrentHashMap<Long, Msg>();
    public final List<Forward> forwards = Collections.synchronizedList(new ArrayList<Forward>());
    /** CTRL replies by the seq of the command */
    public final Map<Integer, JSONObject> ctrlReplies = new ConcurrentHashMap<Integer, JSONObject>();
    /** uploaded logs by path below /logs/ */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
    /** frames received, by type (0: heartbeat) */
    public final Map<Integer, AtomicInteger> received = new ConcurrentHashMap<Integer, AtomicInteger>();
    /** request types read and left unanswered, to play a lost reply */
    public final Set<Integer> ignored = Collections.synchronizedSet(new LinkedHashSet<Integer>());

    /** heartbeat and reconnect limits handed out in the INIT reply, in seconds */
    public volatile int heartbeatSeconds = 240;
    public volatile int reconnectSeconds = 60;

    private final Map<String, Conn> devices = new ConcurrentHashMap<String, Conn>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final AtomicInteger seq = new AtomicInteger();
    private final AtomicLong msgIds = new AtomicLong(System.currentTimeMillis() / 1000 % 1000000 * 1000);
    private final AesUtils aes = AesUtils.getInstance();
    private final int port;
    private ServerSocket serverSocket;
    private HttpServer http;
    private volatile boolean verbose;
    /** prints each device as it sends INIT, each forward-in frame and each log upload (the console) */
    public volatile boolean printEvents;

    public PushServer(int port) {
        this.port = port;
    }

    public void addApp(String appId, String appKey, String pkg) {
        apps.put(appId, new App(appId, appKey, pkg));
    }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(port, 50, lo);
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/logs/", exchange -> {
            int code = 405;
            if ("PUT".equals(exchange.getRequestMethod()) || "POST".equals(exchange.getRequestMethod())) {
                String path = exchange.getRequestURI().getPath().substring("/logs/".length());
                uploads.put(path, readAll(exchange.getRequestBody()));
                event("log upload " + path + " (" + uploads.get(path).length + " bytes)");
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        http.start();
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    Conn c = new Conn(s);
                    conns.add(c);
                    new Thread(c, "push-conn").start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "push-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() {
        try {
            if (null != serverSocket) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closing
        }
        closeConnections();
        if (null != http) {
            http.stop(0);
            http = null;
        }
    }

    /** drops every connection, as a network cut would */
    public void closeConnections() {
        for (Conn c : conns) {
            c.close();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** base address for S3Uploader (system property stvpush.upload.url) */
    public String getUploadUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/logs";
    }

    public boolean isConnected(String devId) {
        return devices.containsKey(devId);
    }

    public Registration findRegistration(String devId, String appId) {
        for (Registration r : registrations.values()) {
            if (r.devId.equals(devId) && r.appId.equals(appId)) {
                return r;
            }
        }
        return null;
    }

    // ---- sending side ----

    /** a pass-through message (type 2), kept for one day */
    public long sendMessage(String regId, String content) {
        return send(regId, 2, content, System.currentTimeMillis() / 1000 + 24 * 3600);
    }

    /** a notice (type 1): JSON with title, desc, action, intent_uri, web_uri, scheme_uri... */
    public long sendNotice(String regId, String notice) {
        return send(regId, 1, notice, System.currentTimeMillis() / 1000 + 24 * 3600);
    }

    /** @return the message id, or -1 when there is no such registration */
    public long send(String regId, int type, String content, long expireSeconds) {
        if (!registrations.containsKey(regId)) {
            return -1;
        }
        Msg m = new Msg(msgIds.incrementAndGet(), regId, type, content, expireSeconds);
        messages.put(m.msgId, m);
        flush(registrations.get(regId).devId);
        return m.msgId;
    }

    public List<Long> sendToTopic(String appId, String topic, int type, String content) {
        List<Long> ids = new ArrayList<Long>();
        for (Registration r : registrations.values()) {
            if (r.appId.equals(appId) && r.topics.contains(topic)) {
                ids.add(send(r.regId, type, content, System.currentTimeMillis() / 1000 + 24 * 3600));
            }
        }
        return ids;
    }

    public List<Long> sendToUser(String appId, String user, int type, String content) {
        List<Long> ids = new ArrayList<Long>();
        for (Registration r : registrations.values()) {
            if (r.appId.equals(appId) && user.equals(r.user)) {
                ids.add(send(r.regId, type, content, System.currentTimeMillis() / 1000 + 24 * 3600));
            }
        }
        return ids;
    }

    /**
     * A control command for a service on the device: the push service's own package runs
     * upload_log, rm_msg and rm_notice; other names go to the CtrlCallBack registered for them.
     * @return the seq to wait on with awaitCtrlReply, or -1 when the device is not connected
     */
    public int sendCtrl(String devId, String service, String cmd) {
        Conn c = devices.get(devId);
        if (null == c) {
            return -1;
        }
        int s = seq.incrementAndGet();
        c.send(20, s, json("service", service, "cmd", cmd));
        return s;
    }

    /** the {result, status} reply to a control command, or null after timeoutMs */
    public JSONObject awaitCtrlReply(int ctrlSeq, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (ctrlReplies) {
            while (!ctrlReplies.containsKey(ctrlSeq) && System.currentTimeMillis() < end) {
                ctrlReplies.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return ctrlReplies.get(ctrlSeq);
    }

    public boolean sendForward(String devId, String service, String module, byte[] body) {
        Conn c = devices.get(devId);
        if (null == c) {
            return false;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Packer p = new MessagePack().createPacker(out);
            p.writeArrayBegin(3);
            p.write(service);
            p.write(module);
            p.write(body);
            p.writeArrayEnd();
            c.send(101, seq.incrementAndGet(), out.toByteArray());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean ping(String devId) {
        Conn c = devices.get(devId);
        if (null == c) {
            return false;
        }
        c.send(7, seq.incrementAndGet(), (byte[]) null);
        return true;
    }

    /** sends what is due to the device: not yet delivered, not expired, not paused, in window */
    private void flush(String devId) {
        Conn c = devices.get(devId);
        if (null == c) {
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        List<Msg> due = new ArrayList<Msg>(messages.values());
        due.sort((a, b) -> Long.compare(a.msgId, b.msgId));
        for (Msg m : due) {
            Registration r = registrations.get(m.regId);
            if (null == r || !devId.equals(r.devId) || m.delivered || m.acked || m.expire < now
                    || r.paused || !inWindow(r)) {
                continue;
            }
            m.delivered = true;
            c.send(10, seq.incrementAndGet(), json("msgid", m.msgId, "appid", r.appId, "pkg", r.pkg,
                    "type", m.type, "content", m.content, "expire", m.expire));
        }
    }

    private static boolean inWindow(Registration r) {
        int[] w = r.window;
        if (null == w) {
            return true;
        }
        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int start = w[0] * 60 + w[1];
        int end = w[2] * 60 + w[3];
        return start <= end ? now >= start && now <= end : now >= start || now <= end;
    }

    // ---- receiving side ----

    private class Conn implements Runnable {
        final Socket socket;
        volatile String devId;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[9];
                while (true) {
                    int type = in.read();
                    if (type < 0) {
                        break;
                    }
                    byte[] body = null;
                    int reqSeq = 0;
                    if (type != 0) {
                        // type 0 is the heartbeat byte; everything else is a full frame
                        in.readFully(head);
                        ByteBuffer bb = ByteBuffer.wrap(head);
                        bb.get();
                        reqSeq = bb.getInt();
                        body = new byte[bb.getInt()];
                        in.readFully(body);
                    }
                    count(type);
                    if (ignored.contains(type)) {
                        continue;
                    }
                    try {
                        handle(type, reqSeq, body);
                    } catch (Exception e) {
                        log("bad frame type " + type + ": " + e);
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                if (null != devId) {
                    devices.remove(devId, this);
                }
                conns.remove(this);
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing
            }
        }

        void send(int type, int s, JSONObject json) {
            send(type, s, json.toString().getBytes());
        }

        synchronized void send(int type, int s, byte[] plain) {
            byte[] body = null == plain ? new byte[0] : aes.encrypt(plain);
            ByteBuffer bb = ByteBuffer.allocate(10 + body.length);
            bb.put((byte) type).put((byte) VERSION).putInt(s).putInt(body.length).put(body);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bb.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void reply(int type, int s, JSONObject json) {
            log(devId + " <- " + type + " " + json);
            send(type, s, json);
        }

        JSONObject error(int result, String info) {
            return json("result", result, "errinfo", info);
        }

        /** the registration named by regid (or by appid when regid is absent) on this device */
        Registration own(JSONObject req) {
            Registration r = registrations.get(req.optString("regid"));
            if (null == r) {
                r = findRegistration(devId, req.optString("appid"));
            }
            return null != r && r.devId.equals(devId) ? r : null;
        }

        void handle(int type, int s, byte[] body) throws Exception {
            if (type == 0) {
                send(0, 0, (byte[]) null);
                if (null != devId) {
                    flush(devId);
                }
                return;
            }
            if (type == 8) {
                return;
            }
            if (type == 100) {
                Unpacker u = new MessagePack().createUnpacker(new ByteArrayInputStream(aes.decrypt2Array(body)));
                u.readArrayBegin();
                String service = u.trySkipNil() ? null : u.readString();
                String module = u.trySkipNil() ? null : u.readString();
                byte[] data = u.trySkipNil() ? null : u.readByteArray();
                forwards.add(new Forward(devId, service, module, data));
                event("forward in from " + devId + ": " + service + "/" + module + " "
                        + (null == data ? "" : new String(data, StandardCharsets.UTF_8)));
                return;
            }
            JSONObject req = new JSONObject(aes.decrypt(body));
            log(devId + " -> " + type + " " + req);
            if (type == 1) {
                String dev = req.optString("devid");
                if (dev.isEmpty()) {
                    reply(2, s, error(4, "no devid"));
                    return;
                }
                devId = dev;
                devices.put(dev, this);
                event("device " + dev + " connected (INIT)");
                reply(2, s, json("result", 0, "hb", heartbeatSeconds, "reconn", reconnectSeconds));
                // what was sent over an earlier connection and not acked goes again
                for (Msg m : messages.values()) {
                    Registration r = registrations.get(m.regId);
                    if (null != r && dev.equals(r.devId) && !m.acked) {
                        m.delivered = false;
                    }
                }
                flush(dev);
                return;
            }
            if (null == devId) {
                log("frame before INIT dropped");
                return;
            }
            switch (type) {
            case 3: {
                App app = apps.get(req.optString("appid"));
                if (null == app) {
                    reply(4, s, error(1, "unknown appid"));
                } else if (!app.appKey.equals(req.optString("appkey"))) {
                    reply(4, s, error(2, "appkey mismatch"));
                } else {
                    Registration r = register(app);
                    if (req.has("token")) {
                        r.user = req.optString("token");
                    }
                    reply(4, s, json("result", 0, "appid", app.appId, "regid", r.regId, "pkg", app.pkg));
                }
                break;
            }
            case 23: {
                App app = null;
                for (App a : apps.values()) {
                    if (a.pkg.equals(req.optString("pkg"))) {
                        app = a;
                    }
                }
                if (null == app) {
                    reply(24, s, error(1, "unknown package"));
                    break;
                }
                Registration r = register(app);
                JSONArray ids = req.optJSONArray("sendids");
                for (int i = 0; null != ids && i < ids.length(); i++) {
                    r.sendIds.add(ids.optString(i));
                }
                reply(24, s, json("result", 0, "appid", app.appId, "regid", r.regId, "pkg", app.pkg));
                break;
            }
            case 5: {
                Registration r = own(req);
                if (null == r) {
                    reply(6, s, error(3, "not registered"));
                } else {
                    registrations.remove(r.regId);
                    reply(6, s, json("result", 0, "appid", r.appId));
                }
                break;
            }
            case 25: {
                Registration r = own(req);
                if (null == r) {
                    reply(26, s, error(3, "not registered"));
                    break;
                }
                String sendId = req.optString("sendid");
                if ("[all]".equals(sendId)) {
                    r.sendIds.clear();
                } else {
                    r.sendIds.remove(sendId);
                }
                if (r.sendIds.isEmpty()) {
                    registrations.remove(r.regId);
                }
                reply(26, s, json("result", 0, "appid", r.appId, "sendercnt", r.sendIds.size()));
                break;
            }
            case 11: {
                Msg m = messages.get(req.optLong("msgid"));
                if (null != m) {
                    m.acked = true;
                }
                break;
            }
            case 27: {
                Msg m = messages.get(req.optLong("msgid"));
                if (null != m) {
                    if (req.optInt("click") == 1) {
                        m.clicked = true;
                    }
                    if (req.optInt("process") == 1) {
                        m.counts.incrementAndGet();
                    }
                }
                break;
            }
            case 12:
            case 14:
            case 16:
            case 29:
            case 31:
            case 33:
            case 35:
            case 37:
                handleAppRequest(type, s, req);
                break;
            case 21:
                synchronized (ctrlReplies) {
                    ctrlReplies.put(s, req);
                    ctrlReplies.notifyAll();
                }
                break;
            case 50: {
                JSONArray list = new JSONArray();
                for (Registration r : registrations.values()) {
                    if (r.devId.equals(devId)) {
                        App app = apps.get(r.appId);
                        list.put(json("appid", r.appId, "appkey", null == app ? "" : app.appKey, "regid", r.regId,
                                "pkg", r.pkg, "pushstate", r.paused ? 1 : 0));
                    }
                }
                reply(51, s, json("result", 0, "apps", list));
                break;
            }
            default:
                log("unknown type " + type);
                break;
            }
            flush(devId);
        }

        /** requests about one registration; the reply type is the request's plus one */
        void handleAppRequest(int type, int s, JSONObject req) {
            Registration r = own(req);
            if (null == r) {
                reply(type + 1, s, error(3, "not registered"));
                return;
            }
            JSONObject ok = json("result", 0, "appid", r.appId);
            String topic = req.optString("topic");
            switch (type) {
            case 12:
            case 14:
                if (topic.isEmpty()) {
                    reply(type + 1, s, error(4, "no topic"));
                    return;
                }
                if (type == 12) {
                    r.topics.add(topic);
                } else {
                    r.topics.remove(topic);
                }
                break;
            case 16:
                synchronized (r.topics) {
                    ok = json("result", 0, "appid", r.appId, "topics", new JSONArray(r.topics));
                }
                break;
            case 29:
                int[] w = { req.optInt("starthour"), req.optInt("startmin"), req.optInt("endhour"),
                        req.optInt("endmin") };
                if (w[0] < 0 || w[0] > 23 || w[2] < 0 || w[2] > 23 || w[1] < 0 || w[1] > 59 || w[3] < 0
                        || w[3] > 59) {
                    reply(30, s, error(4, "bad time"));
                    return;
                }
                r.window = w;
                break;
            case 31:
                if (req.optString("token").isEmpty()) {
                    reply(32, s, error(4, "no token"));
                    return;
                }
                r.user = req.optString("token");
                break;
            case 33:
                r.user = null;
                break;
            case 35:
                r.paused = true;
                break;
            case 37:
                r.paused = false;
                break;
            default:
                break;
            }
            reply(type + 1, s, ok);
        }

        Registration register(App app) {
            Registration r = findRegistration(devId, app.appId);
            if (null == r) {
                r = new Registration(UUID.randomUUID().toString().replace("-", ""), app.appId, app.pkg, devId);
                registrations.put(r.regId, r);
            }
            return r;
        }
    }

    private static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    public int received(int type) {
        AtomicInteger n = received.get(type);
        return null == n ? 0 : n.get();
    }

    private void count(int type) {
        received.computeIfAbsent(type, k -> new AtomicInteger()).incrementAndGet();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void log(String line) {
        if (verbose) {
            System.out.println("[push] " + line);
        }
    }

    /** a line for the console when printEvents, else for the verbose log */
    private void event(String line) {
        if (printEvents) {
            System.out.println(line);
        } else {
            log(line);
        }
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 20000);
        for (int i = 1; i < args.length; i++) {
            String[] a = args[i].split(":", 3);
            server.addApp(a[0], a[1], a[2]);
        }
        server.verbose = true;
        server.start();
        System.out.println("push server on 127.0.0.1:" + server.getPort() + ", log uploads to "
                + server.getUploadUrl());
        Thread.currentThread().join();
    }
}
