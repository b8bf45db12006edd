/*
 * Outgoing video call that holds the media controls for a single call and passes each one to the
 * LeSingleCallManager singleton captured at construction. The call type starts as UNKNOWN and must
 * be set with setCallType before use: most controls act only when it is CALL, and setVideoView and
 * setVideoViewFloat also accept REMOTE_CONTROL. For other types these controls do nothing or
 * return null or false. A smaller group of methods forwards without checking the type or the
 * manager, and CallFactory creates instances and registers them in the call stack.
 */
package com.quadatec.videochatsdk.call;

import android.opengl.GLSurfaceView;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.VideoResolution;
import com.quadatec.videochatsdk.api.VideoScale;
import com.quadatec.videochatsdk.api.VideoScalingType;
import com.quadatec.videochatsdk.api.event.SwitchAudioSourceEvent;
import com.quadatec.videochatsdk.apprtc.CameraFacing;
import com.quadatec.videochatsdk.call.bean.CallStatus;
import com.quadatec.videochatsdk.manager.LeCallUrlManager;
import com.quadatec.videochatsdk.manager.LeInitManager;
import com.quadatec.videochatsdk.manager.LeSingleCallManager;
import com.quadatec.videochatsdk.util.SPUtil;
import com.quadatec.videochatsdk.util.ThreadControlBusiness;

import java.util.UUID;

public class VideoCall extends Call {

    private LeSingleCallManager mLeSingleCallManager;

    /**
     * Decides which controls reach the manager; it stays UNKNOWN until setCallType runs, and until
     * then most controls do nothing.
     */
    private CallType mCallType;

    public void setCallType(CallType callType) {
        mCallType = callType;
    }

    private LogUtils sLogUtils = LogUtils.getInstance("videochatsdk",
            VideoCall.class.getSimpleName());

    public static enum VideoType {
        VIDEO_CHAT, VIDEO_CONTROL
    }

    /**
     * Starts as a caller: a new random UUID id, not the callee, IDLE status, and the caller and
     * device id taken from their managers at this moment.
     */
    public VideoCall(VideoType videoType) {
        callId = UUID.randomUUID().toString();
        this.isCallee = false;
        currentStatus = CallStatus.IDLE;
        caller = LeInitManager.getInstance().getCurrentUser();
        this.callerDevid = LeCallUrlManager.getInstance().getDevId();
        // Only VIDEO_CHAT enables video; VIDEO_CONTROL or a null type leaves videoCallEnabled
        // false.
        if (videoType == VideoType.VIDEO_CHAT) {
            this.videoCallEnabled = true;
        } else if (videoType == VideoType.VIDEO_CHAT) {
            this.videoCallEnabled = true;
        } else {
            this.videoCallEnabled = false;
        }
        mCallType = CallType.UNKNOWN;
        // The manager reference is taken once here, and the null checks in the gated methods test
        // this field.
        mLeSingleCallManager = LeSingleCallManager.getInstance();
    }

    /**
     * The camera is switched only for CALL; with any other type the request is dropped silently.
     */
    public void switchCamera() {
        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.switchCamera();
            }
        }
    }

    /**
     * Writes static fields on SPUtil, so the size is shared by everything that reads them and
     * applies whatever the call type and whichever call set it.
     */
    public void setScreenVideoResolution(int width, int height) {
        sLogUtils.d("setScreenVideoResolution width: " + width + " height: " + height);

        SPUtil.screenVideoWidth = width;
        SPUtil.screenVideoHeight = height;

    }

    /**
     * Returns null unless the type is CALL, so null means either the wrong type or no manager, not
     * a camera direction.
     */
    public CameraFacing getCameraFacing() {
        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                return mLeSingleCallManager.getCameraFacing();
            }

        }
        return null;
    }

    /**
     * CALL and REMOTE_CONTROL both hand the view to the same manager; any other type, including
     * the initial UNKNOWN, only logs an error.
     */
    public void setVideoView(final GLSurfaceView videoView) {
        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.setVideoView(videoView);
            }
        } else if (CallType.REMOTE_CONTROL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.setVideoView(videoView);
            }
        } else {
            sLogUtils.e("CallType is UNKNOWN");
        }
    }

    /**
     * The view goes to setNewSurfaceView for CALL and REMOTE_CONTROL; GROUP_CALL and other types
     * leave it unset and log nothing.
     */
    public void setVideoViewFloat(GLSurfaceView videoView) {
        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.setNewSurfaceView(videoView);
            }
        } else if (CallType.REMOTE_CONTROL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.setNewSurfaceView(videoView);
            }
        } else if (CallType.GROUP_CALL == mCallType) {
        }
    }

    /**
     * Unlike the gated controls, the two scale setters forward for any call type and with no null
     * check.
     */
    public void setLocalScale(VideoScale scale) {
        mLeSingleCallManager.setLocalScale(scale);
    }

    public void setRemoteScale(VideoScale scale) {
        mLeSingleCallManager.setRemoteScale(scale);
    }

    /**
     * resetLevelPosition, reverseVideo and reverseLocal2Remote act only for CALL; a GROUP_CALL
     * type reaches an empty branch and does nothing.
     */
    public void resetLevelPosition() {
        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.resetLevelPosition();
            }
        } else if (CallType.GROUP_CALL == mCallType) {
        }
    }

    public void reverseVideo() {
        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.reverseVideo();
            }
        } else if (CallType.GROUP_CALL == mCallType) {
        }

    }

    public void reverseLocal2Remote() {
        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.reverseLocal2Remote();
            }
        } else if (CallType.GROUP_CALL == mCallType) {
        }
    }

    /**
     * Applied for CALL only; other types ignore the request.
     */
    public void videoMute(boolean isVideoMute) {

        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.videoMute(isVideoMute);
            }
        }
    }

    /**
     *
     * sendAudioMute send audio mute
     */
    public void sendAudioMute(final boolean isAudioMute) {
        // Runs on the ThreadControlBusiness executor, so this method returns before the mute is
        // applied, and the call type is checked when the task runs rather than when this is
        // called.
        ThreadControlBusiness.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (CallType.CALL == mCallType) {
                    if (null != mLeSingleCallManager) {
                        mLeSingleCallManager.audioMute(isAudioMute);
                    }
                }

            }
        });
    }

    /**
     *
     * setAudioMute 设置自己的Audio
     */
    public void setAudioMute(boolean isAudioMute) {
        sLogUtils.d("setAudioMute self isAudioMute: " + isAudioMute);

        // Passes the flag unchanged to setAudioAble, but only for CALL; setAudioAble below
        // forwards the same flag for any type.
        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.setAudioAble(isAudioMute);
            }
        }
    }

    /**
     * false is also returned when the type is not CALL, so false does not tell an unmuted video
     * apart from a call where the control does not apply.
     */
    public boolean getVideoMute() {

        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                return mLeSingleCallManager.getVideoMute();
            }
        }
        return false;
    }

    /**
     * This method and the next five forward with no type check and no null check, so they reach
     * the manager in any call state.
     */
    public Call getCallById(String myCallId) {
        return mLeSingleCallManager.getCallById(myCallId);
    }

    public void setNoAudioProcessing(boolean noAudioProcessing) {
        mLeSingleCallManager.setNoAudioProcessing(noAudioProcessing);
    }

    public boolean getNoAudioProcessing() {

        return mLeSingleCallManager.getNoAudioProcessing();
    }

    public void setSensorRotationDegree(int sensorRotationDegree) {
        mLeSingleCallManager.setSensorRotationDegree(sensorRotationDegree);
    }

    public String[] getSuportedStartBitrate() {
        return mLeSingleCallManager.getSuportedStartBitrate();
    }

    public String[] getSuportedVideoCodec() {
        return mLeSingleCallManager.getSuportedVideoCodec();
    }

    public void setGLColor(float fRed, float fGreen, float fBlue, float fAlpha) {

        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.setGLColor(fRed, fGreen, fBlue, fAlpha);
            }
        }
    }

    public void setBandWidthInterval(int periodS) {

        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.setBandWidthInterval(periodS);
            }
        }
    }

    /**
     * Returns null for every type except CALL, including GROUP_CALL, whose branch is empty.
     */
    public VideoScalingType getRemoteVideoScalingType() {

        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                return mLeSingleCallManager.getRemoteVideoScalingType();
            }
        } else if (CallType.GROUP_CALL == mCallType) {
        }
        return null;
    }

    /**
     * The hardware encode and decode flags, like setVideoReso, take effect only for CALL.
     */
    public void setSupportHardEncode(boolean isHardEncode) {

        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.setSupportHardEncode(isHardEncode);
            }
        }
    }

    public void setSupportHardDecode(boolean isHardDecode) {

        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.setSupportHardDecode(isHardDecode);
            }
        }
    }

    public void setVideoReso(VideoResolution videoReso) {
        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.setVideoReso(videoReso);
            }
        }

    }

    /**
     * Forwards for any call type once the manager is set, unlike setAudioMute, which requires
     * CALL.
     */
    public void setAudioAble(boolean isAudioMute) {
        if (null != mLeSingleCallManager) {
            mLeSingleCallManager.setAudioAble(isAudioMute);
        }
    }

    /**
     * Capture start and stop act only for CALL; with other types, capture is left as it is.
     */
    public void activeStarCapture() {

        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.activeStarCapture();
            }
        }
    }

    public void activeStopCapture() {

        if (CallType.CALL == mCallType) {
            if (null != mLeSingleCallManager) {
                mLeSingleCallManager.activeStopCapture();
            }
        }
    }

    /**
     * The capability getters and setters also skip the type and null checks.
     */
    public boolean isSupportVideoChat() {
        return mLeSingleCallManager.isSupportVideoChat();
    }

    public boolean isSupportRemoteControl() {
        return mLeSingleCallManager.isSupportRemoteControl();
    }

    public void setSupportVideoChat(boolean isSupportVideoChat) {
        mLeSingleCallManager.setSupportVideoChat(isSupportVideoChat);
    }

    public void setSupportRemoteControl(boolean isSupportRemoteControl) {
        sLogUtils.d("setSupportRemoteControl: " + isSupportRemoteControl);

        mLeSingleCallManager.setSupportRemoteControl(isSupportRemoteControl);
    }

    /**
     * The source is logged only when it is non-null, but it is forwarded to the manager even when
     * null.
     */
    public void switchAudioSource(SwitchAudioSourceEvent.AudioSource audioSource) {
        if (null != audioSource) {
            sLogUtils.d("switchAudioSource: " + audioSource.toString());
        }
        mLeSingleCallManager.switchAudioSource(audioSource);
    }
}
