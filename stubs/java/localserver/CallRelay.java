// Part of the local stand-in for the signal server (see SignalServer): the 1:1 child app
// (ChildApp = appId). Loopback only; state in memory.
package localserver;

import com.letv.lesignal.LeProtoSignal;

import org.msgpack.MessagePack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles IN payloads of the 1:1 child app: a LeProtoSignal.Header [Vesion, ID, FromUsrId,
 * CallerUsrId, CalleeUsrId] and the record its ID names. Keeps the bind table (which device a user
 * has bound, per device type) and answers DEV_BIND_REQ and UID_DEV_UNBIND_REQ from it.
 */
public class CallRelay {

    /** One user bound to one device of one type. */
    public static class Binding {
        public final String appId;
        public final String uid;
        public final byte devType;
        public final String devId;
        public final String token;
        /** Epoch seconds of the bind. */
        public final String time;

        Binding(String appId, String uid, byte devType, String devId, String token) {
            this.appId = appId;
            this.uid = uid;
            this.devType = devType;
            this.devId = devId;
            this.token = token;
            this.time = String.valueOf(System.currentTimeMillis() / 1000);
        }
    }

    private final SignalServer server;
    private final MessagePack msgpack = new MessagePack();
    /** Key appId, uid and devType. */
    private final Map<String, Binding> binds = new ConcurrentHashMap<String, Binding>();

    CallRelay(SignalServer server) {
        this.server = server;
    }

    void onIn(SignalServer.Session from, String rkey, String childApp, byte[] payload) {
        ByteArrayInputStream in = new ByteArrayInputStream(payload);
        try {
            LeProtoSignal.Header hdr = msgpack.read(in, LeProtoSignal.Header.class);
            LeProtoSignal.CMD_ID id = LeProtoSignal.CMD_ID.generate(hdr.ID);
            if (id == null) {
                return;
            }
            switch (id) {
                case DEV_BIND_REQ: {
                    LeProtoSignal.UidDevBindReq req = msgpack.read(in, LeProtoSignal.UidDevBindReq.class);
                    LeProtoSignal.UidDevBindResp resp = bind(from.appId, req.Uid, req.DevType, req.DevId,
                            req.Token, req.UpdateFlag);
                    reply(from, childApp, hdr, LeProtoSignal.CMD_ID.DEV_BIND_RESP, resp);
                    break;
                }
                case UID_DEV_UNBIND_REQ: {
                    LeProtoSignal.UidDevUnBindReq req = msgpack.read(in, LeProtoSignal.UidDevUnBindReq.class);
                    LeProtoSignal.UidDevUnBindResp resp = new LeProtoSignal.UidDevUnBindResp();
                    resp.Result = unbind(from.appId, req.Uid, req.DevId, req.Token);
                    reply(from, childApp, hdr, LeProtoSignal.CMD_ID.UID_DEV_UNBIND_RESP, resp);
                    break;
                }
                default:
                    // 1:1 call signals (CALL, ECHO, ECHO_CONFIRM, ... by SessionId) are not relayed yet.
                    break;
            }
        } catch (IOException e) {
            // A payload that does not decode is dropped.
        }
    }

    /** Called when a session logs out or its connection closes. */
    void onLeave(SignalServer.Session s) {
    }

    /** Answers the sender with a Header carrying the request's caller and callee, then the record. */
    private void reply(SignalServer.Session to, String childApp, LeProtoSignal.Header req,
                       LeProtoSignal.CMD_ID id, Object record) {
        LeProtoSignal.Header hdr = new LeProtoSignal.Header();
        hdr.Vesion = 0;
        hdr.ID = id.get();
        hdr.FromUsrId = "";
        hdr.CallerUsrId = req.CallerUsrId;
        hdr.CalleeUsrId = req.CalleeUsrId;
        server.deliver(to, childApp, server.pack(hdr, record));
    }

    private static String key(String appId, String uid, byte devType) {
        return appId + "\n" + uid + "\n" + devType;
    }

    /**
     * Binds uid to devId for devType. A user already bound to another device of that type gets
     * CHECK_RELOGIN, carrying that device, unless update is set, which moves the bind here.
     */
    public LeProtoSignal.UidDevBindResp bind(String appId, String uid, byte devType, String devId,
                                             String token, boolean update) {
        LeProtoSignal.UidDevBindResp resp = new LeProtoSignal.UidDevBindResp();
        resp.Uid = uid;
        resp.DevId = devId;
        resp.DevType = devType;
        resp.Time = String.valueOf(System.currentTimeMillis() / 1000);
        if (SignalServer.isEmpty(uid) || SignalServer.isEmpty(devId)) {
            resp.Result = LeProtoSignal.UidDevBindResult.PARAM_ERROR.get();
            return resp;
        }
        if (SignalServer.isEmpty(token)) {
            resp.Result = LeProtoSignal.UidDevBindResult.TOKEN_INVALID.get();
            return resp;
        }
        synchronized (binds) {
            Binding old = binds.get(key(appId, uid, devType));
            if (old != null && !old.devId.equals(devId) && !update) {
                resp.Result = LeProtoSignal.UidDevBindResult.CHECK_RELOGIN.get();
                resp.DevId = old.devId;
                resp.Time = old.time;
                return resp;
            }
            Binding b = new Binding(appId, uid, devType, devId, token);
            binds.put(key(appId, uid, devType), b);
            resp.Time = b.time;
        }
        resp.Result = LeProtoSignal.UidDevBindResult.CHECK_PASS.get();
        return resp;
    }

    /**
     * Removes the bind of uid to devId. The token must be the one the bind was made with.
     */
    public byte unbind(String appId, String uid, String devId, String token) {
        if (SignalServer.isEmpty(uid) || SignalServer.isEmpty(devId)) {
            return LeProtoSignal.UidDevUnBindResult.UNBIND_PARAM_ERROR.get();
        }
        if (SignalServer.isEmpty(token)) {
            return LeProtoSignal.UidDevUnBindResult.UNBIND_TOKEN_INVALID.get();
        }
        synchronized (binds) {
            for (Map.Entry<String, Binding> e : binds.entrySet()) {
                Binding b = e.getValue();
                if (b.appId.equals(appId) && b.uid.equals(uid) && b.devId.equals(devId)) {
                    if (!b.token.equals(token)) {
                        return LeProtoSignal.UidDevUnBindResult.UNBIND_TOKEN_INVALID.get();
                    }
                    binds.remove(e.getKey());
                    return LeProtoSignal.UidDevUnBindResult.UNBIND_CHECK_PASS.get();
                }
            }
        }
        // No such bind.
        return LeProtoSignal.UidDevUnBindResult.UNBIND_PARAM_ERROR.get();
    }

    /** The binds of one user of an app. */
    public List<Binding> bindings(String appId, String uid) {
        List<Binding> list = new ArrayList<Binding>();
        for (Binding b : binds.values()) {
            if (b.appId.equals(appId) && b.uid.equals(uid)) {
                list.add(b);
            }
        }
        return list;
    }
}
