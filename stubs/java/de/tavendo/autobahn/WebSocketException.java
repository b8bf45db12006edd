// Stands in for de.tavendo.autobahn.WebSocketException of the AutobahnAndroid library, which is
// not served.
package de.tavendo.autobahn;

/**
 * Thrown by WebSocketConnection.connect when the URL is no usable ws:// or wss:// address.
 */
public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
