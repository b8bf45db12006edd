/*
 * Turns signaling callbacks and push messages into call state changes, WebRTC actions and events
 * posted on BusProvider. Each handler finds its Call in the shared CallStacks, either by SessionId
 * or as the current or active call. It then updates the call's status with callStatusChange plus a
 * direct assignment, and stops or feeds Webrtc. An incoming call goes through onLeCall (echo sent,
 * WAITING_ECHO_CONFIRM) and then onLeEchoConfirm (WAITINGRESPONSE, request event); an outgoing
 * call goes through onLeEcho and then onLeCallResponse (ESTABLISHING or STOP). Push calls that
 * arrive while logged out wait in pushCall until onLeLogin or onLeDevBindResp replays them.
 */
package com.quadatec.videochatsdk.call.event;

import android.text.TextUtils;
import android.util.Base64;

import com.letv.lesignal.LeProtoSignal;
import com.letv.lesignal.LeSignal;
import com.letv.leutil.LeUtils;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.api.CallDevType;
import com.quadatec.videochatsdk.api.CallType;
import com.quadatec.videochatsdk.api.VersionInfo;
import com.quadatec.videochatsdk.api.VideoResolution;
import com.quadatec.videochatsdk.api.event.CallAvStream;
import com.quadatec.videochatsdk.api.event.CallForUpgradeEvent;
import com.quadatec.videochatsdk.api.event.CallInternalErrorEvent;
import com.quadatec.videochatsdk.api.event.CallLoginEvent;
import com.quadatec.videochatsdk.api.event.CallSignalStatus;
import com.quadatec.videochatsdk.api.event.CallSingalErrorEvent;
import com.quadatec.videochatsdk.api.event.CallStopEvent;
import com.quadatec.videochatsdk.api.event.CallTypeChangeEvent;
import com.quadatec.videochatsdk.api.event.DevUnBindRespEvent;
import com.quadatec.videochatsdk.api.event.KickOffEvent;
import com.quadatec.videochatsdk.api.event.ReLoginEvent;
import com.quadatec.videochatsdk.api.event.SetVideoResolutionEvent;
import com.quadatec.videochatsdk.api.event.UploadLogEvent;
import com.quadatec.videochatsdk.call.Webrtc;
import com.quadatec.videochatsdk.call.bean.CallStatus;
import com.quadatec.videochatsdk.call.util.CallMistrust;
import com.quadatec.videochatsdk.call.util.CallStacks;
import com.quadatec.videochatsdk.command.LeSignalManager;
import com.quadatec.videochatsdk.constant.KeyConstant;
import com.quadatec.videochatsdk.manager.LeCallUrlManager;
import com.quadatec.videochatsdk.manager.LeInitManager;
import com.quadatec.videochatsdk.manager.LeSingleCallManager;
import com.quadatec.videochatsdk.util.AppRTCUtils;
import com.quadatec.videochatsdk.util.BusProvider;
import com.quadatec.videochatsdk.util.SPUtil;
import com.quadatec.videochatsdk.util.ThreadControl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;

/**
 * Keeps no call state of its own apart from pushCall. Per-call state lives on Call objects inside
 * callStack, which most handlers look up by SessionId.
 */
public class MyLeSignalEvent {

    /**
     * Signaling manager used both to send outgoing messages (busy response, echo) and to check the
     * login state in onPushCall.
     */
    private LeSignalManager mLeSignalManager = LeSignalManager.getInstance();

    /**
     * lcm, webrtc and callStack are read from LeSingleCallManager once, in the constructor. If the
     * manager later points its webrtc or callStack fields elsewhere, this object keeps the earlier
     * references.
     */
    private LeSingleCallManager lcm;
    private Webrtc webrtc;
    private CallStacks callStack;
    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "MyLeSignalEvent");

    /**
     * Value of the tag's call_type that marks an incoming call as remote control in
     * genCallTagInfo.
     */
    public final String REMOTE_CONTROL_PROTO = "remote_control";

    private MyLeSignalEvent() {
        lcm = LeSingleCallManager.getInstance();
        webrtc = lcm.webrtc;
        callStack = lcm.callStack;
        // Starts with no push call waiting for login; only doPushCallPending stores one.
        pushCall = null;
    }

    private static volatile MyLeSignalEvent instance = null;

    /**
     * Lazy singleton. Because the method is synchronized, the null check and the construction
     * happen as one step, so concurrent first callers share a single instance.
     */
    public synchronized static MyLeSignalEvent getInstance() {
        if (instance == null) {
            instance = new MyLeSignalEvent();
        }
        return instance;
    }

    /**
     * Tears down calls after a signaling error, and does nothing when there is no current call.
     * Otherwise the error event goes out first and the current call is stopped and removed.
     * getCurrentCall is then asked again, so a call that became current after the removal is torn
     * down the same way. At most two calls are handled per error.
     */
    public void onLeError(int code, String reason) {
        logUtils.d("onLeError: code=" + code + " reason=" + reason);
        Call __myCall = lcm.getCurrentCall();
        if (__myCall == null) {
            return;
        }
        CallSingalErrorEvent cse = new CallSingalErrorEvent();
        cse.code = code;
        cse.reason = reason;
        BusProvider.post(cse);
        logUtils.d("destroy first call");
        // callStatusChange runs only when the status actually changes; currentStatus is then set
        // directly either way. The same pairing recurs in every handler below.
        if (__myCall.currentStatus != CallStatus.STOP) {
            __myCall.callStatusChange(CallStatus.STOP);
        }
        __myCall.currentStatus = CallStatus.STOP;
        callStack.removeCall(__myCall);
        webrtc.stop(__myCall.callId);
        __myCall.trace.onSignalError(code, reason);

        // Re-read after the removal, so this picks up whatever call is now current, if any.
        __myCall = lcm.getCurrentCall();
        if (__myCall != null) {
            logUtils.d("destroy second call");
            if (__myCall.currentStatus != CallStatus.STOP) {
                __myCall.callStatusChange(CallStatus.STOP);
            }
            __myCall.currentStatus = CallStatus.STOP;
            callStack.removeCall(__myCall);
            webrtc.stop(__myCall.callId);
            __myCall.trace.onSignalError(code, reason);
        }
    }

    /**
     * Reports a login result, where error 0 means success. In order, it posts CallLoginEvent,
     * clears the mistrust session when no call is active, and tells every stacked call whether
     * login succeeded. Last, it replays or drops a push call that was waiting for login.
     */
    public void onLeLogin(int error, String reason) {
        logUtils.d("onLeLogin");

        CallLoginEvent loginEvent = new CallLoginEvent();

        if (0 == error) {
            logUtils.d("login success ...");
            loginEvent.logInResult = CallLoginEvent.LogInResult.SUCCESS;
            loginEvent.user = lcm.getUserParam().user;
        } else {
            logUtils.d("login failed ...");
            loginEvent.logInResult = CallLoginEvent.LogInResult.FAILED;
            loginEvent.reason = reason;
            loginEvent.user = lcm.getUserParam().user;
        }
        BusProvider.post(loginEvent);

        if(callStack.getActiveCall() == null) {
            CallMistrust.getInstance().set("",false);
        }

        ArrayList<Call> list = callStack.getAllCall();
        for (int i = 0; i < list.size(); i++) {
            Call call = list.get(i);
            call.onLoginFinish(0 == error);
        }

        // On success the stored push is handled as if it had arrived while logged in. On failure
        // an internal error is posted whose code is FAIL_LELOGIN_ERRORCODE plus the login error.
        // Either way pushCall is cleared, so a later login does not replay it.
        if (pushCall != null) {
            logUtils.d("push call ....");
            if (0 == error) {
                doPushCall(pushCall);
            } else {
                BusProvider.post(new CallInternalErrorEvent(CallInternalErrorEvent.FAIL_LELOGIN_ERRORCODE + error));
            }
            pushCall = null;
        }
    }

    /**
     * Handles an incoming call as callee. It refuses when the stack reports isCallStacked, and
     * answers busy when a call already exists unless the top call is ACTIVE and the new one is not
     * a preview call. Otherwise it sends an echo and pushes a new Call in WAITING_ECHO_CONFIRM
     * onto the stack. The UI is not told yet; onLeEchoConfirm posts the request event.
     */
    public void onLeCall(LeProtoSignal.Call call) {
        logUtils.d("onLeCall ");

        if (callStack.isCallStacked()) {
            logUtils.d("callstacked ! never reach here !");
            BusProvider.post(new CallInternalErrorEvent(CallInternalErrorEvent.FAIL_ONLECALL_ISCALLSTACKED));
            return;
        }
        // Parsed before the busy check because isPreviewCall feeds into it.
        CallTagInfo cti = genCallTagInfo(call.Tag);

        if (null == lcm.getCurrentCall()) {
            logUtils.d("add New call for first?");
        } else {
            logUtils.d("currentCallStatus: " + callStack.getTopCall().currentStatus + " isPreviewCall: " + cti.isPreviewCall);
            // Example: top call WAITINGRESPONSE gives busy; top call ACTIVE with preview_call true
            // gives busy; top call ACTIVE with a normal call lets it in as a second call.
            if (callStack.getTopCall().currentStatus != CallStatus.ACTIVE ||
                    (callStack.getTopCall().currentStatus == CallStatus.ACTIVE && cti.isPreviewCall)) {
                mLeSignalManager.sendBusyCallResponse(call.SessionId, "", "", VersionInfo.VERSION_NAME,
                        call.CallerVersion, null, call.Caller, call.Callee);
                logUtils.d("send response CallResponseError.CALLEE_RSP_BUSY");
                BusProvider.post(new CallInternalErrorEvent(CallInternalErrorEvent.FAIL_ONLECALL_SENDBUSYCALLRESPONSE));
                return;
            } else {
                logUtils.d("add New call for second?");
            }
        }
        // A one-element array lets the anonymous TraceData callback hand the echo back, since it
        // can only capture effectively final locals. The slot stays null unless onEcho has run
        // before trace.onEcho reads it below.
        final LeProtoSignal.Echo[] leEchoBak = new LeProtoSignal.Echo[1];
        // CALLEE_IDLE when there is no current call, CALLEE_BUSY when one already exists.
        LeProtoSignal.EchoStatus echoStatus = null == lcm.getCurrentCall() ?
                LeProtoSignal.EchoStatus.CALLEE_IDLE : LeProtoSignal.EchoStatus.CALLEE_BUSY;
        // The echo carries the feature list built by getEchoTag; only its onEcho callback does any
        // work here.
        mLeSignalManager.sendEcho(echoStatus, lcm.getUserParam().user, LeCallUrlManager.getInstance().getDevId(),

                call.SessionId, new LeSignal.TraceData() {

            @Override
            public void onStop(LeProtoSignal.Stop leStop, boolean bRemoteStop, boolean isIllegal) {

            }

            @Override
            public void onCallResponse(LeProtoSignal.CallResponse leResponse) {

            }

            @Override
            public void onEcho(LeProtoSignal.Echo leEcho) {
                leEchoBak[0] = leEcho;
            }

            @Override
            public void onCall(LeProtoSignal.Call leCall) {

            }
        }, call.Caller, call.Callee, VersionInfo.VERSION_NAME, getEchoTag());
        Call __myCall = new Call();
        // Fields are filled and the call is added to the stack inside this lock. A handler that
        // finds the call in callStack and synchronizes on it therefore waits until setup,
        // including the trace calls, is finished.
        synchronized (__myCall) {
            if (__myCall.currentStatus != CallStatus.WAITING_ECHO_CONFIRM) {
                __myCall.callStatusChange(CallStatus.WAITING_ECHO_CONFIRM);
            }
            __myCall.callId = call.SessionId;
            __myCall.currentStatus = CallStatus.WAITING_ECHO_CONFIRM;
            __myCall.isCallee = true;
            __myCall.sdpOffer = call.SdpOffer;

            // The caller identity and device come from the tag, not from call.Caller; the callee
            // comes from the signal itself.
            __myCall.caller = cti.caller;
            __myCall.callerDevid = cti.callerDevid;
            __myCall.callee = call.Callee;

            // Whether this is a video call is judged from the SDP offer.
            __myCall.videoCallEnabled = AppRTCUtils.isVideoCall(call.SdpOffer);
            __myCall.remote_hasCamera = cti.hasCamera;
            __myCall.remote_hasMic = cti.hasMic;
            __myCall.remote_devType = cti.callDevType;
            __myCall.remoteVersion = call.CallerVersion;
            __myCall.callerIconUrl = cti.callerIconUrl;
            __myCall.isControl = cti.isControl;
            __myCall.isController = cti.isController;
            __myCall.isPreviewCall = cti.isPreviewCall;

            // The tag's dimensions are used only when both are nonzero; otherwise 1280x720 is
            // written. Example: width 1920 with height absent (optInt gives 0) yields 1280x720.
            // These are static SPUtil fields, so each incoming call overwrites them for the whole
            // process.
            if (cti.screenWidth != 0 && cti.screenHeight != 0) {
                SPUtil.screenVideoWidth = cti.screenWidth;
                SPUtil.screenVideoHeight = cti.screenHeight;
            } else {
                SPUtil.screenVideoWidth = 1280;
                SPUtil.screenVideoHeight = 720;
            }
            logUtils.d("onLeCall screenVideoWidth: " + SPUtil.screenVideoWidth +
                    " screenHeight: " + SPUtil.screenVideoHeight);
            __myCall.trace.startTrace(false, !__myCall.videoCallEnabled);
            // The result code of addNewCall is only logged; the method goes on regardless.
            int res = callStack.addNewCall(__myCall);
            logUtils.e("add call to stack result " + res);
            logUtils.d("current call status" + lcm.getCurrentCall().getCurrentStatus());
            // The trace gets the original signaling Call and then the echo captured by the
            // callback, which may still be null.
            __myCall.trace.onCall(call);
            __myCall.trace.onEcho(leEchoBak[0]);
        }
    }

    /**
     * Builds the CALL_REQUEST_EVENT shown to the callee from the fields onLeCall stored on the
     * Call. callerPhone is simply the caller string again.
     */
    CallSignalStatus genCallRequestEvent(Call call) {
        CallSignalStatus cre = new CallSignalStatus(CallSignalStatus.Type.CALL_REQUEST_EVENT);
        cre.callId = call.callId;
        cre.caller = call.caller;
        cre.callerPhone = call.caller;
        cre.callerDevid = call.callerDevid;
        cre.isVideoCall = call.videoCallEnabled;
        cre.hasCamera = call.remote_hasCamera;
        cre.hasMic = call.remote_hasMic;
        cre.callDevType = call.remote_devType;
        cre.callerIconUrl = call.callerIconUrl;
        cre.isControl = call.isControl;
        cre.isController = call.isController;
        cre.isPreviewCall = call.isPreviewCall;
        return cre;
    }

    /**
     * Values read from an incoming call's JSON tag. The defaults apply when the tag is empty and,
     * for fields parsed after isTV, also when parsing throws.
     */
    class CallTagInfo {

        public String caller = "";
        public String callerDevid = "";
        public boolean hasCamera = true;
        public boolean hasMic = true;
        public CallDevType callDevType = CallDevType.PHONE;
        public String devModel = "";
        public String callerIconUrl = "";
        public boolean isControl = false;
        public boolean isController = false;
        public int screenWidth;
        public int screenHeight;
        public boolean isPreviewCall;
    }

    /**
     * Parses the tag with org.json, whose opt getters give "", false or 0 for absent keys. A
     * non-empty tag without hascamera therefore yields false, although the default is true. isTV
     * is read with getBoolean, which throws when the key is missing or not a boolean; the
     * exception is caught. Fields parsed before it keep their parsed values, while callDevType,
     * devModel, callerIconUrl, screen size and isPreviewCall keep their defaults. Invalid JSON
     * leaves every default.
     */
    CallTagInfo genCallTagInfo(String tag) {
        CallTagInfo cti = new CallTagInfo();
        if (!TextUtils.isEmpty(tag)) {
            try {
                JSONObject jsonObject = new JSONObject(tag);
                cti.caller = jsonObject.optString("caller");
                cti.callerDevid = jsonObject.optString("callerdevid");
                cti.hasCamera = jsonObject.optBoolean("hascamera");
                cti.hasMic = jsonObject.optBoolean("hasmic");
                cti.isControl = REMOTE_CONTROL_PROTO.equals(jsonObject.optString("call_type"));
                cti.isController = jsonObject.optBoolean("controller");
                if (jsonObject.getBoolean("isTV")) {
                    cti.callDevType = CallDevType.TV;
                } else {
                    cti.callDevType = CallDevType.PHONE;
                }
                cti.devModel = jsonObject.optString("devmodel");
                cti.callerIconUrl = jsonObject.optString("caller_icon_url");
                cti.screenWidth = jsonObject.optInt("key_screen_width");
                cti.screenHeight = jsonObject.optInt("key_screen_height");
                cti.isPreviewCall = jsonObject.optBoolean("preview_call");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cti;
    }

    /**
     * Builds the echo tag listing enabled features. Example: with video chat and preview call
     * supported it gives {"supportFeature":[{"feature":"video_chat"},{"feature":"preview_call"}]}.
     * With none supported the array is empty. If a put throws, the error is logged and whatever
     * was built so far is returned.
     */
    private String getEchoTag() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            if(lcm.isSupportVideoChat()) {
                JSONObject object = new JSONObject();
                object.put("feature", "video_chat");
                jsonArray.put(object);
            }
            if(lcm.isSupportRemoteControl()) {
                JSONObject object = new JSONObject();
                object.put("feature", "remote_control");
                jsonArray.put(object);
            }
            if(lcm.isSupportPreviewCall()) {
                JSONObject object = new JSONObject();
                object.put("feature", "preview_call");
                jsonArray.put(object);
            }
            jsonObject.put("supportFeature", jsonArray);
            logUtils.d("getEchoTag:   " + jsonObject.toString());
        } catch (Exception e) {
            logUtils.e(e);
        }
        return jsonObject.toString();
    }

    /**
     * Handles the echo for an outgoing call, looked up by SessionId; echoes for unknown sessions
     * are dropped.
     */
    public void onLeEcho(LeProtoSignal.Echo echo) {
        logUtils.d("onLeEcho");
        final Call __myCall = callStack.findCall(echo.SessionId);
        if (null == __myCall) {
            return;
        }
        synchronized (__myCall) {
            // A connect timeout ends the call. Any other status, busy or idle, moves the call on
            // to WAITINGRESPONSE.
            if (echo.Status == LeProtoSignal.EchoStatus.CONNECT_TIMEOUT.get()) {
                logUtils.d("on echo with timeout");
                if (__myCall.currentStatus != CallStatus.STOP) {
                    __myCall.callStatusChange(CallStatus.STOP);
                }
                __myCall.currentStatus = CallStatus.STOP;
                // On timeout the call is removed and WebRTC stopped before the connect event is
                // posted.
                callStack.removeCall(__myCall);
                webrtc.stop(__myCall.callId);
                CallSignalStatus cce = new CallSignalStatus(CallSignalStatus.Type.CALL_CONNECT_EVENT);
                cce.callId = __myCall.callId;
                cce.callConnectStatus = TransformEventUtils.connectStatusTransform(echo.Status);
                BusProvider.post(cce);
                __myCall.trace.onEcho(echo);
            } else {
                // if busy OR idle,do the logic in one func
                logUtils.d("on echo with busy or idle");
                if (__myCall.currentStatus != CallStatus.WAITINGRESPONSE) {
                    __myCall.callStatusChange(CallStatus.WAITINGRESPONSE);
                }
                __myCall.currentStatus = CallStatus.WAITINGRESPONSE;
                CallSignalStatus cce = new CallSignalStatus(CallSignalStatus.Type.CALL_CONNECT_EVENT);
                cce.callId = __myCall.callId;
                cce.callConnectStatus = TransformEventUtils.connectStatusTransform(echo.Status);
                // Only the non-timeout branch passes echo.Tag on to listeners.
                cce.tag = echo.Tag;
                BusProvider.post(cce);
                __myCall.trace.onEcho(echo);
            }
        }
    }

    /**
     * Applies a resolution requested by the peer. Unrecognized type codes fall back to 640x480,
     * and a null message does nothing.
     */
    public void onLeVideoResolution(LeProtoSignal.VideoResolution vr) {
        if(vr != null) {
            VideoResolution type;
            if (LeProtoSignal.VideoResolutionType.RESOLUTION_1280X720.get() == vr.type) {
                type = VideoResolution.RESOLUTION_1280X720;
            } else if (LeProtoSignal.VideoResolutionType.RESOLUTION_640X480.get() == vr.type) {
                type = VideoResolution.RESOLUTION_640X480;
            } else if (LeProtoSignal.VideoResolutionType.RESOLUTION_320X240.get() == vr.type) {
                type = VideoResolution.RESOLUTION_320X240;
            } else {
                // play safe
                type = VideoResolution.RESOLUTION_640X480;
            }
            logUtils.d("onLeVideoResolution type: " + type.toString());
            webrtc.setVideoResolution(type);
        }
    }

    /**
     * Reports the peer's answer to a resolution change. success is true only when vrr.success is
     * exactly 1, and isRemote marks the event as coming from the peer.
     */
    public void onLeVideoResolutionRes(LeProtoSignal.VideoResolutionRes vrr) {
        if(vrr != null) {
            SetVideoResolutionEvent event = new SetVideoResolutionEvent();
            event.isRemote = true;

            if (vrr.success == 1) {
                event.success = true;
            } else {
                event.success = false;
            }

            BusProvider.getInstance().post(event);
        }
    }

    /**
     * Applies a call-type switch carried in customJson's data object; without that object nothing
     * happens. The active call's flags change at once on this thread. The video source switch runs
     * later on ThreadControl's executor, and CallTypeChangeEvent is posted only if
     * changeWebRtcVideoSource returns true.
     */
    public void callTypeChangeEvent(JSONObject customJson) {
        JSONObject data = customJson.optJSONObject("data");
        if(data != null) {
            // With these defaults a missing call_type becomes "" (mapped to UNKNOWN below) and a
            // missing controller flag becomes false.
            final String callTypeString = data.optString("call_type", "");
            final boolean isController = data.optBoolean("remote_control_isController", false);
            logUtils.d("callTypeChangeEvent: " + callTypeString + " isController: " + isController);
            Call innerCall = callStack.getActiveCall();
            if (null != innerCall) {
                // 控制哪一方，都切换自身状态
                if (callTypeString.equals(KeyConstant.KEY_TYPE_CONTROL)) {
                    innerCall.setControl(true);
                    innerCall.setController(isController);

                } else {
                    // Leaving control mode clears isControl but leaves the controller flag as it
                    // was.
                    innerCall.setControl(false);

                }
            }
            if (webrtc != null) {
                // Both values are final locals so the Runnable can capture them.
                ThreadControl.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        CallType callType = null;
                        if (callTypeString.equals(KeyConstant.KEY_TYPE_CALL)) {
                            callType = CallType.CALL;
                        } else if (callTypeString.equals(KeyConstant.KEY_TYPE_CONTROL)) {
                            callType = CallType.REMOTE_CONTROL;
                        } else {
                            callType = CallType.UNKNOWN;
                        }
                        if (webrtc.changeWebRtcVideoSource(callType, isController)) {
                            CallTypeChangeEvent event = new CallTypeChangeEvent();
                            event.callType = callType;
                            event.isController = isController;
                            BusProvider.getInstance().post(event);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ends a call on a remote stop; stops for unknown sessions are logged and dropped. For
     * TYPE_STAT_ERROR stops the call's status decides. WAITING_ECHO_CONFIRM marks the stop illegal
     * for the trace, WAITINGRESPONSE or ESTABLISHING stop normally, and any other status ignores
     * the stop and keeps the call.
     */
    public void onLeStop(LeProtoSignal.Stop stop) {
        logUtils.d("onLeStop");
        final Call __myCall = callStack.findCall(stop.SessionId);
        if (null == __myCall) {
            logUtils.e("__myCall is null and stop.SessionId : " + stop.SessionId);
            return;
        }
        boolean isIllegal = false;

        if (stop.Reason == LeProtoSignal.CallStopType.TYPE_STAT_ERROR.get()) {
            switch (__myCall.currentStatus) {
                case WAITING_ECHO_CONFIRM:
                    isIllegal = true;
                    break;
                case WAITINGRESPONSE:
                case ESTABLISHING:
                    break;
                default:
                    logUtils.e("onLeStop state error __myCall.currentStatus=" + __myCall.currentStatus);
                    return;
            }
        }
        // Teardown order: status to STOP, removal from the stack, WebRTC stopped for this session,
        // CallStopEvent posted, trace recorded with true for a remote stop, then the mistrust mark
        // cleared for this session.
        synchronized (__myCall) {
            if (__myCall.currentStatus != CallStatus.STOP) {
                __myCall.callStatusChange(CallStatus.STOP);
            }
            __myCall.currentStatus = CallStatus.STOP;
            callStack.removeCall(__myCall);
            webrtc.stop(__myCall.callId);

            CallStopEvent cse = new CallStopEvent();
            cse.callId = __myCall.callId;
            cse.stopReason = TransformEventUtils.stopResonTransform(stop.Reason);
            BusProvider.post(cse);
            __myCall.trace.onStop(stop, true, isIllegal);
            // 一路已经断开了，更新是否有疑似通话
            CallMistrust.getInstance().set(stop.SessionId, false);
        }
    }

    /**
     * Handles the callee's answer to an outgoing call. It applies only to the current call and
     * only when SessionId matches it. The response event is posted before the status change below.
     */
    public void onLeCallResponse(LeProtoSignal.CallResponse callRes) {
        logUtils.d("onLeCallResponse");
        if (null == lcm.getCurrentCall() ||
                !callRes.SessionId.equals(lcm.getCurrentCall().callId)) {
            return;
        }
        Call __myCall = lcm.getCurrentCall();
        synchronized (__myCall) {
            CallSignalStatus cre = new CallSignalStatus(CallSignalStatus.Type.CALL_RESPONSE_EVENT);
            cre.callId = __myCall.callId;
            cre.callee = __myCall.callee;
            cre.callResponseError = TransformEventUtils.callResponseErrTransform(callRes.Error);
            // Version details are collected only for a version-incompatible error, one
            // MisMatchVersion per CalleeMisMatch entry. A type code other than LATER or LOWER
            // becomes VERSION_ERROR.
            if (cre.callResponseError == CallSignalStatus.CallResponseErr.CALLEE_VERSION_INCOMPATIBLE) {
                logUtils.d("callRes.CalleeMisMatch empty is " + (null == callRes.CalleeMisMatch));
                if (null != callRes.CalleeMisMatch) {
                    cre.listMisMatch = new ArrayList<CallSignalStatus.MisMatchVersion>();
                    for (LeProtoSignal.VersionMisMatch vmm : callRes.CalleeMisMatch.values()) {
                        CallSignalStatus.MisMatchVersion vMisMatch = cre.new MisMatchVersion();
                        vMisMatch.deviceId = vmm.DeviceId;
                        vMisMatch.version = vmm.Version;
                        if (vmm.VersionMisMatchType == LeProtoSignal.MisMatchType.VERSION_LATER.get()) {
                            vMisMatch.misMatchType = CallSignalStatus.VersionMisMatchType.VERSION_LATER;
                        } else if (vmm.VersionMisMatchType == LeProtoSignal.MisMatchType.VERSION_LOWER.get()) {
                            vMisMatch.misMatchType = CallSignalStatus.VersionMisMatchType.VERSION_LOWER;
                        } else {
                            vMisMatch.misMatchType = CallSignalStatus.VersionMisMatchType.VERSION_ERROR;
                        }
                        logUtils.d("DeviceId :" + vMisMatch.deviceId + ", Version " + vMisMatch.version
                                + "VersionMisMatchType " + vMisMatch.misMatchType + "callRes.VersionMisMatchType " + vmm.VersionMisMatchType);
                        cre.listMisMatch.add(vMisMatch);
                    }
                }
            }
            cre.response = TransformEventUtils.callResponseTypeTransform(callRes.Response);
            cre.calleeDevId = callRes.CalleeDevId;
            // Same parsing rule as genCallTagInfo. isTV is read with getBoolean, so a tag without
            // it keeps the hasCamera and hasMic values just parsed but assigns neither callDevType
            // nor denyCallReason here.
            if (!TextUtils.isEmpty(callRes.Tag)) {
                logUtils.d("callRes.Tag " + callRes.Tag);
                try {
                    JSONObject jsonObject = new JSONObject(callRes.Tag);
                    cre.hasCamera = jsonObject.optBoolean("hascamera");
                    cre.hasMic = jsonObject.optBoolean("hasmic");
                    if (jsonObject.getBoolean("isTV")) {
                        cre.callDevType = CallDevType.TV;
                    } else {
                        cre.callDevType = CallDevType.PHONE;
                    }
                    cre.denyCallReason = jsonObject.optString("key_deny_call_reason");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Copied onto the call whether or not a tag was present, so an empty tag passes on
            // cre's own values.
            __myCall.remote_devType = cre.callDevType;
            __myCall.remote_hasCamera = cre.hasCamera;
            __myCall.remote_hasMic = cre.hasMic;
            __myCall.remoteVersion = callRes.CalleeVersion;
            BusProvider.post(cre);
            __myCall.trace.onCallResponse(callRes);
            // OK with DENY stops the call. OK with ACCEPT moves it to ESTABLISHING and gives the
            // answer SDP to WebRTC. OK with any other response leaves the status as it is, and any
            // error stops the call.
            if (callRes.Error == LeProtoSignal.CallResponseError.CALL_RSP_OK.get()) {
                if (callRes.Response == LeProtoSignal.CallResponseType.CALLEE_DENY.get()) {
                    if (__myCall.currentStatus != CallStatus.STOP) {
                        __myCall.callStatusChange(CallStatus.STOP);
                    }
                    __myCall.currentStatus = CallStatus.STOP;
                    callStack.removeCall(__myCall);
                    webrtc.stop(__myCall.callId);
                } else if (callRes.Response == LeProtoSignal.CallResponseType.CALLEE_ACCEPT.get()) {
                    if (__myCall.currentStatus != CallStatus.ESTABLISHING) {
                        __myCall.callStatusChange(CallStatus.ESTABLISHING);
                    }
                    __myCall.currentStatus = CallStatus.ESTABLISHING;
                    webrtc.setRemoteAnswerSdp(__myCall.callId, callRes.SdpAnswer);
                }
            } else {
                logUtils.d("CallResponse error reason :" + callRes.Error);
                if (__myCall.currentStatus != CallStatus.STOP) {
                    __myCall.callStatusChange(CallStatus.STOP);
                }
                __myCall.currentStatus = CallStatus.STOP;
                callStack.removeCall(__myCall);
                webrtc.stop(__myCall.callId);
            }
        }

    }

    /**
     * Routes a remote ICE candidate. Candidates that arrive before the call reaches ESTABLISHING
     * or ACTIVE are kept on the call's remoteCandidates list instead of going to WebRTC. Nothing
     * is done when there is no current call or the session is unknown.
     */
    public void onLeCandidate(LeProtoSignal.Candidate cnd) {
        logUtils.d("onLeCandidate: cnd.SdpMid=" + cnd.SdpMid);
        if (null == lcm.getCurrentCall()) {
            return;
        }
        final Call __myCall = callStack.findCall(cnd.SessionId);
        if (__myCall == null) {
            return;
        }
        synchronized (__myCall) {
            if (__myCall != null && __myCall.callId.equals(cnd.SessionId)) {
                if (__myCall.currentStatus == CallStatus.ESTABLISHING
                        || __myCall.currentStatus == CallStatus.ACTIVE) {
                    webrtc.addRemoteCandidate(__myCall.callId, cnd.SdpMid, cnd.SdpMlineIndex, cnd.Sdp);
                } else {
                    __myCall.remoteCandidates.add(cnd);
                }
            }
            if (__myCall != null) {
                __myCall.trace.onRemoteCandidate(cnd.Sdp);
            }
        }
    }

    /**
     * Only VIDEO signals touch call state: OFF disables video on the active call, and any other
     * control value enables it. That call is the active one, not one looked up by av.SessionId. A
     * CallAvStream event is posted for every signal, audio included, and even with no active call.
     */
    public void onLeAvSig(LeProtoSignal.VideoAudioSignal av) {
        logUtils.d("LeProtoSignal");
        if (av.AVSignal == LeProtoSignal.AVSignalType.VIDEO.get()) {
            Call __myCall = callStack.getActiveCall();
            if (__myCall != null) {
                if (av.AVControl == LeProtoSignal.AVControlCmd.OFF.get()) {
                    __myCall.videoCallEnabled = false;
                } else {
                    __myCall.videoCallEnabled = true;
                }
                __myCall.trace.onIsOverWithVoice(!__myCall.videoCallEnabled);
            }
        }
        CallAvStream cas = new CallAvStream(av.SessionId, av.AVSignal, av.AVControl);
        BusProvider.post(cas);
    }

    /**
     * Second step of an incoming call. Once the echo is confirmed, the callee call moves from
     * WAITING_ECHO_CONFIRM to WAITINGRESPONSE and the request event from genCallRequestEvent
     * reaches the UI. Unknown sessions are dropped.
     */
    public void onLeEchoConfirm(LeProtoSignal.EchoConfirm ec) {
        Call __myCall = callStack.findCall(ec.SessionId);
        logUtils.d("onLeEchoConfirm: SessionId=" + ec.SessionId + (__myCall == null ? "cannt find." : ""));
        if (null == __myCall) {
            return;
        }
        if (__myCall.currentStatus != CallStatus.WAITINGRESPONSE) {
            __myCall.callStatusChange(CallStatus.WAITINGRESPONSE);
        }
        __myCall.currentStatus = CallStatus.WAITINGRESPONSE;
        CallSignalStatus cre = genCallRequestEvent(__myCall);
        BusProvider.post(cre);
    }

    /**
     * A CHECK_PASS result is treated like a successful login, in the same order as onLeLogin, and
     * replays any pending push call. Any other result logs out, posts ReLoginEvent with the reason
     * and device details, and tells every stacked call that login failed.
     */
    public void onLeDevBindResp(LeProtoSignal.UidDevBindResp bindResp) {
        logUtils.d("onLeDevBindResp result " + bindResp.Result);

        if (bindResp.Result == LeProtoSignal.UidDevBindResult.CHECK_PASS.get()) {
            CallLoginEvent loginEvent = new CallLoginEvent();
            loginEvent.logInResult = CallLoginEvent.LogInResult.SUCCESS;
            loginEvent.user = lcm.getUserParam().user;
            BusProvider.post(loginEvent);

            if(callStack.getActiveCall() == null) {
                CallMistrust.getInstance().set("",false);
            }

            ArrayList<Call> list = callStack.getAllCall();
            for (int i = 0; i < list.size(); i++) {
                Call call = list.get(i);
                call.onLoginFinish(true);
            }

            if (pushCall != null) {
                logUtils.d("push call ....");
                doPushCall(pushCall);
                pushCall = null;
            }
        } else {
            // logout
            LeSignal.getInstance().logout();
            ReLoginEvent event = new ReLoginEvent();
            event.reason = TransformEventUtils.devBindResultTransform(bindResp.Result);
            event.devId = bindResp.DevId;
            event.uid = bindResp.Uid;
            event.time = bindResp.Time;
            // Unknown device type codes are logged and reported as PHONE.
            if(bindResp.DevType == LeProtoSignal.UidDevBindType.PHONE.get()) {
                event.devType = ReLoginEvent.DevTye.PHONE;
            } else if(bindResp.DevType == LeProtoSignal.UidDevBindType.TV.get()){
                event.devType = ReLoginEvent.DevTye.TV;
            } else {
                logUtils.e("onLeDevBindResp devType error: event.devType = " + event.devType);
                event.devType = ReLoginEvent.DevTye.PHONE;
            }
            BusProvider.getInstance().post(event);

            ArrayList<Call> list = callStack.getAllCall();
            for (int i = 0; i < list.size(); i++) {
                Call call = list.get(i);
                call.onLoginFinish(false);
            }
        }
    }

    /**
     * Forwards the unbind result; a null response posts nothing.
     */
    public void onLeUidDevUnBindResp(LeProtoSignal.UidDevUnBindResp unBindResp) {
        if(unBindResp != null) {
            DevUnBindRespEvent event = new DevUnBindRespEvent();
            event.result = TransformEventUtils.devUnBindResultTransform(unBindResp.Result);
            BusProvider.getInstance().post(event);
        }
    }

    /**
     * Counts whatever callStack holds. onLeCall adds a call while it still waits for echo
     * confirmation, so this can be nonzero before any call is active.
     */
    public int getRefCount() {
        return callStack.size();
    }

    /**
     * A suspected session is reported only while no call is active; with an active call the answer
     * is "".
     */
    public String getMistrustCallSession() {
        Call ic = callStack.getActiveCall();
        if (ic != null) {
            // 疑似有不相信的ID，但是已经找回来了
            return "";
        }
        return CallMistrust.getInstance().get();
    }

    /**
     * Push call waiting for login. doPushCallPending writes it on a background thread and the
     * login callbacks read and clear it, hence volatile.
     */
    private volatile String pushCall;

    /**
     * Entry point for a pushed call message. It is handled at once when logged in; otherwise it is
     * stored and a login is started.
     */
    public void onPushCall(String msg) {
        logUtils.d("onPushCall");

        if (mLeSignalManager.isLogin()) {
            doPushCall(msg);
        } else {
            doPushCallPending(msg);
        }
    }

    /**
     * Decodes the push into a signaling Call and runs it through onLeCall as if it had arrived
     * over the signaling connection. A message that cannot be decoded posts
     * FAIL_DOPUSHCALL_PARSEPUSHCALL instead.
     */
    private void doPushCall(String msg) {
        LeProtoSignal.Call call = parsePushCall(msg);
        if (null == call) {
            logUtils.e("doPushCall parse call is null");
            BusProvider.post(new CallInternalErrorEvent(CallInternalErrorEvent.FAIL_DOPUSHCALL_PARSEPUSHCALL));
            return;
        }
        logUtils.d("doPushCall:  Caller=" + call.Caller + " CallerDevId=" + call.CallerDevId +
                " Callee=" + call.Callee + " CalleeDevices=" + LeUtils.arrayToString(call.CalleeDevices) +
                " Session=" + call.SessionId + " Tag=" + call.Tag +
                " SdpOffer=" + call.SdpOffer);
        onLeCall(call);
    }

    /**
     * The work runs on a fresh thread, and a nonzero loginAsync return posts
     * FAIL_DOPUSHCALLPENDING_LOGINASYNC.
     */
    private void doPushCallPending(final String msg) {
        logUtils.d("doPushCallPending");
        new Thread() {
            @Override
            public void run() {
                logUtils.d("doPushCallPending enter");
                // Stored before loginAsync starts, whatever its result, so a login callback that
                // comes first still finds it. onLeLogin or onLeDevBindResp replays it later.
                pushCall = msg;
                int ret = LeInitManager.getInstance().loginAsync();
                if (ret != 0) {
                    logUtils.d("doPushCallPending error loginAsync: " + ret);
                    BusProvider.post(new CallInternalErrorEvent(CallInternalErrorEvent.FAIL_DOPUSHCALLPENDING_LOGINASYNC));
                }
                logUtils.d("doPushCallPending leave");
            }
        }.start();
    }

    /**
     * Decodes a pushed upgrade-call message and reposts its fields unchanged as
     * CallForUpgradeEvent; undecodable messages are only logged.
     */
    public void onPushUpgradeCall(String msg) {
        LeProtoSignal.CallForUpgrade cfu = parsePushUpgradeCall(msg);
        if (null == cfu) {
            logUtils.e("onPushUpgradeCall parse cfu is null");
            return;
        }

        logUtils.d("onPushUpgradeCall:  SessionId=" + cfu.SessionId + " Caller=" + cfu.Caller
                + " Callee=" + cfu.Callee + " Time=" + cfu.Time + " CallerDevId=" + cfu.CallerDevId
                + " CallerVersion=" + cfu.CallerVersion + " Tag=" + cfu.Tag);

        CallForUpgradeEvent event = new CallForUpgradeEvent();
        event.callId = cfu.SessionId;
        event.caller = cfu.Caller;
        event.callee = cfu.Callee;
        event.time = cfu.Time;
        event.callerDevId = cfu.CallerDevId;
        event.callerVersion = cfu.CallerVersion;
        event.tag = cfu.Tag;
        BusProvider.getInstance().post(event);
    }

    /**
     * Same decode-and-post steps for a kick-off notice, with unknown device types reported as
     * PHONE.
     */
    public void onPushKickOff(String msg) {
        LeProtoSignal.KickoffMsg ko = parsePushKickOff(msg);
        if (null == ko) {
            logUtils.e("onPushKickOff parse cfu is null");
            return;
        }

        logUtils.d("onPushKickOff:  DevName=" + ko.DevName + " DevId=" + ko.DevId
                + " Time=" + ko.Time + " uid=" + ko.Uid + " Tag=" + ko.Tag);

        KickOffEvent event = new KickOffEvent();

        event.devId = ko.DevId;
        event.devName = ko.DevName;
        event.uid = ko.Uid;
        event.time = ko.Time;
        event.tag = ko.Tag;
        if(ko.DevType == LeProtoSignal.UidDevBindType.PHONE.get()) {
            event.devType = KickOffEvent.DevTye.PHONE;
        } else if(ko.DevType == LeProtoSignal.UidDevBindType.TV.get()){
            event.devType = KickOffEvent.DevTye.TV;
        } else {
            logUtils.e("onPushKickOff devType error: event.devType = " + event.devType);
            event.devType = KickOffEvent.DevTye.PHONE;
        }

        BusProvider.getInstance().post(event);
    }

    /**
     * Forwards a pushed request to upload logs; undecodable messages are only logged.
     */
    public void onPushUploadLog(String msg) {
        LeProtoSignal.PushUploadLogMsg pul = parsePushUploadLog(msg);
        if (null == pul) {
            logUtils.e("onPushUploadLog parse pul is null");
            return;
        }
        logUtils.d("onPushUploadLog:  Msg=" + pul.Msg + " Tag=" + pul.Tag);

        UploadLogEvent event = new UploadLogEvent();
        event.msg = pul.Msg;
        event.tag = pul.Tag;
        BusProvider.getInstance().post(event);
    }

    /**
     * Push payloads are Base64 text wrapping a MessagePack-encoded signaling object. Empty input
     * gives null, and any decoding or unpacking failure is caught and also gives null, so callers
     * only need a null check. The three parsers below follow the same steps for other message
     * types.
     */
    private LeProtoSignal.Call parsePushCall(String pushMsg) {
        try {
            if (TextUtils.isEmpty(pushMsg)) {
                return null;
            }
            // Malformed Base64 makes decode throw IllegalArgumentException, which the catch below
            // turns into null.
            byte[] bCall = Base64.decode(pushMsg, Base64.DEFAULT);
            if (bCall == null) {
                return null;
            }
            MessagePack mpk = new MessagePack();
            return mpk.read(bCall, LeProtoSignal.Call.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private LeProtoSignal.CallForUpgrade parsePushUpgradeCall(String pushMsg) {
        try {
            if (TextUtils.isEmpty(pushMsg)) {
                return null;
            }
            byte[] bCall = Base64.decode(pushMsg, Base64.DEFAULT);
            if (bCall == null) {
                return null;
            }
            MessagePack mpk = new MessagePack();
            return mpk.read(bCall, LeProtoSignal.CallForUpgrade.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private LeProtoSignal.KickoffMsg parsePushKickOff(String pushMsg) {
        try {
            if (TextUtils.isEmpty(pushMsg)) {
                return null;
            }
            byte[] bCall = Base64.decode(pushMsg, Base64.DEFAULT);
            if (bCall == null) {
                return null;
            }
            MessagePack mpk = new MessagePack();
            return mpk.read(bCall, LeProtoSignal.KickoffMsg.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private LeProtoSignal.PushUploadLogMsg parsePushUploadLog(String pushMsg) {
        try {
            if (TextUtils.isEmpty(pushMsg)) {
                return null;
            }
            byte[] bCall = Base64.decode(pushMsg, Base64.DEFAULT);
            if (bCall == null) {
                return null;
            }
            MessagePack mpk = new MessagePack();
            return mpk.read(bCall, LeProtoSignal.PushUploadLogMsg.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
