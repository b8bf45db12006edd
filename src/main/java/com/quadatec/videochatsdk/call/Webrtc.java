/*
 * Runs one WebRTC call at a time through a process-wide singleton that wraps a
 * PeerConnectionClient. init stores the context and stream parameters, and setVideoView creates
 * the remote and local renderers. startCall or startAnswer then resets the per-call flags and
 * queues a worker that fetches ICE servers, builds the client, and either creates an offer or
 * applies the remote offer and creates an answer. Inbound signaling enters through
 * addRemoteCandidate and setRemoteAnswerSdp and is filtered by mSession. The PeerConnectionEvents
 * callbacks forward local SDP, candidates, connection state, stats and errors to the WebrtcEvent
 * given at start, and stop closes the client under lockCall so a queued start abandons.
 */
package com.quadatec.videochatsdk.call;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;

import com.letv.lesignal.LeProtoSignal;
import com.squareup.otto.Subscribe;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.ErrorDefine;
import com.quadatec.videochatsdk.api.VideoResolution;
import com.quadatec.videochatsdk.api.VideoScale;
import com.quadatec.videochatsdk.api.VideoScalingType;
import com.quadatec.videochatsdk.api.event.StatsReportEvent;
import com.quadatec.videochatsdk.api.event.UpdateLocalVideoEvent;
import com.quadatec.videochatsdk.api.event.WebrtcConnected;
import com.quadatec.videochatsdk.apprtc.CameraFacing;
import com.quadatec.videochatsdk.apprtc.Log;
import com.quadatec.videochatsdk.apprtc.PeerConnectionClient;
import com.quadatec.videochatsdk.apprtc.WebrtcParam;
import com.quadatec.videochatsdk.call.event.WebrtcEvent;
import com.quadatec.videochatsdk.call.util.CallStacks;
import com.quadatec.videochatsdk.command.LeSignalManager;
import com.quadatec.videochatsdk.manager.LeInitManager;
import com.quadatec.videochatsdk.manager.LeSingleCallManager;
import com.quadatec.videochatsdk.util.BusProvider;
import com.quadatec.videochatsdk.util.SPUtil;
import com.quadatec.videochatsdk.util.ThreadControl;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoRendererGui.ScalingType;

public class Webrtc implements
        PeerConnectionClient.PeerConnectionEvents,
        VideoCapturerAndroid.CameraFacingCallback{
    private final String TAG = "Webrtc";
    private static Log log = new Log("Webrtc");
    /**
     * Read without a lock on the fast path of getInstance, so it must stay volatile for the
     * double-checked locking to publish a fully constructed object.
     */
    private static volatile Webrtc instance = null;
    /**
     * Null until createPeerConnectionFactory assigns it and null again after stop; nearly every
     * public method checks it and does nothing, or returns a default, when it is null.
     */
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
	 /**
	  * Milliseconds passed to enableStatsEvents in onGreet; setBandWidthInterval changes it, but
	  * the new value only reaches calls that connect afterwards.
	  */
	 public static int STAT_CALLBACK_PERIOD = 5000;
    /**
     * Atomic because the ICE callbacks write it while isIceConnected may be read from other
     * threads.
     */
    private AtomicBoolean iceConnected = new AtomicBoolean(false);
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;

    /**
     * Applied on every VideoRendererGui.update of the matching renderer; setLocalVideoType and
     * setRemoteVideoType replace them.
     */
    private ScalingType localScalingType = ScalingType.SCALE_ASPECT_FILL;
    private ScalingType remoteScalingType = ScalingType.SCALE_ASPECT_FILL;

    /**
     * Local rectangle used by setVideoView before connection: origin with size 100 by 100, the
     * same area as the remote default, until updateVideoView moves the local view to the CONNECTED
     * rectangle.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;

    /**
     * Not final and static, so setLocalScale and reverseLocal2Remote overwrite them and the values
     * carry over to later calls; the default 5, 65, 30, 25 is a small window.
     */
    private static int LOCAL_X_CONNECTED = 5;
    private static int LOCAL_Y_CONNECTED = 65;
    private static int LOCAL_WIDTH_CONNECTED = 30;
    private static int LOCAL_HEIGHT_CONNECTED = 25;

    /**
     * Remote rectangle, 0, 0, 100, 100 by default; setRemoteScale and reverseLocal2Remote
     * overwrite it and it also persists across calls.
     */
    private static int REMOTE_X = 0;
    private static int REMOTE_Y = 0;
    private static int REMOTE_WIDTH = 100;
    private static int REMOTE_HEIGHT = 100;
    /**
     * True when local video is not sent; the start methods set it to the inverse of
     * videoCallEnabled, videoMute changes it only while a client exists, and stop resets it to
     * false.
     */
    private boolean mIsVideoMute = false;

    /**
     * Set by a successful null check in init; while it is non-null init returns -3, and no method
     * here sets it back to null.
     */
    private WebrtcParam param = null;
    Context context = null;
    List<PeerConnection.IceServer> iceServers = null;
    /**
     * Remembered facing lets switchCameraFacing skip repeated reports; stop resets it to the front
     * camera together with mirroring.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private boolean localMirror = true;
    /**
     * Both start workers and stop hold this lock around client creation and teardown, so stop
     * either comes first (the worker then sees bStopRequest and quits) or comes after (and closes
     * the client just built).
     */
    private Object lockCall = new Object();

    /**
     * Set by stop and cleared by each start; read under lockCall by the worker to abandon a start
     * that stop overtook.
     */
    private boolean bStopRequest = false;
    /**
     * True while a worker runs startCallInternal or startAnswerInternal, making another start
     * return WEBRTC_ERROR_PENDING; init also clears it.
     */
    private boolean bStartPending = false;
    /**
     * Becomes true on the first ICE connect of a call so onGreet acts once; it is also passed to
     * onWebrtcConnected to tell a reconnect from the first connect.
     */
    private boolean bGreeted = false; //是否已进入通话
    /**
     * When set, onLocalDescription sends the new local SDP as a pseudo candidate with sdpMid
     * "reOffer" or "reAnswer" instead of calling onWebrtcSetSDP; both flags are cleared only by
     * the start methods and stop.
     */
    private boolean bReOffer = false;
    private boolean bReAnswer = false;
    /**
     * Set by stop and cleared just before a client is built; onGreet returns early while it is
     * true, so a late connect after stop changes no views and posts no event.
     */
    private boolean mWebrtcIsStop = false;
    /**
     * These role flags go to setPeerConnectionClientType right before createPeerConnection;
     * switchCallType and changeWebRtcVideoSource rewrite the first two during a call.
     */
    private boolean mIsControl;
    private boolean mIsController;
    private boolean mIsPreviewCall;

    /**
     * Broadcast sent by both start methods on the caller thread, before the worker is queued.
     */
    public final static String ACTION_USBCAMERA_MIC ="com.letv.usbcamera.start";

    /**
     * Session of the last outgoing call that finished startCallInternal; startCall's worker
     * returns at once for a session equal to it, e.g. startCall("s1"), stop("s1"), startCall("s1")
     * returns 0 but builds nothing the second time. startAnswer neither reads nor updates it.
     */
    private String lastSession = "";
    /**
     * EGL14 calls need API 17, so getEGLContext only queries the current context at or above this
     * level.
     */
    private static final int EGL14_SDK_VERSION = Build.VERSION_CODES.JELLY_BEAN_MR1;

    private Webrtc(){
        // Registration lets the @Subscribe method updateLocalVideoView receive
        // UpdateLocalVideoEvent from the shared bus.
        BusProvider.getInstance().register(this);
    }

    /**
     * 获取Webrtc单例对象
     * @return Webrtc对象
     */
    public static Webrtc getInstance() {
        // Double-checked locking; instance is volatile so other threads never see a partly built
        // instance.
        if (null == instance) {
            synchronized (Webrtc.class) {
                if (null == instance) {
                    instance = new Webrtc();
                }
            }
        }
        return instance;
    }

    void release() {

    }

    private static final int CURRENT_SDK_VERSION = Build.VERSION.SDK_INT;
    /**
     * Id of the current call: inbound signaling for any other session is dropped and every
     * outbound callback is tagged with it. mEvent is the callback sink supplied by the last start.
     */
    String mSession;
    WebrtcEvent mEvent;

    /***
     * 初始化Webrtc视频通话，保存参数并检测摄像头和麦克风，必须初始化成功才能进行通话
     * @param context 上下文
     * @param param 流媒体参数
     * @return 0为成功，失败返回错误码
     */
    public int init(Context context,  WebrtcParam param) {
        log.i(TAG, "init");

        // Returns -1 for null input, -3 if already initialized, -2 when the device lacks a
        // microphone or has neither a front nor a rear camera, otherwise 0.
        if (null == context || null == param) {
            return -1;
        }

        if (null != this.param) {
            return -3;
        }

        // detectCameraAndMic reads this.context, so the field must be assigned before that check.
        this.context = context;
        this.param = param;
        bStartPending = false;

        //检测是否有摄像头和麦克风
        if (!detectCameraAndMic()) {
            return -2;
        }
        return 0;
    }

    public void setVideoView(GLSurfaceView videoView) {
        log.i(TAG, "setVideoView");
        // Binds the renderer GUI to the view with an empty completion callback; must run before a
        // start, because createPeerConnection receives the renderers created below.
        VideoRendererGui.setView(videoView, new Runnable() {
                @Override
                public void run() {
                }
            });

        // Remote renderer gets the remote rectangle without mirroring; local renderer starts in
        // the connecting rectangle with both trailing flags true.
        VideoRendererGui.setCallType(CallType.CALL);

        //远端渲染
        remoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, remoteScalingType, false,false);
        //本地渲染
        localRender = VideoRendererGui.create(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, localScalingType, true,true);
    }
    public void setWebRtcCallType(boolean isControl,boolean isController,boolean isPreviewCall) {
        // Only stores the role flags; they reach the client on the next start, when
        // startCallInternal or startAnswerInternal calls setPeerConnectionClientType.
        log.d(TAG, "setWebRtcType isControl: "+isControl+" isController: "+isController);
        mIsControl = isControl;
        mIsController = isController;
        mIsPreviewCall = isPreviewCall;
    }
    /**
     * 发起实时通话
     * @param event Webrtc 发送SDP和ICE时的事件回调对象，及ICE和SDP协商结果的回调
     * @param session 会话session
     * @param videoCallEnabled true：开启视频通话 false：开启语音通话
     * @return 0为成功，其他值为错误码
     */
    public int startCall(final WebrtcEvent event, final String session, final boolean videoCallEnabled) {
        log.i(TAG, "startCall: session=" + session + " videoCallEnabled=" + videoCallEnabled +
                " bStartPending=" + bStartPending);
        // A second start while the worker is busy is refused; a null event is -1; everything else
        // returns 0 once the worker is queued.
        if (bStartPending) {
            return ErrorDefine.WEBRTC_ERROR_PENDING;
        }
        if (null == event) {
            return -1;
        }

        // Per-call state is reset on the caller thread before queuing, so clearing bStopRequest
        // lets a start that follows stop proceed.
        this.mEvent = event;
        this.mSession = session;
        this.iceConnected.set(false);
        this.bGreeted = false;
        this.bReOffer = false;
        this.bReAnswer = false;
        this.bStopRequest = false;
        // An audio-only start records video as muted from the outset.
        this.mIsVideoMute = !videoCallEnabled;
        context.sendBroadcast(new Intent(ACTION_USBCAMERA_MIC));
        // The heavy work runs on a ThreadControl worker, so a return of 0 only means queued; a
        // missing ICE list is reported later through onGetIceFailed.
        ThreadControl.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // mSession is read when the worker runs, not when it was queued, so a newer start
                // that replaced mSession in between decides which session is compared.
                if (mSession.equals(lastSession)) {
                    return;
                }
                // The pending flag brackets the internal call; lastSession is recorded after the
                // call returns, including when it returned early.
                bStartPending = true;
                startCallInternal(videoCallEnabled);
                bStartPending = false;
                lastSession = mSession;
            }
        });

        return 0;
    }

    void startCallInternal(boolean videoCallEnabled) {
        log.d(TAG, "startCallInternal:  tid=" + Thread.currentThread().getId() +
                " session=" + mSession + " videoCallEnabled: " + videoCallEnabled);
        // An empty or missing ICE server list ends the attempt with onGetIceFailed before any
        // client or factory is built.
        iceServers = LeSingleCallManager.getInstance().getIceServerList();
        if (null == iceServers || 0 == iceServers.size()) {
            if (null != mEvent) {
                mEvent.onGetIceFailed(this.mSession);
            }
            return;
        }

        synchronized (lockCall) {
            // Checked under the same lock stop uses, so a stop issued while this worker was queued
            // prevents building a connection.
            if (bStopRequest) {
                log.d(TAG, "startCallInternal abandon: " +
                        " bStopRequest=" + bStopRequest + " session=" + mSession);
                return;
            }

            // Cleared here so onGreet acts on this call's first connect.
            mWebrtcIsStop = false;
            // Builds the client only when none exists; role flags must be set before
            // createPeerConnection, and the connection must exist before createOffer, whose
            // results arrive through onLocalCreateSdp and onLocalDescription.
            createPeerConnectionFactory(videoCallEnabled);

            if (null != peerConnectionClient) {
                peerConnectionClient.setPeerConnectionClientType(mIsControl,mIsController, mIsPreviewCall);
                peerConnectionClient.createPeerConnection(localRender, remoteRender, iceServers);
                peerConnectionClient.createOffer();
            }
        }
    }

    /***
     * 接听实时通话会话
     * @param event Webrtc 发送SDP和ICE时的事件回调对象，及ICE和SDP协商结果的回调
     * @param session 会话session，拨打方发起拨打时填写的值
     * @param sdpOffer 拨打方的SDP供应，被拨打方可根据该值向拨打方提供SDP应答
     * @param videoCallEnabled 激活视频通话
     * @return 0为成功，其他为错误码
     */
    public int startAnswer(final WebrtcEvent event, final String session, final String sdpOffer, final boolean videoCallEnabled) {
        // Same guards and resets as startCall, but there is no lastSession filter here, so any
        // session may be answered.
        log.d(TAG, "startAnswer: "
                        + " session=" + session
                        + " videoCallEnabled=" + videoCallEnabled
                        + " sdpOffer=" + sdpOffer
                        + " bStartPending=" + bStartPending);

        if (bStartPending) {
            return ErrorDefine.WEBRTC_ERROR_PENDING;
        }

        if (null == event) {
            return -1;
        }

        this.mEvent = event;
        this.mSession = session;
        this.iceConnected.set(false);
        this.bGreeted = false;
        this.bReOffer = false;
        this.bReAnswer = false;
        this.bStopRequest = false;
        this.mIsVideoMute = !videoCallEnabled;

        context.sendBroadcast(new Intent(ACTION_USBCAMERA_MIC));
        ThreadControl.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                bStartPending = true;
                startAnswerInternal(videoCallEnabled, sdpOffer);
                bStartPending = false;
            }
        });

        return 0;
    }

    void startAnswerInternal(boolean videoCallEnabled, String sdpOffer) {
        log.d(TAG, "startAnswerInternal:  tid=" + Thread.currentThread().getId() +
                " session=" + mSession);
        iceServers = LeSingleCallManager.getInstance().getIceServerList();
        if (null == iceServers || 0 == iceServers.size()) {
            if (null != mEvent) {
                mEvent.onGetIceFailed(mSession);
            }
            return;
        }

        synchronized (lockCall) {
            if (bStopRequest) {
                log.d(TAG, "startAnswerInternal abandon: " +
                        " bStopRequest=" + bStopRequest + " session=" + mSession);
                return;
            }

            mWebrtcIsStop = false;
            createPeerConnectionFactory(videoCallEnabled);
            if (null != peerConnectionClient) {
                peerConnectionClient.setPeerConnectionClientType(mIsControl,mIsController, mIsPreviewCall);
                peerConnectionClient.createPeerConnection(localRender, remoteRender, iceServers);
                // The remote offer is applied before any candidate is added and before
                // createAnswer; candidates the event collected before answering are replayed from
                // getCandidateList.
                SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), sdpOffer);
                peerConnectionClient.setRemoteDescription(sdp);
                for (LeProtoSignal.Candidate c : mEvent.getCandidateList()) {
                    IceCandidate cnd = new IceCandidate(c.SdpMid, c.SdpMlineIndex, c.Sdp);
                    peerConnectionClient.addRemoteIceCandidate(cnd);
                }
                peerConnectionClient.createAnswer();
            }
        }
    }

    /**
     * 重启ICE并重新创建SDP供应
     */
    public void reOffer() {
        log.d(TAG, "reOffer");
        // Setting the flag before restarting ICE routes the next onLocalDescription to the peer as
        // a "reOffer" pseudo candidate; the flag stays set until the next start or stop.
        this.bReOffer = true;

        if (null != peerConnectionClient) {
            peerConnectionClient.iceRestart();
            peerConnectionClient.createOffer();
        }
    }

    /**
     * 收到对方重新供应的SDP后，重启ICE并创建SDP应答
     */
    public void reAnswer(final String sdpOffer) {
        log.d(TAG, "reAnswer");
        // Reached from addRemoteCandidate when sdpMid is "reOffer"; the flag makes the resulting
        // local answer go back as a "reAnswer" pseudo candidate.
        this.bReAnswer = true;
        if (null != peerConnectionClient) {
            peerConnectionClient.iceRestart();
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), sdpOffer);
            peerConnectionClient.setRemoteDescription(sdp);
            peerConnectionClient.createAnswer();
        }
    }

    /**
     * 断开Webrtc实时通话对话
     * @param session 需要断开的实时通话session
     */
    public void stop(String session) {
        log.i(TAG, "stop session=" + session + " mSession=" + mSession);
        // Only the current, non-empty session can be stopped; the counters reset below are the
        // byte and loss totals kept in LeSingleCallManager.
        if (TextUtils.isEmpty(session) || !session.equals(mSession)) {
            return;
        }
        LeSingleCallManager.getInstance().lastAudioByteSend = 0;
        LeSingleCallManager.getInstance().lastAudioByteReceived = 0;
        LeSingleCallManager.getInstance().lastPacketLosts = 0;
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        localMirror = true;
        synchronized (lockCall) {
            bStopRequest = true;
            // Closing a live client leaves the close notice to the client's onPeerConnectionClosed
            // callback; with no client, onWebrtcClose is sent here so the caller still hears the
            // call ended.
            if (null != peerConnectionClient) {
                peerConnectionClient.close();
                peerConnectionClient = null;
            } else {
                if (null != mEvent) {
                    mEvent.onWebrtcClose(this.mSession);
                }
            }
        }

        // These resets happen outside the lock; mWebrtcIsStop makes any later onGreet return
        // without touching views.
        iceConnected.set(false);
        this.bGreeted = false;
        this.bReOffer = false;
        this.bReAnswer = false;
        mIsVideoMute = false;
        this.mWebrtcIsStop = true;
    }
    /***
     * 向Webrtc提供ICE或者重新供应的SDP协商信息
     * @param session 通话会话ID，与当前会话不一致时忽略
     * @param sdpMid ICE的sdpMid；为“reOffer”或“reAnswer”时表示重新供应流程
     * @param sdpMLineIndex ICE的sdpMLineIndex
     * @param sdp ICE信息，或重新供应流程中的SDP
     */
    public void addRemoteCandidate(String session, String sdpMid, int sdpMLineIndex, String sdp) {
        log.d(TAG, "addRemoteCandidate: "+sdpMid+":"+sdpMLineIndex+":"+sdp
                +" session="+session
                +" mSession="+mSession);
        // sdpMid doubles as a marker, compared ignoring case: ("s1","reOffer",0,sdp) goes to
        // reAnswer, ("s1","reAnswer",0,sdp) goes to setRemoteAnswerSdp, and any other sdpMid is
        // added as an ICE candidate; candidates arriving before a client exists are dropped.
        if (TextUtils.isEmpty(session) || !session.equals(mSession)) {
            return;
        }
        if (0 == sdpMid.compareToIgnoreCase("reOffer")) {
            reAnswer(sdp);
        } else if (0 == sdpMid.compareToIgnoreCase("reAnswer")) {
            setRemoteAnswerSdp(mSession, sdp);
        } else if (peerConnectionClient!=null){
            IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
            peerConnectionClient.addRemoteIceCandidate(candidate);
        }
    }
    /***
     * 设置远端提供的SDP应答信息，当拨打方知道被拨打方的SDP应答后调用此接口
     * @param session 被叫为通话会话，主被叫都需正确填写
     * @param sdpAnswer
     */
    public void setRemoteAnswerSdp(String session, String sdpAnswer) {
        log.d(TAG, "setRemoteAnswerSdp: "
                +" sdpAnswer=" + sdpAnswer
                +" session=" + session
                +" mSession=" + mSession);
        // No-op on a session mismatch or without a client; otherwise the text is wrapped as an
        // "answer" description.
        if (TextUtils.isEmpty(session) || !session.equals(mSession)) {
            return;
        }
        if (peerConnectionClient!=null){
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), sdpAnswer);
            peerConnectionClient.setRemoteDescription(sdp);
        }
    }
    /**
     * 切换通话类型（单向通话，双向实时通话）
     * @param type recv可接收数据（播放） send可发送数据（采集） call双向流媒体
     */
    public void switchCallType(final CallType type, final boolean isController) {
        log.d(TAG, "switchCallType: " + type+" isController: "+isController);
        // Runs on the worker; flags change only if a client exists then, with mIsControl true for
        // every type except CALL.
        ThreadControl.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (null != peerConnectionClient) {
                    mIsControl = !type.equals(CallType.CALL);
                    mIsController = isController;
                    peerConnectionClient.switchCallType(type, isController);
                }
            }
        });
    }

    /**
     * 修改Webrtc视频资源
     * @param type recv可接收数据（播放） send可发送数据（采集） call双向流媒体
     * @param isController 是否为控制端
     */
    public boolean changeWebRtcVideoSource(CallType type, boolean isController) {
        log.d(TAG, "changeWebRtcVideoSource type: " +type+" isController: "+isController);
        // Synchronous form of switchCallType: returns false without a client, otherwise the
        // client's result after updating the same role flags.
        if (null != peerConnectionClient) {
            mIsControl = !type.equals(CallType.CALL);
            mIsController = isController;
            return peerConnectionClient.changeWebRtcVideoSource(type,isController);
        }
        return false;
    }

    /**
     * 切换前置摄像头和后置摄像头
     */
    public void switchCamera() {
        log.i(TAG, "switchCamera: ");
        if (null != peerConnectionClient) {
            peerConnectionClient.switchCamera();
        }
    }

    /**
     * 获取当前摄像头的朝向
     */
    public CameraFacing getCameraFacing() {
        // Null means no client exists, not an unknown facing.
        if (null != peerConnectionClient) {
            return peerConnectionClient.getCameraFacing();
        }else {
            return null;
        }
    }

    /**
     * 设置本地视频显示在主屏小窗口的xywh
     * @param localScale 布局
     */
    public void setLocalScale(VideoScale localScale) {
        log.d(TAG, "setLocalScale: ");
        // The rectangle is stored even when it cannot be applied, so later updateVideoView and
        // updateLocalVideoView calls use it; it is applied now only with both a local renderer and
        // an active call.
        LOCAL_X_CONNECTED = localScale.x;
        LOCAL_Y_CONNECTED = localScale.y;
        LOCAL_WIDTH_CONNECTED = localScale.width;
        LOCAL_HEIGHT_CONNECTED = localScale.height;
        if (null == localRender || null == CallStacks.getInstance().getActiveCall()) {
            log.e(TAG, "setLocalScale error localRender: "+localRender+" ActiveCall: "+CallStacks.getInstance().getActiveCall());
            return;
        }
        VideoRendererGui.update(localRender,LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, localScalingType, localMirror);
    }

    /**
     * 设置远程视频显示主屏全屏时的区域xywh
     * @param remoteScale 布局
     */
    public void setRemoteScale(VideoScale remoteScale) {
        log.i(TAG, "setRemoteScale: "
                +" x "+remoteScale.x
                +" y "+remoteScale.y
                +" width "+remoteScale.width
                +" height "+remoteScale.height);
        // Stored first, then applied whenever the renderer exists, even without an active call;
        // the buffered frame is redrawn only during an active call so the new layout shows without
        // waiting for the next frame.
        REMOTE_X = remoteScale.x;
        REMOTE_Y = remoteScale.y;
        REMOTE_WIDTH = remoteScale.width;
        REMOTE_HEIGHT = remoteScale.height;
        if (null == remoteRender) {
            log.e(TAG, "setRemoteScale error remoteRender: "+remoteRender);
            return;
        }
        VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, remoteScalingType, false);

        VideoRenderer.I420Frame freshFrame;
        freshFrame = remoteRender.getBufferFrame();
        if (null != freshFrame && null != CallStacks.getInstance().getActiveCall()) {
            remoteRender.renderFrame(freshFrame);
        }
    }

    /**
     * 设置本地视频显示的缩放类型
     * @param videoScalingType ScalingType.SCALE_ASPECT_FILL显示全屏，ScalingType.SCALE_ASPECT_FIT显示高宽比例
     */
    public void setLocalVideoType(VideoScalingType videoScalingType) {
        // Unknown values log and keep the previous type; the new type is applied immediately only
        // with a renderer and an active call.
        if (videoScalingType == VideoScalingType.SCALE_ASPECT_FILL) {
            localScalingType = ScalingType.SCALE_ASPECT_FILL;
        }else if (videoScalingType == VideoScalingType.SCALE_ASPECT_FIT) {
            localScalingType = ScalingType.SCALE_ASPECT_FIT;
        }else {
            log.e(TAG, "local videoScalingType error");
        }
        if (null == localRender || null == CallStacks.getInstance().getActiveCall()) {
            return;
        }
        VideoRendererGui.update(localRender,LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, localScalingType, localMirror);
    }

    /**
     * 设置远程视频显示的缩放类型
     * @param videoScalingType ScalingType.SCALE_ASPECT_FILL显示全屏，ScalingType.SCALE_ASPECT_FIT显示高宽比例
     */
    public void setRemoteVideoType(VideoScalingType videoScalingType) {
        if (videoScalingType == VideoScalingType.SCALE_ASPECT_FILL) {
            remoteScalingType = ScalingType.SCALE_ASPECT_FILL;
        }else if (videoScalingType == VideoScalingType.SCALE_ASPECT_FIT) {
            remoteScalingType = ScalingType.SCALE_ASPECT_FIT;
        }else {
            log.e(TAG, "remote videoScalingType error");
        }
        if (null == remoteRender || null == CallStacks.getInstance().getActiveCall()) {
            return;
        }
        VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, remoteScalingType, false);
    }

    /**
     * 获取当前本地视频显示的缩放类型
     * @return VideoScalingType.SCALE_ASPECT_FILL显示全屏，VideoScalingType.SCALE_ASPECT_FIT显示高宽比例
     */
    public VideoScalingType getLocalVideoScalingType() {
        // Reads the renderer, not localScalingType, so it needs setVideoView to have run; any type
        // other than FILL or FIT reports FILL.
        ScalingType scalingType = localRender.getScalingType();
        if (scalingType == ScalingType.SCALE_ASPECT_FILL) {
            return VideoScalingType.SCALE_ASPECT_FILL;
        }else if (scalingType == ScalingType.SCALE_ASPECT_FIT) {
            return VideoScalingType.SCALE_ASPECT_FIT;
        }else {
            log.e(TAG,"error local scalingType :"+scalingType);
            return VideoScalingType.SCALE_ASPECT_FILL;
        }
    }

    /**
     * 获取当前远程视频显示的缩放类型
     * @return VideoScalingType.SCALE_ASPECT_FILL显示全屏，VideoScalingType.SCALE_ASPECT_FIT显示高宽比例
     */
    public VideoScalingType getRemoteVideoScalingType() {
        // Same mapping for the remote renderer, which must also exist first.
        ScalingType scalingType = remoteRender.getScalingType();
        if (scalingType == ScalingType.SCALE_ASPECT_FILL) {
            return VideoScalingType.SCALE_ASPECT_FILL;
        }else if (scalingType == ScalingType.SCALE_ASPECT_FIT) {
            return VideoScalingType.SCALE_ASPECT_FIT;
        }else {
            log.e(TAG,"error remote scalingType :"+scalingType);
            return VideoScalingType.SCALE_ASPECT_FILL;
        }
    }

    /**
     * 反转远程本地视频以及主次屏显示
     */
    public void reverseRenderers() {
        // Layout changes are ignored when no call is active.
        if (null == CallStacks.getInstance().getActiveCall()) {
            return;
        }
        VideoRendererGui.reverseRenderers();
    }

    /**
     * 使各个视频居中
     */
    public void resetLevelPosition() {
        if (null == CallStacks.getInstance().getActiveCall()) {
            return;
        }
        VideoRendererGui.resetLevelPosition();
    }

    /**
     * 反转本地视频和远程视频在主屏和次屏的显示区域
     */
    public void reverseLocal2Remote() {
        log.d(TAG, "reverseLocal2Remote");
        if (null == CallStacks.getInstance().getActiveCall()) {
            return;
        }
        reverseRenderers();
        // Local values are copied first because setLocalScale overwrites them. Example: local
        // 5,65,30,25 and remote 0,0,100,100 become local 0,0,100,100 and remote 5,65,30,25.
        int _LOCAL_X_CONNECTED = LOCAL_X_CONNECTED;
        int _LOCAL_Y_CONNECTED = LOCAL_Y_CONNECTED;
        int _LOCAL_WIDTH_CONNECTED = LOCAL_WIDTH_CONNECTED;
        int _LOCAL_HEIGHT_CONNECTED = LOCAL_HEIGHT_CONNECTED;
        setLocalScale(new VideoScale(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT));
        setRemoteScale(new VideoScale(_LOCAL_X_CONNECTED,_LOCAL_Y_CONNECTED,_LOCAL_WIDTH_CONNECTED,_LOCAL_HEIGHT_CONNECTED));
    }

    public void setGLColor(float fRed, float fGreen, float fBlue, float fAlpha) {
        VideoRendererGui.setGLColor(fRed, fGreen, fBlue, fAlpha);
    }

    public void videoMute(boolean isVideoMute) {
        // Without a client the request is dropped and mIsVideoMute keeps its value; muting
        // disables the track and stops the source, unmuting does the reverse.
        if (null == peerConnectionClient)  {
            return;
        }
        mIsVideoMute = isVideoMute;
        peerConnectionClient.setVideoEnabled(!mIsVideoMute);

        if (mIsVideoMute) {
            peerConnectionClient.stopVideoSource();
        }else {
            peerConnectionClient.startVideoSource();
        }
        log.i(TAG, "videoMute:  " + mIsVideoMute);
    }

    public boolean getVideoMute() {
        return mIsVideoMute;
    }

    /***
     * 获取本地SDP信息
     * @return 会话SDP描述
     */
    public String getLocalSdp() {
        // Returns an empty string when there is no connection or no local description yet.
        if (null == peerConnectionClient || null == peerConnectionClient.peerConnection) {
            return "";
        }
        SessionDescription newsdp = peerConnectionClient.peerConnection.getLocalDescription();
        if (null == newsdp) {
            return "";
        } else {
            return newsdp.description;
        }
    }

    /**
     * 提供SDP信息（offer或answer）该接口只有本地SDP协商结束时回调
     *
     * @param sdp   本地SDP
     * @param bSucc 是否成功
     */
    @Override
    public void onLocalDescription(SessionDescription sdp, boolean bSucc) {
        // Ignored once the client is gone, e.g. after stop; the SDP sent is read back from the
        // connection's local description rather than taken from the sdp argument.
        if (null == peerConnectionClient
                || null == peerConnectionClient.peerConnection) {
            return;
        }

        SessionDescription newsdp = peerConnectionClient.peerConnection.getLocalDescription();
        String strSdp = ((null != newsdp) ? newsdp.description : "");
        log.d(TAG, "onLocalDescription: " + " bSucc=" + bSucc
                + " strSdp=" + strSdp + " mSession=" + mSession);

        // bReOffer is checked before bReAnswer; both pseudo candidates use line index 0 and carry
        // the whole SDP as the candidate text.
        if (bReOffer) {
            IceCandidate candidate = new IceCandidate("reOffer", 0, strSdp);
            if (null != mEvent) {
                mEvent.onWebrtcCandidate(this.mSession, candidate);
            }
        } else if (bReAnswer) {
            IceCandidate candidate = new IceCandidate("reAnswer", 0, strSdp);
            if (null != mEvent) {
                mEvent.onWebrtcCandidate(this.mSession, candidate);
            }
        } else {
            if (null != mEvent) {
                mEvent.onWebrtcSetSDP(this.mSession, strSdp, bSucc);
            }
        }
    }

    /***
     * 创建SDP信息（offer或answer）
     * @param sdp   创建的SDP
     * @param bSucc 是否成功
     */
    @Override
    public void onLocalCreateSdp(SessionDescription sdp, boolean bSucc) {
        // Forwards the created description before it is applied; a null description is sent as an
        // empty string with the given success flag.
        String strSdp = (sdp != null ? sdp.description : "");
        log.d(TAG, "onLocalCreateSdp: "+ " bSucc=" + bSucc
                + " strSdp=" + strSdp + " mSession=" + mSession);

        if (null != mEvent) {
            mEvent.onWebrtcCreateSDP(this.mSession, strSdp, bSucc);
        }
    }

    /**
     * 本地产生ICE候选时触发，将其转发给事件回调
     * @param candidate ICE候选
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        // Each local candidate is passed on at once, tagged with the current session.
        log.d(TAG, "onIceCandidate: "+ candidate.toString());
        if (null != mEvent) {
            mEvent.onWebrtcCandidate(this.mSession, candidate);
        }
    }

    public boolean isIceConnected() {
        return iceConnected.get();
    }

    /**
     * 该事件将会触发，当ICE连接成功时
     */
    @Override
    public void onIceConnected() {
        log.d(TAG, "onIceConnected"+ "  mSession=" + mSession);
        // Zeroing ts_last_dump makes the first stats report after every connect get logged; the
        // event receives bGreeted before onGreet flips it, so the first connect reports false and
        // reconnects report true.
        iceConnected.set(true);
        ts_last_dump = 0;
        if (null != mEvent) {
            mEvent.onWebrtcConnected(this.mSession, bGreeted);
        }
        onGreet();
    }

    /**
     * 该事件将会触发，当ICE连接断开时
     */
    @Override
    public void onIceDisconnected() {
        log.d(TAG, "onIceDisconnected"+ "  mSession=" + mSession);
        // Only the flag and the event change; the layout and stats reporting set up in onGreet
        // stay as they are.
        iceConnected.set(false);
        if (null != mEvent) {
            mEvent.onWebrtcDisconnected(this.mSession);
        }
    }

    /**
     * 该事件将会触发当对等链路关闭时
     */
    @Override
    public void onPeerConnectionClosed() {
        log.d(TAG, "onPeerConnectionClosed"+" mSession=" + mSession);
        if (null != mEvent) {
            mEvent.onWebrtcClose(this.mSession);
        }
    }

    /**
     * Wall-clock milliseconds of the last logged stats dump; 0 forces the next one.
     */
    long ts_last_dump = 0;
    private void dumpStatsReport(StatsReport[] reports) {
        long now = System.currentTimeMillis();
        // Logs at most once per 120000 ms: a dump at time t suppresses reports until more than two
        // minutes have passed.
        if ((now - ts_last_dump) > 120000) {
            String str = "\nStatsReport:\n";
            for (StatsReport sr : reports) {
                str += sr.toString() + "\n";
            }
            // Splits the joined report text so each bracketed entry starts its own line.
            str = str.replace("], [", "], \n[");
            log.d(TAG, str);
            ts_last_dump = System.currentTimeMillis();
        }
    }
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        // Stats go both to the bus as StatsReportEvent and to the call's event sink.
        BusProvider.post(new StatsReportEvent(reports));
        dumpStatsReport(reports);
        if (null != mEvent) {
            mEvent.onWebrtcStats(reports);
        }
    }

    /**
     * 当webrtc运行错误时，会触发此回调
     * 应用层可以根据此错误描述和错误代码自行处理，也可以强制关闭当前会话，以便进行后续会话处理
     * @param description 错误描述
     */
    @Override
    public void onPeerConnectionError(final String description) {
        log.e(TAG, "onPeerConnectionError"
                + " description=" + description
                + " mSession=" + mSession);
        if (null != mEvent) {
            mEvent.onWebrtcError(this.mSession, -1, description);
        }
    }

    @Override
    public void onSetVideoResolution(VideoResolution type, boolean result) {
        // The resolution result is signaled only while a call is active, using its caller and
        // callee.
        Call call = CallStacks.getInstance().getActiveCall();
        if (call != null) {
            LeSignalManager.getInstance().sendSetVideoResolutionRes(mSession, type, result, call.caller, call.callee);
        }
    }

    @Override
    public void onDataChannelMessageEvent(String message) {
        if (null != mEvent) {
            mEvent.onWebrtcMessageEvent(message);
        }
    }

    /**
     * Acts on the first connect of a call only; bGreeted is set before the stop check, so a
     * connect after stop is swallowed for the rest of that call. It then moves renderers to the
     * connected layout, starts stats, and posts WebrtcConnected.
     */
    private void onGreet() {
        if (bGreeted) {
            return;
        }
        bGreeted = true;
        if (mWebrtcIsStop) {
            log.d(TAG, "Webrtc is stop");
            return;
        }
        updateVideoView();
        if (null != peerConnectionClient) {
            peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        }

        WebrtcConnected webrtcConnected = new WebrtcConnected();
        Call activeCall = CallStacks.getInstance().getActiveCall();
        if (null != activeCall) {
            // callId stays at its default when no call is active, but the event is posted anyway.
            webrtcConnected.callId = activeCall.callId;
        } else {
            log.e(TAG, "onIceConnected activeCall is null");
        }
        BusProvider.post(webrtcConnected);
        log.d(TAG,"WebrtcConnected");
    }

    @Subscribe
    public void updateLocalVideoView(UpdateLocalVideoEvent event){
        // Reapplies the connected local rectangle, scaling and mirroring; localRender must already
        // exist.
        VideoRendererGui.update(localRender,LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, localScalingType, localMirror);
    }

    /**
     * 更新远端和本地视图
     */
    private void updateVideoView() {
        // The remote rectangle is always applied; the local one is applied only when there is no
        // active call or either side lacks a camera, otherwise the local view keeps its current
        // place.
        VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, remoteScalingType, false);
        Call call = CallStacks.getInstance().getActiveCall();
        if(null != call){
            if(call.remote_hasCamera && LeInitManager.getInstance().hasCamera() ){
                return;
            }
        }
        VideoRendererGui.update(localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, localScalingType, localMirror);
    }

    private void createPeerConnectionFactory(boolean videoCallEnabled) {
        log.d(TAG, "createPeerConnectionFactory"
                +" videoCallEnabled="+ videoCallEnabled);
        // An existing client is reused unchanged; a new one takes its sizes, rates and codecs from
        // SPUtil fields and gets this object as its event listener.
        if (peerConnectionClient == null){
            peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(videoCallEnabled, SPUtil.IS_LOOPBACK,
                    SPUtil.videoWidth,
                    SPUtil.videoHeight,
                    SPUtil.screenVideoWidth,
                    SPUtil.screenVideoHeight, SPUtil.CAMERA_FPS,
                    SPUtil.videoStartBitrate,
                    SPUtil.videoCodec,
                    SPUtil.IS_HW_CODEC, SPUtil.AUDIO_START_BITRATE, SPUtil.AUDIO_CODEC,
                    SPUtil.noAudioProcessing, false);
            peerConnectionClient = PeerConnectionClient.getInstance();
            peerConnectionClient.createPeerConnectionFactory(context, getEGLContext(),
                    peerConnectionParameters, this);
        }
    }

    public EGLContext getEGLContext() {
        EGLContext eglContext = null;
        if (CURRENT_SDK_VERSION >= EGL14_SDK_VERSION) {
            eglContext = EGL14.eglGetCurrentContext();
        }
        log.d(TAG, "VideoRendererGui EGL Context: " + eglContext);
        return null;
    }

    public boolean detectCameraAndMic() {
        // Example: a device with only a front camera and a microphone returns true; no microphone
        // returns false whatever the cameras.
        PackageManager pm = context.getPackageManager();
        boolean frontCam =  pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        boolean rearCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        boolean microPhone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

        return microPhone && (rearCam || frontCam);
    }

    public void setSensorRotationDegree(int degree) {
    }

    /**
     * 回调切换视频采集源信息
     * @param info 当前视频采集源
     */
    @Override
    public void switchCameraFacing(Camera.CameraInfo info) {
        log.d(TAG, "info.facing :" + info.facing);
        // Front facing turns mirroring on and back facing turns it off; other values are ignored.
        // cameraFacing changes only when localRender exists, so a report before setVideoView is
        // handled again on the next callback.
        if (cameraFacing == info.facing) {
            return;
        }
        switch (info.facing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                if(null != localRender ){
                    log.d(TAG, "localMirror : "+false);
                    localMirror = false;
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    VideoRendererGui.update(localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, localScalingType, localMirror);
                }
                break;
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                if(null != localRender ){
                    log.d(TAG, "localMirror : "+true);
                    localMirror = true;
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    VideoRendererGui.update(localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, localScalingType, localMirror);
                }

                break;
        }
    }
    public void addVideoTrack() {
        // Logs and returns without a client; the same guard applies to the two capture methods
        // below.
        if (null ==peerConnectionClient) {
            log.e(TAG,"addVideoTrack peerConnectionClient is null");
            return;
        }
        peerConnectionClient.addVideoSource();
    }
    public void activeStarCapture() {
        if (null == peerConnectionClient) {
            log.e(TAG,"activeStarCapture peerConnectionClient is null");
            return;
        }
        peerConnectionClient.activeStarCapture();
    }
    public void activeStopCapture() {
        if (null == peerConnectionClient) {
            log.e(TAG,"activeStopCapture peerConnectionClient is null");
            return;
        }
        peerConnectionClient.activeStopCapture();
    }

    public void sendMessage(String message) {
        // Messages are dropped silently when no client exists.
        if (null != peerConnectionClient) {
            peerConnectionClient.sendMessageByDataChannel(message);
        }
    }

    public void startVideo() {
        if (null != peerConnectionClient) {
            peerConnectionClient.startVideo();
        }
    }

    /**
     * The outcome comes back through onSetVideoResolution, which signals it to the peer.
     */
    public void setVideoResolution(VideoResolution type) {
        if (null ==peerConnectionClient) {
            log.e(TAG,"setVideoResolution peerConnectionClient is null");
            return;
        }
        peerConnectionClient.setVideoResolution(type);
    }
    /**
     * Read in onGreet, so it affects only calls that connect after the change.
     */
    public static void setBandWidthInterval(int periodMs){
        STAT_CALLBACK_PERIOD = periodMs;
    }
    /**
     * These four switches set global codec flags for encoders and decoders created afterwards,
     * independent of any client.
     */
    public void setSupportHardEncode(boolean isHardEncode){
        MediaCodecVideoEncoder.setSupportHardEncode(isHardEncode);
    }
    public void setSupportHardDecode(boolean isHardDecode){
        MediaCodecVideoDecoder.setSupportHardDecode(isHardDecode);
    }
    public void setSupportDualDecode(boolean isDualDecode){
        MediaCodecVideoDecoder.setSupportDualDecode(isDualDecode);
    }
    public void setSupportDualEncoder(boolean isDualEncoder){
        MediaCodecVideoEncoder.setSupportDualEncoder(isDualEncoder);
    }

    public void setNewSurfaceView(GLSurfaceView videoView){
         VideoRendererGui.setNewSurfaceView(videoView);
    }

    /**
     * The flag is passed through unchanged; nothing happens without a client.
     */
    public void setAudioAble(boolean isAudioMute){
        if (null != peerConnectionClient) {
            peerConnectionClient.setAudioAble(isAudioMute);
        }
    }
}
