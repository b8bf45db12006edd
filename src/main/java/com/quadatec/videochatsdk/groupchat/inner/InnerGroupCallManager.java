/*
 * Facade singleton for group calls that ties together three other singletons fetched at
 * construction: GroupCallStack for rooms, AppCallBack for the app's listeners, and
 * PeerconnectionClientFactory for the video view, camera and bandwidth settings. Mute and
 * remote-audio controls act on the top room of the stack and do nothing when no room exists. Login
 * state, the current user, the context and user parameters are read from LeInitManager, and ICE
 * servers from LeCallUrlManager.
 */
package com.quadatec.videochatsdk.groupchat.inner;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.UserParam;
import com.quadatec.videochatsdk.apprtc.CameraFacing;
import com.quadatec.videochatsdk.groupchat.api.GroupCallListener;
import com.quadatec.videochatsdk.groupchat.api.IDisplayAlgorithm;
import com.quadatec.videochatsdk.groupchat.apprtc.PeerconnectionClientFactory;
import com.quadatec.videochatsdk.groupchat.room.Room;
import com.quadatec.videochatsdk.groupchat.room.RoomManager;
import com.quadatec.videochatsdk.manager.LeCallUrlManager;
import com.quadatec.videochatsdk.manager.LeInitManager;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnection;

public class InnerGroupCallManager {

    private static volatile InnerGroupCallManager sInstance;

    /**
     * Public field holding the GroupCallStack singleton. The mute methods below fetch the same
     * instance again through getInstance.
     */
    public GroupCallStack groupCallStack;

    private AppCallBack mAppCallBack;

    private static LogUtils sLogUtils = LogUtils.getInstance("videochatsdk", "InnerGroupCallManager");

    public PeerconnectionClientFactory peerFactory;

    /**
     * Runs once, inside getInstance's lock, so each of the three getInstance calls here happens
     * only on first use of this manager.
     */
    private InnerGroupCallManager() {
        groupCallStack = GroupCallStack.getInstance();
        this.mAppCallBack = AppCallBack.getInstance();
        peerFactory = PeerconnectionClientFactory.getInstance();
    }

    public static InnerGroupCallManager getInstance() {
        if (null == sInstance) {
            synchronized (InnerGroupCallManager.class) {
                if (null == sInstance)
                    sInstance = new InnerGroupCallManager();
            }
        }
        return sInstance;
    }

    public boolean isLogin() {
        return LeInitManager.getInstance().isLogin();
    }

    public String getCurrentUser() {
        return LeInitManager.getInstance().getCurrentUser();
    }

    public void setVideoView(GLSurfaceView glSurfaceView) {
        peerFactory.setVideoView(glSurfaceView);
    }

    public void setGLColor(float fRed, float fGreen, float fBlue, float fAlpha) {
        if (peerFactory != null) {
            peerFactory.setGLColor(fRed, fGreen, fBlue, fAlpha);
        }
    }

    public void setBandWidthInterval(int periodS) {
        if (peerFactory != null) {
            peerFactory.setBandWidthInterval(periodS);
        }
    }

    /**
     * Passes the flag straight to the static setter on MediaCodecVideoEncoder, so it is not tied
     * to any room or to peerFactory.
     */
    public void setSupportHardEncode(boolean isHardEncode) {
        MediaCodecVideoEncoder.setSupportHardEncode(isHardEncode);
    }

    public void setSupportHardDecode(boolean isHardDecode) {
        MediaCodecVideoDecoder.setSupportHardDecode(isHardDecode);
    }

    public void updateVideoView() {
        peerFactory.updateVideoView();
    }

    public void switchCamera() {
        peerFactory.switchCamera();
    }

    /**
     * Returns null when peerFactory is null; otherwise returns whatever the factory reports.
     */
    public CameraFacing getCameraFacing() {
        return null == peerFactory ? null : peerFactory.getCameraFacing();
    }

    /**
     * Applies to the top, newest room only; without a room the call is ignored.
     */
    public void videoMute(boolean isMute) {
        RoomManager topRoom = GroupCallStack.getInstance().getTopRoom();
        if (null != topRoom) {
            topRoom.videoMute(isMute);
        }

    }

    public void audioMute(boolean isMute) {
        RoomManager topRoom = GroupCallStack.getInstance().getTopRoom();
        if (null != topRoom) {
            topRoom.audioMute(isMute);
        }
    }

    public void setAudioAble(boolean isAudioMute) {
        RoomManager topRoom = GroupCallStack.getInstance().getTopRoom();
        if (null != topRoom) {
            topRoom.audioSelfAble(isAudioMute);
        }
    }

    /**
     * Returns false when no room exists.
     */
    public boolean getVideoMute() {
        RoomManager topRoom = GroupCallStack.getInstance().getTopRoom();
        if (null != topRoom) {
            return topRoom.getVideoMute();
        }
        return false;
    }

    public void audioMuteRemote(String streamId, boolean isMute) {
        RoomManager topRoom = GroupCallStack.getInstance().getTopRoom();
        if (null != topRoom) {
            topRoom.audioMuteRemote(streamId, isMute);
        }
    }

    public void setGroupCallListener(GroupCallListener listener) {
        mAppCallBack.setGroupCallListener(listener);
    }

    public void setDisplayAlgorithm(IDisplayAlgorithm iDisplayAlgorithm) {
        mAppCallBack.setIDisplayAlgorithm(iDisplayAlgorithm);
    }

    /**
     * Creates a caller room with a random UUID as its id and an empty token. Returns null if the
     * stack already holds a room, because addNewRoom refuses in that case.
     */
    public Room createRoom() {
        sLogUtils.d("create room...");
        return groupCallStack.addNewRoom(true, "", UUID.randomUUID().toString());
    }

    public UserParam getUserParam() {
        return LeInitManager.getInstance().getUserParam();
    }

    public Room getCurrentRoom() {
        return groupCallStack.getTopRoom();
    }

    /**
     * Looks up the room by exact id through the stack; returns null when no room matches.
     */
    public Room getRoomById(String roomId) {
        return groupCallStack.findRoomById(roomId);
    }

    public Context getContext() {
        return LeInitManager.getInstance().getContext();
    }

    /**
     * Fetches the ICE server array once, logging how many servers came back and how long the call
     * took in milliseconds. Returns null when the fetch yields null. Otherwise it copies the
     * servers, in array order, into a new LinkedList and logs each uri with a running index
     * starting at 0.
     */
    public List<PeerConnection.IceServer> getIceServerList() {
        int j = 0;
        sLogUtils.d("getIceServerList: ");
        long start = System.currentTimeMillis();
        PeerConnection.IceServer[] iserver = LeCallUrlManager.getInstance().getIceServer();
        final long timeUsed = (System.currentTimeMillis() - start);
        sLogUtils.d("getIceServerList: " + " ices="
                + ((iserver == null) ? ("null") : ("@" + iserver.length))
                + " timeUsed=" + timeUsed);

        if (iserver == null) {
            return null;
        }
        List<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
        for (PeerConnection.IceServer server : iserver) {
            iceServers.add(server);
            sLogUtils.d("getIceServerList: #"
                    + (j++) + ": " + server.uri);
        }
        return iceServers;
    }
}
