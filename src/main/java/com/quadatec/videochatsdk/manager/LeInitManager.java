/*
 * Sets up and holds the SDK's process-wide session. init saves the application context, starts the
 * Webrtc singleton and reads the app id from manifest meta-data. It then loads the saved bitrate,
 * codec and resolution into the static SPUtil fields, writing defaults back when nothing valid is
 * stored. The login overloads fill the shared UserParam and pass a LeSignal.LoginParam to
 * LeSignal, with LeSignalEventManager receiving the callbacks. A USB attach/detach receiver,
 * registered through initCamera, turns camera and microphone plug events into bus events and
 * signalling messages. Setters change SPUtil at once but save to SharedPreferences only after
 * init, because mSharedPre is created there.
 */
package com.quadatec.videochatsdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;

import com.letv.lesignal.LeSignal;
import com.letv.logutil.LogUtils;
import com.quadatec.stvpush.util.SystemUtils;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.CallUrl;
import com.quadatec.videochatsdk.api.ErrorDefine;
import com.quadatec.videochatsdk.api.InitParams;
import com.quadatec.videochatsdk.api.UserParam;
import com.quadatec.videochatsdk.api.VersionInfo;
import com.quadatec.videochatsdk.api.VideoResolution;
import com.quadatec.videochatsdk.api.event.CameraEvent;
import com.quadatec.videochatsdk.api.event.USBMicPluginEvent;
import com.quadatec.videochatsdk.apprtc.CameraFacing;
import com.quadatec.videochatsdk.apprtc.WebrtcParam;
import com.quadatec.videochatsdk.call.Webrtc;
import com.quadatec.videochatsdk.call.util.CallStacks;
import com.quadatec.videochatsdk.command.LeSignalManager;
import com.quadatec.videochatsdk.util.AppRTCUtils;
import com.quadatec.videochatsdk.util.BusProvider;
import com.quadatec.videochatsdk.util.SPUtil;
import com.quadatec.videochatsdk.util.ThreadControlBusiness;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class LeInitManager {

    private LogUtils sLogUtils = LogUtils.getInstance("videochatsdk", this.getClass().getSimpleName());
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private volatile static LeInitManager sLeInitManager;
    /**
     * Flipped to true by init and never reset in this class; every setter checks it before writing
     * to mSharedPre, which is null until init.
     */
    private AtomicBoolean mIsInit = new AtomicBoolean(false);
    private CallStacks mCallStack;
    /**
     * Name last given to login or setUser; loginAsync logs in with it, and logout clears it to ""
     * so loginAsync then fails with PARAM_ERROR.
     */
    private String mUserSaved;
    /**
     * Shared with LeSignalEventManager through getUserParam, which reads isUseKick when a login
     * result arrives.
     */
    private UserParam mUserParam;
    private SharedPreferences mSharedPre;
    /**
     * Application context set by init; null before it, so hasCamera returns false on non-phone
     * devices until init runs.
     */
    private Context mContext;

    /**
     * Same strings as the platform's USB detach and attach intents; the receiver's filter and its
     * branches compare against these constants.
     */
    public static final String ACTION_USB_PLUG_OUT = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    public static final String ACTION_USB_PLUG_IN = "android.hardware.usb.action.USB_DEVICE_ATTACHED";

    /**
     * devPlatform values sent at login; getDevPlatform picks one from UserParam.isLeDev.
     */
    private final String PLAT_ANDROID_LETV = "android_letv";
    private final String PLAT_ANDROID_COMMON = "android_common";

    /**
     * Sends the signal on the ThreadControlBusiness executor, so the broadcast thread does not
     * wait for it. The receiver passes 0 for plug in and 1 for plug out. The msgid is the callId
     * followed by the current milliseconds, so callId "abc" at 12345 ms gives "abc12345".
     */
    private void sendPlugEvent(final int action) {
        ThreadControlBusiness.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The call is looked up when the task runs, not when the broadcast arrived; with
                // no top call nothing is sent.
                Call call = getCurrentCall();
                if (call != null) {
                    String msgid = call.callId + System.currentTimeMillis();
                    LeSignalManager.getInstance().sendPlugEvent(VersionInfo.VERSION_NAME, call.callId, call.caller, call.callee,
                            action, msgid);
                }
            }
        });
    }

    private Call getCurrentCall() {
        if (mCallStack == null)
            return null;
        return mCallStack.getTopCall();
    }

    /**
     * One device can expose both audio and video interfaces, and then both branches below run,
     * microphone first. Microphone events are posted only on non-phone devices during an active
     * call. A camera event always updates the saved camera status, tells the peer of the current
     * call and posts a local CameraEvent.
     */
    private BroadcastReceiver mCameraReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            sLogUtils.d("camera plug action=" + action);
            // The extra may be missing; both isUsb checks return false for a null device, so such
            // a broadcast is only logged.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (isUsbMic(device)) {
                if (!AppRTCUtils.isPhone()) {
                    if (CallStacks.getInstance().getActiveCall() != null) {
                        USBMicPluginEvent usbMicPluginEvent = new USBMicPluginEvent();
                        usbMicPluginEvent.isControlType = CallStacks.getInstance().getActiveCall().isControl();
                        // If the action matches neither constant, micPlugAction is not assigned
                        // before the event is posted.
                        if (ACTION_USB_PLUG_IN.equals(action)) {
                            usbMicPluginEvent.micPlugAction = USBMicPluginEvent.MicPlugAction.MicPlugIn;
                        } else if (ACTION_USB_PLUG_OUT.equals(action)) {
                            usbMicPluginEvent.micPlugAction = USBMicPluginEvent.MicPlugAction.MicPlugOut;
                        }
                        sLogUtils.d("usb mic plugin: " +usbMicPluginEvent.micPlugAction);
                        BusProvider.post(usbMicPluginEvent);
                    }
                }
            }
            // Devices with no video-class interface stop here, after any microphone handling
            // above.
            if (!isUsbCamera(device)) {
                return;
            }
            // Posted even when the action matches neither constant; in that case exist keeps its
            // default and no status is saved or sent.
            CameraEvent event = new CameraEvent(CameraEvent.Type.EXIST);
            event.isLocal = true;
            if (ACTION_USB_PLUG_IN.equals(action)) {
                sLogUtils.d("camera plug in");
                event.exist = true;
                AppRTCUtils.saveCameraStatus(true);
                sendPlugEvent(0);
            } else if (ACTION_USB_PLUG_OUT.equals(action)) {
                sLogUtils.d("camera plug out");
                event.exist = false;
                AppRTCUtils.saveCameraStatus(false);
                sendPlugEvent(1);
            }
            BusProvider.post(event);
        }
    };

    /**
     * Returns true on the first interface whose class is USB video; a null device or one with zero
     * interfaces gives false.
     */
    private boolean isUsbCamera(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInfo = device.getInterface(i);
            if (usbInfo != null) {
                if (usbInfo.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as isUsbCamera but for the USB audio class, so any device with an audio interface
     * counts as a microphone.
     */
    private boolean isUsbMic(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInfo = device.getInterface(i);
            if (usbInfo != null) {
                if (usbInfo.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Phones always report a camera. Other devices scan the USB devices attached right now, so the
     * answer can change between calls as cameras are plugged in or out.
     */
    public boolean hasCamera() {
        if (AppRTCUtils.isPhone()) {
            return true; // 对手机
        }
        if (mContext == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (String key : deviceList.keySet()) {
            UsbDevice device = deviceList.get(key);
            if (isUsbCamera(device)) { // for usb camera
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once, inside getInstance. UserParam starts empty and is filled by init and the login
     * methods.
     */
    private LeInitManager() {
        mCallStack = CallStacks.getInstance();
        mUserParam = new UserParam();
    }

    public static LeInitManager getInstance() {
        if (null == sLeInitManager) {
            synchronized (LeInitManager.class) {
                if (null == sLeInitManager) {
                    sLeInitManager = new LeInitManager();
                }
            }
        }
        return sLeInitManager;
    }

    /**
     * Separate from init; pair it with unInit, which removes this receiver.
     */
    public void initCamera(Context context) {
        registerCameraPlugReceiver(context);
    }


    /**
     * Order matters here. mContext must be set before getAppId and getSharedPreferences use it,
     * and mIsInit is set before the config block so the setters called there really save their
     * defaults. Returns 0 in every path shown.
     */
    public int init(Context context, InitParams initParams) {

        sLogUtils.i("\n==========================================================================\n"
                + "\tLeInitManager init:"
                + "\n\tVERSION_NAME=" + VersionInfo.VERSION_NAME
                + "\n\tVERSION_CODE=" + VersionInfo.VERSION_CODE
                + "\n\turl=" +initParams.url
                + "\n\tuserData=" + initParams.userData
                + "\n\tdevRegions=" + initParams.devRegions
                + "\n\tisLeDev=" + initParams.isLeDev
                + "\n\tplatform=" + initParams.platform
                + "\n" + "==========================================================================");

        // The long-lived singleton keeps the application context rather than the one passed in.
        mContext = context.getApplicationContext();

        // to call this method once on pre-froyo devices.
        disableConnectionReuseIfNecessary();

        // init webrtc
        WebrtcParam webrtcParam = new WebrtcParam();
        webrtcParam.facing = CameraFacing.CAMERA_FACING_FRONT; // 默认前置摄像头
        Webrtc.getInstance().init(mContext, webrtcParam);

        // 保存appid
        String appId = getAppId();
        // getAppId gives "" when the lookup fails; the same value serves as both appId and
        // pushAppId below.
        LeSignalManager.getInstance().setAppId(appId);
        SPUtil.tv_platform = initParams.platform;
        mSharedPre = mContext.getSharedPreferences("video_face_sp", Context.MODE_PRIVATE);

        mUserParam.appId = appId;
        mUserParam.pushAppId = appId;
        mUserParam.userData = initParams.userData;
        mUserParam.isLeDev = initParams.isLeDev;
        mUserParam.devRegions = initParams.devRegions;

        // compareAndSet only moves false to true, so a repeated init leaves the flag set.
        mIsInit.compareAndSet(false, true);

        // read config
        String start_value = mSharedPre.getString("startvideobitratevalue_preference", "");
        // TextUtils.isDigitsOnly("") returns true, so the empty check is needed as well. A missing
        // or non-numeric value writes the current SPUtil default back; a stored "800" sets
        // videoStartBitrate to 800.
        if (!TextUtils.isDigitsOnly(start_value) || TextUtils.isEmpty(start_value)) {
            setVideoStartBitrate(String.valueOf(SPUtil.videoStartBitrate));
        } else {
            SPUtil.videoStartBitrate = Integer.parseInt(start_value);
        }

        String videoCodec = mSharedPre.getString("videocodec_preference", "");
        if (TextUtils.isEmpty(videoCodec)) {
            setVideoCodec(String.valueOf(SPUtil.videoCodec));
        } else {
            SPUtil.videoCodec = videoCodec;
        }

        // With no stored index, 1 is written but setVideoResolution is not called, so SPUtil's
        // width and height keep their current values until the next init reads that 1.
        int resolutionIndex = mSharedPre.getInt("resolution_preference", -1);
        if (resolutionIndex < 0) {
            mSharedPre.edit().putInt("resolution_preference", 1).commit();
        } else {
            setVideoResolution(resolutionIndex);
        }

        return 0;
    }

    /**
     * Only removes the USB receiver; login state, mIsInit and SPUtil values stay as they are.
     */
    public void unInit() {
        unRegisterCameraPlugReceiver();
    }

    /**
     * Plain login: isUseKick is false, so a successful result goes straight to MyLeSignalEvent
     * with no bind request. It makes 50 retries, runs asynchronously, turns auto-logout on and
     * reuses any stored uToken.
     */
    public int login(String user) {
        mUserSaved = user;
        mUserParam.isUseKick = false;
        sLogUtils.d("login user=" + user);
        return login(user, 50, false, true, mUserParam.uToken,false);
    }

    /**
     * Records the user without logging in; a later loginAsync uses this name.
     */
    public void setUser(String user) {
        mUserSaved = user;
        mUserParam.user = user;
        mUserParam.isUseKick = false;
        sLogUtils.d("set user=" + user);
    }

    /**
     * Token login: isUseKick becomes true, so a successful login makes LeSignalEventManager send a
     * device bind request instead of reporting the result.
     */
    public int login(String user, String uToken,boolean isUpdateBind) {
        mUserSaved = user;
        mUserParam.isUseKick = true;
        sLogUtils.d("login user=" + user+",isUpdateBind= "+isUpdateBind);
        return login(user, 50, false, true, uToken,isUpdateBind);
    }

    /**
     * An empty user returns PARAM_ERROR, and an existing login returns HAS_LOGIN; neither changes
     * any state. Otherwise it stores the user and token, starts the LeSignal login and returns 0
     * without checking loginSignal's result.
     */
    protected int login(String user, int retry, boolean bSync, boolean bAutoLogout, String uToken, boolean isUpdateBind) {
        sLogUtils.d("login: user=" + user + " retry=" + retry + " bSync=" + bSync + " bAutoLogout=" + bAutoLogout+" isUpdateBind="+isUpdateBind);
        if (TextUtils.isEmpty(user)) {
            sLogUtils.d("user not set");
            return ErrorDefine.PARAM_ERROR;
        }

        if (isLogin()) {
            sLogUtils.d("user :" + mUserParam.user + " has login");
            return ErrorDefine.HAS_LOGIN;
        }
        mUserParam.user = user;

        // A null or empty token is stored as "".
        if (TextUtils.isEmpty(uToken)) {
            mUserParam.uToken = "";
        }
        else {
            mUserParam.uToken = uToken;
        }

        // loginSignal takes the token from mUserParam.uToken set just above, not from its uToken
        // argument.
        loginSignal(user, retry, bSync, bAutoLogout,uToken,isUpdateBind);

        return 0;
    }

    /**
     * Repeats a plain login with the saved name and token; after logout the saved name is "" and
     * this returns PARAM_ERROR.
     */
    public int loginAsync() {
        sLogUtils.d("loginAsync");
        return login(mUserSaved, 50, false, true, mUserParam.uToken,false);
    }

    public boolean isLogin() {
        return LeSignal.getInstance().isLogin();
    }

    /**
     * Builds the LoginParam from the server URL, mUserParam fields, the device id and SPUtil
     * constants. It returns LeSignal's own result code.
     */
    private int loginSignal(String user, int retry, boolean bSync, boolean bAutoLogout,String uToken, boolean isUpdateBind) {
        CallUrl callurl = LeCallUrlManager.getInstance().getCallUrl();
        LeSignal.LoginParam loginParam = new LeSignal.LoginParam();
        // LeSignal reports every signalling callback to this object, and it forwards most of them
        // to MyLeSignalEvent.
        loginParam.event = LeSignalEventManager.getInstance(); // use our event
        loginParam.url = callurl.getCometApiUrl();
        loginParam.hbElapse = SPUtil.HEART_BEART_ELAPSE;
        loginParam.Appid = mUserParam.appId;
        loginParam.Devid = SystemUtils.getDeviceId(mContext);
        loginParam.Token = mUserParam.token;
        loginParam.User = user;
        loginParam.UToken = mUserParam.uToken;
        loginParam.UserData = mUserParam.userData;
        loginParam.retry = retry;
        loginParam.bSync = bSync;
        loginParam.bAutoLogout = bAutoLogout;
        loginParam.sdkVersion = VersionInfo.VERSION_NAME;
        loginParam.nIdleTimesMax = SPUtil.IDLE_TIMES_MAX;
        loginParam.devRegions = mUserParam.devRegions;
        loginParam.devPlatform = getDevPlatform(mUserParam.isLeDev);
        loginParam.isUpdateBind = isUpdateBind;

        return LeSignal.getInstance().login(loginParam);
    }

    private String getDevPlatform(boolean bLetvDev) {
        if (true == bLetvDev) {
            return PLAT_ANDROID_LETV;
        }
        else {
            return PLAT_ANDROID_COMMON;
        }
    }

    /**
     * Returns NOT_LOGIN when no login is active. Otherwise it clears the user and saved name so
     * loginAsync cannot log back in; uToken is kept.
     */
    public int logout() {
        if (!isLogin()) {
            return ErrorDefine.NOT_LOGIN;
        }

        LeSignal.getInstance().logout();
        // avoid auto login
        mUserParam.user = "";
        mUserSaved = "";

        return 0;
    }

    public void sendDevUnBindReq(String uid, String devid, String uToken) {
        LeSignalManager.getInstance().sendDevUnBindReq(uid, devid, uToken);
    }

    /**
     * Needs mContext to be set. appId stays "" if the package lookup throws or there is no
     * metaData; Bundle.getString returns null when the PUSH_APP_ID key is absent.
     */
    private String getAppId() {
        String appId = "";
        ApplicationInfo appInfo = null;
        try {
            appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);

            if (null != appInfo.metaData) appId = appInfo.metaData.getString("PUSH_APP_ID");

        } catch (PackageManager.NameNotFoundException e) {
            sLogUtils.e("appId is null ,get packageName error: " + e.toString());
        }
        return appId;
    }

    /**
     * Registers on the application context and records it, so unRegisterCameraPlugReceiver
     * unregisters from the same context.
     */
    private void registerCameraPlugReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PLUG_OUT);
        filter.addAction(ACTION_USB_PLUG_IN);
        mCameraContext = context.getApplicationContext();
        mCameraContext.registerReceiver(mCameraReceiver, filter);
    }

    /** The context the camera receiver is registered on; null while it is not registered. */
    private Context mCameraContext;

    /**
     * The null check lets unInit run when initCamera was never called; clearing the field makes a
     * second unInit do nothing.
     */
    private void unRegisterCameraPlugReceiver() {
        if (null != mCameraContext) mCameraContext.unregisterReceiver(mCameraReceiver);
        mCameraContext = null;
    }

    /**
     * A null, empty or non-digit value returns false and changes nothing. A valid value goes into
     * SPUtil at once even before init, but is saved only after it. For example, "1200" after init
     * sets 1200 and returns commit's result.
     */
    public boolean setVideoStartBitrate(String value) {
        if (null == value || !TextUtils.isDigitsOnly(value) || TextUtils.isEmpty(value)) {
            sLogUtils.e("setVideoStartBitrate ---> bitrate not digits error");
            return false;
        }
        SPUtil.videoStartBitrate = Integer.parseInt(value);
        if (!mIsInit.get()) {
            sLogUtils.e("setVideoStartBitrate : error not init");
            return false;
        }
        return mSharedPre.edit().putString("startvideobitratevalue_preference", value).commit();
    }

    /**
     * No check on the value, so null is accepted into SPUtil; it is saved only after init.
     */
    public boolean setVideoCodec(String videoCodec) {
        SPUtil.videoCodec = videoCodec;
        if (!mIsInit.get()) {
            sLogUtils.e("setVideoCodec : error not init");
            return false;
        }
        sLogUtils.e("setVideoCodec :" + videoCodec);
        return mSharedPre.edit().putString("videocodec_preference", videoCodec).commit();
    }

    /**
     * Screen-share size is kept only in memory, in fields apart from the camera size; any other
     * constant falls back to 640x360.
     */
    public void setScreenVideoResolution(VideoResolution vResolution) {
        sLogUtils.d("setScreenVideoResolution: " + vResolution);
        switch (vResolution) {
            case RESOLUTION_1280X720:
                SPUtil.screenVideoWidth = 1280;
                SPUtil.screenVideoHeight = 720;
                break;
            case RESOLUTION_640X360:
                SPUtil.screenVideoWidth = 640;
                SPUtil.screenVideoHeight = 360;
                break;
            default:
                sLogUtils.e("setScreenVideoResolution unknown resolution error");
                SPUtil.screenVideoWidth = 640;
                SPUtil.screenVideoHeight = 360;
                break;
        }
    }

    /**
     * resolutionIndex is a VideoResolution ordinal, as stored under "resolution_preference". An out-of-range
     * value changes nothing and returns false.
     */
    public boolean setVideoResolution(int resolutionIndex) {
        // For example, index 1 selects whichever constant has ordinal 1; a negative index matches
        // nothing.
        for (VideoResolution vr : VideoResolution.values()) {
            if (vr.ordinal() == resolutionIndex) {
                return setVideoResolution(vr);
            }
        }
        return false;
    }

    /**
     * A null argument throws NullPointerException at the switch. Constants not listed fall back to
     * 320x240 in memory, yet their own ordinal is still saved.
     */
    public boolean setVideoResolution(VideoResolution vResolution) {
        switch (vResolution) {
            case RESOLUTION_1280X720:
                SPUtil.videoWidth = 1280;
                SPUtil.videoHeight = 720;
                break;
            case RESOLUTION_640X480:
                SPUtil.videoWidth = 640;
                SPUtil.videoHeight = 480;
                break;
            case RESOLUTION_320X240:
                SPUtil.videoWidth = 320;
                SPUtil.videoHeight = 240;
                break;
            default:
                sLogUtils.e("setVideoResolution unknown resolution error");
                SPUtil.videoWidth = 320;
                SPUtil.videoHeight = 240;
                break;
        }

        // Before init the in-memory size has already changed even though false is returned.
        if (!mIsInit.get()) {
            sLogUtils.e("setVideoResolution : error not init");
            return false;
        }

        return mSharedPre.edit().putInt("resolution_preference", vResolution.ordinal()).commit();
    }

    /**
     * Works from the width alone: 640 always maps to 640X480, and any unlisted width, such as 800,
     * reports 320X240.
     */
    public VideoResolution getVideoResolution() {
        switch (SPUtil.videoWidth) {
            case 1280:
                return VideoResolution.RESOLUTION_1280X720;
            case 640:
                return VideoResolution.RESOLUTION_640X480;
            case 320:
                return VideoResolution.RESOLUTION_320X240;
            default:
                sLogUtils.d("getVideoResolution unknown resolution error");
                return VideoResolution.RESOLUTION_320X240;
        }
    }

    public String getVideoCodec() {
        return SPUtil.videoCodec;
    }

    public int getVideoStartBitrate() {
        return SPUtil.videoStartBitrate;
    }

    public String getCurrentUser() {
        return mUserParam.user;
    }

    public Context getContext() {
        return mContext;
    }

    public UserParam getUserParam() {
        return mUserParam;
    }

    public SharedPreferences getSP() {
        return mSharedPre;
    }

    /**
     * Sets the JVM-wide http.keepAlive property, which affects every HttpURLConnection in the
     * process, and only on SDK levels below FROYO.
     */
    private void disableConnectionReuseIfNecessary() {
        // Work around pre-Froyo bugs in HTTP connection reuse.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Updates SPUtil at once and saves the value under "MaxMemberNum" only after init; the commit
     * result is discarded, and init does not read this key back.
     */
    public void setMaxMemberNum(int maxMemberNum) {
        SPUtil.maxMemberNum = maxMemberNum;
        if (!mIsInit.get()) {
            sLogUtils.e("setMaxMemberNum : error not init");
            return;
        }
        mSharedPre.edit().putInt("MaxMemberNum", maxMemberNum).commit();
    }
}
