/*
 * Singleton that manages one PeerConnectionClient per stream id: publish makes the local sending
 * client, and subscribe makes one client per remote stream. Both build the client on the
 * ThreadControlBusiness worker. The first client lazily creates a shared PeerConnectionFactory,
 * and that factory is disposed once every created id has reported onPcDispose. Answer SDPs, ICE
 * candidates, layout updates and remote muting are routed to a client by stream id through
 * mPeerConnectionClients. Client callbacks come back through PeerconnectionClientEvent and go on
 * to the listener given in init, which, with the context, must be set before publish or subscribe.
 * A disconnect counter voids client builds that were queued before the last disConnect.
 */
package com.quadatec.videochatsdk.groupchat.apprtc;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.VideoScale;
import com.quadatec.videochatsdk.apprtc.CameraFacing;
import com.quadatec.videochatsdk.groupchat.api.GroupCallTrace;
import com.quadatec.videochatsdk.groupchat.callback.PeerconnectionClientEvent;
import com.quadatec.videochatsdk.groupchat.callback.PeerconnectionClientFactoryEvent;
import com.quadatec.videochatsdk.groupchat.inner.AppCallBack;
import com.quadatec.videochatsdk.groupchat.inner.InnerGroupCallManager;
import com.quadatec.videochatsdk.groupchat.room.RoomParams;
import com.quadatec.videochatsdk.util.SPUtil;
import com.quadatec.videochatsdk.util.ThreadControlBusiness;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRendererGui;

public class PeerconnectionClientFactory implements PeerconnectionClientEvent {
    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "PeerconnectionClientFactory");

    /**
     * Stream id to live client. Entries leave on unSubscribe, unPublish or disConnect, but their
     * ids stay in mUndisposedStreamIds until the client reports its disposal. A concurrent map
     * lets callback threads look up clients while disConnect iterates.
     */
    private ConcurrentHashMap<String, PeerConnectionClient> mPeerConnectionClients = new ConcurrentHashMap<>();
    /**
     * Ids of clients built but not yet disposed; it can hold more ids than the map. It is a plain
     * list whose adds and removes all run while holding this object's monitor. The same id added
     * twice needs two onPcDispose calls before the factory is disposed.
     */
    private List<String> mUndisposedStreamIds = new ArrayList<>();

    private Context mContext = null;
    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile PeerconnectionClientFactory pcf = null;
    /**
     * Fetched once from InnerGroupCallManager on the worker thread by the first publish or
     * subscribe, then reused for every later client.
     */
    private List<PeerConnection.IceServer> iceServers = null;
    private PeerconnectionClientFactoryEvent mEvens = null;
    private ClientParam mClientParam = null;

    /**
     * The most recent publish client; switchCamera, getCameraFacing and local muting act only on
     * it.
     */
    private PeerConnectionClient mPublishPeerConnectionClient = null;//本地连接

    private PeerConnectionFactory mFactory = null;
    /**
     * True while mFactory exists; set by createPeerConnectionFactory and cleared in onPcDispose
     * once no client is left undisposed.
     */
    private boolean mInitPCFactory = false;
    /**
     * Counts disConnect calls. A publish or subscribe asked for before the latest disConnect makes
     * no client: its room was dropped while it waited for the worker.
     */
    private volatile int mDisConnects = 0;

    /**
     * Matched exactly (case-sensitive) against SPUtil.videoCodec to decide whether the VP9 field
     * trial is switched on.
     */
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";

    /**
     * 初始化
     *
     * @param param
     * @param evens
     */
    public void init(Context context, ClientParam param, PeerconnectionClientFactoryEvent evens) {
        // mContext is used later for each client's init and for the WebRTC Android globals, so
        // this must run before the first publish or subscribe.
        this.mClientParam = param;
        this.mContext = context;
        this.mEvens = evens;

    }

    /**
     * 获取PeerconnectionClientFactory的唯一单例
     */
    public static PeerconnectionClientFactory getInstance() {
        // Double-checked locking, as in LeGroupCallManager.getInstance.
        if (null == pcf) {
            synchronized (PeerconnectionClientFactory.class) {
                if (null == pcf) {
                    pcf = new PeerconnectionClientFactory();
                }
            }
        }
        return pcf;
    }

    /**
     * Renderer placement for one stream, built in onStreamAdd from the display algorithm's layout
     * and handed to attachRenderer.
     */
    public class VideoParams {
        String id;
        boolean local;
        int x;
        int y;
        int width;
        int heigth;

        public VideoParams(String id, boolean local, int x, int y, int width, int heigth) {
            this.id = id;
            this.local = local;
            this.x = x;
            this.y = y;
            this.width = width;
            this.heigth = heigth;
        }
    }

    /**
     * 切换view大小的时候重新设置几何坐标数据
     */
    public void updateVideoView() {
        // For each client in the map, the display algorithm is asked again for a layout keyed by
        // the client's publisher. A null layout leaves that stream unchanged. For example, with
        // one local and two remote streams that all have layouts, there are three updateVideo
        // calls; only the publish client's call passes mirror true.
        logUtils.d("updateVideoView...");
        if (null != mPeerConnectionClients) {
            for (String id : mPeerConnectionClients.keySet()) {
                PeerConnectionClient pcc = mPeerConnectionClients.get(id);
                VideoScale videoScale = AppCallBack.getInstance().getIDisplayAlgorithm().getVideoScale(pcc.getPublisher());
                if (null != videoScale) {
                    logUtils.d("streamId: " + id + " videoScale: " + videoScale.toString() + " publisher " + pcc.getPublisher());
                    if (pcc.mIsPublish) {
                        pcc.updateVideo(videoScale.x, videoScale.y, videoScale.width, videoScale.height, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, true);
                    } else {
                        pcc.updateVideo(videoScale.x, videoScale.y, videoScale.width, videoScale.height, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, false);
                    }
                } else {
                    logUtils.d("streamId: " + id + " videoScale is null ");

                }
            }
        }

    }

    /**
     * 发布流
     *
     * @param roomParams
     * @param streamDescription
     * @param trace             监视事件
     */
    public void publish(final RoomParams roomParams, final StreamDescription streamDescription,
                        final GroupCallTrace trace) {
        // With a null argument, nothing is scheduled and no client is made.
        if (streamDescription == null || roomParams == null) {
            logUtils.e("publish params is null");
            return;
        }

        logUtils.d("publish: " + streamDescription.getId());
        // Snapshot of the disconnect count at request time. If it is 3 here and disConnect raises
        // it to 4 before the worker runs, createPublishPeerConnectionClient sees 3 != 4 and builds
        // nothing.
        final int disConnects = mDisConnects;
        ThreadControlBusiness.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Ice servers are fetched lazily on the worker thread, so the first publish or
                // subscribe pays for the lookup.
                if (iceServers == null) {
                    iceServers = InnerGroupCallManager.getInstance().getIceServerList();
                }
                createPublishPeerConnectionClient(roomParams, streamDescription, iceServers, trace, disConnects);
            }});
    }




    /**
     * 订阅远端流
     *
     * @param roomParams
     * @param stream
     * @param trace      监视事件
     */
    public void subscribe(final RoomParams roomParams, final StreamDescription stream, final GroupCallTrace trace) {
        // With a null argument, nothing is scheduled.
        if (stream == null || roomParams == null) {
            logUtils.e("subscribe params is null");
            return;
        }
        logUtils.d("subscribe: id: " + stream.getId());
        // Same disconnect snapshot as in publish, compared again in
        // createSubscribePeerConnectionClient.
        final int disConnects = mDisConnects;
        ThreadControlBusiness.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (iceServers == null) {
                    iceServers = InnerGroupCallManager.getInstance().getIceServerList();
                }
                createSubscribePeerConnectionClient(roomParams, stream, iceServers, trace, disConnects);
            }});

    }

    /**
     * 取消订阅
     *
     * @param streamId
     */
    public void unSubscribe(String streamId) {
        if (TextUtils.isEmpty(streamId)) {
            logUtils.e("streamId is null");
            return;
        }
        // The client is unsubscribed before it leaves the map. Its id stays in mUndisposedStreamIds
        // until onPcDispose.
        PeerConnectionClient pcc = mPeerConnectionClients.get(streamId);
        if (null != pcc) {
            pcc.unSubscribe();
            mPeerConnectionClients.remove(streamId);
        }

    }

    /**
     * 取消发布
     *
     * @param streamId
     */
    public void unPublish(String streamId) {
        // Empty or null ids are rejected before the map lookup. An unknown id does nothing.
        if (TextUtils.isEmpty(streamId)) {
            logUtils.e("streamId is null");
            return;
        }
        PeerConnectionClient pcc = mPeerConnectionClients.get(streamId);
        if (null != pcc) {
            // The client is closed before its map entry goes, so later SDP or candidate messages
            // for this id are dropped. The id itself stays in mUndisposedStreamIds until
            // onPcDispose.
            pcc.unPublish();
            mPeerConnectionClients.remove(streamId);
        }

    }

    /**
     * 关闭房间所有链接
     */
    public synchronized void disConnect() {
        // Holds the same monitor as the two create methods, so a build that is running finishes
        // first, and any build queued before this call sees the raised count and is skipped.
        logUtils.d("disConnect room");
        mDisConnects++;
        PeerConnectionClient pcc = null;
        for (String id : mPeerConnectionClients.keySet()) {
            pcc = mPeerConnectionClients.get(id);
            // Each client is closed according to its role: publish clients are unpublished and
            // subscribe clients unsubscribed.
            if (pcc.mIsPublish) {
                pcc.unPublish();
            } else {
                pcc.unSubscribe();
            }
        }
        // The map is emptied, but the ids stay in mUndisposedStreamIds, so the factory lives on
        // until every client has reported disposal.
        mPeerConnectionClients.clear();
    }

    /**
     * 设置GLSurfaceView
     *
     * @param surface
     */
    public void setVideoView(GLSurfaceView surface) {
        if (surface == null) {
            logUtils.e("GLSurfaceView is null");
            return;
        }
        // Hands the surface to the WebRTC renderer; the callback only logs when the EGL context is
        // ready. The call type is then set to group call.
        VideoRendererGui.setView(surface, new Runnable() {
            @Override
            public void run() {
                logUtils.d("EGL context ready");
            }
        });
        VideoRendererGui.setCallType(CallType.GROUP_CALL);
    }

    /**
     * 设置GLSurfaceView背景色
     *
     * @param fRed
     * @param fGreen
     * @param fBlue
     * @param fAlpha
     */
    public void setGLColor(float fRed, float fGreen, float fBlue, float fAlpha) {
        VideoRendererGui.setGLColor(fRed, fGreen, fBlue, fAlpha);
    }

    /**
     * 设置带宽检测上报间隔周期，单位秒
     *
     * @param periodS
     */
    public void setBandWidthInterval(int periodS) {
        // Seconds to milliseconds into a static field shared by all PeerConnectionClient
        // instances; for example, 5 becomes 5000.
        PeerConnectionClient.STAT_CALLBACK_PERIOD = periodS * 1000;
    }

    /**
     * 创建publish PeerConnectionClient
     *
     * @param roomParams

     */
    private synchronized void createPublishPeerConnectionClient(RoomParams roomParams,
                                                   StreamDescription streamDescription,
                                                   List<PeerConnection.IceServer> iceServers, GroupCallTrace trace,
                                                   int disConnects) {
        logUtils.d("createPublishPeerConnectionClient");
        // Drops a build requested before the latest disConnect, so a room that was already closed
        // gets no new client or map entry.
        if (disConnects != mDisConnects) {
            logUtils.d("room dropped before its client was made: " + streamDescription.getId());
            return;
        }

        // Order matters. The id goes into mUndisposedStreamIds and the map first, then the factory is
        // created if needed, then the parameters are set. initParameters passes mFactory, so the
        // factory must exist before it.
        mPublishPeerConnectionClient = new PeerConnectionClient();
        mPublishPeerConnectionClient.init(mContext, streamDescription, roomParams);
        mUndisposedStreamIds.add(streamDescription.getId());
        mPeerConnectionClients.put(streamDescription.getId(), mPublishPeerConnectionClient);
        if (trace != null) {
            mPublishPeerConnectionClient.setTrace(trace);
        }
        // Reentrant: the method already holds this monitor, so while mInitPCFactory is false only
        // one caller creates the factory.
        synchronized (this) { // 只创建一次PeerConnectionFactory
            if (!mInitPCFactory) {
                createPeerConnectionFactory();
            }
        }
        //初始化参数
        initParameters(mPublishPeerConnectionClient);
        // Passes this factory as the event sink, so the client's callbacks, including onPcDispose,
        // come back here.
        mPublishPeerConnectionClient.publish(roomParams, iceServers, this);
    }

    private void initParameters(PeerConnectionClient pcc) {
        // A fresh parameter set is built for each client from the current static SPUtil values, so
        // a changed setting applies only to clients built afterwards.
        PeerConnectionClient.PeerConnectionParameters peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                true, false,
                SPUtil.videoWidth,
                SPUtil.videoHeight, SPUtil.CAMERA_FPS, SPUtil.videoStartBitrate,
                SPUtil.videoCodec,
                true, SPUtil.AUDIO_START_BITRATE, SPUtil.AUDIO_CODEC,
                SPUtil.noAudioProcessing, false);
        if (pcc != null)
            pcc.initPeerConnectionParameters(mFactory, peerConnectionParameters);
    }

    /**
     * Re-runs after each dispose cycle, so the Android globals and field trials are set up again
     * for every new factory. The VP9 trial is enabled only when the codec string equals "VP9"
     * exactly; any other value, or null, clears the trials.
     */
    private void createPeerConnectionFactory() {
        logUtils.d("createPeerConnectionFactory");
        PeerConnectionFactory.initializeAndroidGlobals(mContext, true,
                true, true, null);
        if (SPUtil.videoCodec != null && SPUtil.videoCodec.equals(VIDEO_CODEC_VP9)) {
            PeerConnectionFactory.initializeFieldTrials(FIELD_TRIAL_VP9);
        } else {
            PeerConnectionFactory.initializeFieldTrials(null);
        }
        mFactory = new PeerConnectionFactory();

        logUtils.d("factory initializeAndroidGlobals");

        mInitPCFactory = true;
        // 开启WebRTC日志
        Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEBUG), Logging.Severity.LS_INFO);
    }

    /**
     * 创建subscribe PeerConnectionClient
     *
     * @param roomParams
     * @param stream
     */
    private synchronized void createSubscribePeerConnectionClient(RoomParams roomParams,
                                                     StreamDescription stream, List<PeerConnection.IceServer> iceServers, GroupCallTrace trace,
                                                     int disConnects) {
        // Same stale-request check as for publish: a subscribe queued before the latest disConnect
        // makes no client.
        if (disConnects != mDisConnects) {
            logUtils.d("room dropped before its client was made: " + stream.getId());
            return;
        }
        PeerConnectionClient pcc = new PeerConnectionClient();
        pcc.init(mContext, stream, roomParams);
        mUndisposedStreamIds.add(stream.getId());
        mPeerConnectionClients.put(stream.getId(), pcc);
        if (trace != null) {
            pcc.setTrace(trace);
        }
        synchronized (this) {
            if (!mInitPCFactory) {
                createPeerConnectionFactory();
            }
        }
        //初始化参数
        initParameters(pcc);
        // Subscribes with this factory as the event sink, like publish.
        pcc.subscribe(roomParams, iceServers, this);
    }


    /**
     * 设置流远端回应sdp
     *
     * @param id
     * @param remotesdp
     */
    public void setRemoteDescription(String id, SessionDescription remotesdp) {
        // Routes an answer SDP to the client for that stream. An empty id or null SDP is rejected,
        // and an id no longer in the map is silently ignored.
        logUtils.d("setRemoteDescription: id: " + id + " remotesdp: " + remotesdp);
        if (TextUtils.isEmpty(id) || remotesdp == null) {
            logUtils.e("id is empty or remotesdp is null");
            return;
        }
        if (mPeerConnectionClients != null) {
            PeerConnectionClient pcc = mPeerConnectionClients.get(id);
            if (pcc != null) {
                pcc.setRemoteDescription(remotesdp);
            }
        }
    }

    /**
     * Same routing as above, but the remote device type is recorded on the client before the SDP
     * is applied.
     */
    public void setRemoteDescription(String id, SessionDescription remotesdp, boolean isPhone) {
        logUtils.d("setRemoteDescription: id: " + id + " remotesdp: " + remotesdp + " isPhone " + isPhone);
        if (TextUtils.isEmpty(id) || remotesdp == null) {
            logUtils.e("id is empty or remotesdp is null");
            return;
        }
        if (mPeerConnectionClients != null) {
            PeerConnectionClient pcc = mPeerConnectionClients.get(id);
            if (pcc != null) {
                pcc.setStreamDevType(isPhone);
                pcc.setRemoteDescription(remotesdp);
            }
        }
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        logUtils.d("switchCamera");
        if (mPublishPeerConnectionClient != null) {
            mPublishPeerConnectionClient.switchCamera();
        }
    }

    /**
     * 获取摄像头前后
     */

    public CameraFacing getCameraFacing() {
        logUtils.d("getCameraFacing");
        // Null when nothing has been published yet.
        if (mPublishPeerConnectionClient != null) {
            return mPublishPeerConnectionClient.getCameraFacing();
        }
        return null;
    }

    /**
     * 视频静音
     *
     * @param isVideoMute
     */

    public void videoMute(boolean isVideoMute, String uid, String devId) {
        logUtils.d("set videoMute　" + isVideoMute);
        // Only the publish client is muted; uid and devId are passed through to it unchanged.
        if (mPublishPeerConnectionClient != null) {
            mPublishPeerConnectionClient.videoMute(isVideoMute, uid, devId);
        } else {
            logUtils.d("set videoMute　with client null");
        }
    }

    /**
     * 本端音频静音
     *
     * @param isAudioMute
     */

    public void audioMuteSelf(boolean isAudioMute, String uid, String devId) {
        logUtils.d("set audioMuteSelf　" + isAudioMute);
        if (mPublishPeerConnectionClient != null) {
            mPublishPeerConnectionClient.audioMuteSelf(isAudioMute, uid, devId);
        } else {
            logUtils.d("set audioMuteSelf with client null");
        }

    }

    /**
     * 用来关闭远端的声音
     *
     * @param isAudioMute
     */
    public void audioMuteRemote(String id, boolean isAudioMute) {
        // Mutes or unmutes the received audio of one remote stream; an unknown id does nothing.
        if (mPeerConnectionClients != null) {
            PeerConnectionClient pc = mPeerConnectionClients.get(id);
            if (pc != null) {
                pc.audioMuteRemote(isAudioMute);
            }
        }

    }

    /**
     * 用来设置本地声音开关
     *
     * @param isAudioMute
     */
    public void audioSelfAble(boolean isAudioMute) {
        // Acts only on the publish client; with no publish client, the call does nothing.
        if (mPublishPeerConnectionClient != null) {
            mPublishPeerConnectionClient.audioMute(isAudioMute);
        }
    }

    /**
     * 设置候选回应
     *
     * @param streamId
     * @param sdpMid
     * @param sdpMLineIndex
     */
    public void addRemoteCandidate(String streamId, String sdpMid, int sdpMLineIndex, String sdp) {
        logUtils.d("addRemoteCandidate: streamId: " + streamId + " sdpMid: " + sdpMid + " sdp: " + sdp);
        // A candidate for a stream that is not, or is no longer, in the map is dropped.
        PeerConnectionClient pcc = mPeerConnectionClients.get(streamId);
        if (pcc != null) {
            pcc.setCandidate(sdpMid, sdpMLineIndex, sdp);
        }

    }

    /**
     * 新增流
     *
     * @param stream
     */
    @Override
    public void onStreamAdd(StreamDescription stream) {
        if (stream == null) {
            return;
        }
        logUtils.d("onStreamAdd: " + stream.getId());
        // A renderer is attached only when the algorithm returns a layout and the client is still
        // in the map, and the listener is notified only while the client is in the map: a client
        // that disConnect closed reports nothing. The lock keeps disConnect out between the check
        // and the listener.
        VideoScale videoScale = AppCallBack.getInstance().getIDisplayAlgorithm().getVideoScale(stream.getPublisher());
        // The layout is keyed by publisher, and the stream's own local flag goes into the renderer
        // parameters.
        if (null != videoScale) {
            VideoParams params = new VideoParams(stream.getId(), stream.isLocal(), videoScale.x,
                    videoScale.y, videoScale.width, videoScale.height);
            if (null != mPeerConnectionClients.get(stream.getId())) {
                mPeerConnectionClients.get(stream.getId()).attachRenderer(params, stream);
            }
        }
        synchronized (this) {
            if (null != mEvens && null != mPeerConnectionClients.get(stream.getId())) {
                mEvens.onStreamAdd(stream);
            }
        }
    }

    public void updateVideo(StreamDescription stream, int x, int y, int w, int h, VideoRendererGui.ScalingType scalingType, boolean mirror) {
        if (stream != null) {
            logUtils.d("updateVideo: " + stream.getId());
            PeerConnectionClient pcClinet = mPeerConnectionClients.get(stream.getId());
            if (pcClinet != null) {
                pcClinet.updateVideo(x, y, w, h, scalingType, mirror);
            }
        }

    }

    /**
     * 流被移除
     *
     * @param stream
     */
    @Override
    public void onStreamRemoved(StreamDescription stream) {
        // Forwards removal to the listener set in init without any map check.
        mEvens.onStreamRemove(stream);
    }

    /**
     * 摄像头打开结果
     *
     * @param isOk
     * @param info
     */
    @Override
    public void onCameraResult(boolean isOk, String info) {
        logUtils.e("onCameraResult: " + info);
        mEvens.onCameraResult(isOk, info);
    }

    /**
     * peerconnection中断
     *
     * @param error
     * @param streamId
     */
    @Override
    public void onGroupIceDisconnected(GroupCallTrace.GroupCallTraceError error, String streamId) {
        // Only logs; no client is removed and the listener is not told.
        logUtils.d("onGroupIceDisconnected: " + error + " streamId: " + streamId);

    }

    /**
     * @param streamId
     */
    @Override
    public void onPcDispose(String streamId) {
        // Example: the list holds a and b; disposing a leaves b. Disposing b empties the list, so
        // the factory is disposed and the flag is reset, and the next publish or subscribe builds
        // a new factory. An id not in the list leaves the list unchanged.
        synchronized (this) { // 所有连接释放后销毁PeerConnectionFactory
            mUndisposedStreamIds.remove(streamId);
            logUtils.d("onPcDispose: " + streamId);
            if (mUndisposedStreamIds.size() == 0) {
                mFactory.dispose();
                logUtils.d("onPcDispose");
                mFactory = null;
                mInitPCFactory = false;
            }
        }
    }

    /**
     * 视频源变化，用于判断对端含有正常的视频流
     * @param stream
     * @param videoEnable
     */
    @Override
    public void onStreamVideoSourceChange(StreamDescription stream, boolean videoEnable) {
        // Skipped when no listener was given in init.
        if (null != mEvens) {
            mEvens.onVideoSourceChange(stream, videoEnable);
        }
    }

    @Override
    public void onStreamAudioSourceChange(StreamDescription stream, boolean audioEnable) {
        // Same as the video case: the audio enabled state goes to the listener only if one was
        // set.
        if (null != mEvens) {
            mEvens.onAudioSourceChange(stream, audioEnable);
        }
    }
}
