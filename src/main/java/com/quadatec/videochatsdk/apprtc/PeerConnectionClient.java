/*
 * Runs the WebRTC side of a call through one shared instance whose state is touched only on a
 * single daemon executor thread. Public methods post tasks, so their effects happen in call order
 * but later, and WebRTC's observer callbacks also hop onto that thread before reading state or
 * calling PeerConnectionEvents. A call goes createPeerConnectionFactory,
 * setPeerConnectionClientType, createPeerConnection, then createOffer, or setRemoteDescription
 * followed by createAnswer; remote candidates wait until the descriptions are in place. Offers and
 * answers are rewritten for codec order and start bitrates before they are set. The first error
 * latches isError and blocks later work until the next factory is created, and close() releases
 * everything and then notifies events.
 */
package com.quadatec.videochatsdk.apprtc;

import android.content.Context;
import android.opengl.EGLContext;

import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.VideoResolution;
import com.quadatec.videochatsdk.call.Webrtc;
import com.quadatec.videochatsdk.call.util.CallStacks;
import com.quadatec.videochatsdk.command.LeSignalManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The one peer connection of a 1:1 call (Webrtc is its only user). All work runs on the client's
 * own thread; results go to PeerConnectionEvents. The local stream carries the microphone and,
 * for video calls, the camera; the controlled side of a remote-control call sends the screen
 * (ScreenCapturerAndroid) instead. After close() the same instance serves the next call.
 */
public class PeerConnectionClient {
    /**
     * The local video track always uses this id, which lets setVideoSource swap the source under
     * the same track.
     */
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String TAG = "PCRTCClient";
    private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String SCREEN_CAPTURER_NAME = "screen";
    /**
     * Label of the data channel each side opens; messages on the peer's channel arrive through
     * onDataChannel.
     */
    private static final String DATA_CHANNEL_LABEL = "message";
    /** The version this SDK puts into its call signals. */
    private static final String SIGNAL_VERSION = "1.3.6";
    private static Log log = new Log(TAG);
    /**
     * The single shared client; the constructor is private and called only here.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    /**
     * A single thread keeps every task in submission order, so fields read and written by tasks
     * need no locks; as a daemon thread it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final PCObserver pcObserver = new PCObserver();

    /**
     * Volatile because it can be read outside the executor; it is null before createPeerConnection
     * and after close().
     */
    public volatile PeerConnection peerConnection;
    private PeerConnectionFactory factory;
    private Context context;
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    /**
     * Starts from the parameters but is turned off when the device has no camera, which also drops
     * the video codec preference and the video start bitrate.
     */
    private boolean videoCallEnabled;
    /**
     * Set from the caller's thread by setPeerConnectionClientType and from the executor by
     * changeWebRtcVideoSource, hence volatile.
     */
    private volatile boolean isControl;
    private volatile boolean isController;
    private volatile boolean isPreviewCall;
    /**
     * Latched by the first reportError task and cleared only when a new factory is created.
     */
    private boolean isError;
    private MediaConstraints pcConstraints;
    private MediaConstraints audioConstraints;
    private MediaConstraints sdpMediaConstraints;
    /**
     * Consumed by the next createOffer.
     */
    private boolean iceRestartPending;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    private MediaStream mediaStream;
    private VideoCapturer videoCapturer;
    private boolean screenSource;
    private VideoSource videoSource;
    /**
     * True between a stop and the matching restart, so neither one is applied twice in a row.
     */
    private boolean videoSourceStopped;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private AudioTrack localAudioTrack;
    /**
     * The wanted enabled state of local video, applied to each new track that a source switch
     * creates.
     */
    private boolean localVideoEnabled = true;
    private DataChannel dataChannel;
    private SessionDescription localSdp;
    /**
     * Non-null while remote candidates must wait: it is created with the connection and set to
     * null once drained, after which candidates go straight to the connection.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    /**
     * A timer whose thread only posts stats requests to the executor.
     */
    private Timer statsTimer;

    /** Call settings; Webrtc fills them from SPUtil (14 values). */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        /**
         * videoWidth and videoHeight size the camera, and screenWidth and screenHeight the screen
         * capture; a value of 0 or less leaves the size free in videoConstraints.
         */
        public final int videoWidth;
        public final int videoHeight;
        public final int screenWidth;
        public final int screenHeight;
        public final int videoFps;
        /**
         * This and audioStartBitrate are in kbps; 0 or less writes no bitrate into the SDP.
         */
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final int audioStartBitrate;
        public final String audioCodec;
        /**
         * When set, echo cancellation, gain control, high-pass filter and noise suppression are
         * all turned off for the microphone.
         */
        public final boolean noAudioProcessing;
        public final boolean aecDump;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth, int videoHeight,
                int screenWidth, int screenHeight, int videoFps, int videoStartBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, int audioStartBitrate, String audioCodec,
                boolean noAudioProcessing, boolean aecDump) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
        }
    }

    /** What the client reports; all calls come from the client's thread. */
    public interface PeerConnectionEvents {
        /** The local description was set (bSucc) or could not be. */
        void onLocalDescription(SessionDescription sdp, boolean bSucc);

        /** An offer or answer was created (bSucc) or could not be. */
        void onLocalCreateSdp(SessionDescription sdp, boolean bSucc);

        /**
         * A new local candidate, for the signalling side to send to the peer.
         */
        void onIceCandidate(IceCandidate candidate);

        /**
         * Only the ICE state CONNECTED leads here; COMPLETED is only logged.
         */
        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        /**
         * Called at most once per factory, since isError latches on the first error.
         */
        void onPeerConnectionError(String description);

        /** The answer to the peer's resolution request: whether the capture format changed. */
        void onSetVideoResolution(VideoResolution type, boolean result);

        /** A text message from the peer's data channel. */
        void onDataChannelMessageEvent(String message);
    }

    private PeerConnectionClient() {
    }

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    /**
     * Resets the per-call flags first, so the instance left by close() can serve a new call. If
     * the Android globals fail to initialize, the error is reported and factory stays null, and
     * createPeerConnection then returns without making a connection.
     */
    public void createPeerConnectionFactory(final Context context, final EGLContext renderEGLContext,
            final PeerConnectionParameters peerConnectionParameters, final PeerConnectionEvents events) {
        executor.execute(() -> {
            this.peerConnectionParameters = peerConnectionParameters;
            this.events = events;
            this.context = context;
            videoCallEnabled = peerConnectionParameters.videoCallEnabled;
            isError = false;
            iceRestartPending = false;
            localVideoEnabled = true;
            videoSourceStopped = false;
            localSdp = null;
            // The VP9 field trial is switched on only when VP9 is the chosen video codec;
            // otherwise no trial is set.
            PeerConnectionFactory.initializeFieldTrials(
                    VIDEO_CODEC_VP9.equals(peerConnectionParameters.videoCodec) ? FIELD_TRIAL_VP9 : null);
            if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true,
                    peerConnectionParameters.videoCodecHwAcceleration, renderEGLContext)) {
                reportError("Failed to initializeAndroidGlobals");
                return;
            }
            factory = new PeerConnectionFactory();
            if (peerConnectionParameters.loopback) {
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                // A mask of 0 ignores no network type, so a loopback call can use the loopback
                // interface.
                options.networkIgnoreMask = 0;
                factory.setOptions(options);
            }
            log.d(TAG, "Peer connection factory created, video " + videoCallEnabled);
        });
    }

    /**
     * Sets the roles at once on the caller's thread rather than through the executor, so a
     * createPeerConnection task already queued still sees them; isControl marks a remote-control
     * call and isController the controlling side.
     */
    public void setPeerConnectionClientType(boolean isControl, boolean isController, boolean isPreviewCall) {
        this.isControl = isControl;
        this.isController = isController;
        this.isPreviewCall = isPreviewCall;
    }

    public void createPeerConnection(final VideoRenderer.Callbacks localRender,
            final VideoRenderer.Callbacks remoteRender, final List<PeerConnection.IceServer> iceServers) {
        executor.execute(() -> {
            // Without a factory, or after an error, nothing is created, and later calls find
            // peerConnection null.
            if (factory == null || isError) {
                log.e(TAG, "Peerconnection factory is not created");
                return;
            }
            this.localRender = localRender;
            this.remoteRender = remoteRender;
            createMediaConstraints();
            // A fresh queue: candidates wait from now on until a description set drains them.
            queuedRemoteCandidates = new LinkedList<IceCandidate>();
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            // No TCP candidates, all media on one bundled transport with RTCP muxed onto it, and
            // an ECDSA certificate for DTLS.
            rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
            peerConnection = factory.createPeerConnection(rtcConfig, pcConstraints, pcObserver);
            Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT), Logging.Severity.LS_INFO);

            mediaStream = factory.createLocalMediaStream("ARDAMS");
            // A preview answer sends no video until addVideoSource.
            if ((videoCallEnabled && !isPreviewCall) || (isControl && !isController)) {
                // Video is sent in a video call that wasn't answered as a preview, and always by
                // the controlled side of a remote-control call, which sends its screen. So a
                // controller with video off sends only audio, while the controlled side's screen
                // goes out even in an audio call.
                setVideoSource(isControl && !isController);
            }
            localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, factory.createAudioSource(audioConstraints));
            mediaStream.addTrack(localAudioTrack);
            peerConnection.addStream(mediaStream);

            // Each side opens its own channel with default settings; the peer's channel arrives in
            // onDataChannel, and both feed the same events.
            dataChannel = peerConnection.createDataChannel(DATA_CHANNEL_LABEL, new DataChannel.Init());
            dataChannel.registerObserver(new DCObserver(dataChannel));
            log.d(TAG, "Peer connection created, control " + isControl + " controller " + isController
                    + " preview " + isPreviewCall);
        });
    }

    /**
     * Has to run before the video-source choice in createPeerConnection, because it may turn
     * videoCallEnabled off.
     */
    private void createMediaConstraints() {
        pcConstraints = new MediaConstraints();
        // DTLS-SRTP is off only in loopback calls.
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement",
                peerConnectionParameters.loopback ? "false" : "true"));
        if (VideoCapturerAndroid.getDeviceCount() == 0) {
            log.w(TAG, "No camera on device. Switch to audio only call.");
            videoCallEnabled = false;
        }
        audioConstraints = new MediaConstraints();
        if (peerConnectionParameters.noAudioProcessing) {
            for (String key : new String[] {"googEchoCancellation", "googAutoGainControl", "googHighpassFilter",
                    "googNoiseSuppression"}) {
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(key, "false"));
            }
        }
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // The boolean turns into the text "true" or "false"; a remote-control call asks for video
        // even when this side's own video is off.
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                "" + (videoCallEnabled || isControl)));
    }

    /**
     * Pins width, height and frame rate by giving equal min and max values: a screen of 1280x720
     * at 15 fps gives minWidth=maxWidth=1280, minHeight=maxHeight=720 and
     * minFrameRate=maxFrameRate=15. A size with either side at 0 or less, or a rate of 0 or less,
     * adds no constraint for that value.
     */
    private MediaConstraints videoConstraints(boolean screen) {
        int width = screen ? peerConnectionParameters.screenWidth : peerConnectionParameters.videoWidth;
        int height = screen ? peerConnectionParameters.screenHeight : peerConnectionParameters.videoHeight;
        MediaConstraints constraints = new MediaConstraints();
        if (width > 0 && height > 0) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", "" + width));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "" + width));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", "" + height));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "" + height));
        }
        if (peerConnectionParameters.videoFps > 0) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", "" + peerConnectionParameters.videoFps));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "" + peerConnectionParameters.videoFps));
        }
        return constraints;
    }

    /**
     * Feeds the local video track from the screen or the front camera. The track keeps its id, so
     * the negotiated video line carries the new source without a new offer. False when the
     * capturer cannot be made.
     */
    private boolean setVideoSource(boolean screen) {
        // Nothing changes when a capturer of the requested kind is already in place, so repeated
        // switches to the same source do nothing.
        if (videoCapturer != null && screenSource == screen) {
            return true;
        }
        VideoCapturer capturer;
        if (screen) {
            capturer = VideoCapturer.create(SCREEN_CAPTURER_NAME);
        } else {
            // The front camera is tried first, and the back camera only when the front one can't
            // be opened.
            VideoCapturerAndroid camera = VideoCapturerAndroid.create(VideoCapturerAndroid.getNameOfFrontFacingDevice(), null);
            if (camera == null) {
                camera = VideoCapturerAndroid.create(VideoCapturerAndroid.getNameOfBackFacingDevice(), null);
            }
            // The camera reports its facing to events only when events implements
            // CameraFacingCallback.
            if (camera != null && events instanceof VideoCapturerAndroid.CameraFacingCallback) {
                camera.setCameraFacingCallback((VideoCapturerAndroid.CameraFacingCallback) events);
            }
            capturer = camera;
        }
        // On failure the old source, if there is one, stays in place untouched.
        if (capturer == null) {
            log.e(TAG, "Failed to open " + (screen ? "screen" : "camera"));
            return false;
        }
        // The old track, source and capturer are disposed only after the new capturer exists.
        disposeVideoSource();
        videoCapturer = capturer;
        screenSource = screen;
        videoSource = factory.createVideoSource(capturer, videoConstraints(screen));
        videoSourceStopped = false;
        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        // A new track takes on the last setVideoEnabled choice, so a source switch doesn't turn a
        // disabled video back on.
        localVideoTrack.setEnabled(localVideoEnabled);
        if (localRender != null) {
            localVideoTrack.addRenderer(new VideoRenderer(localRender));
        }
        mediaStream.addTrack(localVideoTrack);
        log.d(TAG, "Video source: " + (screen ? "screen" : "camera"));
        return true;
    }

    /**
     * The track is taken out of the stream before anything is disposed, then the source goes, and
     * last the capturer that fed it.
     */
    private void disposeVideoSource() {
        if (localVideoTrack != null) {
            mediaStream.removeTrack(localVideoTrack);
            localVideoTrack.dispose();
            localVideoTrack = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
    }

    /**
     * Does nothing before createPeerConnection or after an error; the result goes to
     * createObserver, which rewrites it and sets it.
     */
    public void createOffer() {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                MediaConstraints constraints = sdpMediaConstraints;
                if (iceRestartPending) {
                    // A copy of the shared constraints with IceRestart added, so only this offer
                    // restarts ICE, and the flag is cleared for the next one.
                    constraints = new MediaConstraints();
                    constraints.mandatory.addAll(sdpMediaConstraints.mandatory);
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
                    iceRestartPending = false;
                }
                log.d(TAG, "PC Create OFFER");
                peerConnection.createOffer(createObserver, constraints);
            }
        });
    }

    /**
     * Expected to follow setRemoteDescription with the peer's offer; both go through the executor
     * in the order they are called.
     */
    public void createAnswer() {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                log.d(TAG, "PC create ANSWER");
                peerConnection.createAnswer(createObserver, sdpMediaConstraints);
            }
        });
    }

    /** The next offer restarts ICE (new ufrag/pwd). */
    public void iceRestart() {
        // Posted, so it takes effect for a createOffer called after it.
        executor.execute(() -> iceRestartPending = true);
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(() -> {
            if (peerConnection == null || isError) {
                return;
            }
            log.d(TAG, "Set remote SDP " + sdp.type.canonicalForm());
            // The peer's description gets the same start bitrates as local ones before it is set;
            // a successful set drains the queued candidates in remoteSetObserver.
            peerConnection.setRemoteDescription(remoteSetObserver,
                    new SessionDescription(sdp.type, withStartBitrates(sdp.description)));
        });
    }

    /** Candidates arriving before the remote description is set wait until it is. */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(() -> {
            if (peerConnection == null || isError) {
                return;
            }
            // For example, a caller sets its offer, queues the candidates that arrive and drains
            // them once the answer is set, while an answerer drains as soon as the peer's offer is
            // set.
            if (queuedRemoteCandidates != null) {
                queuedRemoteCandidates.add(candidate);
            } else {
                peerConnection.addIceCandidate(candidate);
            }
        });
    }

    /**
     * Runs on the executor; a second call does nothing, because the queue is already null.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            log.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * The order matters: stats stop before the connection is disposed, the connection goes before
     * the factory, and events hear of the close only after everything is released. The factory is
     * gone afterwards, so the next call has to start with createPeerConnectionFactory; events is
     * kept.
     */
    public void close() {
        executor.execute(() -> {
            log.d(TAG, "Closing peer connection.");
            enableStats(false, 0);
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            if (mediaStream != null) {
                disposeVideoSource();
                mediaStream = null;
            }
            dataChannel = null;
            localAudioTrack = null;
            remoteVideoTrack = null;
            queuedRemoteCandidates = null;
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            if (events != null) {
                events.onPeerConnectionClosed();
            }
        });
    }

    /**
     * periodMs must be above 0 when enabling, since Timer.schedule rejects a period of 0 or less.
     */
    public void enableStatsEvents(final boolean enable, final int periodMs) {
        executor.execute(() -> enableStats(enable, periodMs));
    }

    private void enableStats(boolean enable, int periodMs) {
        // Any running timer is cancelled first, so enabling twice leaves only one timer.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            statsTimer = new Timer(true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only posts the request; both the stats call and the
                    // delivery of the reports run on the executor.
                    executor.execute(() -> {
                        if (peerConnection != null && !isError) {
                            peerConnection.getStats(new StatsObserver() {
                                @Override
                                public void onComplete(final StatsReport[] reports) {
                                    executor.execute(() -> events.onPeerConnectionStatsReady(reports));
                                }
                            }, null);
                        }
                    });
                }
            }, 0, periodMs);
        }
    }

    /**
     * Switches this side's video source for the new call type, then tells the peer, whose
     * changeWebRtcVideoSource follows with the opposite role.
     */
    public void switchCallType(CallType type, boolean isController) {
        // The change is tried on this side first and blocks until it is done; the signal is sent
        // even when the change fails.
        if (!changeWebRtcVideoSource(type, isController)) {
            log.e(TAG, "switchCallType: the video source did not change");
        }
        Call call = CallStacks.getInstance().getActiveCall();
        if (call != null) {
            // !isController gives the peer the opposite role. No signal goes out when CallStacks
            // has no active call.
            LeSignalManager.getInstance().sendCallTypeChange(SIGNAL_VERSION, call.callId, call.caller, call.callee,
                    type, !isController);
        }
    }

    /**
     * The controlled side of a remote-control call sends its screen, every other side its camera.
     * Blocks until done; false when the call has no video or the source cannot be opened.
     */
    public boolean changeWebRtcVideoSource(final CallType type, final boolean isController) {
        try {
            // Must not be called on the client's own thread: the task would wait behind the
            // caller, and get would time out after 10 s and give false.
            return executor.submit(() -> {
                // Any type other than CALL means a remote-control call. The roles are stored even
                // when the checks below return false.
                this.isControl = !CallType.CALL.equals(type);
                this.isController = isController;
                // A side without a local video track stays without video unless it becomes the
                // controlled side, which then gets a screen track. For example, CALL with a camera
                // track switches back to the camera, while CALL without a track returns false.
                if (peerConnection == null || mediaStream == null || isError
                        || (localVideoTrack == null && !(isControl && !isController))) {
                    return false;
                }
                return setVideoSource(isControl && !isController);
            }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout, an interruption or an exception in the task all give false.
            log.e(TAG, "changeWebRtcVideoSource: " + e);
            return false;
        }
    }

    public void switchCamera() {
        executor.execute(() -> {
            // Only a camera capturer can switch; with the screen as the source, the call is
            // ignored.
            if (videoCapturer instanceof VideoCapturerAndroid && !isError) {
                ((VideoCapturerAndroid) videoCapturer).switchCamera(new VideoCapturerAndroid.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        log.d(TAG, "Switched to " + (isFrontCamera ? "front" : "back") + " camera");
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        log.e(TAG, "Camera switch failed: " + errorDescription);
                    }
                });
            }
        });
    }

    /** The facing of the camera feeding the call, or null when no camera does. */
    public CameraFacing getCameraFacing() {
        // Read once into a local, because this runs on the caller's thread and videoCapturer may
        // change on the executor in the meantime.
        VideoCapturer capturer = videoCapturer;
        if (!(capturer instanceof VideoCapturerAndroid)) {
            return null;
        }
        return ((VideoCapturerAndroid) capturer).isFrontFacing() ? CameraFacing.CAMERA_FACING_FRONT
                : CameraFacing.CAMERA_FACING_BACK;
    }

    /** Enables or disables sending the local video. */
    public void setVideoEnabled(final boolean enable) {
        executor.execute(() -> {
            // Remembered so that a track made by a later source switch starts in the same state.
            localVideoEnabled = enable;
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(enable);
            }
        });
    }

    public void stopVideoSource() {
        executor.execute(() -> {
            // The flag pairs stops with restarts: a second stop, or a restart of a running source,
            // does nothing.
            if (videoSource != null && !videoSourceStopped) {
                log.d(TAG, "Stop video source.");
                videoSource.stop();
                videoSourceStopped = true;
            }
        });
    }

    public void startVideoSource() {
        executor.execute(() -> {
            if (videoSource != null && videoSourceStopped) {
                log.d(TAG, "Restart video source.");
                videoSource.restart();
                videoSourceStopped = false;
            }
        });
    }

    /** Sends the local video again: the track enabled and its source running. */
    public void startVideo() {
        // Two posted tasks, which run in this order.
        setVideoEnabled(true);
        startVideoSource();
    }

    /**
     * Adds the camera to a call answered as a preview, then renegotiates through Webrtc's
     * re-offer so the peer receives it.
     */
    public void addVideoSource() {
        executor.execute(() -> {
            // Only for a call without a local video track, such as a preview answer.
            if (peerConnection == null || mediaStream == null || isError || localVideoTrack != null) {
                return;
            }
            // Cleared before the camera opens, so it stays false even if opening fails.
            isPreviewCall = false;
            if (setVideoSource(false)) {
                // The camera track is new to the connection, so the peer needs a new offer to
                // receive it.
                Webrtc.getInstance().reOffer();
            }
        });
    }

    /** Starts sending the screen (switching to it when the camera is the source). */
    public void activeStarCapture() {
        executor.execute(() -> {
            if (peerConnection == null || mediaStream == null || isError) {
                return;
            }
            // A camera source, or no track at all, is swapped for the screen; a stopped screen
            // source is restarted, and a running one is left alone.
            if (!screenSource || localVideoTrack == null) {
                setVideoSource(true);
            } else if (videoSourceStopped) {
                videoSource.restart();
                videoSourceStopped = false;
            }
        });
    }

    /** Stops the screen capture; the screen track stays, sending nothing. */
    public void activeStopCapture() {
        executor.execute(() -> {
            // Only a screen source is stopped; a camera source keeps running.
            if (screenSource && videoSource != null && !videoSourceStopped) {
                videoSource.stop();
                videoSourceStopped = true;
            }
        });
    }

    public void sendMessageByDataChannel(final String message) {
        executor.execute(() -> {
            // A message sent before the channel is open, or when there is no channel, is dropped
            // after a log line.
            if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
                log.e(TAG, "sendMessageByDataChannel: data channel not open");
                return;
            }
            // Sent as a text message in UTF-8, which the DCObserver on the receiving side turns
            // back into a String.
            dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false));
        });
    }

    /** The peer asked for another camera resolution; the answer goes to onSetVideoResolution. */
    public void setVideoResolution(final VideoResolution type) {
        executor.execute(() -> {
            // Maps the request to a size: 1280x720 and 320x240 as named, 640x360 keeps the default
            // width of 640 and takes a height of 360, and any other value gives 640x480. The
            // configured fps is kept.
            int width = 640;
            int height = 480;
            if (type == VideoResolution.RESOLUTION_1280X720) {
                width = 1280;
                height = 720;
            } else if (type == VideoResolution.RESOLUTION_320X240) {
                width = 320;
                height = 240;
            } else if (type == VideoResolution.RESOLUTION_640X360) {
                height = 360;
            }
            boolean result = false;
            // Only a camera capturer can change its format; with the screen as the source, or
            // after an error, the answer is false.
            if (videoCapturer instanceof VideoCapturerAndroid && !isError) {
                ((VideoCapturerAndroid) videoCapturer).onOutputFormatRequest(width, height, peerConnectionParameters.videoFps);
                result = true;
            }
            log.d(TAG, "setVideoResolution " + type + " " + result);
            if (events != null) {
                events.onSetVideoResolution(type, result);
            }
        });
    }

    /** Mutes (true) or unmutes the microphone track. */
    public void setAudioAble(final boolean isAudioMute) {
        executor.execute(() -> {
            if (localAudioTrack != null) {
                // The flag is inverted: true disables the track and false enables it.
                localAudioTrack.setEnabled(!isAudioMute);
            }
        });
    }

    /**
     * Logs at once on the caller's thread, but the latch is set on the executor, so only the first
     * of several queued errors reaches events.
     */
    private void reportError(final String errorMessage) {
        log.e(TAG, "Peerconnection error: " + errorMessage);
        executor.execute(() -> {
            if (!isError) {
                isError = true;
                events.onPeerConnectionError(errorMessage);
            }
        });
    }

    /** Puts the preferred codec first on its m= line. */
    public static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        // Splits on CRLF and takes the payload type from the first a=rtpmap line that names the
        // codec after an m= line of the requested kind. That number then moves to the front of the
        // format list: with "a=rtpmap:101 VP9/90000", "m=video 9 UDP/TLS/RTP/SAVPF 100 101 116"
        // becomes "m=video 9 UDP/TLS/RTP/SAVPF 101 100 116". With no such m= line or codec, the
        // text comes back unchanged.
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecPayload = null;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(isAudio ? "m=audio " : "m=video ")) {
                mLineIndex = i;
            } else if (mLineIndex >= 0 && codecPayload == null && lines[i].startsWith("a=rtpmap:")
                    && lines[i].contains(" " + codec + "/")) {
                // The nine characters of "a=rtpmap:" are skipped, leaving the number before the
                // first space.
                codecPayload = lines[i].substring(9, lines[i].indexOf(' '));
            }
        }
        if (mLineIndex < 0 || codecPayload == null) {
            return sdpDescription;
        }
        String[] origParts = lines[mLineIndex].split(" ");
        // The first three fields (media, port and protocol) are kept in place.
        StringBuilder newMLine = new StringBuilder(origParts[0] + " " + origParts[1] + " " + origParts[2] + " " + codecPayload);
        for (int i = 3; i < origParts.length; i++) {
            if (!origParts[i].equals(codecPayload)) {
                newMLine.append(' ').append(origParts[i]);
            }
        }
        lines[mLineIndex] = newMLine.toString();
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append("\r\n");
        }
        // Every line of the result ends with CRLF, including the last.
        return sb.toString();
    }

    private String withStartBitrates(String description) {
        // Passes no video codec when video is off, so in that case only the opus bitrate is
        // written.
        return setStartBitrates(description, videoCallEnabled ? peerConnectionParameters.videoCodec : null,
                peerConnectionParameters.videoStartBitrate, peerConnectionParameters.audioStartBitrate);
    }

    /**
     * Puts the start bitrates (kbps) on the format parameters: x-google-start-bitrate on the video
     * codec's, maxaveragebitrate (bps) on opus. A bitrate of 0 or less is left out.
     */
    public static String setStartBitrates(String sdpDescription, String videoCodec, int videoKbps, int audioKbps) {
        if (videoCodec != null && videoKbps > 0) {
            sdpDescription = setFormatParameter(sdpDescription, videoCodec, "x-google-start-bitrate", videoKbps);
        }
        if (audioKbps > 0) {
            // opus takes bps, so 32 kbps is written as maxaveragebitrate=32000.
            sdpDescription = setFormatParameter(sdpDescription, AUDIO_CODEC_OPUS, "maxaveragebitrate", audioKbps * 1000);
        }
        return sdpDescription;
    }

    /** Sets name=value on the codec's a=fmtp line, adding the line after its a=rtpmap if there is none. */
    private static String setFormatParameter(String sdpDescription, String codec, String name, int value) {
        // Only the first a=rtpmap line of the codec is used; without one, the text comes back
        // unchanged.
        String[] lines = sdpDescription.split("\r\n");
        int rtpmapIndex = -1;
        for (int i = 0; i < lines.length && rtpmapIndex < 0; i++) {
            if (lines[i].startsWith("a=rtpmap:") && lines[i].contains(" " + codec + "/")) {
                rtpmapIndex = i;
            }
        }
        if (rtpmapIndex < 0) {
            return sdpDescription;
        }
        // The fmtp prefix carries the payload type, e.g. "a=fmtp:111 " for "a=rtpmap:111
        // opus/48000/2".
        String fmtp = "a=fmtp:" + lines[rtpmapIndex].substring(9, lines[rtpmapIndex].indexOf(' ')) + " ";
        String param = name + "=" + value;
        // Looks for the prefix at the start of a line, so it can't match inside another line.
        boolean hasFmtp = sdpDescription.contains("\r\n" + fmtp);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith(fmtp)) {
                // An existing value is replaced; otherwise the pair is appended after ";", so
                // "a=fmtp:111 minptime=10" becomes "a=fmtp:111
                // minptime=10;maxaveragebitrate=32000".
                line = line.contains(name + "=") ? line.replaceAll(name + "=\\d+", param) : line + ";" + param;
            }
            sb.append(line).append("\r\n");
            if (i == rtpmapIndex && !hasFmtp) {
                // Without an fmtp line, one is inserted right after the rtpmap, e.g. "a=fmtp:111
                // maxaveragebitrate=32000".
                sb.append(fmtp).append(param).append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * Receives each created offer or answer on a WebRTC thread, rewrites it there, then reports it
     * and sets it on the executor.
     */
    private final SdpObserver createObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            String description = origSdp.description;
            // iSAC moves first only when it is the configured audio codec, and the video codec
            // only in video calls.
            if (AUDIO_CODEC_ISAC.equals(peerConnectionParameters.audioCodec)) {
                description = preferCodec(description, AUDIO_CODEC_ISAC, true);
            }
            if (videoCallEnabled && peerConnectionParameters.videoCodec != null) {
                description = preferCodec(description, peerConnectionParameters.videoCodec, false);
            }
            description = withStartBitrates(description);
            final SessionDescription sdp = new SessionDescription(origSdp.type, description);
            executor.execute(() -> {
                // If the connection was closed or failed in the meantime, the result is dropped.
                if (peerConnection == null || isError) {
                    return;
                }
                localSdp = sdp;
                // Events see the final rewritten SDP before setLocalDescription starts; localSdp
                // keeps it for reporting the result of the set.
                events.onLocalCreateSdp(sdp, true);
                log.d(TAG, "Set local SDP from " + sdp.type);
                peerConnection.setLocalDescription(localSetObserver, sdp);
            });
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // The failure event is posted before the error, so events see them in that order.
            executor.execute(() -> events.onLocalCreateSdp(null, false));
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
        }
    };

    /**
     * Reports the result of setting the local description, draining candidates when both sides'
     * descriptions are in place.
     */
    private final SdpObserver localSetObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                if (peerConnection == null || isError) {
                    return;
                }
                // Reports the description kept in localSdp. Candidates are drained only if the
                // remote description is set too, which is the case for an answerer.
                events.onLocalDescription(localSdp, true);
                if (peerConnection.getRemoteDescription() != null) {
                    drainCandidates();
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
            // A failed set reports the kept description with false, and then the error.
            executor.execute(() -> events.onLocalDescription(localSdp, false));
            reportError("setSDP error: " + error);
        }
    };

    /**
     * Drains candidates once the peer's description is set, and turns a failed set into an error.
     */
    private final SdpObserver remoteSetObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                // Candidates queued so far are added now, and later ones go straight to the
                // connection.
                if (peerConnection != null && !isError) {
                    log.d(TAG, "Remote SDP set succesfully");
                    drainCandidates();
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    };

    /** Hands the peer's text messages to onDataChannelMessageEvent. */
    private class DCObserver implements DataChannel.Observer {
        /**
         * Kept for its label and state in the log line.
         */
        private final DataChannel channel;

        DCObserver(DataChannel channel) {
            this.channel = channel;
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
            log.d(TAG, "Data channel " + channel.label() + " state: " + channel.state());
        }

        @Override
        public void onMessage(final DataChannel.Buffer buffer) {
            // Binary messages are ignored; only text reaches events.
            if (buffer.binary) {
                return;
            }
            ByteBuffer data = buffer.data;
            // The bytes are copied on the callback's thread, so the posted task holds its own
            // String.
            final byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            final String message = new String(bytes, StandardCharsets.UTF_8);
            executor.execute(() -> {
                if (events != null) {
                    events.onDataChannelMessageEvent(message);
                }
            });
        }
    }

    /**
     * Passes WebRTC's connection callbacks to the executor before touching state or events.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Each new local candidate is passed on as it is found.
            executor.execute(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            log.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(() -> {
                log.d(TAG, "IceConnectionState: " + newState);
                // CONNECTED and DISCONNECTED go to events, and FAILED becomes an error that
                // latches isError; CHECKING, COMPLETED and CLOSED are only logged.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    reportError("ICE connection failed.");
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            log.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            log.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(() -> {
                if (peerConnection == null || isError) {
                    return;
                }
                // Only a stream with exactly one video track is rendered; a stream with none or
                // several leaves remoteVideoTrack as it was.
                if (stream.videoTracks.size() == 1) {
                    remoteVideoTrack = stream.videoTracks.get(0);
                    if (remoteRender != null) {
                        remoteVideoTrack.addRenderer(new VideoRenderer(remoteRender));
                    }
                }
                log.d(TAG, "Remote stream " + stream);
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            // Only clears the reference; the track is not disposed here.
            executor.execute(() -> remoteVideoTrack = null);
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            log.d(TAG, "New data channel " + dc.label());
            // Registered directly on the callback thread; the observer itself posts each message
            // to the executor.
            dc.registerObserver(new DCObserver(dc));
        }

        /**
         * Within this class, renegotiation starts only from addVideoSource's re-offer.
         */
        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
