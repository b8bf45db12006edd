/*
 * Describes one media stream in a group call: its id, room, publisher and audio, video and data
 * flags, plus the live MediaStream, a lifecycle state and at most one attached renderer. initLocal
 * or initRemote marks the stream as local or remote and starts offer creation on the given
 * PeerConnection. setMedia supplies the MediaStream, and attachRenderer and detachRenderer then
 * hook a video sink onto its single video track. onDestroyed and onDisable move the state to
 * DESTROYED or BLOCKED and drop the MediaStream reference.
 */
package com.quadatec.videochatsdk.groupchat.apprtc;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.groupchat.interfaces.StreamDescriptionInterface;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class StreamDescription implements StreamDescriptionInterface {
	
	private String mId;
    private boolean mVideo;
    private boolean mAudio;
    private boolean mData;
    private String mPublisher;
    /**
     * volatile because setMedia, onDestroyed and onDisable write it without the object lock that
     * attachRenderer and detachRenderer hold while reading it.
     */
    private volatile MediaStream mMediaStream;
    private boolean mLocal;
    /**
     * Starts as UNKNOWN and changes only through this class. It becomes LOCAL or OPENING at init,
     * ACTIVE on attach, and DESTROYED or BLOCKED on teardown.
     */
    private StreamState mState = StreamState.UNKNOWN;
    private VideoRenderer mRenderer;
    private String mRoomId;

    private static LogUtils logUtils=LogUtils.getInstance("videochatsdk", "StreamDescription");
    private MediaConstraints mSdpConstraints;

    private boolean mIsPhone = true;
    
    /**
     * Id-only form: room, publisher and all media flags keep their defaults, which are null and
     * false.
     */
    public StreamDescription(String id){
    	this.mId = id;
    }
    
    /**
     * Note the argument order data, video, audio, which differs from the order of the fields.
     */
    public StreamDescription(String roomId, String streamId,  
    		boolean data, boolean video,  boolean audio,
            String publisher) {
        this.mRoomId = roomId;
        this.mId = streamId;
        this.mVideo = video;
        this.mAudio = audio;
        this.mData = data;
        this.mPublisher = publisher;
    }
    
    public String getId() {
        return mId;
    }
    
    public boolean getData() {
        return mData;
    }
    
    public String getPublisher() {
        return mPublisher;
    }
    
    public boolean getAudio() {
        return mAudio;
    }
    
    public void setAudio(boolean hasAudio) {
        mAudio = hasAudio;
    }

    public boolean getVideo() {
        return mVideo;
    }
    
    public void setVideo(boolean hasVideo) {
        mVideo = hasVideo;
    }

    public String getRoomId() {
        return mRoomId;
    }
    
    public void setMedia(MediaStream mediaStream) {
    	this.mMediaStream = mediaStream;
    }
    
    public MediaStream getMedia() {
    	return mMediaStream;
    }

    /**
     * Does nothing unless no renderer is attached yet, a MediaStream is set and that stream has
     * exactly one video track. Calling it twice therefore keeps the first renderer.
     */
    public synchronized void attachRenderer(VideoRenderer.Callbacks renderer) {
        if (null != mRenderer) {
            logUtils.d("renderer is exist");
            return;
        }
        if (null == mMediaStream) {
            logUtils.e("MediaStream is null");
            return;
        }
        if (1 != mMediaStream.videoTracks.size()) {
            logUtils.e("videoTracks.size() != 1");
            return;
        }
        mState = StreamState.ACTIVE;
        // The callbacks are wrapped in a new VideoRenderer kept in mRenderer, so detachRenderer
        // can remove that same object from the track.
        mRenderer = new VideoRenderer(renderer);
        VideoTrack tmpVideoTrack = mMediaStream.videoTracks.get(0);
        if(tmpVideoTrack == null) {
        	logUtils.e("videoTrack is null");
        	return;
        }
        tmpVideoTrack.addRenderer(mRenderer);
    }

    public void initLocal(PeerConnection pc, SdpObserver pcObserver, MediaConstraints mcConstraints) {
        logUtils.d("initLocal");
        mLocal = true;
        mState = StreamState.LOCAL;
        // Offer creation is asynchronous; the resulting SDP arrives through pcObserver rather than
        // as a return value.
        pc.createOffer(pcObserver, mcConstraints);
    }
    public void initRemote(PeerConnection pc, SdpObserver pcObserver, MediaConstraints mcConstraints) {
        logUtils.d("initRemote");
        mLocal = false;
        mState = StreamState.OPENING;
        pc.createOffer(pcObserver, mcConstraints);
    }

    public boolean isLocal() {
        return mLocal;
    }

    /**
     * Removes the renderer from the track only while the stream still has exactly one video track.
     * If onDestroyed or onDisable already cleared the stream, only the field is reset. Clearing
     * mRenderer in every case lets a later attachRenderer proceed.
     */
    public synchronized void detachRenderer() {
        logUtils.d("detachRenderer");
        if (mRenderer != null && null != mMediaStream && 1 == mMediaStream.videoTracks.size()) {
            VideoTrack tmpVideoTrack = mMediaStream.videoTracks.get(0);
            if(tmpVideoTrack != null) {
            	tmpVideoTrack.removeRenderer(mRenderer);
            }
        }
        mRenderer = null;
    }

    @Override
    public void onDestroyed() {
        this.mState = StreamState.DESTROYED;
        mMediaStream = null;
    }

    @Override
    public void onDisable() {
        this.mState = StreamState.BLOCKED;
        mMediaStream = null;
    }

    public void setDevType(boolean isPhone) {
        this.mIsPhone = isPhone;
    }

    public boolean getDevType() {
        return mIsPhone;
    }
}
