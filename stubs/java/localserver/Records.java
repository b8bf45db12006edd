// Part of the local stand-in for the chat server (see SignalServer, HttpApi): the call and room
// records that the real server keeps for its history queries. Loopback only; state in memory.
package localserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records of the 1:1 calls and group rooms the signal server saw, written by the relays when a
 * call or a member's part in a room ends, read by the HTTP history queries (getsessrecord,
 * grouprecord). Times are epoch milliseconds.
 */
public class Records {

    /** One 1:1 call of an app. */
    public static class Call {
        public final String appId;
        public final String caller;
        public final String callerDevId;
        public final String callee;
        public final String calleeDevId;
        public final long startTime;
        public final long endTime;
        public final boolean accepted;

        Call(String appId, String caller, String callerDevId, String callee, String calleeDevId,
             long startTime, long endTime, boolean accepted) {
            this.appId = appId;
            this.caller = caller;
            this.callerDevId = callerDevId;
            this.callee = callee;
            this.calleeDevId = calleeDevId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.accepted = accepted;
        }
    }

    /** One user's part in one group room. */
    public static class Room {
        public final String roomId;
        public final String roomName;
        public final String userId;
        /** The room's members (as invited), the user included. */
        public final List<String> userIds;
        public final long startTime;
        public final long endTime;
        /** True when the user started the group call, false when invited. */
        public final boolean outgoing;
        public final boolean accepted;

        Room(String roomId, String roomName, String userId, List<String> userIds, long startTime,
             long endTime, boolean outgoing, boolean accepted) {
            this.roomId = roomId;
            this.roomName = roomName;
            this.userId = userId;
            this.userIds = userIds;
            this.startTime = startTime;
            this.endTime = endTime;
            this.outgoing = outgoing;
            this.accepted = accepted;
        }
    }

    private final List<Call> calls = new CopyOnWriteArrayList<Call>();
    private final List<Room> rooms = new CopyOnWriteArrayList<Room>();

    /**
     * Records a 1:1 call from caller's device to callee's device (the device that answered, or
     * the one called), once it has ended; accepted is false for a call nobody answered.
     */
    public void recordCall(String appId, String caller, String callerDevId, String callee,
                           String calleeDevId, long startTime, long endTime, boolean accepted) {
        calls.add(new Call(appId, caller, callerDevId, callee, calleeDevId, startTime, endTime, accepted));
    }

    /**
     * Records one user's part in a group room once it has ended for that user: outgoing when the
     * user started the call, accepted when the user joined.
     */
    public void recordRoom(String roomId, String roomName, String userId, List<String> userIds,
                           long startTime, long endTime, boolean outgoing, boolean accepted) {
        rooms.add(new Room(roomId, roomName, userId, new ArrayList<String>(userIds), startTime, endTime,
                outgoing, accepted));
    }

    public List<Call> calls() {
        return new ArrayList<Call>(calls);
    }

    public List<Room> rooms() {
        return new ArrayList<Room>(rooms);
    }
}
