/*
 * Declares group-call room operations: accepting, calling members, quitting, and reading members,
 * status, id and name.
 */
package com.quadatec.videochatsdk.groupchat.room;

import java.util.List;

public interface Room {

    int accept(boolean onAccept);

    List<String> getAllMembers();

    int groupCall(List<String> members);

    int quit();

    RoomStatus getStatus();

    String getRoomID();

    String getRoomName();

}
