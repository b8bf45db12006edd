// Part of the local stand-in for the chat server's HTTP API (see HttpApi): the query endpoints
// that com.quadatec.videochatsdk.api.CallUrl calls besides getcomet and ice. Loopback only;
// answers come from the signal server's state and what these calls stored.
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.letv.lesignal.LeProtoSignal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * p2u, userdata, getsessrecord, grouprecord, blacklist, bind, unbind, kv/KEY, feature, and the push
 * service's address lookup api/v1/server. A phone number is a user id: a user is known while it has
 * logged-in devices or device binds in the app, and its devices are those (Status 1 while logged
 * in). A device's DevType, DeviceModel, DeviceName, SdkVersion, AppVersion and SupportFeature (and
 * the user's UserName and Picture) are read from its device info when that is a JSON object: the
 * last userdata posted for it, else the UserData of its login. Times are epoch seconds.
 */
public class ApiEndpoints {

    /** Errno of a p2u entry (UserDeviceInfo.RESP_OK, NOT_LETV_ACCOUNT). */
    private static final int P2U_OK = 0;
    /**
     * Given to a phone that has neither a logged-in device nor a bind.
     */
    private static final int P2U_NO_ACCOUNT = 2;
    /** UserDeviceInfo.DevType values. */
    private static final int DEV_TV = 1;
    /**
     * The DevType used when the device info has none and the bind type is not TV. This includes
     * logged-in devices without a bind, which get bindType -1.
     */
    private static final int DEV_PHONE = 2;
    /** Keeps "Blacklist": null, which the client reads as no entries. */
    private static final Gson NULLS = new GsonBuilder().serializeNulls().create();
    private static final Gson GSON = HttpApi.GSON;

    /** Values served by GET kv/KEY; from -Dlocalserver.kv ("key=value,..."), and tests may put more. */
    public final Map<String, String> kv = new ConcurrentHashMap<String, String>();
    /** Features listed by GET feature; from -Dlocalserver.features ("a,b"), default groupcall. */
    public final List<String> features = new CopyOnWriteArrayList<String>();
    /** The push server that GET api/v1/server names; set once it listens (LocalServers.main). */
    public volatile PushServer push;
    /** Device info posted to userdata, by device id. */
    public final Map<String, String> deviceInfo = new ConcurrentHashMap<String, String>();
    /** Blacklists by appId and uid: black uid -> time added, in the order added. */
    private final Map<String, Map<String, String>> blacklists = new ConcurrentHashMap<String, Map<String, String>>();

    private final SignalServer signal;

    /**
     * signal is read from http before any route is added, so every handler below finds it set.
     * Each route's return value is the answer body.
     */
    ApiEndpoints(HttpApi http) {
        signal = http.signal();
        // The text is split at the first '='. For example, "a=1,b=x=y" stores a->"1" and b->"x=y".
        // Entries with no '=' or with an empty key (eq == 0) are skipped, so an unset property
        // adds nothing.
        for (String entry : System.getProperty("localserver.kv", "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                kv.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        // With the default this gives ["groupcall"]. A property set to an empty value gives a list
        // with one empty string, because split returns [""].
        features.addAll(Arrays.asList(System.getProperty("localserver.features", "groupcall").split(",")));
        http.add("POST", "/p2u", (ex, body) -> p2u(json(body)));
        http.add("POST", "/userdata", (ex, body) -> userdata(body));
        http.add("POST", "/getsessrecord", (ex, body) -> sessRecord(json(body)));
        http.add("POST", "/grouprecord", (ex, body) -> groupRecord(json(body)));
        http.add("POST", "/blacklist", (ex, body) -> blacklist(json(body)));
        http.add("POST", "/bind", (ex, body) -> bind(json(body), true));
        http.add("POST", "/unbind", (ex, body) -> bind(json(body), false));
        // The key is the rest of the path after "/kv/", so GET /kv/foo answers kv.get("foo"). A
        // key that is not in the map gives a null answer.
        http.add("GET", "/kv/", (ex, body) -> kv.get(ex.getRequestURI().getPath().substring("/kv/".length())));
        http.add("GET", "/feature", (ex, body) -> GSON.toJson(HttpApi.map("Features", features)));
        http.add("GET", "/api/v1/server", (ex, body) -> pushServers());
    }

    /** The push service's address lookup (RequestIpTask): {"errno":0,"data":{"servers":["host:port"]}}. */
    private String pushServers() {
        // The volatile field is read once, so the null check and getPort use the same server.
        PushServer p = push;
        if (p == null) {
            // push stays null until LocalServers.main sets it, so a lookup before then gets a null
            // answer.
            return null;
        }
        Map<String, Object> answer = HttpApi.map("errno", 0);
        answer.put("data", HttpApi.map("servers", Arrays.asList("127.0.0.1:" + p.getPort())));
        return GSON.toJson(answer);
    }

    private static JsonObject json(String body) {
        // Gson returns null for an empty body. str() then reads every member as absent.
        return GSON.fromJson(body, JsonObject.class);
    }

    /** A string member, "" when absent or null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // getAsString also reads a number, so {"UsrId":123} reads as "123".
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long seconds(String time) {
        try {
            // The text is trimmed first, so " 1700 " gives 1700. Empty or non-numeric text gives
            // 0, and the since filter then lets every record through.
            return Long.parseLong(time.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String secs(long millis) {
        // Integer division drops the milliseconds: 1699999999999 ms gives "1699999999".
        return String.valueOf(millis / 1000);
    }

    // ---------------- users and devices ----------------

    /** The device info of a device as a JSON object (empty when none or not an object). */
    private JsonObject info(String appId, String devId) {
        // The lookup is by device id only, with no appId. The last posted userdata wins over the
        // UserData the device logged in with.
        String data = deviceInfo.get(devId);
        SignalServer.Session s = signal.device(appId, devId);
        if (data == null && s != null) {
            data = s.userData;
        }
        try {
            // Malformed JSON throws a RuntimeException from parseString. A JSON array or a
            // primitive falls through to the empty object as well.
            JsonElement e = data == null ? null : JsonParser.parseString(data);
            if (e != null && e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // Device info that is no JSON describes nothing.
        }
        return new JsonObject();
    }

    /** A p2u DeviceInfo / BindInfo entry; bindType is the device's bind type, or -1. */
    private Map<String, Object> device(String appId, String devId, int bindType) {
        JsonObject info = info(appId, devId);
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("Devid", devId);
        // An explicit DevType in the info wins. Otherwise a TV bind gives 1, and anything else,
        // including -1, gives 2.
        d.put("DevType", info.has("DevType") ? info.get("DevType").getAsInt()
                : bindType == LeProtoSignal.UidDevBindType.TV.get() ? DEV_TV : DEV_PHONE);
        d.put("DeviceModel", str(info, "DeviceModel"));
        d.put("DeviceName", str(info, "DeviceName"));
        // Status reflects whether the device is logged in now, not whether it is bound.
        d.put("Status", signal.device(appId, devId) != null ? 1 : 0);
        d.put("SdkVersion", str(info, "SdkVersion"));
        d.put("AppVersion", str(info, "AppVersion"));
        // Every other string member is always present (as "" when missing), but SupportFeature is
        // added only when the info has it.
        if (info.has("SupportFeature")) {
            d.put("SupportFeature", str(info, "SupportFeature"));
        }
        return d;
    }

    private String p2u(JsonObject req) {
        String appId = str(req, "AppId");
        List<Object> users = new ArrayList<Object>();
        for (JsonElement p : req.getAsJsonArray("Phones")) {
            String user = p.getAsString();
            List<CallRelay.Binding> binds = signal.callRelay.bindings(appId, user);
            Map<String, Map<String, Object>> devices = new LinkedHashMap<String, Map<String, Object>>();
            // Sessions are entered first and binds second. A device that is both logged in and
            // bound keeps its session's place in the LinkedHashMap, but its value is replaced by
            // the bind's entry, which carries the bind type.
            for (SignalServer.Session s : signal.sessionsOf(appId, user)) {
                devices.put(s.devId, device(appId, s.devId, -1));
            }
            for (CallRelay.Binding b : binds) {
                devices.put(b.devId, device(appId, b.devId, b.devType));
            }
            Map<String, Object> u = new LinkedHashMap<String, Object>();
            // Errno is 2 for a phone with no devices at all.
            u.put("Errno", devices.isEmpty() ? P2U_NO_ACCOUNT : P2U_OK);
            u.put("Phone", user);
            // A known user's name defaults to the phone number itself, and an unknown user's to
            // "". The first device in map order whose info has UserName supplies both the name and
            // the Picture.
            String name = devices.isEmpty() ? "" : user;
            String picture = "";
            for (String devId : devices.keySet()) {
                JsonObject info = info(appId, devId);
                if (info.has("UserName")) {
                    name = str(info, "UserName");
                    picture = str(info, "Picture");
                    break;
                }
            }
            u.put("UserName", name);
            u.put("Picture", picture);
            // An unknown user's entry has no BindInfo or DeviceInfo members at all.
            if (!devices.isEmpty()) {
                if (!binds.isEmpty()) {
                    // BindInfo is the entry of the first binding. It is the same object that also
                    // appears in DeviceInfo.
                    u.put("BindInfo", devices.get(binds.get(0).devId));
                }
                u.put("DeviceInfo", new ArrayList<Object>(devices.values()));
            }
            users.add(u);
        }
        return GSON.toJson(HttpApi.map("UserDeviceInfo", users));
    }

    /** Form devid=..&userdata=..; stores the device info. */
    private String userdata(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        // Only values are URL-decoded, so '+' becomes a space. Keys are used as sent. A repeated
        // key keeps its last value, and pairs without '=' are dropped.
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String devId = form.get("devid");
        // A form without devid or without userdata gets a null answer and stores nothing.
        if (SignalServer.isEmpty(devId) || form.get("userdata") == null) {
            return null;
        }
        // The info replaces any earlier one for this device id. From then on it shapes every p2u,
        // getsessrecord and grouprecord answer that names the device.
        deviceInfo.put(devId, form.get("userdata"));
        return GSON.toJson(result(0, ""));
    }

    // ---------------- history ----------------

    /**
     * Calls of the app since searchStartTime where callerKey is the caller or calleeKey the callee
     * (an empty key matches nothing); sessState "1" accepted only, "2" unanswered only.
     */
    private String sessRecord(JsonObject req) {
        String appId = str(req, "appId");
        String caller = str(req, "callerKey");
        String callee = str(req, "calleeKey");
        String state = str(req, "sessState");
        long since = seconds(str(req, "searchStartTime"));
        List<Object> list = new ArrayList<Object>();
        for (Records.Call c : signal.records.calls()) {
            // Both keys are checked, and an empty key never matches. A request with both keys
            // empty therefore lists nothing.
            boolean mine = (!caller.isEmpty() && caller.equals(c.caller))
                    || (!callee.isEmpty() && callee.equals(c.callee));
            // startTime is in milliseconds and since is in seconds, hence the division. Only "1"
            // and "2" filter by sessState; any other value, such as "" or "0", keeps both accepted
            // and unanswered calls.
            if (!mine || !appId.equals(c.appId) || c.startTime / 1000 < since
                    || ("1".equals(state) && !c.accepted) || ("2".equals(state) && c.accepted)) {
                continue;
            }
            Map<String, Object> r = new LinkedHashMap<String, Object>();
            r.put("callerKey", c.caller);
            r.put("calleeKey", c.callee);
            r.put("callerDevId", c.callerDevId);
            r.put("calleeDevId", c.calleeDevId);
            r.put("callStartTimeKey", secs(c.startTime));
            r.put("callEndTimeKey", secs(c.endTime));
            // The model names are read from the devices' current info, not from what they were
            // when the call took place.
            r.put("callerModelName", str(info(c.appId, c.callerDevId), "DeviceModel"));
            r.put("calleeModelName", str(info(c.appId, c.calleeDevId), "DeviceModel"));
            // The request carries sessState as text, but the answer writes it as the number 1 or
            // 2.
            r.put("sessState", c.accepted ? 1 : 2);
            list.add(r);
        }
        return GSON.toJson(HttpApi.map("sessionInfoSliceKey", list));
    }

    /** Room records of userId since searchStartTime; callMethod 0 out, 1 in; callState 0 accepted, 1 not. */
    private String groupRecord(JsonObject req) {
        String user = str(req, "userId");
        String method = str(req, "callMethod");
        String state = str(req, "callState");
        long since = seconds(str(req, "searchStartTime"));
        List<Object> list = new ArrayList<Object>();
        for (Records.Room r : signal.records.rooms()) {
            // "2" acts as a wildcard for both callMethod and callState, and a value outside 0, 1
            // and 2 matches nothing. For example, callMethod "0" with callState "2" lists every
            // outgoing room, accepted or not. There is no appId filter here.
            String m = r.outgoing ? "0" : "1";
            String st = r.accepted ? "0" : "1";
            if (!user.equals(r.userId) || r.startTime / 1000 < since
                    || (!"2".equals(method) && !m.equals(method)) || (!"2".equals(state) && !st.equals(state))) {
                continue;
            }
            Map<String, Object> g = new LinkedHashMap<String, Object>();
            g.put("RoomId", r.roomId);
            g.put("RoomName", r.roomName);
            g.put("UserId", r.userId);
            g.put("UserIds", r.userIds);
            g.put("CallStartTime", secs(r.startTime));
            g.put("CallEndTime", secs(r.endTime));
            g.put("CallState", st);
            g.put("CallMethod", m);
            list.add(g);
        }
        return GSON.toJson(HttpApi.map("groupcallInfoSliceKey", list));
    }

    // ---------------- blacklist ----------------

    /**
     * OpType 0 lists Uid's blacklist, 1 adds BlackUids, 2 removes them, 3 lists those of BlackUids
     * that are on it. An empty list is sent as null.
     */
    private String blacklist(JsonObject req) {
        String appId = str(req, "AppId");
        String uid = str(req, "Uid");
        int op = req.get("OpType").getAsInt();
        List<String> uids = new ArrayList<String>();
        // A missing BlackUids, or one that is not an array, counts as an empty list.
        if (req.has("BlackUids") && req.get("BlackUids").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("BlackUids")) {
                uids.add(e.getAsString());
            }
        }
        // appId and uid are joined with a newline into one key. computeIfAbsent on the
        // ConcurrentHashMap gives concurrent requests for the same pair the same map, and that map
        // is created even for a list request. The LinkedHashMap is only touched while holding its
        // lock.
        Map<String, String> black = blacklists.computeIfAbsent(appId + "\n" + uid,
                k -> new LinkedHashMap<String, String>());
        List<Object> entries = new ArrayList<Object>();
        synchronized (black) {
            if (op == 1) {
                for (String u : uids) {
                    // putIfAbsent keeps the first time an entry was added. Adding it again neither
                    // re-times it nor moves it.
                    black.putIfAbsent(u, secs(System.currentTimeMillis()));
                }
            } else if (op == 2) {
                black.keySet().removeAll(uids);
            } else if (op == 0 || op == 3) {
                // Op 0 lists in the order entries were added. Op 3 follows the request's order and
                // skips uids that are not listed, so with {a,b} listed, BlackUids [b,c,b] yields b
                // twice.
                for (String u : op == 0 ? black.keySet() : uids) {
                    if (black.containsKey(u)) {
                        Map<String, String> e = new LinkedHashMap<String, String>();
                        e.put("Uid", uid);
                        e.put("Blackuid", u);
                        e.put("TimeStamp", black.get(u));
                        entries.add(e);
                    }
                }
            }
        }
        Map<String, Object> resp = new LinkedHashMap<String, Object>();
        // Any other OpType gives Result 1 and changes nothing. Ops 1 and 2 leave entries empty, so
        // their answer always carries "Blacklist":null.
        resp.put("Result", op >= 0 && op <= 3 ? 0 : 1);
        resp.put("OpType", op);
        resp.put("Blacklist", entries.isEmpty() ? null : entries);
        return NULLS.toJson(resp);
    }

    // ---------------- bind ----------------

    /** Binds (or unbinds) UsrId and DevId in the signal server's bind table; ErrNo is its result code. */
    private String bind(JsonObject req, boolean bind) {
        String appId = str(req, "AppId");
        String uid = str(req, "UsrId");
        String devId = str(req, "DevId");
        String token = str(req, "Token");
        int code;
        String msg;
        if (bind) {
            // Type is narrowed to a byte, so 300 is sent as 44. Result is the bind's result code.
            code = signal.callRelay.bind(appId, uid, (byte) req.get("Type").getAsInt(), devId, token, false).Result;
            // The name of the result constant for code. It is sent as ErrMsg only when code is not
            // 0.
            msg = LeProtoSignal.UidDevBindResult.generate(code).name();
        } else {
            code = signal.callRelay.unbind(appId, uid, devId, token);
            msg = LeProtoSignal.UidDevUnBindResult.generate(code).name();
        }
        return GSON.toJson(result(code, code == 0 ? "" : msg));
    }

    /**
     * Builds {"ErrNo":n,"ErrMsg":s} in that order. userdata answers with result(0, "").
     */
    private static Map<String, Object> result(int errNo, String errMsg) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("ErrNo", errNo);
        m.put("ErrMsg", errMsg);
        return m;
    }
}
