// Part of the local stand-in for the signal server (see SignalServer): the 1:1 child app
// (ChildApp = appId). Loopback only; state in memory.
package localserver;

import com.letv.lesignal.LeProtoSignal;

import org.msgpack.MessagePack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles IN payloads of the 1:1 child app: a LeProtoSignal.Header [Vesion, ID, FromUsrId,
 * CallerUsrId, CalleeUsrId] and the record its ID names. Keeps the bind table (which device a user
 * has bound, per device type) and answers DEV_BIND_REQ and UID_DEV_UNBIND_REQ from it. Relays the
 * 1:1 calls: CALL rings the callee's devices (CalleeDevices when given, never the caller's own),
 * else wakes the callee's devices that are registered with the push server (SignalServer.setPushServer)
 * by a push message "VIDEOCALL&" + Base64(msgpack Call), the call waiting by SessionId until the
 * woken device logs in and echoes, or is answered with CALLEE_RSP_NO_CALLABLE_DEVICE when it can do
 * neither; ECHO goes to the caller
 * and is confirmed to the callee with ECHO_CONFIRM; the first CALL_RESPONSE picks the callee
 * device (the others get STOP TYPE_CANCEL); everything else of the session is relayed as sent,
 * in order, to the other side. A call is recorded (Records) when it ends.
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

    /** One 1:1 call as the server sees it; devices are kept by id, so a reconnect keeps the call. */
    public static class CallSession {
        public final String appId;
        public final String sessionId;
        public final String caller;
        public final String callerDevId;
        public final String callee;
        /** The callee devices that were rung. */
        public final List<String> rung = new CopyOnWriteArrayList<String>();
        /** The callee device whose CALL_RESPONSE came first; null until then. */
        public volatile String answeredDevId;
        public volatile boolean accepted;
        public final long startTime = System.currentTimeMillis();
        /** 0 while the call runs. */
        public volatile long endTime;

        CallSession(String appId, String sessionId, String caller, String callerDevId, String callee) {
            this.appId = appId;
            this.sessionId = sessionId;
            this.caller = caller;
            this.callerDevId = callerDevId;
            this.callee = callee;
        }
    }

    private final SignalServer server;
    private final MessagePack msgpack = new MessagePack();
    /** 1:1 calls by SessionId. */
    public final Map<String, CallSession> calls = new ConcurrentHashMap<String, CallSession>();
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
                case CALL:
                    call(from, childApp, hdr, msgpack.read(in, LeProtoSignal.Call.class), payload);
                    break;
                case ECHO: {
                    LeProtoSignal.Echo echo = msgpack.read(in, LeProtoSignal.Echo.class);
                    CallSession c = calls.get(echo.SessionId);
                    if (c == null) {
                        break;
                    }
                    toDevice(c, c.callerDevId, childApp, payload);
                    LeProtoSignal.EchoConfirm ec = new LeProtoSignal.EchoConfirm();
                    ec.SessionId = echo.SessionId;
                    ec.FromDevice = from.devId;
                    reply(from, childApp, hdr, LeProtoSignal.CMD_ID.ECHO_CONFIRM, ec);
                    break;
                }
                case CALL_RESPONSE: {
                    LeProtoSignal.CallResponse res = msgpack.read(in, LeProtoSignal.CallResponse.class);
                    CallSession c = calls.get(res.SessionId);
                    if (c == null || c.answeredDevId != null) {
                        break;
                    }
                    c.answeredDevId = from.devId;
                    c.accepted = res.Error == LeProtoSignal.CallResponseError.CALL_RSP_OK.get()
                            && res.Response == LeProtoSignal.CallResponseType.CALLEE_ACCEPT.get();
                    toDevice(c, c.callerDevId, childApp, payload);
                    for (String dev : c.rung) {
                        if (!dev.equals(from.devId)) {
                            toDevice(c, dev, childApp, stop(hdr, c.sessionId, LeProtoSignal.CallStopType.TYPE_CANCEL));
                        }
                    }
                    if (!c.accepted) {
                        end(c);
                    }
                    break;
                }
                case STOP: {
                    CallSession c = calls.get(msgpack.read(in, LeProtoSignal.Stop.class).SessionId);
                    if (c != null) {
                        relay(c, from, childApp, payload);
                        end(c);
                    }
                    break;
                }
                case CANDIDATE:
                case VIDEO_AUDIO_SIGNAL:
                case VIDEO_RESOLUTION:
                case VIDEO_RESOLUTION_RES:
                case ENDPOINT_CUSTOM: {
                    // Each of these records starts with its SessionId.
                    CallSession c = calls.get(msgpack.read(in).asArrayValue().get(0).asRawValue().getString());
                    if (c != null) {
                        relay(c, from, childApp, payload);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (IOException e) {
            // A payload that does not decode is dropped.
        }
    }

    /** Called when a session logs out or its connection closes. */
    void onLeave(SignalServer.Session s) {
    }

    /** Rings the callee's devices, wakes them by push, or answers the caller that none can be called. */
    private void call(SignalServer.Session from, String childApp, LeProtoSignal.Header hdr,
                      LeProtoSignal.Call call, byte[] payload) {
        CallSession c = new CallSession(from.appId, call.SessionId, from.user, from.devId, call.Callee);
        calls.put(call.SessionId, c);
        List<String> devices = call.CalleeDevices == null || call.CalleeDevices.length == 0 ? null
                : Arrays.asList(call.CalleeDevices);
        for (SignalServer.Session s : server.sessionsOf(from.appId, call.Callee)) {
            if (!s.devId.equals(from.devId) && (devices == null || devices.contains(s.devId))
                    && server.deliver(s, childApp, payload)) {
                c.rung.add(s.devId);
            }
        }
        if (c.rung.isEmpty()) {
            c.rung.addAll(server.wake(from.appId, call.Callee, "VIDEOCALL", call,
                    dev -> !dev.equals(from.devId) && (devices == null || devices.contains(dev))));
        }
        if (c.rung.isEmpty()) {
            LeProtoSignal.CallResponse res = new LeProtoSignal.CallResponse();
            res.SessionId = call.SessionId;
            res.Error = LeProtoSignal.CallResponseError.CALLEE_RSP_NO_CALLABLE_DEVICE.get();
            res.Response = LeProtoSignal.CallResponseType.CALLEE_DENY.get();
            res.SdpAnswer = "";
            res.Callee = call.Callee;
            res.CalleeDevId = "";
            res.Tag = "";
            res.CallerVersion = call.CallerVersion;
            res.CalleeVersion = "";
            reply(from, childApp, hdr, LeProtoSignal.CMD_ID.CALL_RESPONSE, res);
            end(c);
        }
    }

    /** Hands a payload of the call to the other side: the caller, or the callee's device(s). */
    private void relay(CallSession c, SignalServer.Session from, String childApp, byte[] payload) {
        if (!from.devId.equals(c.callerDevId)) {
            toDevice(c, c.callerDevId, childApp, payload);
        } else if (c.answeredDevId != null) {
            toDevice(c, c.answeredDevId, childApp, payload);
        } else {
            for (String dev : c.rung) {
                toDevice(c, dev, childApp, payload);
            }
        }
    }

    private void toDevice(CallSession c, String devId, String childApp, byte[] payload) {
        SignalServer.Session s = server.device(c.appId, devId);
        if (s != null) {
            server.deliver(s, childApp, payload);
        }
    }

    private byte[] stop(LeProtoSignal.Header req, String sessionId, LeProtoSignal.CallStopType type) {
        LeProtoSignal.Header hdr = new LeProtoSignal.Header();
        hdr.ID = LeProtoSignal.CMD_ID.STOP.get();
        hdr.FromUsrId = "";
        hdr.CallerUsrId = req.CallerUsrId;
        hdr.CalleeUsrId = req.CalleeUsrId;
        LeProtoSignal.Stop stop = new LeProtoSignal.Stop();
        stop.SessionId = sessionId;
        stop.Reason = type.get();
        return server.pack(hdr, stop);
    }

    /** Ends the call once and records it. */
    private void end(CallSession c) {
        synchronized (c) {
            if (c.endTime != 0) {
                return;
            }
            c.endTime = System.currentTimeMillis();
        }
        String calleeDev = c.answeredDevId != null ? c.answeredDevId : (c.rung.isEmpty() ? "" : c.rung.get(0));
        server.records.recordCall(c.appId, c.caller, c.callerDevId, c.callee, calleeDev, c.startTime, c.endTime,
                c.accepted);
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
