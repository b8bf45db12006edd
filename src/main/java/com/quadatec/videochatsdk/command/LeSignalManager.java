/*
 * Wraps the LeSignal singleton inside its own lazily created singleton and turns SDK-level
 * arguments into the LeProtoSignal enums and strings that LeSignal's send methods take. Most
 * methods pass their arguments through unchanged. The rest map a boolean or an SDK enum to a
 * protocol value (accept or deny, mute on or off, call type, video resolution), or fix the
 * response error and type. The only state is the LeSignal reference taken at construction, and
 * login state and the server address are read directly from it.
 */
package com.quadatec.videochatsdk.command;

import com.letv.lesignal.LeProtoSignal;
import com.letv.lesignal.LeSignal;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.VideoResolution;
import com.quadatec.videochatsdk.constant.KeyConstant;

public class LeSignalManager {
    private LeSignal mLeSignal;
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread cannot
     * see a partly constructed instance.
     */
    private volatile static LeSignalManager lsm;

    private LeSignalManager() {
        // LeSignal.getInstance is read once, here, and that reference serves every later call.
        mLeSignal = LeSignal.getInstance();
    }

    public static LeSignalManager getInstance() {
        if (null == lsm) {
            synchronized (LeSignalManager.class) {
                if (null == lsm) {
                    lsm = new LeSignalManager();
                }
            }
        }
        return lsm;
    }

    public void setAppId(String appId) {
        mLeSignal.setAppId(appId);
    }

    public void sendCall(String SessionId, String Callee, String SdpOffer, String[] CalleeDevices, String tag, String callerVersion, LeSignal.TraceData trace) {
        // Arguments are forwarded in the same order with no checks.
        mLeSignal.sendCall(SessionId, Callee, SdpOffer, CalleeDevices, tag, callerVersion, trace);
    }

    public void sendBusyCallResponse(String SessionId, String sdpAnswer, String tag, String calleeVersion, String callerVersion, LeSignal.TraceData trace, String callerUsrId, String calleeUsrId) {
        // A busy reply always carries CALLEE_RSP_BUSY with CALLEE_DENY, whatever the caller
        // passes.
        mLeSignal.sendCallResponse(SessionId, LeProtoSignal.CallResponseError.CALLEE_RSP_BUSY, LeProtoSignal.CallResponseType.CALLEE_DENY, sdpAnswer, tag, calleeVersion, callerVersion, trace, callerUsrId, calleeUsrId);
    }

    public void sendPlugEvent(String version, String SessionId, String callerUsrId, String calleeUsrId, int status, String messageId) {
        mLeSignal.sendPlugEvent(version, SessionId, callerUsrId, calleeUsrId, status, messageId);
    }

    /**
     * Unlike the busy reply, the error is always CALL_RSP_OK, and isAccept selects the type. So
     * isAccept false sends CALL_RSP_OK with CALLEE_DENY, which is a different message from the
     * busy reply.
     */
    public void sendUserCallResponse(String SessionId, String sdpAnswer, String tag, String calleeVersion, String callerVersion, LeSignal.TraceData trace, String callerUsrId, String calleeUsrId, boolean isAccept) {
        LeProtoSignal.CallResponseType type;
        if (isAccept) {
            type = LeProtoSignal.CallResponseType.CALLEE_ACCEPT;
        } else {
            type = LeProtoSignal.CallResponseType.CALLEE_DENY;
        }
        mLeSignal.sendCallResponse(SessionId, LeProtoSignal.CallResponseError.CALL_RSP_OK, type, sdpAnswer, tag, calleeVersion, callerVersion, trace, callerUsrId, calleeUsrId);
    }

    public void sendHangUpStop(String ssn, LeSignal.TraceData trace, String callerUsrId, String calleeUsrId) {
        // The hang-up stop and the break stop differ only in the CallStopType they send.
        mLeSignal.sendStop(LeProtoSignal.CallStopType.TYPE_HANGUP, ssn, trace, callerUsrId, calleeUsrId);
    }

    public void sendBreakStop(String ssn, LeSignal.TraceData trace, String callerUsrId, String calleeUsrId) {
        mLeSignal.sendStop(LeProtoSignal.CallStopType.TYPE_BREAK, ssn, trace, callerUsrId, calleeUsrId);
    }

    public void sendEcho(LeProtoSignal.EchoStatus Status, String User, String DeviceId, String ssn, LeSignal.TraceData trace, String callerUsrId, String calleeUsrId, String version, String tag) {
        // Status is already a protocol enum, so the echo is forwarded unchanged.
        mLeSignal.sendEcho(Status, User, DeviceId, ssn, trace, callerUsrId, calleeUsrId, version, tag);
    }

    public void sendAppCustom(String sessionId, String callerUsrId, String calleeUsrId, String data, String messageId) {
        mLeSignal.sendAppCustom(sessionId, callerUsrId, calleeUsrId, data, messageId);
    }

    public void sendCallTypeChange(String version, String SessionId, String callerUsrId, String calleeUsrId, CallType type, boolean isController) {
        // Any CallType other than CALL or REMOTE_CONTROL, including null, is sent as an empty
        // string.
        String callType = "";
        if (type == CallType.CALL) {
            callType = KeyConstant.KEY_TYPE_CALL;
        } else if (type == CallType.REMOTE_CONTROL) {
            callType = KeyConstant.KEY_TYPE_CONTROL;
        }
        mLeSignal.sendCallTypeChange(version, SessionId, callerUsrId, calleeUsrId, callType, isController);
    }

    public void sendCandidate(String SessionId, String SdpMid, int SdpMlineIndex, String Sdp, String callerUsrId, String calleeUsrId) {
        mLeSignal.sendCandidate(SessionId, SdpMid, SdpMlineIndex, Sdp, callerUsrId, calleeUsrId);
    }

    public void sendAudioSig(String SessionId, boolean isMute, String callerUsrId, String calleeUsrId) {
        LeProtoSignal.AVControlCmd avControl;
        // Muting maps to OFF and unmuting to ON; for example, isMute true sends AUDIO with OFF.
        if (isMute) {
            avControl = LeProtoSignal.AVControlCmd.OFF;
        } else {
            avControl = LeProtoSignal.AVControlCmd.ON;
        }
        mLeSignal.sendAvSig(SessionId, LeProtoSignal.AVSignalType.AUDIO, avControl, callerUsrId, calleeUsrId);
    }

    public void sendVideoSig(String SessionId, boolean isMute, String callerUsrId, String calleeUsrId) {
        LeProtoSignal.AVControlCmd avControl;
        // The same mute-to-OFF mapping as audio, sent with the VIDEO signal type.
        if (isMute) {
            avControl = LeProtoSignal.AVControlCmd.OFF;
        } else {
            avControl = LeProtoSignal.AVControlCmd.ON;
        }
        mLeSignal.sendAvSig(SessionId, LeProtoSignal.AVSignalType.VIDEO, avControl, callerUsrId, calleeUsrId);
    }

    public void sendDevBindReq(LeProtoSignal.UidDevBindType devBindType) {
        mLeSignal.sendDevBindReq(devBindType);
    }

    public void sendDevUnBindReq(String uid, String devId, String uToken) {
        mLeSignal.sendDevUnBindReq(uid, devId, uToken);
    }

    public boolean isLogin() {
        // The login state comes straight from LeSignal and is not cached here.
        return mLeSignal.isLogin();
    }

    public boolean getLoginThreadRuning() {
        // Reports LeSignal's own flag for whether its login thread is running.
        return mLeSignal.getLoginThreadRuning();
    }

    public String getServer() {
        // The server value comes straight from LeSignal on every call.
        return mLeSignal.getServer();
    }

    public void sendSetVideoResolution(String SessionId, String callerUsrId, String calleeUsrId, VideoResolution type) {
        // 640x480 is the fallback when type matches none of the three branches, including null.
        // For example, RESOLUTION_320X240 maps to 320X240, and null sends 640X480.
        LeProtoSignal.VideoResolutionType videoResolutionType = LeProtoSignal.VideoResolutionType.RESOLUTION_640X480;
        if (type == VideoResolution.RESOLUTION_1280X720) {
            videoResolutionType = LeProtoSignal.VideoResolutionType.RESOLUTION_1280X720;
        } else if (type == VideoResolution.RESOLUTION_640X480) {
            videoResolutionType = LeProtoSignal.VideoResolutionType.RESOLUTION_640X480;
        } else if (type == VideoResolution.RESOLUTION_320X240) {
            videoResolutionType = LeProtoSignal.VideoResolutionType.RESOLUTION_320X240;
        }
        mLeSignal.sendSetVideoResolution(SessionId, callerUsrId, calleeUsrId, videoResolutionType);
    }

    public void sendSetVideoResolutionRes(String SessionId, VideoResolution type, boolean success, String callerUsrId, String calleeUsrId) {
        // Uses the same resolution mapping and 640x480 fallback as the request, and success is
        // forwarded unchanged.
        LeProtoSignal.VideoResolutionType videoResolutionType = LeProtoSignal.VideoResolutionType.RESOLUTION_640X480;
        if (type == VideoResolution.RESOLUTION_1280X720) {
            videoResolutionType = LeProtoSignal.VideoResolutionType.RESOLUTION_1280X720;
        } else if (type == VideoResolution.RESOLUTION_640X480) {
            videoResolutionType = LeProtoSignal.VideoResolutionType.RESOLUTION_640X480;
        } else if (type == VideoResolution.RESOLUTION_320X240) {
            videoResolutionType = LeProtoSignal.VideoResolutionType.RESOLUTION_320X240;
        }
        mLeSignal.sendSetVideoResolutionRes(SessionId, videoResolutionType, success, callerUsrId, calleeUsrId);
    }
}
