/*
 * Drives one WebRTC peer connection through a fixed sequence. publish or subscribe posts the
 * connection's creation to a single executor and hands it to StreamDescription with mSdpObserver.
 * SDPObserver turns the created offer into the local description and sends it to the server.
 * setRemoteDescription applies the answer, after which the queued remote candidates are added.
 * Connection state (mPeerConnection, mLocalSdp, mQueuedCandidates, mHas/mBytes) is changed only by
 * tasks on that executor, while the stats Timer only reads mPeerConnection and hands its reports
 * back to the executor. Callers must run init and initPeerConnectionParameters before publish or
 * subscribe, and unPublish/unSubscribe end the client for good.
 */
package com.quadatec.videochatsdk.groupchat.apprtc;

import android.content.Context;

import com.letv.lesignal.LeProtoSignal;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.apprtc.CameraFacing;
import com.quadatec.videochatsdk.groupchat.api.GroupCallTrace;
import com.quadatec.videochatsdk.groupchat.callback.PeerconnectionClientEvent;
import com.quadatec.videochatsdk.groupchat.inner.LeSignalManager;
import com.quadatec.videochatsdk.groupchat.interfaces.PeerConnectionClientInterface;
import com.quadatec.videochatsdk.groupchat.room.RoomParams;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One peer connection to the media server for one stream of a room: either the local stream it
 * publishes or a remote stream it subscribes to. The offer goes out through LeSignalManager
 * (sendPublish / sendSubscribe), the server's answer comes back through setRemoteDescription and
 * candidates travel both ways (sendGroupCandidate / setCandidate). All peer connection work runs
 * on this client's own single thread, engine callbacks included.
 */
public class PeerConnectionClient implements PeerConnectionClientInterface {
    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "PeerConnectionClient");

    /**
     * Stats period in milliseconds, shared by all clients (PeerconnectionClientFactory.setBandWidthInterval).
     */
    public static int STAT_CALLBACK_PERIOD = 5 * 1000;

    /** True for the local stream's client, false for a subscription. */
    public boolean mIsPublish = false;

    /**
     * One thread keeps caller requests, engine callbacks and stats results in arrival order. The
     * last task of close shuts it down, after which post drops everything.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Context mContext;
    private StreamDescription mStream;
    private RoomParams mRoomParams;
    private GroupCallTrace mTrace;
    private PeerConnectionFactory mFactory;
    private PeerConnectionParameters mParams;
    private PeerconnectionClientEvent mEvents;

    /**
     * Volatile because the stats Timer thread reads it. Null until createPeerConnection succeeds,
     * so tasks that arrive earlier return without effect.
     */
    private volatile PeerConnection mPeerConnection;
    private final PCObserver mPcObserver = new PCObserver();
    private final SDPObserver mSdpObserver = new SDPObserver();
    /**
     * The offer as changed by codec preference and start bitrates. onSetSuccess sends this text,
     * not the engine's original, so the server sees what was actually set.
     */
    private SessionDescription mLocalSdp;
    /** Remote candidates held until the answer is applied (null from then on). */
    private List<IceCandidate> mQueuedCandidates = new LinkedList<IceCandidate>();
    /**
     * Volatile because switchCamera reads it on the caller's thread. Null when video is off or no
     * camera opened.
     */
    private volatile VideoCapturerAndroid mVideoCapturer;
    private VideoSource mVideoSource;
    private volatile VideoTrack mLocalVideoTrack;
    private AudioSource mAudioSource;
    private volatile AudioTrack mLocalAudioTrack;
    /**
     * Created by the first attachRenderer and kept afterwards, so later calls reuse the first
     * position and size. updateVideo moves it, and close removes it.
     */
    private VideoRenderer.Callbacks mRenderCallbacks;
    /**
     * Starts as whether a front camera exists, then follows the switch callbacks. getCameraFacing
     * reports from it.
     */
    private boolean mIsFrontCamera = true;
    /**
     * Daemon timer made on the first ICE CONNECTED and cancelled in close.
     */
    private Timer mStatsTimer;
    /**
     * Set on the caller's thread before the close task is queued. Tasks already waiting on the
     * executor see it and stop early.
     */
    private volatile boolean mClosed = false;

    /**
     * Video [0] and audio [1] state of a subscribed stream as last reported through
     * onStream*SourceChange, and the received byte counters it is judged by.
     */
    private final boolean[] mHas = new boolean[2];
    /**
     * Last bytesReceived seen for video [0] and audio [1]; both start at 0.
     */
    private final long[] mBytes = new long[2];

    /** Settings for the peer connection; PeerconnectionClientFactory fills them from SPUtil. */
    public static class PeerConnectionParameters {
        /**
         * Decides whether a camera is opened and whether subscribe offers ask for video.
         */
        public final boolean videoCallEnabled;
        /**
         * When true, DtlsSrtpKeyAgreement is switched off in createPeerConnection.
         */
        public final boolean loopback;
        /**
         * Width, height and fps values of 0 or less add no capture constraint.
         */
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoStartBitrate;
        /**
         * Codec name passed to preferCodec and setStartBitrates for both offer and answer.
         */
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean cpuOveruseDetection;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback,
                                        int videoWidth, int videoHeight, int videoFps, int videoStartBitrate,
                                        String videoCodec, boolean videoCodecHwAcceleration,
                                        int audioStartBitrate, String audioCodec,
                                        boolean noAudioProcessing, boolean cpuOveruseDetection) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.cpuOveruseDetection = cpuOveruseDetection;
        }
    }

    /**
     * State arrives later through init and initPeerConnectionParameters. Both are needed before
     * publish or subscribe, which read mStream at once.
     */
    public PeerConnectionClient() {
    }

    @Override
    public void init(Context context, StreamDescription stream, RoomParams params) {
        // mRoomParams is replaced again by the params given to publish or subscribe.
        mContext = context;
        mStream = stream;
        mRoomParams = params;
    }

    public void setTrace(GroupCallTrace trace) {
        mTrace = trace;
    }

    public void initPeerConnectionParameters(PeerConnectionFactory factory, PeerConnectionParameters params) {
        // Without both of these, createPeerConnection logs an error and returns false, so publish
        // or subscribe stops there.
        mFactory = factory;
        mParams = params;
    }

    public String getPublisher() {
        // Null until init has supplied a stream.
        return mStream == null ? null : mStream.getPublisher();
    }

    /**
     * Publishes the local camera and microphone: the offer is sent with sendPublish once it is set
     * as the local description.
     */
    @Override
    public void publish(RoomParams params, final List<PeerConnection.IceServer> iceServers,
                        PeerconnectionClientEvent callback) {
        logUtils.d("publish: " + mStream.getId());
        // Set before posting so that candidates and the SDP observer already treat this client as
        // the publisher.
        mIsPublish = true;
        mRoomParams = params;
        mEvents = callback;
        post(new Runnable() {
            @Override
            public void run() {
                // unPublish may have run before this task starts; mClosed then skips building the
                // connection.
                if (mClosed || !createPeerConnection(iceServers)) {
                    return;
                }
                createLocalMediaStream();
                // Tracks are added in createLocalMediaStream before this, so the offer carries
                // them.
                mStream.initLocal(mPeerConnection, mSdpObserver, sdpConstraints(false));
                // A close requested while the camera and microphone were being set up suppresses
                // onStreamAdd. Otherwise a published stream is reported at once, not on media
                // arrival.
                if (!mClosed) {
                    mEvents.onStreamAdd(mStream);
                }
            }
        });
    }

    /**
     * Subscribes to a remote stream with a receive-only offer sent through sendSubscribe. The
     * stream is reported with onStreamAdd when its media arrives (onAddStream).
     */
    @Override
    public void subscribe(RoomParams params, final List<PeerConnection.IceServer> iceServers,
                          PeerconnectionClientEvent callback) {
        logUtils.d("subscribe: " + mStream.getId());
        mIsPublish = false;
        mRoomParams = params;
        mEvents = callback;
        // Seeds the presence flags from the stream's declared media, so only a real difference is
        // reported later. Example: declared video true, first stats show no received video bytes
        // (0 > 0 is false), so onStreamVideoSourceChange(stream, false) fires.
        mHas[0] = mStream.getVideo();
        mHas[1] = mStream.getAudio();
        post(new Runnable() {
            @Override
            public void run() {
                if (createPeerConnection(iceServers)) {
                    // Receive-only constraints (sdpConstraints(true)) make this offer ask for the
                    // remote media.
                    mStream.initRemote(mPeerConnection, mSdpObserver, sdpConstraints(true));
                }
            }
        });
    }

    @Override
    public void unPublish() {
        // Unlike unSubscribe, sends nothing to the server here.
        logUtils.d("unPublish: " + mStream.getId());
        if (mTrace != null) {
            mTrace.onUnPublish(mStream.getId());
        }
        if (mEvents != null) {
            // Reported on the caller's thread; the resources are released later on the executor.
            mEvents.onStreamRemoved(mStream);
        }
        close();
    }

    /**
     * Tells the server, reports the stream as removed at once (RoomManager still lists its
     * publisher at this point) and closes the connection.
     */
    @Override
    public void unSubscribe() {
        logUtils.d("unSubscribe: " + mStream.getId());
        if (mTrace != null) {
            mTrace.onUnSubscribe(mStream.getId());
        }
        // Uses the room and token from the last subscribe call.
        LeSignalManager.getInstance().sendUnsubscribe(mRoomParams.roomId, mRoomParams.token, mStream.getId());
        if (mEvents != null) {
            mEvents.onStreamRemoved(mStream);
        }
        close();
    }

    @Override
    public void attachRenderer(PeerconnectionClientFactory.VideoParams params, StreamDescription stream) {
        logUtils.d("attachRenderer: " + params.id + " local " + params.local);
        if (mRenderCallbacks == null) {
            // The last two flags both follow params.local.
            mRenderCallbacks = VideoRendererGui.create(params.x, params.y, params.width, params.heigth,
                    VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, params.local, params.local);
        }
        // The renderer goes to the stream passed in, which need not be mStream.
        stream.attachRenderer(mRenderCallbacks);
    }

    public void updateVideo(int x, int y, int width, int height,
                            VideoRendererGui.ScalingType scalingType, boolean mirror) {
        if (mRenderCallbacks != null) {
            // Does nothing before the first attachRenderer.
            VideoRendererGui.update(mRenderCallbacks, x, y, width, height, scalingType, mirror);
        }
    }

    public void setStreamDevType(boolean isPhone) {
        mStream.setDevType(isPhone);
    }

    /** Applies the media server's answer. */
    public void setRemoteDescription(final SessionDescription sdp) {
        // Posted, so it runs after offer tasks already queued. It returns if no connection was
        // ever created.
        post(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection == null) {
                    return;
                }
                // The answer gets the same start-bitrate rewrite as the offer. Its success in
                // onSetSuccess releases the queued candidates.
                mPeerConnection.setRemoteDescription(mSdpObserver,
                        new SessionDescription(sdp.type, withStartBitrates(sdp.description)));
            }
        });
    }

    public void setCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        if (mTrace != null) {
            // Traced on the caller's thread even if the task is later dropped after close.
            mTrace.onRemoteCandidate(mStream.getId(), sdp);
        }
        final IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
        post(new Runnable() {
            @Override
            public void run() {
                // Until the answer is applied the candidate waits in the queue; afterwards it goes
                // straight to the connection.
                if (mQueuedCandidates != null) {
                    mQueuedCandidates.add(candidate);
                } else if (mPeerConnection != null) {
                    mPeerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void switchCamera() {
        if (mVideoCapturer == null) {
            logUtils.e("switchCamera: no camera");
            return;
        }
        // Runs on the caller's thread, not the executor. The result arrives in the capturer's
        // callback.
        mVideoCapturer.switchCamera(new VideoCapturerAndroid.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                mIsFrontCamera = isFrontCamera;
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                logUtils.e("switchCamera error: " + errorDescription);
            }
        });
    }

    public CameraFacing getCameraFacing() {
        // Before publish has run this reports FRONT, from the field's initial true.
        return mIsFrontCamera ? CameraFacing.CAMERA_FACING_FRONT : CameraFacing.CAMERA_FACING_BACK;
    }

    /** Turns the local video on or off and tells the room (uid and devId are the sender's). */
    public void videoMute(boolean isMute, String uid, String devId) {
        // With no camera there is no track, yet the mute signal is still sent to the room.
        if (mLocalVideoTrack != null) {
            mLocalVideoTrack.setEnabled(!isMute);
        }
        LeSignalManager.getInstance().sendVideoSig(mRoomParams.roomId, mRoomParams.token, isMute,
                uid, devId, mStream.getId());
    }

    public void audioMuteSelf(boolean isMute, String uid, String devId) {
        // Local microphone change first, then the room is told.
        audioMute(isMute);
        LeSignalManager.getInstance().sendAudioSig(mRoomParams.roomId, mRoomParams.token, isMute,
                uid, devId, mStream.getId());
    }

    /** Silences (true) or restores the sound of the subscribed stream on this side only. */
    public void audioMuteRemote(boolean isMute) {
        MediaStream media = mStream.getMedia();
        // Only affects subscriptions. Before onAddStream the media is null and nothing changes.
        if (!mIsPublish && media != null) {
            for (AudioTrack track : media.audioTracks) {
                track.setEnabled(!isMute);
            }
        }
    }

    /** Switches the local microphone off (true) or on without telling the room. */
    public void audioMute(boolean isMute) {
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.setEnabled(!isMute);
        }
    }

    private void post(Runnable r) {
        try {
            // After close's final shutdown, execute throws RejectedExecutionException.
            mExecutor.execute(r);
        } catch (RejectedExecutionException e) {
            // Late callbacks and calls are silently dropped here instead of throwing to their
            // caller.
            logUtils.d("client closed, dropped a task");
        }
    }

    private boolean createPeerConnection(List<PeerConnection.IceServer> iceServers) {
        if (mFactory == null || mParams == null) {
            logUtils.e("createPeerConnection: factory or parameters missing");
            return false;
        }
        MediaConstraints pcConstraints = new MediaConstraints();
        // DTLS-SRTP stays on except in loopback.
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement",
                String.valueOf(!mParams.loopback)));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection",
                String.valueOf(mParams.cpuOveruseDetection)));
        if (iceServers == null) {
            // Null is replaced by an empty list so the factory always receives a list.
            iceServers = new LinkedList<PeerConnection.IceServer>();
        }
        // Assigned on the executor, so tasks queued later (answer, candidates) see it.
        mPeerConnection = mFactory.createPeerConnection(iceServers, pcConstraints, mPcObserver);
        logUtils.d("createPeerConnection: " + mStream.getId() + " publish " + mIsPublish);
        return mPeerConnection != null;
    }

    /**
     * Camera (front if there is one) and microphone; a missing camera is reported with
     * onCameraResult and the stream goes out with audio only. Tracks start enabled as the stream
     * description says.
     */
    private void createLocalMediaStream() {
        MediaStream localStream = mFactory.createLocalMediaStream("ARDAMS");
        if (mParams.videoCallEnabled) {
            // Front camera preferred. mIsFrontCamera is false whenever there is no front one, even
            // if no back camera exists either.
            String name = VideoCapturerAndroid.getNameOfFrontFacingDevice();
            mIsFrontCamera = name != null;
            if (name == null) {
                name = VideoCapturerAndroid.getNameOfBackFacingDevice();
            }
            mVideoCapturer = name == null ? null : VideoCapturerAndroid.create(name, mCameraEvents);
            if (mVideoCapturer == null) {
                // Camera failure does not stop publishing; the audio track below is still added.
                mEvents.onCameraResult(false, "no camera can be opened");
            } else {
                MediaConstraints videoConstraints = new MediaConstraints();
                String[] keys = {"maxWidth", "minWidth", "maxHeight", "minHeight", "maxFrameRate", "minFrameRate"};
                // Width and height fill both max and min, asking for one exact size. Example:
                // 640x480 with fps 0 adds four size constraints and no frame-rate ones.
                int[] values = {mParams.videoWidth, mParams.videoWidth, mParams.videoHeight, mParams.videoHeight,
                        mParams.videoFps, mParams.videoFps};
                for (int i = 0; i < keys.length; i++) {
                    if (values[i] > 0) {
                        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(keys[i], Integer.toString(values[i])));
                    }
                }
                mVideoSource = mFactory.createVideoSource(mVideoCapturer, videoConstraints);
                mLocalVideoTrack = mFactory.createVideoTrack("ARDAMSv0", mVideoSource);
                // Initial state follows the stream's declared video, so a stream published muted
                // starts with its track off.
                mLocalVideoTrack.setEnabled(mStream.getVideo());
                localStream.addTrack(mLocalVideoTrack);
            }
        }
        MediaConstraints audioConstraints = new MediaConstraints();
        // Turns off all four audio processing steps when requested; otherwise the engine defaults
        // apply.
        if (mParams.noAudioProcessing) {
            for (String key : new String[]{"googEchoCancellation", "googAutoGainControl",
                    "googHighpassFilter", "googNoiseSuppression"}) {
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(key, "false"));
            }
        }
        mAudioSource = mFactory.createAudioSource(audioConstraints);
        mLocalAudioTrack = mFactory.createAudioTrack("ARDAMSa0", mAudioSource);
        mLocalAudioTrack.setEnabled(mStream.getAudio());
        localStream.addTrack(mLocalAudioTrack);
        // Must precede initLocal so the offer includes these tracks. setMedia exposes the stream
        // for rendering and mute calls.
        mPeerConnection.addStream(localStream);
        mStream.setMedia(localStream);
    }

    /** Publish offers send only; subscribe offers receive only. */
    private MediaConstraints sdpConstraints(boolean receive) {
        MediaConstraints constraints = new MediaConstraints();
        // Publish passes false, giving a send-only offer. Subscribe asks for audio always and for
        // video only when video calls are enabled: with video off, audio is true and video is
        // false.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio",
                String.valueOf(receive)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                String.valueOf(receive && mParams.videoCallEnabled)));
        return constraints;
    }

    /**
     * Releases renderer, connection and sources on the client's thread, then reports onPcDispose
     * (the factory disposes the shared PeerConnectionFactory after the last one).
     */
    private void close() {
        // Set before queuing so that tasks queued earlier stop at their mClosed check.
        mClosed = true;
        post(new Runnable() {
            @Override
            public void run() {
                logUtils.d("close: " + mStream.getId());
                // Stats stop first so no getStats reaches a disposed connection.
                if (mStatsTimer != null) {
                    mStatsTimer.cancel();
                }
                // Rendering stops before the connection and sources it draws from are disposed.
                mStream.detachRenderer();
                if (mRenderCallbacks != null) {
                    VideoRendererGui.remove(mRenderCallbacks);
                }
                mStream.onDestroyed();
                if (mPeerConnection != null) {
                    mPeerConnection.dispose();
                }
                // The video source stops and releases its capturer.
                if (mVideoSource != null) {
                    mVideoSource.dispose();
                }
                if (mAudioSource != null) {
                    mAudioSource.dispose();
                }
                if (mEvents != null) {
                    // Reported only after every resource is released, which is what the factory
                    // waits for.
                    mEvents.onPcDispose(mStream.getId());
                }
                // Shut down from inside the last task, so tasks queued before close still run and
                // any later post is rejected.
                mExecutor.shutdown();
            }
        });
    }

    private void startStats() {
        // Only one timer, even if ICE reconnects and reports CONNECTED again.
        if (mStatsTimer != null) {
            return;
        }
        mStatsTimer = new Timer(true);
        mStatsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // One read of the volatile field, so the null check and the call use the same
                // connection.
                PeerConnection pc = mPeerConnection;
                if (pc != null && !mClosed) {
                    pc.getStats(mStatsObserver, null);
                }
            }
        }, STAT_CALLBACK_PERIOD, STAT_CALLBACK_PERIOD);
    }

    private final StatsObserver mStatsObserver = new StatsObserver() {
        @Override
        public void onComplete(final StatsReport[] reports) {
            // Moves stats handling onto the executor so it stays in order with close and other
            // work.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mClosed) {
                        return;
                    }
                    if (mTrace != null) {
                        mTrace.onWebrtcStats(mStream.getId(), reports);
                    }
                    if (!mIsPublish) {
                        checkMediaSource(reports);
                    }
                }
            });
        }
    };

    /**
     * A subscribed stream has video (audio) while its received video (audio) bytes grow between
     * two stats; a change is reported through onStreamVideoSourceChange / onStreamAudioSourceChange.
     */
    private void checkMediaSource(StatsReport[] reports) {
        for (StatsReport report : reports) {
            // Only receive-side ssrc reports count. A report carrying googFrameWidthReceived is
            // video; any other is audio.
            if (!"ssrc".equals(report.type) || !report.id.contains("recv")) {
                continue;
            }
            boolean video = false;
            long bytes = -1;
            for (StatsReport.Value value : report.values) {
                if ("googFrameWidthReceived".equals(value.name)) {
                    video = true;
                } else if ("bytesReceived".equals(value.name)) {
                    bytes = Long.parseLong(value.value);
                }
            }
            // A report without bytesReceived keeps -1 and is skipped, leaving the counters
            // unchanged.
            if (bytes < 0) {
                continue;
            }
            int k = video ? 0 : 1;
            // Media counts as present only if bytes grew since the last stats. Example: video
            // 10000 then 10000 gives no video, and the change is reported if mHas[0] was true; a
            // later 15000 reports video back.
            boolean has = bytes > mBytes[k];
            mBytes[k] = bytes;
            if (has != mHas[k]) {
                mHas[k] = has;
                if (video) {
                    mEvents.onStreamVideoSourceChange(mStream, has);
                } else {
                    mEvents.onStreamAudioSourceChange(mStream, has);
                }
            }
        }
    }

    /**
     * Called on the capturer's threads. Errors and the first frame go to onCameraResult; the other
     * events are only logged.
     */
    private final VideoCapturerAndroid.CameraEventsHandler mCameraEvents = new VideoCapturerAndroid.CameraEventsHandler() {
        @Override
        public void onCameraError(String errorDescription) {
            logUtils.e("onCameraError: " + errorDescription);
            mEvents.onCameraResult(false, errorDescription);
        }

        @Override
        public void onCameraFreezed(String errorDescription) {
            logUtils.e("onCameraFreezed: " + errorDescription);
        }

        @Override
        public void onCameraOpening(int cameraId) {
            logUtils.d("onCameraOpening: " + cameraId);
        }

        @Override
        public void onFirstFrameAvailable() {
            mEvents.onCameraResult(true, "camera opened");
        }

        @Override
        public void onCameraClosed() {
            logUtils.d("onCameraClosed");
        }
    };

    /**
     * Engine callbacks arrive on WebRTC's threads; those that do work repost it to the executor.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Each local candidate goes to the server at once, tagged PUBLISH or SUBSCRIBE
                    // by mIsPublish.
                    LeSignalManager.getInstance().sendGroupCandidate(mRoomParams.roomId, mRoomParams.token,
                            mStream.getId(), candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp,
                            mIsPublish ? LeProtoSignal.GroupCandidateStatus.PUBLISH
                                    : LeProtoSignal.GroupCandidateStatus.SUBSCRIBE);
                    if (mTrace != null) {
                        mTrace.onLocalCandidate(mStream.getId(), candidate.sdp);
                    }
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState state) {
            post(new Runnable() {
                @Override
                public void run() {
                    logUtils.d("onIceConnectionChange: " + mStream.getId() + " " + state);
                    if (mClosed) {
                        return;
                    }
                    // CONNECTED starts stats, FAILED reports CONNECTED_FAILED and DISCONNECTED
                    // reports BREAK; other states are only logged.
                    if (state == PeerConnection.IceConnectionState.CONNECTED) {
                        if (mTrace != null) {
                            mTrace.onIceConnected(mStream.getId());
                        }
                        startStats();
                    } else if (state == PeerConnection.IceConnectionState.FAILED) {
                        mEvents.onGroupIceDisconnected(GroupCallTrace.GroupCallTraceError.CONNECTED_FAILED, mStream.getId());
                    } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                        mEvents.onGroupIceDisconnected(GroupCallTrace.GroupCallTraceError.BREAK, mStream.getId());
                    }
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            post(new Runnable() {
                @Override
                public void run() {
                    logUtils.d("onAddStream: " + mStream.getId() + " " + stream);
                    // The publisher's own stream was reported in publish. A subscriber reports its
                    // stream only here, once the remote media exists.
                    if (mIsPublish || mClosed) {
                        return;
                    }
                    mStream.setMedia(stream);
                    mEvents.onStreamAdd(mStream);
                }
            });
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            logUtils.d("onRemoveStream: " + mStream.getId());
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
            logUtils.d("onSignalingChange: " + state);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            logUtils.d("onIceGatheringChange: " + state);
        }

        @Override
        public void onDataChannel(DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * Offer created: the preferred video codec goes first and it becomes the local description.
     * Local description set: the offer goes to the server. Remote description set: the queued
     * remote candidates are added.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection == null) {
                        return;
                    }
                    // The video codec preference and start bitrates are written into the offer
                    // before it is set locally and kept for sending.
                    mLocalSdp = new SessionDescription(origSdp.type,
                            withStartBitrates(com.quadatec.videochatsdk.apprtc.PeerConnectionClient.preferCodec(
                                    origSdp.description, mParams.videoCodec, false)));
                    mPeerConnection.setLocalDescription(mSdpObserver, mLocalSdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection == null || mClosed) {
                        return;
                    }
                    // A remote description is present only after the answer was set, so this
                    // success belongs to the answer. The one before it, set when only the local
                    // offer existed, sends that offer.
                    if (mPeerConnection.getRemoteDescription() != null) {
                        if (mQueuedCandidates != null) {
                            for (IceCandidate candidate : mQueuedCandidates) {
                                mPeerConnection.addIceCandidate(candidate);
                            }
                            // From now on setCandidate adds candidates directly.
                            mQueuedCandidates = null;
                        }
                        return;
                    }
                    if (mTrace != null) {
                        mTrace.onLocalDescription();
                    }
                    LeSignalManager lsm = LeSignalManager.getInstance();
                    if (mIsPublish) {
                        // Only the publish message carries the device type.
                        lsm.sendPublish(mRoomParams.roomId, mRoomParams.token, mStream.getId(), mStream.getAudio(),
                                mStream.getVideo(), mStream.getData(), mLocalSdp.description, mStream.getDevType());
                    } else {
                        lsm.sendSubscribe(mRoomParams.roomId, mRoomParams.token, mStream.getId(), mStream.getAudio(),
                                mStream.getVideo(), mStream.getData(), mLocalSdp.description);
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            logUtils.e("createOffer failed: " + mStream.getId() + " " + error);
            // Runs on the engine's thread without reposting. Any SDP failure is reported like a
            // failed connection.
            mEvents.onGroupIceDisconnected(GroupCallTrace.GroupCallTraceError.CONNECTED_FAILED, mStream.getId());
        }

        @Override
        public void onSetFailure(String error) {
            logUtils.e("setDescription failed: " + mStream.getId() + " " + error);
            mEvents.onGroupIceDisconnected(GroupCallTrace.GroupCallTraceError.CONNECTED_FAILED, mStream.getId());
        }
    }

    private String withStartBitrates(String sdp) {
        // Shared by offer and answer, so both sides carry the same codec's start bitrates.
        return com.quadatec.videochatsdk.apprtc.PeerConnectionClient.setStartBitrates(sdp, mParams.videoCodec,
                mParams.videoStartBitrate, mParams.audioStartBitrate);
    }
}
