// Stands in for de.tavendo.autobahn.WebSocketConnection of the AutobahnAndroid library, which is
// not served. The work is handed on to org.java-websocket:Java-WebSocket's WebSocketClient.
package de.tavendo.autobahn;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

/**
 * One client connection. connect() returns at once; the handler hears onOpen after the handshake
 * or onClose when the connection fails or ends. disconnect() does not wait for the close.
 */
public class WebSocketConnection implements WebSocket {

    private volatile WebSocketClient mClient;

    public void connect(String wsUri, final WebSocket.ConnectionHandler handler) throws WebSocketException {
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException | NullPointerException e) {
            throw new WebSocketException("invalid WebSockets URI: " + wsUri);
        }
        String scheme = uri.getScheme();
        if (uri.getHost() == null || !("ws".equals(scheme) || "wss".equals(scheme))) {
            throw new WebSocketException("unsupported scheme or host in WebSockets URI: " + wsUri);
        }
        if (isConnected()) {
            throw new WebSocketException("already connected");
        }
        mClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                handler.onOpen();
            }

            @Override
            public void onMessage(String message) {
                handler.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                handler.onBinaryMessage(payload);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The code passed on is Java-WebSocket's own: an RFC 6455 close code, or a
                // negative one such as -1 when no connection was made. AutobahnAndroid passes its
                // CLOSE_* constants instead.
                handler.onClose(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                // onClose follows every error that ends the connection.
            }
        };
        mClient.connect();
    }

    public boolean isConnected() {
        WebSocketClient client = mClient;
        return client != null && client.isOpen();
    }

    public void disconnect() {
        WebSocketClient client = mClient;
        if (client != null) {
            client.close();
        }
    }

    /**
     * Throws org.java_websocket.exceptions.WebsocketNotConnectedException when not open.
     */
    public void sendBinaryMessage(byte[] payload) {
        WebSocketClient client = mClient;
        if (client == null) {
            throw new IllegalStateException("not connected");
        }
        client.send(payload);
    }
}
