/*
 * Public singleton entry point for group video calls: most of its setters and getters forward
 * straight to the InnerGroupCallManager singleton, which it holds together with GroupCallStack and
 * LeSingleCallManager. Building the instance has side effects: it adds SdkLeSignalEvent to
 * LeSignal and registers itself on the Otto bus, so push group-call events reach
 * onPushGroupCallEvent and are handed on to that same SdkLeSignalEvent. createRoom checks
 * GroupCallStack first and makes a room only when no group call is on the stack. A
 * caller-registered USB broadcast receiver quits every room on the stack when a device is
 * detached.
 */
package com.quadatec.videochatsdk.groupchat.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;

import com.letv.lesignal.LeSignal;
import com.letv.logutil.LogUtils;
import com.squareup.otto.Subscribe;
import com.quadatec.videochatsdk.api.event.PushGroupCallEvent;
import com.quadatec.videochatsdk.apprtc.CameraFacing;
import com.quadatec.videochatsdk.groupchat.inner.GroupCallStack;
import com.quadatec.videochatsdk.groupchat.inner.InnerGroupCallManager;
import com.quadatec.videochatsdk.groupchat.inner.SdkLeSignalEvent;
import com.quadatec.videochatsdk.groupchat.room.Room;
import com.quadatec.videochatsdk.groupchat.room.RoomManager;
import com.quadatec.videochatsdk.manager.LeSingleCallManager;
import com.quadatec.videochatsdk.util.BusProvider;

import java.util.ArrayList;

public class LeGroupCallManager {
    /**
     * Logger tagged with this class's simple name under the shared sdk tag.
     */
    private LogUtils sLogUtils = LogUtils.getInstance("videochatsdk", this.getClass().getSimpleName());
    /**
     * volatile so a thread that passes the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile LeGroupCallManager sInstance = null;
    private LeSingleCallManager mLsm;
    private InnerGroupCallManager mIGcm;
    private GroupCallStack mGroupCallStack;

    /**
     * Runs once, under the lock in getInstance, so the LeSignal event and the bus registration
     * below are added only once per process.
     */
    private LeGroupCallManager() {
        this.mLsm = LeSingleCallManager.getInstance();
        this.mIGcm = InnerGroupCallManager.getInstance();
        this.mGroupCallStack = GroupCallStack.getInstance();
        LeSignal.getInstance().addEvent(SdkLeSignalEvent.getInstance());
        // Without this registration the @Subscribe method below never receives PushGroupCallEvent
        // posts.
        BusProvider.getInstance().register(this);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static LeGroupCallManager getInstance() {
        if (null == sInstance) {
            synchronized (LeGroupCallManager.class) {
                if (null == sInstance) {
                    sInstance = new LeGroupCallManager();
                }
            }
        }
        return sInstance;
    }

    public void setLogLevel() {
    }

    /**
     * 设置Android GLSurfaceView,用于显示视频画面
     *
     * @param surface
     */
    public void setVideoView(GLSurfaceView surface) {
        mIGcm.setVideoView(surface);
    }

    /**
     * 切换view大小的时候重新设置几何坐标数据
     */
    public void updateVideoView() {
        mIGcm.updateVideoView();
    }

    /**
     * 切换前后摄像头
     */
    public void switchCamera() {
        mIGcm.switchCamera();
    }

    /**
     * 获取摄像头前后
     *
     * @return null 无效 或者 CameraFacing.Front
     */
    public CameraFacing getCameraFacing() {
        // Returns null when the inner manager is absent, as the javadoc allows; otherwise the
        // facing comes from the inner manager.
        if (mIGcm == null) return null;
        return mIGcm.getCameraFacing();
    }

    /**
     * 开启/关闭 视频
     *
     * @param isVideoMute
     */
    public void videoMute(boolean isVideoMute) {
        if (mIGcm == null) return;
        mIGcm.videoMute(isVideoMute);
    }

    /**
     * 开启/关闭 音频
     *
     * @param isAudioMute
     */
    public void audioMute(boolean isAudioMute) {
        if (mIGcm == null) return;
        mIGcm.audioMute(isAudioMute);
    }

    public boolean getVideoMute() {
        // Reports false (video not muted) when the inner manager is absent.
        if (mIGcm == null) return false;
        return mIGcm.getVideoMute();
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
        if (mIGcm == null) return;
        mIGcm.setGLColor(fRed, fGreen, fBlue, fAlpha);
    }

    /**
     * 设置带宽检测上报间隔周期，单位秒
     *
     * @param periodS
     */
    public void setBandWidthInterval(int periodS) {
        if (mIGcm == null) return;
        mIGcm.setBandWidthInterval(periodS);
    }

    /**
     * Whether the stream encodes in hardware; the flag is passed as is to the inner manager.
     */
    public void setSupportHardEncode(boolean isHardEncode) {
        if (mIGcm == null) return;
        mIGcm.setSupportHardEncode(isHardEncode);
    }

    public void setSupportHardDecode(boolean isHardDecode) {
        if (mIGcm == null) return;
        mIGcm.setSupportHardDecode(isHardDecode);
    }

    /**
     * 用来设置本地声音开关
     *
     * @param isAudioMute true 关闭声音 false 打开声音
     */
    public void setAudioAble(boolean isAudioMute) {
        if (mIGcm == null) return;
        // The argument is passed unchanged, so true turns local sound off and false turns it on,
        // as the javadoc above describes.
        mIGcm.setAudioAble(isAudioMute);
    }

    /**
     * 用来关闭远端的声音,true远端关闭，false重新打开远端
     */
    public void audioMuteRemote(String streamId, boolean isAudioMute) {
        if (mIGcm == null) return;
        // streamId selects which remote stream is muted; the inner manager does the lookup.
        mIGcm.audioMuteRemote(streamId, isAudioMute);
    }

    /**
     * 设置groupcalllistener
     *
     * @param groupCallListener
     */
    public void setGroupCallListener(GroupCallListener groupCallListener) {
        mIGcm.setGroupCallListener(groupCallListener);
    }

    /**
     * 设置DisplayAlgorithm
     *
     * @param iDisplayAlgorithm
     */
    public void setDisplayAlgorithm(IDisplayAlgorithm iDisplayAlgorithm) {
        mIGcm.setDisplayAlgorithm(iDisplayAlgorithm);
    }

    /**
     * 获取当前在举行的Room
     *
     * @return Room,
     */
    public Room getCurrentRoom() {
        return mIGcm.getCurrentRoom();
    }

    /**
     * 获取某一会议
     *
     * @param roomId
     * @return
     */
    public Room getRoomById(String roomId) {
        return mIGcm.getRoomById(roomId);
    }


    /**
     * 新建一个room, 用来组建群
     *
     * @return Room, 已有群聊时返回null
     */
    public Room createRoom() {
        // Only one group call at a time: with one room already on the stack, size is 1, so this
        // logs and returns null instead of creating a second room.
        if (mGroupCallStack.size() != 0) {
            sLogUtils.d("can not create room when groupCallStack not null");
            return null;
        }
        return mIGcm.createRoom();
    }

    /**
     * 注册USB摄像头插拔广播
     * @param context
     */
    public void registerCameraPlugReceiver(Context context) {
        // The filter takes both attach and detach actions, but the receiver acts only on detach;
        // attach is only logged.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");//设备拔出
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");//设备插入
        // Registered against the caller's Context, so it receives broadcasts only from this call
        // on.
        context.registerReceiver(mCameraReceiver, filter);
    }

    // USB设备拔出时退出所有房间
    private BroadcastReceiver mCameraReceiver = new BroadcastReceiver() {
        // A null intent is ignored. On detach, every RoomManager from GroupCallStack is asked to
        // quit with the camera-out reason, so all rooms end together when the USB camera is
        // pulled.
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            sLogUtils.d("camera plug action=" + action);
            if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                sLogUtils.d("camera plug out");
                ArrayList<RoomManager> listRoom = mGroupCallStack.getAllRoom();
                for (int i = 0; i < listRoom.size(); i++) {
                    listRoom.get(i).quit(GroupCallTrace.GroupCallTraceQuit.QUIT_CAMERAOUT);
                }
            }
        }
    };

    /**
     * Delivered by the Otto bus because the constructor registered this object; the raw push
     * message goes to SdkLeSignalEvent, the handler that LeSignal also calls.
     */
    @Subscribe
    public void onPushGroupCallEvent(PushGroupCallEvent event) {
        sLogUtils.d("==onPushGroupCallEvent==" + event.mPushMsg);
        SdkLeSignalEvent.getInstance().onPushGroupCall(event.mPushMsg);
    }

}
