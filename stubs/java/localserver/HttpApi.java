// Local stand-in for the chat server's HTTP API (com.quadatec.videochatsdk.api.CallUrl), which
// cannot be had here. Loopback only; answers come from the signal server's state.
package localserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP endpoints under the base URL that InitParams.url names. Each endpoint is added with
 * add(method, path, endpoint); getcomet and ice are built in, the others are in ApiEndpoints.
 */
public class HttpApi {

    /**
     * One endpoint. Returns the body of a 200 answer, or null for 404.
     */
    public interface Endpoint {
        String serve(HttpExchange exchange, String body) throws IOException;
    }

    public static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SignalServer signal;
    /**
     * ICE servers handed out by GET ice, each {Address, User, Password}. From the system property
     * localserver.ice ("address|user|password,..."), default one STUN address on loopback.
     */
    public final List<Map<String, String>> iceServers = new ArrayList<Map<String, String>>();
    /** The query endpoints (p2u, history, blacklist, bind, kv, feature) and their state. */
    public final ApiEndpoints api;

    public HttpApi(int port, SignalServer signal) throws IOException {
        this.signal = signal;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        for (String entry : System.getProperty("localserver.ice", "stun:127.0.0.1:3478").split(",")) {
            String[] f = (entry + "||").split("\\|", -1);
            Map<String, String> ice = new LinkedHashMap<String, String>();
            ice.put("Address", f[0]);
            ice.put("User", f[1]);
            ice.put("Password", f[2]);
            iceServers.add(ice);
        }
        add("GET", "/getcomet", new Endpoint() {
            public String serve(HttpExchange ex, String body) {
                return getcomet();
            }
        });
        add("GET", "/ice", new Endpoint() {
            public String serve(HttpExchange ex, String body) {
                return GSON.toJson(map("ICEServers", iceServers));
            }
        });
        api = new ApiEndpoints(this);
    }

    public SignalServer signal() {
        return signal;
    }

    /** {"ServerList":[{"ServerUrl":"ws://...","ServerBalance":sessions on it}]} */
    private String getcomet() {
        Map<String, Object> svr = new LinkedHashMap<String, Object>();
        svr.put("ServerUrl", signal.wsUrl());
        svr.put("ServerBalance", signal.sessions().size());
        List<Object> list = new ArrayList<Object>();
        list.add(svr);
        return GSON.toJson(map("ServerList", list));
    }

    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    /**
     * Serves path (and everything below it, e.g. "/kv" also takes "/kv/KEY") for one method;
     * another method gets 405.
     */
    public void add(final String method, String path, final Endpoint endpoint) {
        server.createContext(path, ex -> {
            try {
                String answer = null;
                int code = 405;
                if (method.equalsIgnoreCase(ex.getRequestMethod())) {
                    answer = endpoint.serve(ex, readBody(ex.getRequestBody()));
                    code = answer == null ? 404 : 200;
                }
                byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
                ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
                if (out.length > 0) {
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(out);
                    }
                }
            } catch (IOException | RuntimeException e) {
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }
}
