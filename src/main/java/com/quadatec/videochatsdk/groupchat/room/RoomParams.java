package com.quadatec.videochatsdk.groupchat.room;

/**
 * Struct holding RoomParams required to connect to a conference room.
 */
public class RoomParams {

    /**
     * Both fields are public and mutable, and the constructor does not reject null.
     */
    public String roomId;

    public String token;

    public RoomParams(String roomId, String token) {
        this.roomId = roomId;
        this.token = token;
    }

}
