/*
 * A lazily created singleton that wraps one CallUrl instance and adds the device id and the push
 * app id to its requests. init stores the base URL, the context and the device id. A non-empty
 * base URL marks the manager as initialized. Most query methods first call hasInit and, if it
 * fails, return a URL_NULL result (or null for ICE servers) without reaching CallUrl. Several of
 * them also read the app id from the manifest the first time it is needed. The last four methods
 * forward straight to CallUrl with no init check.
 */
package com.quadatec.videochatsdk.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.letv.logutil.LogUtils;
import com.quadatec.stvpush.util.SystemUtils;
import com.quadatec.videochatsdk.api.BlackInfoOperationType;
import com.quadatec.videochatsdk.api.CallUrl;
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
import com.quadatec.videochatsdk.push.PushRegisterManager;

import java.util.ArrayList;

import org.webrtc.PeerConnection;

public class LeCallUrlManager {

    private LogUtils sLogUtils = LogUtils.getInstance("videochatsdk", getClass().getSimpleName());
    /**
     * volatile makes a thread that skips the lock in getInstance see a fully constructed instance,
     * not a partly written reference.
     */
    private static volatile LeCallUrlManager sCum = null;
    private LeCallUrlManager(){
        // Runs once per process, because the constructor is only called inside the locked second
        // null check of getInstance.
        PushRegisterManager.getInstance();//初始化推送sdk
    }

    private CallUrl mCallUrl = new CallUrl();
    private Context mContext = null;
    /**
     * Cached app id. While it is empty or null, the methods that need it call getAppId again, so a
     * missing manifest entry is looked up on every such call.
     */
    private String mAppId = "";
    private String mDevId = "";
    private boolean isInit = false;


    //DCL single instance
    public static LeCallUrlManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (null == sCum) {
            synchronized(LeCallUrlManager.class) {
                if (null == sCum) {
                    sCum = new LeCallUrlManager();
                }
            }
        }

        return sCum;
    }

    /**
     * The base URL is handed to CallUrl even when empty, but only a non-empty one sets isInit. The
     * device id is read here once and reused by every later call.
     */
    public void init(Context context, String baseUrl){
        mCallUrl.setBaseUrl(baseUrl);
        mContext = context;
        mDevId = SystemUtils.getDeviceId(context);
        if(!TextUtils.isEmpty(baseUrl)){
            isInit = true;
        }
    }

    private boolean hasInit(){
        if(isInit) return true;
        // Logged on every failed check, so each call made before init leaves one error line.
        sLogUtils.e("CallUrl1 not set baseUrl");
        return false;
    }

    public CallUrl getCallUrl() {
        return mCallUrl;
    }

    /**
     * Reads the PUSH_APP_ID meta-data of the application and caches it.
     */
    private String getAppId(){
        // Stays empty if the package lookup throws. Bundle.getString returns null when PUSH_APP_ID
        // is absent, which TextUtils.isEmpty also treats as not yet loaded.
        String appId = "";
        try {
            // mContext is never null here, because getAppId is only called after hasInit passes,
            // and that needs init to have run.
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo.metaData) appId = appInfo.metaData.getString("PUSH_APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            sLogUtils.e("appId is null ,get packageName error: " + e.toString());
        }
        mAppId = appId;
        return appId;
    }

    public String getDevId(){

        return mDevId;
    }

    public UserDeviceResult getUserDeviceByPhone(String[] phones, String localUId, String localDevId){
        // Example: before init, this returns URL_NULL with a null payload and never touches the
        // manifest or the network.
        if(!hasInit()) return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.URL_NULL,null);
        if(TextUtils.isEmpty(mAppId)) getAppId();
        return mCallUrl.getUserDeviceByPhone(phones,mAppId,localUId,localDevId);
    }

    public UpdateInfoResult updateDeviceInfo(String userData){
        if(!hasInit()) return UpdateInfoResult.URL_NULL;
        // Sends the device id captured in init; no app id is needed, so the manifest is not read.
        return mCallUrl.updateDeviceInfo(mDevId,userData);
    }

    public HistoryCallResult getHistoryCall(String callKey, String startTime, HistoryCallInfo.CallDirection callDirection, HistoryCallInfo.CallState callState){
        if(!hasInit()) return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.URL_NULL,null);
        if(TextUtils.isEmpty(mAppId)) getAppId();
        // Needs both the cached app id and the device id from init.
        return mCallUrl.getHistoryCall(callKey,mAppId,mDevId,startTime,callDirection,callState);
    }

    public HistoryGroupCallResult getHistoryGroupCall(String uid, String startTime, HistoryGroupCallInfo.CallDirection callDirection, HistoryGroupCallInfo.CallStatus callStatus){
        if(!hasInit()) return new HistoryGroupCallResult(HistoryGroupCallResult.HistoryGroupCallStatus.URL_NULL,null);
        // Passes neither the app id nor the device id, so no manifest lookup happens on this path.
        return mCallUrl.getHistoryGroupCall(uid,startTime,callDirection,callStatus);
    }

    public PeerConnection.IceServer[] getIceServer(){
        // Unlike the other guarded methods, this one returns null rather than a status object, so
        // callers must check for null.
        if(!hasInit()) return null;
        return mCallUrl.getIceServer();
    }

    public BlackInfoResult queryBlackInfo(String uid) {
        if (!hasInit())
            return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.URL_NULL, false, null);
        if (TextUtils.isEmpty(mAppId)) getAppId();
        // The four black-list methods differ only in the operation type. QUERY passes no number
        // list, while INSERT, DELETE and CHECK pass the caller's list.
        return mCallUrl.processBlackInfoList(BlackInfoOperationType.QUERY, uid, mAppId, null);
    }

    public BlackInfoResult insertBlackInfo(String uid, ArrayList<String> callNums) {
        if (!hasInit())
            return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.URL_NULL, false, null);
        if (TextUtils.isEmpty(mAppId)) getAppId();
        return mCallUrl.processBlackInfoList(BlackInfoOperationType.INSERT, uid, mAppId, callNums);
    }

    public BlackInfoResult deleteBlackInfo(String uid, ArrayList<String> callNums) {
        if (!hasInit())
            return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.URL_NULL, false, null);
        if (TextUtils.isEmpty(mAppId)) getAppId();
        return mCallUrl.processBlackInfoList(BlackInfoOperationType.DELETE, uid, mAppId, callNums);
    }

    public BlackInfoResult checkBlackInfo(String uid, ArrayList<String> callNums) {
        if (!hasInit())
            return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.URL_NULL, false, null);
        if (TextUtils.isEmpty(mAppId)) getAppId();
        return mCallUrl.processBlackInfoList(BlackInfoOperationType.CHECK, uid, mAppId, callNums);
    }

    public String getValueFromKey(String key){
        // This method and the three after it skip hasInit, so they reach CallUrl even before init,
        // using whatever base URL it holds then.
        return mCallUrl.getValueFromKey(key);
    }
    public BindDeviceResult bindDeviceId(String user, String devId, String token, int type, String appId){
        // Takes the device id and app id from the caller instead of the values cached in this
        // manager.
        return mCallUrl.bindDeviceId(user,devId,token,type,appId);
    }

    public UnbindDeviceResult unbindDeviceId(String user,String devId,String token, int type, String appId){
        return mCallUrl.unbindDeviceId(user,devId,token,type,appId);
    }

    public GroupCallFeatureResult getSupportFeatures(String platform, String sdkVersion){
        return mCallUrl.getSupportFeatures(platform,sdkVersion);
    }
}
