/*
 * Facade singleton that forwards the SDK's public calls to four sub-manager singletons: mLsm for
 * calls and video, mLpm for push, mLim for init and login, and mCum for HTTP queries. The
 * constructor also registers the signalling event manager and starts the crash handler, so that
 * wiring exists as soon as getInstance first runs. Callers must run init before the other steps,
 * since it sets up HTTP, push and the chat environment in that order. The shared field mCallType
 * starts as UNKNOWN and changes only through setCallType. Most in-call video and audio methods
 * forward only while it is CALL and do nothing otherwise.
 */
package com.quadatec.videochatsdk.api;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.letv.lesignal.LeSignal;
import com.letv.logutil.LogUtils;
import com.letv.logutil.SystemUtils;
import com.quadatec.videochatsdk.api.event.SwitchAudioSourceEvent;
import com.quadatec.videochatsdk.api.queryresult.BindDeviceResult;
import com.quadatec.videochatsdk.api.queryresult.BlackInfoResult;
import com.quadatec.videochatsdk.api.queryresult.GroupCallFeatureResult;
import com.quadatec.videochatsdk.api.queryresult.HistoryCallInfo;
import com.quadatec.videochatsdk.api.queryresult.HistoryCallResult;
import com.quadatec.videochatsdk.api.queryresult.HistoryGroupCallInfo;
import com.quadatec.videochatsdk.api.queryresult.HistoryGroupCallResult;
import com.quadatec.videochatsdk.api.queryresult.UnbindDeviceResult;
import com.quadatec.videochatsdk.api.queryresult.UpdateInfoResult;
import com.quadatec.videochatsdk.api.queryresult.UserDeviceResult;
import com.quadatec.videochatsdk.apprtc.CameraFacing;
import com.quadatec.videochatsdk.call.util.CallStacks;
import com.quadatec.videochatsdk.manager.LeCallUrlManager;
import com.quadatec.videochatsdk.manager.LeInitManager;
import com.quadatec.videochatsdk.manager.LeSignalEventManager;
import com.quadatec.videochatsdk.manager.LeSingleCallManager;
import com.quadatec.videochatsdk.manager.LeVideoChatPushManager;
import com.quadatec.videochatsdk.util.AppRTCUtils;
import com.quadatec.videochatsdk.util.CrashHandler;
import com.quadatec.videochatsdk.util.SPUtil;
import com.quadatec.videochatsdk.util.ThreadControlBusiness;

import java.util.ArrayList;

/**
 * 功能：
 *   — 对外提供的管理类，是所有管理类的入口
 *      所有提供的第三方接口均由此类提供
 *      此类为单例
 * 设计：
 *   — 内置各子业务管理
 *      LeSingleCallManager：视频聊天遥控器电话
 *      LeVideoChatPushManager：视频聊天、遥控器推送控制
 *      LeInitManager：视频聊天、遥控器初始化登录管理
 *      LeCallUrlManager：视频聊天、遥控器http管理
 */
public class LetvCallManager {
  /**
   * Logger tagged with the module name and this class's simple name; built once per instance, and
   * getInstance makes only one instance.
   */
  private LogUtils sLogUtils = LogUtils.getInstance("videochatsdk", getClass().getSimpleName());
  /**
   * volatile lets the double-checked locking in getInstance hand a fully constructed object to
   * threads that skip the lock.
   */
  private static volatile LetvCallManager sLcm = null;

  private LeSingleCallManager mLsm;
  private LeVideoChatPushManager mLpm;
  private LeInitManager mLim;
  private LeCallUrlManager mCum;

  private CallStacks mCallStack;
  /**
   * Gate for the in-call methods below: UNKNOWN until setCallType is called, then CALL,
   * REMOTE_CONTROL or GROUP_CALL decides which forwards take effect.
   */
  private CallType mCallType;

  /**
   * Runs once, from getInstance, so the event registration and crash-handler init below also
   * happen once per process.
   */
  private LetvCallManager() {
    mLsm = LeSingleCallManager.getInstance();
    mLpm = LeVideoChatPushManager.getInstance();
    mLim = LeInitManager.getInstance();

    mCum = LeCallUrlManager.getInstance();
    mCallStack = CallStacks.getInstance();
    // Hooks the signalling event manager into the signal singleton, so signalling events have a
    // receiver from the moment the facade exists.
    LeSignal.getInstance().addEvent(LeSignalEventManager.getInstance());
    CrashHandler.getInstance().init();
    mCallType = CallType.UNKNOWN;
  }

  /**
   * The first null check skips the lock once the instance exists; the second, inside the lock,
   * stops two threads that both saw null from building two instances.
   */
  public static LetvCallManager getInstance() {
    if (null == sLcm) {
      synchronized (LetvCallManager.class) {
        if (null == sLcm) {
          sLcm = new LetvCallManager();
        }
      }
    }
    return sLcm;
  }

  /**
   * 初始化视频对讲，其它业务的基础
   * @param appContext Context
   * @param p 初始化参数
   * @return 返回  0 表示成功，其它参数表示错误
   */
  public int init(Context appContext, InitParams p) {
    // Rejects null input before any sub-manager is touched, so a failed call leaves HTTP, push and
    // the environment uninitialised.
    if (appContext == null || p == null) {
      sLogUtils.e("init error params is null: " + appContext + " " + p);
      return ErrorDefine.PARAM_ERROR;
    }

    // 初始化http管理
    mCum.init(appContext, p.url);

    // 初始化并注册推送
    mLpm.initAndRegisterPush(appContext);

    // 初始化视频对讲环境
    return mLim.init(appContext, p);
  }

  /**
   * 登录接口
   */
  public int login(String userId) {
    // Single-argument login; the token-taking overload below is the one documented as needed
    // before the first login.
    return mLim.login(userId);
  }

  /**
   * 登录（第一次登录前需要调用）
   *
   * @param userId   账号的用户id
   * @param token    用于验证账号的token
   * @param isUpdateBind   是否需要更新账号信息,true需要,false不需要
   * @return 0 成功 , 其它：错误
   */
  public int login(String userId, String token, boolean isUpdateBind) {
    return mLim.login(userId, token, isUpdateBind);
  }

  /**
   * 设置当前的登录账号
   * @param userid 当前的登录账号
   */
  public void setUser(String userid) {
    mLim.setUser(userid);
  }

  /**
   * 退出接口
   */
  public int logout() {
    return mLim.logout();
  }


  /**
   * 发送解绑请求
   * @param user_id 账号id
   * @param deviceId 设备id
   * @param token 用户token
   */
  public void sendDevUnBindReq(String user_id, String deviceId, String token) {
     mLim.sendDevUnBindReq(user_id, deviceId, token);
  }

  /**
   * 创建视频通话，通话栈不为空时返回null
   * @return {@link Call}
   */
  public Call createCall() {
    // Only one call at a time: if the call stack holds anything, for example one active call with
    // size 1, this returns null without creating a call, so callers must check for null. With no
    // argument the call is a video call.
    if (mCallStack.size() != 0) {
      sLogUtils.i("can not create call when callStack not null");
      return null;
    }
    return mLsm.createCall(true);
  }

  /**
   * 创建通话，通话栈不为空时返回null
   * @param isVideoCall 是否呼视频聊天
   * @return {@link Call}
   */
  public Call createCall(boolean isVideoCall) {
    if (mCallStack.size() != 0) {
      sLogUtils.i("can not create call when callStack not null");
      return null;
    }
    return mLsm.createCall(isVideoCall);
  }

  /**
   * 获取当前正在通话的Call对象，如果不存在则返回null
   *
   * @return {@link Call}
   */
  public Call getCurrentCall() {
    return mLsm.getCurrentCall();
  }

  /**
   * 通话时的音频切换
   * @param audioSource 通话时的音频切换
   */
  public void switchAudioSource(SwitchAudioSourceEvent.AudioSource audioSource) {
    // Only the log line is skipped for null; a null source is still passed on to mLsm.
    if (audioSource != null) {
      sLogUtils.d("switchAudioSource: " + audioSource.toString());
    }
    mLsm.switchAudioSource(audioSource);
  }

  /**
   * 切换摄像头
   */
  public void switchCamera() {
    // Outside a one-to-one CALL this does nothing and reports nothing.
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.switchCamera();
    }
  }

  /**
   * 设置屏幕视频的宽高
   */
  public void setScreenVideoResolution(int width, int height) {
    sLogUtils.d("setScreenVideoResolution width: " + width + " height: " + height);
    // Stored in SPUtil's static fields, not passed to mLsm, so the values persist for later
    // readers of those fields rather than changing a running stream here.
    SPUtil.screenVideoWidth = width;
    SPUtil.screenVideoHeight = height;
  }

  /**
   * Forwarded to the init manager with no call-type check, unlike the camera methods that follow.
   */
  public void initCamera(Context context) {
    mLim.initCamera(context);
  }

  /**
   * 获取摄像头的前后置信息
   */
  public CameraFacing getCameraFacing() {
    // Null whenever the type is not CALL, including REMOTE_CONTROL, so callers must handle null.
    if (CallType.CALL == mCallType && mLsm != null) {
      return mLsm.getCameraFacing();
    }

    return null;
  }


  /**
   * 设置视频控件，供SDK显示视频画面
   * 如果不调用该接口，本地和远端不会有视频画面
   * 设置的时机应该是createCall之后
   * @param view  视频呈现的控件
   */
  public void setVideoView(GLSurfaceView view) {

    // CALL and REMOTE_CONTROL take the same path; every other type, GROUP_CALL included, only logs
    // the UNKNOWN error, so setCallType must be called before this for any picture to show.
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.setVideoView(view);
    } else if (CallType.REMOTE_CONTROL == mCallType && mLsm != null) {
      mLsm.setVideoView(view);
    } else {
      sLogUtils.e("CallType is UNKNOWN");
    }
  }

  /**
   * 替换视频呈现的控件
   */
  public void setNewSurfaceView(GLSurfaceView view) {

    // Same gating as setVideoView, except that GROUP_CALL falls into an empty branch and UNKNOWN
    // does nothing without logging.
    sLogUtils.d("setNewSurfaceView");
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.setNewSurfaceView(view);
    } else if (CallType.REMOTE_CONTROL == mCallType && mLsm != null) {
      mLsm.setNewSurfaceView(view);
    } else if (CallType.GROUP_CALL == mCallType) {
      //TODO 多人视频聊天todo
    }
  }

  @Deprecated
  public void setVideoViewFloat(GLSurfaceView view) {
      // Kept for existing callers; it only logs and has no effect on the view.
      sLogUtils.d("setVideoViewFloat");
  }


  /**
   * 设置本地窗口的大小
   * @param scale 本地窗口的缩放
   */
  public void setLocalScale(VideoScale scale) {
    // Forwarded whatever mCallType is, unlike the CALL-only layout methods below.
    mLsm.setLocalScale(scale);
  }



  /**
   * 设置远端窗口的大小
   * @param scale 远端窗口的缩放
   */
  public void setRemoteScale(VideoScale scale) {
    mLsm.setRemoteScale(scale);
  }

  /**
   * 还原本地窗口大小和位置
   */
  public void resetLevelPosition() {
    // Acts only in CALL; GROUP_CALL reaches an empty branch, and other types do nothing.
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.resetLevelPosition();
    } else if (CallType.GROUP_CALL == mCallType) {
      //TODO 多人视频聊天todo
    }
  }

  /**
   * 反转视频图像显示的前后关系，互换本地和远端视频的摆放
   */
  public void reverseVideo() {
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.reverseVideo();
    } else if (CallType.GROUP_CALL == mCallType) {
      //TODO 多人视频聊天todo
    }
  }

  /**
   * 交换本地和远端窗口的显示
   */
  public void reverseLocal2Remote() {
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.reverseLocal2Remote();
    } else if (CallType.GROUP_CALL == mCallType) {
      //TODO 多人视频聊天todo
    }
  }

  /**
   * 视频禁音
   * @param isVideoMute：true为静音，false为不静音
   */
  public void videoMute(boolean isVideoMute) {
    // Ignored unless mCallType is CALL.
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.videoMute(isVideoMute);
    }
  }

  /**
   * 在后台线程中设置音频静音
   * @param isAudioMute：true为静音，false为不静音
   */
  public void sendAudioMute(final boolean isAudioMute) {
    // Runs on the ThreadControlBusiness executor, so mCallType is checked when the task runs, not
    // when this method is called; a type change in between decides whether the mute happens. The
    // flag is final so the anonymous Runnable can capture it.
    ThreadControlBusiness.getInstance().execute(new Runnable() {
        @Override
        public void run() {
          if (CallType.CALL == mCallType && mLsm != null) {
            mLsm.audioMute(isAudioMute);
          }
        }
    });
  }

  /**
   * 通话时开关声音通道
   * @param isAudioMute
   */
  public void setAudioMute(boolean isAudioMute) {
    sLogUtils.d("setAudioMute self isAudioMute: " + isAudioMute);
    if (CallType.CALL == mCallType && mLsm != null) {
      // The flag is passed on unchanged to setAudioAble, synchronously and only in CALL.
      mLsm.setAudioAble(isAudioMute);
    }
  }

  /**
   * 获取视频禁音情况
   * @return true为视频禁音，false为视频未禁音
   */
  public boolean getVideoMute() {
    // Outside CALL this reports false, the same value as an unmuted video, so false alone does not
    // prove a call is active.
    if (CallType.CALL == mCallType && mLsm != null) {
      return mLsm.getVideoMute();
    }

    return false;
  }


  /**
   * 根据手机号码查询用户设备
   * @param phones 好友集合手机号码
   */
  public UserDeviceResult getUserDeviceByPhone(String[] phones, String localUId, String localDevId) {
    // The phone list and the local user and device ids go straight to the HTTP manager, whose
    // result object is returned as is.
    return mCum.getUserDeviceByPhone(phones, localUId, localDevId);
  }

  /**
   * 上传设备信息
   * @param data 设备信息
   * @return {@link UpdateInfoResult}
   */
  public UpdateInfoResult updateDeviceInfo(String data) {
    return mCum.updateDeviceInfo(data);
  }


  public String getDevid(Context context) {
    return mCum.getDevId();
  }


  /**
   * 获取推送号
   * @return 推送唯一id
   */
  public String getPushRegisteId() {
    // Push id and registration state both come from the push manager set up in init.
    return mLpm.getPushRegisterId();
  }

  /**
   * 是否已经注册推送的唯一id
   * @return true为已注册， false 为未注册
   */
  public boolean isRegister() {
    return mLpm.isRegister();
  }

  /**
   * 是否已经登录过了
   * @return
   */
  public boolean isLogin() {
    // Login state comes from the signal singleton directly rather than from the init manager.
    return LeSignal.getInstance().isLogin();
  }

  /**
   * 获取call的callId对应的call对象
   *
   * @param callId
   * @return Call对象， 如果没有则返回null
   */
  public Call getCallById(String callId) {
    return mLsm.getCallById(callId);
  }

  /**
   * 获取当前登录账号
   */
  public String getCurrentUser() {
    // The same user the blacklist and group-history helpers below pass to the HTTP manager.
    return mLim.getCurrentUser();
  }


  /**
   * 设置编码resolution
   */
  public boolean setVideoResolution(VideoResolution resolution) {
    // Encoder settings from here down to getVideoResolution are held by the init manager and apply
    // without any call-type check.
    return mLim.setVideoResolution(resolution);
  }


  /**
   * 设置屏幕视频编码resolution
   */
  public void setScreenVideoResolution(VideoResolution resolution) {
    mLim.setScreenVideoResolution(resolution);
  }

  /**
   * 设置编码集
   */
  public boolean setVideoCodec(String codec) {
    return mLim.setVideoCodec(codec);
  }

  /**
   * 设置编码码率
   * @return
   */
  public boolean setVideoStartBitrate(String bitrate) {
    return mLim.setVideoStartBitrate(bitrate);
  }

  /**
   * 获取编码集
   * @return
   */
  public String getVideoCodec() {
    return mLim.getVideoCodec();
  }

  /**
   * 获取编码码率
   * @return
   */
  public int getVideoStartBitrate() {
    return mLim.getVideoStartBitrate();
  }

  /**
   * 获取编码resolution
   */
  public VideoResolution getVideoResolution() {
    return mLim.getVideoResolution();
  }

  /**
   * 设置是否关闭音效处理
   * @param noAudioProcessing
   */
  public void setNoAudioProcessing(boolean noAudioProcessing) {
    // Audio processing, rotation and supported-capability lists are forwarded to mLsm without
    // checking the call type.
    mLsm.setNoAudioProcessing(noAudioProcessing);
  }

  public boolean getNoAudioProcessing() {
    return mLsm.getNoAudioProcessing();
  }

  /**
   * 设置旋转角度
   * @param degree
   */
  public void setSensorRotationDegree(int degree) {
    mLsm.setSensorRotationDegree(degree);
  }

  /**
   * 是否拥有摄像头
   */
  public boolean hasCamera() {
    // Guards against a missing init manager by reporting no camera rather than throwing.
    if (mLim == null) {
      return false;
    }
    return mLim.hasCamera();
  }


  /**
   * 获取支持的起始码率
   * @return
   */
  public  String[] getSuportedStartBitrate() {
    return mLsm.getSuportedStartBitrate();
  }

  /**
   * 获取支持的编解码格式
   * @return
   */
  public  String[] getSuportedVideoCodec() {
    return mLsm.getSuportedVideoCodec();
  }

  /**
   * 通过API的方式设置底色
   * @param fRed
   * @param fGreen
   * @param fBlue
   * @param fAlpha
   */
  public  void setGLColor(float fRed, float fGreen, float fBlue, float fAlpha) {
    // Colour components are passed through unchanged and applied only in CALL.
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.setGLColor(fRed, fGreen, fBlue, fAlpha);
    }
  }

  /**
   * 设置流量统计间隔
   * @param periodS
   */
  public void setBandWidthInterval(int periodS) {
    // Interval value passed unchanged, only in CALL.
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.setBandWidthInterval(periodS);
    }
  }

  public VideoScalingType getRemoteVideoScalingType() {
    if (CallType.CALL == mCallType && mLsm != null) {
      // Null in every case except CALL; the GROUP_CALL branch is empty and also ends at null.
      return mLsm.getRemoteVideoScalingType();
    } else if (CallType.GROUP_CALL == mCallType) {
      //TODO 多人视频聊天todo
    }

    return null;
  }

  /**
   * 是否支持硬件编码
   * @param isHardEncode
   */
  public void setSupportHardEncode(boolean isHardEncode) {
    // The hard-encode, hard-decode, dual-decode and dual-encoder switches all act only in CALL and
    // are dropped otherwise.
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.setSupportHardEncode(isHardEncode);
    }
  }

  /**
   * 是否支持硬件解码
   * @param isHardDecode
   */
  public void setSupportHardDecode(boolean isHardDecode) {
    sLogUtils.d("setSupportHardDecode: " + isHardDecode);
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.setSupportHardDecode(isHardDecode);
    }
  }

  /**
   * 是否支持双路解码
   * @param isDualDecode
   */
  public void setSupportDualDecode(boolean isDualDecode) {
      sLogUtils.d("setSupportDualDecode: " + isDualDecode);
      if (CallType.CALL == mCallType && mLsm != null) {
          mLsm.setSupportDualDecode(isDualDecode);
      }
  }

    /**
     * 是否支持双路编码
     * @param isDualEncoder
     */
    public void setSupportDualEncoder(boolean isDualEncoder) {
        sLogUtils.d("setSupportDualEncoder: " + isDualEncoder);
        if (CallType.CALL == mCallType && mLsm != null) {
            mLsm.setSupportDualEncoder(isDualEncoder);
        }
    }

  /**
   * 通话中设置视频分辨率
   *
   * @param type
   */
  public void setVideoReso(VideoResolution type) {
    // Changes the resolution of a running one-to-one call; the setVideoResolution setter above
    // stores the default without this gate.
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.setVideoReso(type);
    }
  }


  /**
   * 主动开始捕捉
   */
  public void activeStarCapture() {
    // Capture start and stop share the CALL-only gate, so in other modes capture is left as it is.
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.activeStarCapture();
    }
  }

  /**
   * 主动关闭捕捉
   */
  public void activeStopCapture() {
    if (CallType.CALL == mCallType && mLsm != null) {
      mLsm.activeStopCapture();
    }
  }

  public HistoryCallResult getHistoryCall(String callNum, String startTime,
                                          HistoryCallInfo.CallDirection callDirection, HistoryCallInfo.CallState callState) {

    // All four filters go straight to the HTTP manager.
    return mCum.getHistoryCall(callNum, startTime, callDirection, callState);
  }

  /**
   * The only writer of mCallType after the constructor. For example, after setCallType(CALL),
   * setVideoView forwards; without it the type stays UNKNOWN and setVideoView only logs an error.
   */
  public void setCallType(CallType type) {
    mCallType = type;
  }

  /**
   * 查询黑名单
   * @return
   */
  public BlackInfoResult queryBlackInfo() {
    // The blacklist methods fill in the current user from the init manager, so setUser or a login
    // must come first for the query to target the right account.
    return mCum.queryBlackInfo(mLim.getCurrentUser());
  }

  /**
   * 添加黑名单
   * @return
   */
  public BlackInfoResult insertBlackInfo(ArrayList<String> blackList) {
    return mCum.insertBlackInfo(mLim.getCurrentUser(), blackList);
  }

  /**
   * 检查黑名单
   * @return
   */
  public BlackInfoResult checkBlackInfo(ArrayList<String> blackList) {
    return mCum.checkBlackInfo(mLim.getCurrentUser(), blackList);
  }

  /**
   * 删除黑名单
   * @return
   */
  public BlackInfoResult deleteBlackInfo(ArrayList<String> blackList) {
    return mCum.deleteBlackInfo(mLim.getCurrentUser(), blackList);
  }

  /**
   * 查询历史多人视频话单
   * @param startTime
   * @param callDirection
   * @param callStatus
   * @return
   */
  public HistoryGroupCallResult getHistoryGroupCall(String startTime, HistoryGroupCallInfo.CallDirection callDirection, HistoryGroupCallInfo.CallStatus callStatus) {
    // Uses the current user from the init manager; the overload below queries any given user id
    // instead.
    return mCum.getHistoryGroupCall(mLim.getCurrentUser(), startTime, callDirection, callStatus);
  }


  /**
   *  查询指定账号的历史多人视频话单
   * @param uId 查询自己还是他人的id
   * @param startTime
   * @param callDirection
   * @param callStatus
   * @return
   */
  public HistoryGroupCallResult getHistoryGroupCall(String uId, String startTime,
                                                    HistoryGroupCallInfo.CallDirection callDirection, HistoryGroupCallInfo.CallStatus callStatus) {

    return mCum.getHistoryGroupCall(uId, startTime, callDirection, callStatus);
  }


    public String getValueFromKey(String strKey) {
        // Key lookup handled entirely by the HTTP manager.
        return mCum.getValueFromKey(strKey);
    }


  /**
   * 获取多人视频当前版本的支持能力
   *
   * @param supportSysName     平台
   * @param supportSysVersion  SDK版本号
   * @return
   */
  public GroupCallFeatureResult getSupportFeatures(String supportSysName, String supportSysVersion) {
    // Platform name and SDK version are passed unchanged to the HTTP manager.
    return mCum.getSupportFeatures(supportSysName, supportSysVersion);
  }



  /**
   * 设置推送回调
   * @param cb
   */
  public void setPushCallCallBack(PushCallCallBack cb) {
    // The push manager keeps this callback and invokes onNeedLogin on it.
    mLpm.setPushCallCallBack(cb);
  }


  /**
   * 设置多人上限
   * @param max
   */
  private void setMaxMemberNum(int max) {
    mLim.setMaxMemberNum(max);
  }


  public boolean isSupportVideoChat() {
    // Capability flags are stored and read in mLsm with no call-type gating.
    return mLsm.isSupportVideoChat();
  }

  public boolean isSupportRemoteControl() {
    return mLsm.isSupportRemoteControl();
  }

  /**
   * 设置视频对讲能力
   * @param isSupport
   */

  public void setSupportVideoChat(boolean isSupport) {
    mLsm.setSupportVideoChat(isSupport);
  }

  /**
   * 设置遥控器能力
   * @param support
   */

  public void setSupportRemoteControl(boolean support) {
    sLogUtils.d("setSupportRemoteControl: " + support);
    mLsm.setSupportRemoteControl(support);
  }

  /**
   *  设置预览通话
   * @param support
   */

  public void setSupportPreviewCall(boolean support) {
    sLogUtils.d("setSupportPreviewCall: " + support);
    mLsm.setSupportPreviewCall(support);
  }


  /**
   * 用户账号和设备关联（绑定设备）
   * @param userId        账号id
   * @param deviceId        设备id
   * @param token        用户token
   * @param type        类型
   * @param appId      应用id
   */
  public BindDeviceResult bindDeviceId(String userId, String deviceId, String token, int type, String appId) {
    // Bind and unbind send the same five arguments to the HTTP manager and return its typed
    // result.
    return mCum.bindDeviceId(userId, deviceId, token, type, appId);
  }


  /**
   * 用户账号和设备关联（解绑设备）
   * @param userId        账号id
   * @param deviceId        设备id
   * @param token        用户token
   * @param type        类型
   * @param appId      应用id
   */
  public UnbindDeviceResult unbindDeviceId(String userId, String deviceId, String token, int type, String appId) {

    return mCum.unbindDeviceId(userId, deviceId, token, type, appId);
  }


  /**
   * 设置系统麦克风增益，手机上不生效
   * @return boolean
   */
  public boolean setSystemVoice(String value) {
    // On a phone this returns false without touching the system property. Otherwise it writes the
    // value under the mic gain key, logs the value read back through getSystemVoice, and returns
    // the write's own result.
    if (AppRTCUtils.isPhone()) {
        sLogUtils.d("setSystemVoice is phone");
        return false;
    }

    sLogUtils.d("setSystemVoice: " + value);
    boolean ret = SystemUtils.setSystemProperty("mic.data.amp", value);
    sLogUtils.d("setSystemVoice : " + getSystemVoice());
    return ret;
  }

  public String getSystemVoice() {
    // Returns an empty string on a phone instead of reading the property.
    if (AppRTCUtils.isPhone()) {
        sLogUtils.d("setSystemVoice is phone");
        return "";
    }

    String result = SystemUtils.getSystemProperty("mic.data.amp");
    sLogUtils.d("getSystemVoice: " + result);
    return result;
  }
}
