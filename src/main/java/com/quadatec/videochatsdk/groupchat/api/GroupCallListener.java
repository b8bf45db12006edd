/*
 * Callbacks a group-call client receives about rooms: incoming calls, members joining or leaving,
 * streams added or removed, errors, camera results, call responses, room sync and audio/video
 * toggles. Most callbacks name the room by its id string, while onGroupCall passes the Room object
 * itself.
 */
package com.quadatec.videochatsdk.groupchat.api;

import com.quadatec.videochatsdk.groupchat.room.Room;
import com.quadatec.videochatsdk.groupchat.room.RoomError;

import java.util.HashMap;
import java.util.List;

public interface GroupCallListener {
    void onGroupCall(Room room, String userId);

    void onMemberConnected(String roomId, String userId, MemberChangeType state);

    void onMemberDisconnect(String roomId, String userId, MemberChangeType state);

    void onRoomError(String roomId, RoomError error, String message);

    /**
     * The flags tell which of the video and audio tracks are present and whether the stream is the
     * local one.
     */
    void onAddStream(String roomId, String userId, boolean videoTrack, boolean audioTrack, boolean isLocalStream);

    void onRemoveStream(String roomId, String userId);

    void onCameraResult(boolean success, String msg);

    void onGroupCallResponse(String callId, RoomError error, HashMap<String, MemberStatus> memberStatuses);

    void onMemberResponse(String roomId, String memberId, MemberStatus memberStatus);

    void onSyncRoom(String roomId, List<String> memberIds);

    void onAudioVideoSwitch(String roomId, String fromName, String streamId, boolean isVideo, boolean enabled);
}
