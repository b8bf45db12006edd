/*
 * Singleton adapter over the LeSignal singleton. Each method forwards its arguments, sometimes
 * reshaped, to one LeSignal call and adds no state or checks of its own. It carries group invites,
 * answers, ICE candidates, echo and sync messages, join and quit, publish and subscribe with their
 * SDP, and audio and video control signals. It also relays the login-status and server queries.
 */
package com.quadatec.videochatsdk.groupchat.inner;

import com.letv.lesignal.LeProtoSignal;
import com.letv.lesignal.LeSignal;

public class LeSignalManager {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile LeSignalManager sLsm;

    private LeSignal mLeSignal;

    private LeSignalManager() {
        mLeSignal = LeSignal.getInstance();
    }

    public static LeSignalManager getInstance() {
        if (null == sLsm) {
            synchronized (LeSignalManager.class) {
                if (null == sLsm) {
                    sLsm = new LeSignalManager();
                }
            }
        }
        return sLsm;
    }

    /**
     * Invites by user id: an empty device-id array is passed in the slot that sendGroupCallSelf
     * fills.
     */
    public void sendGroupCall(String roomId, String roomName, String inviterVersion,
                              String[] inviteeUids,
                              boolean isSecondCall) {

        mLeSignal.sendGroupCall(roomId, roomName, inviterVersion, inviteeUids, new String[0], isSecondCall);
    }

    public void sendGroupCallAnswer(String sessionId, String token, LeProtoSignal.AcceptError error,
                                    LeProtoSignal.AcceptType answer) {
        mLeSignal.sendAccept(sessionId, token, error, answer);
    }

    public void sendGroupCandidate(String roomId, String token, String streamId, String sdpMid,
                                   int sdpMLineIndex, String sdp, LeProtoSignal.GroupCandidateStatus status) {
        mLeSignal.sendGroupCandidate(roomId, token, streamId, sdpMid, sdpMLineIndex, sdp, status);
    }

    public void sendGroupEcho(LeProtoSignal.GroupEchoStatus status, String uId, String devId,
                              String roomId, String token, String tag) {

        mLeSignal.sendGroupEcho(status, uId, devId, roomId, token);
    }

    public void sendSync(String uId, String devId, String roomId,
                         String token, String tag) {
        mLeSignal.sendSync(uId, devId, roomId, token);
    }

    /**
     * Invites by device id instead of user id. The user-id array is empty and isSecondCall is
     * always false.
     */
    public void sendGroupCallSelf(String roomId, String roomName, String inviterVersion,
                                  String[] inviteeDevIds
    ) {
        mLeSignal.sendGroupCall(roomId, roomName, inviterVersion, new String[0], inviteeDevIds, false);
    }

    /**
     * Join and quit both name the room by id and name; quit also carries the room token.
     */
    public void sendJoin(String roomId, String roomName, String joinerVersion) {
        mLeSignal.sendJoin(roomId, roomName, joinerVersion);
    }

    public void sendQuit(String roomId, String roomName, String token) {
        mLeSignal.sendQuit(roomId, roomName, token);
    }

    /**
     * Forwards the stream's SDP text together with its audio, video, data and isPhone flags in one
     * publish call.
     */
    public void sendPublish(String roomId, String token, String streamId, boolean audio,
                            boolean video, boolean isData, String sdp, boolean isPhone) {
        mLeSignal.sendPublish(roomId, token, streamId, audio, video, isData, sdp, isPhone);
    }

    public void sendUnPublish(String roomId, String token, String streamId) {
        mLeSignal.sendUnPublish(roomId, token, streamId);
    }

    public void sendSubscribe(String roomId, String token, String streamId, boolean audio,
                              boolean video, boolean isData, String sdp) {
        mLeSignal.sendSubscribe(roomId, token, streamId, audio, video, isData, sdp);
    }

    public void sendUnsubscribe(String roomId, String token, String streamId) {
        mLeSignal.sendUnsubscribe(roomId, token, streamId);
    }

    /**
     * A mute value of true sends AVControlCmd.OFF and false sends ON, with signal type AUDIO,
     * addressed to one user, device and stream.
     */
    public void sendAudioSig(String roomId, String token, boolean mute,
                             String toUid, String toDevId, String streamid) {
        LeProtoSignal.AVControlCmd control = mute ? LeProtoSignal.AVControlCmd.OFF : LeProtoSignal.AVControlCmd.ON;
        mLeSignal.sendGroupAvSig(roomId, token, LeProtoSignal.AVSignalType.AUDIO, control,
                toUid, toDevId, streamid);
    }

    /**
     * Uses the same mapping as sendAudioSig, where mute true gives OFF, but with signal type
     * VIDEO.
     */
    public void sendVideoSig(String roomId, String token, boolean mute,
                             String toUid, String toDevId, String streamid) {
        LeProtoSignal.AVControlCmd control = mute ? LeProtoSignal.AVControlCmd.OFF : LeProtoSignal.AVControlCmd.ON;
        mLeSignal.sendGroupAvSig(roomId, token, LeProtoSignal.AVSignalType.VIDEO, control,
                toUid, toDevId, streamid);
    }

    public boolean isLogin() {
        return mLeSignal.isLogin();
    }

    public boolean getLoginThreadRuning() {
        return mLeSignal.getLoginThreadRuning();
    }

    public String getServer() {
        return mLeSignal.getServer();
    }
}
