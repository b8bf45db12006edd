// Stands in for de.tavendo.autobahn.Wamp of the AutobahnAndroid library, which is not served:
// only the connection callbacks that WampConnectionHandler and WampCra use.
package de.tavendo.autobahn;

/**
 * A WAMP session. Only its connection callbacks are declared here.
 */
public interface Wamp {

    interface ConnectionHandler {
        void onOpen();

        void onClose(int code, String reason);
    }
}
