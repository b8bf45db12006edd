// Starts the local stand-ins for the servers the SDK talks to (HTTP API, signal server, push
// server), which cannot be had here. Loopback only; state in memory.
package localserver;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs the local servers, as a program (main) or in-process (start/stop, as tests do; the push
 * server is started by main only). Ports: args[0] / -Dlocalserver.http.port (HTTP API, default
 * 18080), args[1] / -Dlocalserver.signal.port (signal WebSocket, default 18081), args[2] /
 * -Dlocalserver.push.port (push, default 20000); further args "appid:appkey:pkg" are push apps.
 * Port 0 takes a free port. Point InitParams.url at baseUrl().
 */
public final class LocalServers {

    public static final int DEFAULT_HTTP_PORT = 18080;
    public static final int DEFAULT_SIGNAL_PORT = 18081;
    public static final int DEFAULT_PUSH_PORT = 20000;

    private static SignalServer sSignal;
    private static HttpApi sHttp;

    private LocalServers() {
    }

    /**
     * Starts the signal server and the HTTP API; returns once both listen.
     */
    public static synchronized void start(int httpPort, int signalPort) throws Exception {
        if (sSignal != null) {
            throw new IllegalStateException("already started");
        }
        SignalServer signal = new SignalServer(signalPort);
        signal.startAndWait();
        HttpApi http;
        try {
            http = new HttpApi(httpPort, signal);
        } catch (Exception e) {
            signal.stop(1000);
            throw e;
        }
        http.start();
        sSignal = signal;
        sHttp = http;
    }

    public static synchronized void stop() throws InterruptedException {
        if (sHttp != null) {
            sHttp.stop();
            sHttp = null;
        }
        if (sSignal != null) {
            sSignal.stop(1000);
            sSignal = null;
        }
    }

    public static SignalServer signal() {
        return sSignal;
    }

    public static HttpApi http() {
        return sHttp;
    }

    /** The value for InitParams.url, e.g. "http://127.0.0.1:18080/". */
    public static String baseUrl() {
        return "http://127.0.0.1:" + sHttp.getPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("msgpack.dynamic-codegen.enabled") == null) {
            System.setProperty("msgpack.dynamic-codegen.enabled", "false");
        }
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("localserver.http.port", DEFAULT_HTTP_PORT);
        int signalPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("localserver.signal.port", DEFAULT_SIGNAL_PORT);
        int pushPort = args.length > 2 ? Integer.parseInt(args[2]) : Integer.getInteger("localserver.push.port", DEFAULT_PUSH_PORT);
        start(httpPort, signalPort);
        System.out.println("HTTP API " + baseUrl() + "  signal " + sSignal.wsUrl());
        PushServer push = new PushServer(pushPort);
        for (int i = 3; i < args.length; i++) {
            String[] a = args[i].split(":", 3);
            push.addApp(a[0], a[1], a[2]);
        }
        push.printEvents = true;
        push.start();
        sSignal.setPushServer(push);
        sHttp.api.push = push;
        System.out.println("push 127.0.0.1:" + push.getPort() + "  log uploads " + push.getUploadUrl()
                + "  push address lookup " + baseUrl() + "api/v1/server");
        // standard input: "msg REGID TEXT" (pass-through message), "notice REGID JSON",
        // "ctrl DEVID SERVICE CMD" (control command; prints the reply), "forward DEVID SERVICE
        // MODULE TEXT" (forward-out) or "drop" (closes every push connection)
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String cmd = line.trim().split("\\s+", 2)[0];
            String[] w = line.trim().split("\\s+", cmd.equals("forward") ? 5 : cmd.equals("ctrl") ? 4 : 3);
            if (w.length == 3 && (w[0].equals("msg") || w[0].equals("notice"))) {
                long id = w[0].equals("msg") ? push.sendMessage(w[1], w[2]) : push.sendNotice(w[1], w[2]);
                System.out.println(id < 0 ? "no registration " + w[1] : "sent " + w[0] + " " + id);
            } else if (w.length == 4 && w[0].equals("ctrl")) {
                int seq = push.sendCtrl(w[1], w[2], w[3]);
                JSONObject reply = seq < 0 ? null : push.awaitCtrlReply(seq, 10000);
                System.out.println(seq < 0 ? "not connected " + w[1]
                        : null == reply ? "no ctrl reply" : "ctrl reply " + reply);
            } else if (w.length == 5 && w[0].equals("forward")) {
                boolean sent = push.sendForward(w[1], w[2], w[3], w[4].getBytes(StandardCharsets.UTF_8));
                System.out.println(sent ? "sent forward" : "not connected " + w[1]);
            } else if (w[0].equals("drop")) {
                push.closeConnections();
                System.out.println("dropped the push connections");
            } else if (!w[0].isEmpty()) {
                System.out.println("usage: msg REGID TEXT | notice REGID JSON | ctrl DEVID SERVICE CMD"
                        + " | forward DEVID SERVICE MODULE TEXT | drop");
            }
        }
    }
}
