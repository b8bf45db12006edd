// Part of the local stand-in for the signal server (see SignalServer): the group child app
// (ChildApp = appId + "_group"). Loopback only; state in memory.
package localserver;

/**
 * Handles IN payloads of the group child app. Rooms, members and streams are not kept yet: every
 * payload is dropped.
 */
public class GroupRooms {

    private final SignalServer server;

    GroupRooms(SignalServer server) {
        this.server = server;
    }

    void onIn(SignalServer.Session from, String rkey, String childApp, byte[] payload) {
    }

    /** Called when a session logs out or its connection closes. */
    void onLeave(SignalServer.Session s) {
    }
}
