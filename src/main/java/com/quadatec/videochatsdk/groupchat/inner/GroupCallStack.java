/*
 * Singleton registry of RoomManager objects, kept in a LinkedList with the newest room at the
 * head. addNewRoom succeeds only when the list is empty, so a new room is refused while any other
 * room exists. Lookups walk the list from head to tail. Every public method is synchronized on the
 * instance, so callers on different threads see one consistent list.
 */
package com.quadatec.videochatsdk.groupchat.inner;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.groupchat.room.Room;
import com.quadatec.videochatsdk.groupchat.room.RoomManager;
import com.quadatec.videochatsdk.groupchat.room.RoomStatus;

import java.util.ArrayList;
import java.util.LinkedList;

public class GroupCallStack {

    private volatile static GroupCallStack sInstance = null;

    private static LogUtils sLogUtils = LogUtils.getInstance("videochatsdk", "GroupCallStack");

    /**
     * The head is the top, most recently added room; the tail is the bottom room.
     */
    private LinkedList<RoomManager> mStacks = new LinkedList<>();

    private GroupCallStack() {
    }

    public static GroupCallStack getInstance() {
        if (null == sInstance) {
            synchronized (GroupCallStack.class) {
                if (null == sInstance) {
                    sInstance = new GroupCallStack();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null when a room already exists. A caller's room starts IDLE with no token. An
     * invitee's room keeps the given token and starts in WAITING_ECHO_CONFIRM.
     */
    public synchronized RoomManager addNewRoom(boolean isCaller, String token, String roomId) {
        RoomManager room = null;
        if (isStackValid(isCaller)) {
            room = new RoomManager("", roomId);
            if (isCaller) {
                room.setStatus(RoomStatus.IDLE);
            } else {
                room.setToken(token);
                room.setStatus(RoomStatus.WAITING_ECHO_CONFIRM);
            }
            mStacks.addFirst(room);
        }
        return room;
    }

    private boolean isStackValid(boolean isCaller) {
        if (mStacks.size() > 0) {
            sLogUtils.i("Can not add new Room if stack not null");
            return false;
        }
        return true;
    }

    public synchronized boolean removeRoom(Room room) {
        return mStacks.remove(room);
    }

    /**
     * Matches on getRoomID and removes the first room whose id equals the argument; returns false
     * when none matches.
     */
    public synchronized boolean removeRoomById(String id) {
        for (int i = 0; i < mStacks.size(); i++) {
            if (null == mStacks ||null == mStacks.get(i) || null == mStacks.get(i).getRoomID()) {
                return false;
            }

            if (mStacks.get(i).getRoomID().equals(id)) {
                sLogUtils.d("try to remove room" + id);
                return mStacks.remove(mStacks.get(i));
            }
        }
        return false;
    }

    public synchronized RoomManager getTopRoom() {
        RoomManager room = null;
        if (mStacks.size() != 0) {
            room = mStacks.getFirst();
        }
        return room;
    }

    public synchronized RoomManager getBottomRoom() {
        RoomManager room = null;
        if (mStacks.size() != 0) {
            room = mStacks.getLast();
        }
        return room;
    }

    /**
     * Scans from the top, so when several rooms are CONNECTED the most recently added one wins.
     * Returns null when no room is CONNECTED.
     */
    public synchronized RoomManager getActiveRoom() {
        for (int i = 0; i < mStacks.size(); i++) {
            RoomManager tmpRoom = mStacks.get(i);
            if (RoomStatus.CONNECTED == tmpRoom.getStatus()) {
                return tmpRoom;
            }
        }
        return null;
    }

    /**
     * True once two or more rooms are held.
     */
    public synchronized boolean isRoomStacked() {
        if (mStacks.size() >= 2)
            return true;
        return false;
    }

    public synchronized RoomManager findRoomById(String roomId) {
        for (int i = 0; i < mStacks.size(); i++) {
            RoomManager curRoom = mStacks.get(i);
            if (curRoom.getRoomID().equals(roomId))
                return curRoom;
        }
        return null;
    }

    public synchronized int size() {
        return mStacks.size();
    }

    /**
     * Copies the rooms into a new list, top room first, so the caller can iterate or change it
     * without holding this object's lock. The RoomManager objects themselves are shared, not
     * copied.
     */
    public synchronized ArrayList<RoomManager> getAllRoom() {
        ArrayList<RoomManager> list = new ArrayList<>();
        for (int i = 0; i < mStacks.size(); i++) {
            list.add(mStacks.get(i));
        }
        return list;
    }

}
