/*
 * Callback interface for one-to-one calls. It receives call, echo, stop, candidate, audio/video,
 * resolution, unbind and custom endpoint messages.
 */
package com.letv.lesignal.event;

import com.letv.lesignal.LeProtoSignal;

public interface LeSingleSignalEvent extends LeSignalEvent {
	
	void onLeCall(LeProtoSignal.Call oCall);
	void onLeEcho(LeProtoSignal.Echo oEcho);	
	void onLeStop(LeProtoSignal.Stop oStop);
	void onLeCallResponse(LeProtoSignal.CallResponse oCallResponse);
	void onLeCandidate(LeProtoSignal.Candidate oCandidate);
	void onLeAvSig(LeProtoSignal.VideoAudioSignal oVideoAudioSignal);
	/**
	 * This is a query rather than a notification: the implementer returns a call session string.
	 */
	String getMistrustCallSession();
    void onLeEchoConfirm(LeProtoSignal.EchoConfirm oEchoConfirm);
    void onLeVideoResolution(LeProtoSignal.VideoResolution oVideoResolution);
    void onLeVideoResolutionRes(LeProtoSignal.VideoResolutionRes oVideoResolutionRes);
    void onLeUidDevUnBindResp(LeProtoSignal.UidDevUnBindResp uidDevUnBindResp);
    void onLeEndPointCustom(LeProtoSignal.EndpointCustom oEndpointCustom);
}
