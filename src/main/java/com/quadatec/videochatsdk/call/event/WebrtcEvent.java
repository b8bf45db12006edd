/*
 * Callback contract for a WebRTC layer: most methods carry a connection id naming which peer
 * connection they concern, covering SDP creation and setting, ICE candidates, connect, disconnect,
 * errors, close, stats and messages.
 */
package com.quadatec.videochatsdk.call.event;

import com.letv.lesignal.LeProtoSignal;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.StatsReport;

public interface WebrtcEvent {

    void onWebrtcCreateSDP(String connectionId, String sdp, boolean bSucc);

    void onWebrtcSetSDP(String connectionId, String sdp, boolean bSucc);

    void onWebrtcCandidate(String connectionId, IceCandidate candidate);

    void onWebrtcConnected(String connectionId, boolean bReconnected);

    void onWebrtcDisconnected(String connectionId);

    void onWebrtcError(String connectionId, int errorType, String errorInfo);

    void onGetIceFailed(String connectionId);

    void onWebrtcClose(String connectionId);

    /**
     * Unlike the other members, this one is a query: the implementer supplies the candidate list
     * instead of receiving a notification.
     */
    List<LeProtoSignal.Candidate> getCandidateList();

    void onWebrtcStats(StatsReport[] reports);

    void onWebrtcMessageEvent(String message);
}
