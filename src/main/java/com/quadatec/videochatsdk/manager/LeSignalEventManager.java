/*
 * Adapts LeSignal callbacks for the SDK. Set as the event object in each LoginParam, it receives
 * every signalling callback and mostly forwards it unchanged to the MyLeSignalEvent singleton
 * captured at construction. Two callbacks are handled here first. A successful token-based login
 * triggers a device bind request instead of being reported. Endpoint custom messages are parsed as
 * JSON to route camera plug and call-type changes, and everything else goes to the bus as an
 * AppCustomEvent. The push methods at the end forward in the same way, except group calls, which
 * are posted straight to the bus.
 */
package com.quadatec.videochatsdk.manager;

import com.letv.lesignal.LeProtoSignal;
import com.letv.lesignal.event.LeSingleSignalEvent;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.event.AppCustomEvent;
import com.quadatec.videochatsdk.api.event.CameraEvent;
import com.quadatec.videochatsdk.api.event.PushGroupCallEvent;
import com.quadatec.videochatsdk.call.event.MyLeSignalEvent;
import com.quadatec.videochatsdk.command.LeSignalManager;
import com.quadatec.videochatsdk.util.BusProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class LeSignalEventManager implements LeSingleSignalEvent {

    private static LogUtils sLogUtils = LogUtils.getInstance("videochatsdk", "LeSignalEventManager");
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static LeSignalEventManager sInstance;
    /**
     * Captured once in the constructor; every forwarded callback goes to this same object.
     */
    private MyLeSignalEvent myLeSignalEvent;

    private LeSignalEventManager() {
        myLeSignalEvent = MyLeSignalEvent.getInstance();
    }

    public static LeSignalEventManager getInstance() {
        if (null == sInstance) {
            synchronized (LeSignalEventManager.class) {
                if (null == sInstance) {
                    sInstance = new LeSignalEventManager();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onLeError(int errNo, String errMsg) {
        myLeSignalEvent.onLeError(errNo, errMsg);
    }

    @Override
    public void onLeLogin(int statusCode, String errMsg) {
        // Status 0 after a token login sends a PHONE bind request and returns, so MyLeSignalEvent
        // never sees that success. Failures and plain logins are forwarded as they are.
        if(0 == statusCode){
            if(LeInitManager.getInstance().getUserParam().isUseKick){
                LeSignalManager.getInstance().sendDevBindReq(LeProtoSignal.UidDevBindType.PHONE);//bind
                return;
            }
        }
        myLeSignalEvent.onLeLogin(statusCode, errMsg);
    }

    @Override
    public void onLeCall(LeProtoSignal.Call call) {
        myLeSignalEvent.onLeCall(call);
    }

    @Override
    public void onLeEcho(LeProtoSignal.Echo echo) {
        myLeSignalEvent.onLeEcho(echo);
    }

    @Override
    public void onLeStop(LeProtoSignal.Stop stop) {
        myLeSignalEvent.onLeStop(stop);
    }

    @Override
    public void onLeCallResponse(LeProtoSignal.CallResponse callRes) {
        myLeSignalEvent.onLeCallResponse(callRes);
    }

    @Override
    public void onLeCandidate(LeProtoSignal.Candidate cnd) {
        myLeSignalEvent.onLeCandidate(cnd);
    }

    @Override
    public void onLeAvSig(LeProtoSignal.VideoAudioSignal av) {
        myLeSignalEvent.onLeAvSig(av);
    }

    @Override
    public void onLeEndPointCustom(final LeProtoSignal.EndpointCustom endpointCustom) {
        // A null message is dropped with no event.
        if (endpointCustom != null) {
            try {
                // If Custom is not valid JSON, the exception is logged and control falls through
                // to appCustomEvent, so the app still gets the raw payload; JSON with any other
                // action goes the same way.
                JSONObject customJson = new JSONObject(endpointCustom.Custom);
                if (customJson != null) {
                    //远端摄像头插拔
                    if (customJson.optString("action").equals("camera_plugin")) {
                        remoteCameraEvent(customJson);
                        return;
                    }
                    //改变通话类型
                    else if (customJson.optString("action").equals("call_type_change")) {
                        callTypeChangeEvent(customJson);
                        return;
                    }
                }
            } catch (JSONException e) {
               sLogUtils.e(e.toString());
            }
            //App自定义命令
            appCustomEvent(endpointCustom);
        }
    }

    private void remoteCameraEvent(JSONObject customJson) {
        // Without a "data" object nothing is posted, and the message is not passed on as an app
        // custom event either.
        JSONObject dataJson = customJson.optJSONObject("data");
        if (dataJson != null) {
            // optInt gives 0 when camera_status is missing, so a missing field counts as present;
            // a value of 1 gives exist false.
            int cameraState = dataJson.optInt("camera_status"); // 0表示插入
            boolean exist = cameraState == 0;

            CameraEvent event = new CameraEvent(CameraEvent.Type.EXIST);
            // isLocal false marks the change as coming from the peer, unlike the USB receiver's
            // events.
            event.isLocal = false;
            event.exist = exist;
            sLogUtils.d("onLeRemoteCameraPlugin: exist " + exist);
            BusProvider.getInstance().post(event);
        }
    }

    private void callTypeChangeEvent(JSONObject customJson) {
        if (myLeSignalEvent != null) {
            myLeSignalEvent.callTypeChangeEvent(customJson);
        }
    }

    /**
     * Posts the session id as callId and the raw Custom string, unparsed, as data.
     */
    private void appCustomEvent(LeProtoSignal.EndpointCustom endpointCustom) {
        sLogUtils.d("appCustomEvent post AppCustomEvent");
        AppCustomEvent appCustomEvent = new AppCustomEvent();
        appCustomEvent.callId = endpointCustom.SessionId;
        appCustomEvent.data = endpointCustom.Custom;
        BusProvider.getInstance().post(appCustomEvent);
    }

    /**
     * Both queries are answered entirely by MyLeSignalEvent.
     */
    @Override
    public int getRefCount() {
        return myLeSignalEvent.getRefCount();
    }

    @Override
    public String getMistrustCallSession() {
        return myLeSignalEvent.getMistrustCallSession();
    }

    @Override
    public void onLeEchoConfirm(LeProtoSignal.EchoConfirm ec) {
        myLeSignalEvent.onLeEchoConfirm(ec);
    }

    @Override
    public void onLeDevBindResp(LeProtoSignal.UidDevBindResp bindResp) {
        myLeSignalEvent.onLeDevBindResp(bindResp);
    }

    @Override
    public void onLeVideoResolution(LeProtoSignal.VideoResolution videoResolution) {
        myLeSignalEvent.onLeVideoResolution(videoResolution);
    }

    @Override
    public void onLeVideoResolutionRes(LeProtoSignal.VideoResolutionRes videoResolutionRes) {
        myLeSignalEvent.onLeVideoResolutionRes(videoResolutionRes);
    }

    @Override
    public void onLeUidDevUnBindResp(LeProtoSignal.UidDevUnBindResp unBindResp) {
        myLeSignalEvent.onLeUidDevUnBindResp(unBindResp);
    }
    /**以下是push事件**/

    public void onPushUpgradeCall(String msg) {
        myLeSignalEvent.onPushUpgradeCall(msg);
    }

    public void onPushCall(String msg) {
        myLeSignalEvent.onPushCall(msg);
    }

    /**
     * Group calls skip MyLeSignalEvent and go straight to the bus as a PushGroupCallEvent carrying
     * the raw message.
     */
    public void onPushGroupCall(String msg) {
        BusProvider.post(new PushGroupCallEvent(msg));
    }

    public void onPushKickOff(String msg) {
        myLeSignalEvent.onPushKickOff(msg);
    }

    public void onPushUploadLog(String msg){
        myLeSignalEvent.onPushUploadLog(msg);
    }
}
