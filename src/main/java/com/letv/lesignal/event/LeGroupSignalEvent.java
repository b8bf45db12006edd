/*
 * Callback interface for group calls. Besides the base callbacks, it receives each parsed group
 * message: candidates, call and echo exchanges, session sync, join, publish and subscribe replies,
 * member and stream changes, stop events and audio/video signals. It also gets a notice when the
 * connection closes.
 */
package com.letv.lesignal.event;

import com.letv.lesignal.LeProtoSignal;

public interface LeGroupSignalEvent extends LeSignalEvent {

    void onLeGroupCandidate(LeProtoSignal.GroupCandidate oGroupCandidate);

    void onLeGroupCall(LeProtoSignal.GroupCall oGroupCall);

    void onLeGroupCallResponse(LeProtoSignal.GroupCallResponse oGroupCallResponse);

    void onLeGroupEcho(LeProtoSignal.GroupEcho oGroupEcho);

    void onLeGroupEchoConfirm(LeProtoSignal.GroupEchoConfirm oGroupEchoConfirm);

    void onLeSyncResponse(LeProtoSignal.SessionSyncResponse oSessionSyncResponse);

    void onLeJoinResponse(LeProtoSignal.JoinResponse oJoinResponse);

    void onLePublishResponse(LeProtoSignal.PublishStreamResponse oPublishStreamResponse);

    void onLeSubscribeResponse(LeProtoSignal.SubscribeStreamResponse oSubscribeStreamResponse);

    void onLeMemberChange(LeProtoSignal.MemberChangeEvent oMemberChangeEvent);

    void onLeStreamChange(LeProtoSignal.StreamChangeEvent oStreamChangeEvent);

    void onLeStopEvent(LeProtoSignal.StopEvent stopEvent);

    void onLeGroupAvSig(LeProtoSignal.GroupVideoAudioSignal oGroupVideoAudioSignal);

    /**
     * This is the only callback here with no payload.
     */
    void onLeNetClose();
}
