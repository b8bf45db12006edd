/*
 * Singleton facade for one-to-one calls. It creates Call objects and adds them to the shared
 * CallStacks. It forwards camera, rendering, scaling and codec settings to the Webrtc singleton,
 * and sends mute and resolution requests to the peer through LeSignalManager. The constructor
 * registers it on the bus, so onStatsReportEvent receives every StatsReportEvent. From the audio
 * connection byte counters and the video receive packet loss it derives per-period deltas, keeps
 * the previous cumulative values in fields, and posts the results as NetWorkStatusEvents. Most
 * getters read state held by Webrtc, LeInitManager, SPUtil or CallStacks; only the support flags
 * and the call type are kept here.
 */
package com.quadatec.videochatsdk.manager;

import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;

import com.letv.logutil.LogUtils;
import com.squareup.otto.Subscribe;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.UserParam;
import com.quadatec.videochatsdk.api.VideoResolution;
import com.quadatec.videochatsdk.api.VideoScale;
import com.quadatec.videochatsdk.api.VideoScalingType;
import com.quadatec.videochatsdk.api.event.NetWorkStatusEvent;
import com.quadatec.videochatsdk.api.event.StatsReportEvent;
import com.quadatec.videochatsdk.api.event.SwitchAudioSourceEvent;
import com.quadatec.videochatsdk.apprtc.CameraFacing;
import com.quadatec.videochatsdk.call.Webrtc;
import com.quadatec.videochatsdk.call.bean.CallStatus;
import com.quadatec.videochatsdk.call.util.CallStacks;
import com.quadatec.videochatsdk.command.LeSignalManager;
import com.quadatec.videochatsdk.util.BusProvider;
import com.quadatec.videochatsdk.util.SPUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.PeerConnection;
import org.webrtc.StatsReport;

public class LeSingleCallManager {
    private static LogUtils sLogUtils = LogUtils.getInstance("videochatsdk",LeSingleCallManager.class.getSimpleName());
    /**
     * Volatile so the unlocked first check in getInstance never sees a partly constructed
     * instance.
     */
    private static volatile LeSingleCallManager sInstance;
    public Webrtc webrtc;
    public CallStacks callStack;
    private LeSignalManager mLeSignalManager = LeSignalManager.getInstance();
    /**
     * Cumulative audio byte totals from the previous stats report. onStatsReportEvent subtracts
     * them from the new totals to get a rate, then overwrites them with the new totals.
     */
    public int lastAudioByteSend = 0;
    public int lastAudioByteReceived = 0;

    /**
     * Capability flags returned by the isSupport getters. They start true and change only through
     * their setters.
     */
    private boolean IS_SUPPORT_VIDEOCHAT = true;
    private boolean IS_SUPPORT_REMOTECONTROL = true;
    private boolean IS_SUPPORT_PREVIEW_CALL = true;

    private CallType mCallType;


    private LeSingleCallManager(){
        webrtc = Webrtc.getInstance();
        callStack = CallStacks.getInstance();
        // From this point onStatsReportEvent receives stats events, starting with the first
        // getInstance call.
        BusProvider.getInstance().register(this);
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static LeSingleCallManager getInstance() {
        if (null == sInstance) {
            synchronized (LeSingleCallManager.class) {
                if (null == sInstance) {
                    sInstance = new LeSingleCallManager();
                }
            }
        }
        return sInstance;
    }

    public boolean isLogin() {
        return LeInitManager.getInstance().isLogin();
    }

    /**
     * Builds an outgoing call (isCallee false, status IDLE) with a random UUID as callId and the
     * current user and device id as caller. When callStack.addNewCall returns anything but zero
     * the call is discarded and null is returned, so callers must check for null.
     */
    public Call createCall(boolean isVideoCall) {
        Call myCall = new Call();
        myCall.callId = UUID.randomUUID().toString();
        myCall.isCallee = false;
        myCall.currentStatus = CallStatus.IDLE;
        myCall.caller = LeInitManager.getInstance().getCurrentUser();
        myCall.callerDevid = LeCallUrlManager.getInstance().getDevId();
        myCall.videoCallEnabled = isVideoCall;
        if (0 != callStack.addNewCall(myCall)) {
            return null;
        }
        return myCall;
    }


    /**
     * Returns the top of the call stack, which need not be the active call; the mute and
     * resolution methods act on getActiveCall instead.
     */
    public Call getCurrentCall() {
        return callStack.getTopCall();
    }


    public Call getActiveCall() {
        return callStack.getActiveCall();
    }


    public void switchCamera() {
        webrtc.switchCamera();
    }


    public CameraFacing getCameraFacing() {
        return webrtc.getCameraFacing();
    }


    public void setVideoView(GLSurfaceView videoView) {
        webrtc.setVideoView(videoView);
    }


    public void setLocalScale(VideoScale scale) {
        webrtc.setLocalScale(scale);
    }

    public void setRemoteScale(VideoScale scale) {
        webrtc.setRemoteScale(scale);
    }


    public void setVideoType(VideoScalingType videoType) {
        webrtc.setLocalVideoType(videoType);
        webrtc.setRemoteVideoType(videoType);
    }

    public VideoScalingType getLocalVideoScalingType() {
        return webrtc.getLocalVideoScalingType();
    }

    public VideoScalingType getRemoteVideoScalingType() {
        return webrtc.getRemoteVideoScalingType();
    }

    public void reverseVideo() {
        webrtc.reverseRenderers();
    }

    public void resetLevelPosition() {
        webrtc.resetLevelPosition();
    }

    public void reverseLocal2Remote(){
        webrtc.reverseLocal2Remote();
    }

    public void videoMute(boolean isMute) {
        // A request that matches Webrtc's current mute state returns early, so repeated calls send
        // no duplicate signal.
        if (isMute == getVideoMute()) {
            sLogUtils.d("invalid videoMute :getVideoMute =" + getVideoMute() + ",isVideoMute =" + isMute);
            return;
        }
        // With no active call, or one with an empty callId, the request is dropped and local video
        // is left untouched.
        Call call = getActiveCall();
        if (call != null) {
            String callId = call.callId;
            if (TextUtils.isEmpty(callId)) {
                sLogUtils.d("invalid videoMute : callId is empty");
                return;
            }
            call.videoCallEnabled =  !isMute;
            // The trace is told whether the call continues as voice only, which is the inverse of
            // videoCallEnabled.
            call.trace.onIsOverWithVoice(!call.videoCallEnabled);
            webrtc.videoMute(isMute);
            mLeSignalManager.sendVideoSig(callId, isMute, call.caller, call.callee);
        }
    }

    /**
     * Unlike videoMute, this only signals the peer. It does not change local Webrtc state and does
     * not compare against the current state, so the same state can be sent repeatedly.
     */
    public void audioMute(boolean isMute) {
        Call call = getActiveCall();
        if (call != null) {
            String callId = call.callId;
            if (!TextUtils.isEmpty(callId)) {
                mLeSignalManager.sendAudioSig(callId, isMute, call.caller, call.callee);
            }
        }
    }


    public boolean getVideoMute() {
        return webrtc.getVideoMute();

    }

    /**
     * Cumulative packets-lost count from the previous stats report, kept so each event carries
     * only the increase. Webrtc.stop resets it with the byte baselines.
     */
    public int lastPacketLosts = 0;
    @Subscribe
    public void onStatsReportEvent(StatsReportEvent ste) {
        // Packet loss is parsed first on every batch. Only the report with id Conn-audio-1-0 feeds
        // bandwidth. Its bytesSent and bytesReceived are cumulative, so each rate is the increase
        // over the stored total divided by the callback period in seconds. Example with a 2000 ms
        // period: stored send total 10000 and new total 42000 give (42000 - 10000) / 2 = 16000
        // bytes per second.
        NetWorkStatusEvent bwEvent = new NetWorkStatusEvent(NetWorkStatusEvent.Type.BAND);
        int countersFound = 0;
        parsePacketLost(ste);
        for (StatsReport report : ste.reports) {
            if (report.id.equals("Conn-audio-1-0")) {
                for (StatsReport.Value value : report.values) {
                    if (!TextUtils.isEmpty(value.name) && value.name.equals("bytesSent")) {
                        int bytesSend = Integer.parseInt(value.value);
                        bwEvent.sendBandwidth = (bytesSend - lastAudioByteSend) / ((Webrtc.STAT_CALLBACK_PERIOD) / 1000);
                        lastAudioByteSend = bytesSend;
                        // Stops reading values once both counters are found. The check after this
                        // loop then posts the event and returns.
                        if (++countersFound == 2)
                            break;
                    } else if (!TextUtils.isEmpty(value.name) && value.name.equals("bytesReceived")) {
                        int bytesReceived = Integer.parseInt(value.value);
                        bwEvent.receiveBandwidth = (bytesReceived - lastAudioByteReceived) / ((Webrtc.STAT_CALLBACK_PERIOD) / 1000);
                        lastAudioByteReceived = bytesReceived;
                        if (++countersFound == 2)
                            break;
                    }
                }
            }
            // Runs after each report, so the first report that yields both counters ends the scan.
            // If only one counter is found, its baseline is still updated but no bandwidth event
            // is posted.
            if (countersFound == 2) {
                Call call = getActiveCall();
                if (call != null) call.trace.onCallBitrate(bwEvent);
                BusProvider.post(bwEvent);
                return;
            }
        }
    }


    /**
     * Flattens the report's values into a name-to-value map; if a name repeats, the later value
     * wins.
     */
    private Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<>();
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }

    /**
     * 获取丢包数
     */
    private void parsePacketLost(StatsReportEvent ste){
        // One PACKET_LOST event is posted per batch even when no report matches; in that case this
        // method never sets lostPackets.
        NetWorkStatusEvent packetLostEvent = new NetWorkStatusEvent(NetWorkStatusEvent.Type.PACKET_LOST);
        for (StatsReport report : ste.reports) {
            String reportType = report.type;
            // Selects receive-side ssrc reports by their type and by an id containing both ssrc
            // and recv.
            if (reportType.equals("ssrc") && report.id.contains("ssrc")
                    && report.id.contains("recv")) {
                Map<String, String> reportMap = getReportMap(report);
                // Only reports carrying googFrameWidthReceived pass, i.e. video receive streams.
                String frameWidthReceived = reportMap.get("googFrameWidthReceived");
                if (frameWidthReceived != null) {
                    for (StatsReport.Value value : report.values) {
                        // The match uses contains, so any value name that includes packetsLost
                        // counts. The count is cumulative, so the event carries the increase: a
                        // stored 12 and a new 20 give 8.
                        if (value.name.contains("packetsLost")) {
                            int packetsLost = Integer.parseInt(value.value);
                            packetLostEvent.lostPackets = packetsLost - lastPacketLosts;
                            lastPacketLosts = packetsLost;
                        }
                    }
                }
            }
        }
        BusProvider.post(packetLostEvent);
    }

    /**
     * Copies the servers from LeCallUrlManager into a new list and logs how long the lookup took.
     * A null array yields null rather than an empty list, so callers must handle null.
     */
    public List<PeerConnection.IceServer> getIceServerList() {
        sLogUtils.d("getIceServerList: ");
        long startTm = System.currentTimeMillis();
        PeerConnection.IceServer[] ices = LeCallUrlManager.getInstance().getIceServer();
        startTm = System.currentTimeMillis() - startTm;
        sLogUtils.d("getIceServerList: "
                + " ices=" + (ices == null ? "null" : ("@" + ices.length))
                + " timeUsed=" + startTm);

        if (null == ices) {
            return null;
        }
        int n = 0;
        List<PeerConnection.IceServer> iceServers = new LinkedList<>();
        for (PeerConnection.IceServer iceServer : ices) {
            iceServers.add(iceServer);
            sLogUtils.d("getIceServerList: #" + (n++) + ": " + iceServer.uri);
        }
        return iceServers;
    }



    public Call getCallById(String callId) {
        return callStack.findCall(callId);
    }




    public void setNoAudioProcessing(boolean noAudioProcessing) {
        SPUtil.noAudioProcessing = noAudioProcessing;
    }

    public boolean getNoAudioProcessing() {
        return SPUtil.noAudioProcessing;
    }

    public void setSensorRotationDegree(int degree) {
        webrtc.setSensorRotationDegree(degree);

    }

    public String[] getSuportedStartBitrate() {
        return SPUtil.SUPPORTED_VIDEO_START_BITRATE;
    }

    public String[] getSuportedVideoCodec() {
        return SPUtil.SUPPORTED_VIDEO_CODEC;
    }

    public void setSupportDualDecode(boolean supportDualDecode) {
        webrtc.setSupportDualDecode(supportDualDecode);
    }

    public void setSupportDualEncoder(boolean supportDualEncoder) {
        webrtc.setSupportDualEncoder(supportDualEncoder);
    }

    public void activeStarCapture() {
        webrtc.activeStarCapture();
    }

    public void activeStopCapture() {
        webrtc.activeStopCapture();
    }

    public void setGLColor(float fRed, float fGreen, float fBlue, float fAlpha) {
        webrtc.setGLColor(fRed, fGreen, fBlue, fAlpha);
    }

    /**
     * Takes seconds; Webrtc receives milliseconds, so 5 becomes 5000.
     */
    public void setBandWidthInterval(int intervalSec) {
        Webrtc.setBandWidthInterval(intervalSec * 1000);
    }

    public void setSupportHardEncode(boolean isSupport) {
        webrtc.setSupportHardEncode(isSupport);
    }

    public void setSupportHardDecode(boolean isSupport) {
        webrtc.setSupportHardDecode(isSupport);
    }

    /**
     * Asks the peer over signalling for a new video resolution on the active call. With no active
     * call it only logs an error.
     */
    public void setVideoReso(VideoResolution type) {
        Call call = getActiveCall();
        if (mLeSignalManager != null && call != null) {
            mLeSignalManager.sendSetVideoResolution(call.callId, call.caller, call.callee, type);
        } else {
            Log.e("AudioCallManager", "params is null: " + mLeSignalManager + " , " + call);
        }
    }

    public void setNewSurfaceView(GLSurfaceView v) {
        webrtc.setNewSurfaceView(v);
    }

    public UserParam getUserParam() {
        return LeInitManager.getInstance().getUserParam();
    }

    public String getUserData() {
        return LeInitManager.getInstance().getUserParam().userData;
    }

    public void setAudioAble(boolean isAudioMute) {
        if (null != webrtc) {
            webrtc.setAudioAble(isAudioMute);
        }
    }

    /**
     * 是否支持视频通话
     */
    public boolean isSupportVideoChat(){
        return IS_SUPPORT_VIDEOCHAT;
    }

    /**
     * 是否支持远程操作
     */
    public boolean isSupportRemoteControl(){
        return IS_SUPPORT_REMOTECONTROL;
    }

    /**
     * 是否支持预视通话
     */
    public boolean isSupportPreviewCall(){
        return IS_SUPPORT_PREVIEW_CALL;
    }

    /**
     * 设置是否支持视频通话
     */
    public void setSupportVideoChat(boolean isSupportVideoChat){
        IS_SUPPORT_VIDEOCHAT = isSupportVideoChat;
    }

    /**
     * 设置是否支持远程操作
     */
    public void setSupportRemoteControl(boolean isSupportRemoteControl){
        sLogUtils.d("setSupportRemoteControl: "+isSupportRemoteControl);
        IS_SUPPORT_REMOTECONTROL = isSupportRemoteControl;
    }

    /**
     * 设置是否支持预视通话
     */
    public void setSupportPreviewCall(boolean isSupportPreviewCall){
        sLogUtils.d("setSupportPreviewCall: " + isSupportPreviewCall);
        IS_SUPPORT_PREVIEW_CALL = isSupportPreviewCall;
    }

    /**
     * Posts a SwitchAudioSourceEvent on the bus instead of calling Webrtc, so the switch is done
     * by whichever subscriber handles that event.
     */
    public void switchAudioSource(SwitchAudioSourceEvent.AudioSource audioSource){
        SwitchAudioSourceEvent switchAudioSourceEvent = new SwitchAudioSourceEvent();
        switchAudioSourceEvent.audioSource = audioSource;
        BusProvider.post(switchAudioSourceEvent);
    }

    public void setCallType(CallType type){
        mCallType = type;
    }
}
