// Stands in for de.tavendo.autobahn.WebSocket of the AutobahnAndroid library, which is not served;
// WebSocketConnection hands the work on to org.java-websocket:Java-WebSocket.
package de.tavendo.autobahn;

/**
 * A WebSocket connection and the callbacks it raises.
 */
public interface WebSocket {

    /**
     * Callbacks of one connection. They run on the connection's own reader thread, in the order the
     * frames arrive. onOpen comes only once the handshake is done; onClose comes once, also when
     * the connection could not be made.
     */
    interface ConnectionHandler {
        void onOpen();

        void onClose(int code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
