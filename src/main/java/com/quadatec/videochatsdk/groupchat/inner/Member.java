/*
 * Tracks one room participant by name and room id, with two lists of StreamDescription: streams
 * they publish and streams they subscribe to. Both lists are created lazily on the first add, so
 * getAllPublishStream and getAllSubscribeStream return null until then. Stream ids act as keys:
 * the add methods refuse a second stream with the same id, lookups match by id, and the remove
 * methods drop every entry with that id.
 */
package com.quadatec.videochatsdk.groupchat.inner;

import com.quadatec.videochatsdk.groupchat.apprtc.StreamDescription;

import java.util.Iterator;
import java.util.LinkedList;

public class Member {

    private String mName;

    private String mRoomId;

    /**
     * Null until addPublishStream first runs.
     */
    private LinkedList<StreamDescription> mPublishStreams;

    private LinkedList<StreamDescription> mSubscribeStreams;

    public Member(String name) {
        this.mName = name;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up here. Returns null
     * before any subscribe stream has been added.
     */
    public LinkedList<StreamDescription> getAllSubscribeStream() {
        return mSubscribeStreams;
    }

    public LinkedList<StreamDescription> getAllPublishStream() {
        return mPublishStreams;
    }

    /**
     * Linear search by id; returns null when the list was never created or no id matches.
     */
    public StreamDescription getSubscribeStream(String streamId) {
        if (mSubscribeStreams == null) {
            return null;
        }

        Iterator<StreamDescription> itStreams = mSubscribeStreams.iterator();
        while (itStreams.hasNext()) {
            StreamDescription tmpStreamDescription = itStreams.next();
            if (tmpStreamDescription.getId().equals(streamId)) {
                return tmpStreamDescription;
            }
        }
        return null;
    }

    public boolean isSubscribeStream(String streamId) {
        if (mSubscribeStreams == null) {
            return false;
        }

        Iterator<StreamDescription> itStreams = mSubscribeStreams.iterator();
        while (itStreams.hasNext()) {
            StreamDescription tmpStreamDescription = itStreams.next();
            if (tmpStreamDescription.getId().equals(streamId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without adding if a stream with the same id is already present. Otherwise
     * returns true, because LinkedList.add always returns true.
     */
    public boolean addSubscribeStream(StreamDescription streamDescription) {
        if (null == mSubscribeStreams) {
            mSubscribeStreams = new LinkedList<>();
        }

        for (int i = 0; i < mSubscribeStreams.size(); i++) {
            if (mSubscribeStreams.get(i).getId().equals(streamDescription.getId())) {
                return false;
            }
        }
        return mSubscribeStreams.add(streamDescription);
    }

    public void removeSubscribeStreamById(String streamId) {
        if (null == mSubscribeStreams) {
            return;
        }

        // Iterator.remove lets entries be dropped during the loop without a
        // ConcurrentModificationException. Every match is removed, not just the first.
        Iterator<StreamDescription> itStreams = mSubscribeStreams.iterator();
        while (itStreams.hasNext()) {
            StreamDescription tmpStreamDescription = itStreams.next();
            if (tmpStreamDescription.getId().equals(streamId)) {
                itStreams.remove();
            }
        }
    }

    public boolean addPublishStream(StreamDescription streamDescription) {
        if (null == mPublishStreams) {
            mPublishStreams = new LinkedList<>();
        }

        for (int i = 0; i < mPublishStreams.size(); i++) {
            if (mPublishStreams.get(i).getId().equals(streamDescription.getId())) {
                return false;
            }
        }

        return mPublishStreams.add(streamDescription);
    }

    public void removePublishStreamById(String streamId) {
        if (null == mPublishStreams) {
            return;
        }

        Iterator<StreamDescription> itStreams = mPublishStreams.iterator();
        while (itStreams.hasNext()) {
            StreamDescription tmpStreamDescription = itStreams.next();
            if (tmpStreamDescription.getId().equals(streamId)) {
                itStreams.remove();
            }
        }
    }

    /**
     * Returns false both when no list exists and when the list is empty.
     */
    public boolean hasPublishStream() {
        if (mPublishStreams == null) {
            return false;
        }
        return mPublishStreams.size() > 0;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public void setRoomId(String mRoomId) {
        this.mRoomId = mRoomId;
    }
}
