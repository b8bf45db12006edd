/*
 * Represents one call session, placing an outgoing call or answering an incoming one, and tracks
 * its state in currentStatus. It shares the Webrtc engine and call stack held by
 * LeSingleCallManager and sends signalling through LeSignalManager. A start or reply runs the
 * CallTask (login, then WebRTC setup), and the task calls onTrigger, which sends the call or the
 * answer with the local SDP. Webrtc callbacks feed back into the task and the status. Each status
 * change arms or clears a main-thread watchdog that ends the call through signalTimeoutStop if the
 * status lasts too long. A caller's local ICE candidates are held back until the call message has
 * been sent.
 */
package com.quadatec.videochatsdk.api;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.letv.lesignal.LeProtoSignal;
import com.letv.leutil.LeUtils;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.event.CallSignalStatus;
import com.quadatec.videochatsdk.api.event.DataChannelMessageEvent;
import com.quadatec.videochatsdk.api.event.SignalTimeoutEvent;
import com.quadatec.videochatsdk.api.event.WebRTCConnectionEvent;
import com.quadatec.videochatsdk.call.ICall;
import com.quadatec.videochatsdk.call.Webrtc;
import com.quadatec.videochatsdk.call.bean.CallStatus;
import com.quadatec.videochatsdk.call.event.CallStatusListener;
import com.quadatec.videochatsdk.call.event.IceConnectionStateListener;
import com.quadatec.videochatsdk.call.event.WebrtcEvent;
import com.quadatec.videochatsdk.call.util.CallMistrust;
import com.quadatec.videochatsdk.call.util.CallStacks;
import com.quadatec.videochatsdk.call.util.CallTask;
import com.quadatec.videochatsdk.call.util.CallTrace;
import com.quadatec.videochatsdk.command.LeSignalManager;
import com.quadatec.videochatsdk.manager.LeInitManager;
import com.quadatec.videochatsdk.manager.LeSingleCallManager;
import com.quadatec.videochatsdk.util.AppRTCUtils;
import com.quadatec.videochatsdk.util.BusProvider;
import com.quadatec.videochatsdk.util.SPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.StatsReport;

/**
 * Implements the Webrtc callbacks, the CallTask trigger and the status and ICE listeners, so this
 * one object receives every event for its call.
 */
public class Call implements ICall, WebrtcEvent, CallTask.CallTaskTrigger, CallStatusListener, IceConnectionStateListener {
	private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "InnerCall");
	private LeSignalManager mLeSignalManager = LeSignalManager.getInstance();

	public String callId;
	public String callerIconUrl;
	public String sdpOffer;
	public boolean isCallee;
	public String caller;
	public String callerDevid;
	public String callee;
	public String[] calleeDevids;

	public boolean videoCallEnabled;
	public boolean isAccept = false; // the current status of accept/reject
	// (refuse)
	public boolean isDelayAnswer = false; // if need to stop first,and then
	// start answer

	public boolean remote_hasCamera;
	public boolean remote_hasMic;
	public CallDevType remote_devType;
	public String remoteVersion;

	/**
	 * getCandidateList returns this same list object, not a copy, so anything added to it later is
	 * visible to the caller of getCandidateList.
	 */
	public List<LeProtoSignal.Candidate> remoteCandidates = new ArrayList<LeProtoSignal.Candidate>();

	/**
	 * Starts out null. __startCall rejects every value except IDLE, so it must be set to IDLE
	 * before an outgoing call can start.
	 */
	public CallStatus currentStatus;

	/**
	 * callStack, webrtc and lcm are taken from the LeSingleCallManager singleton in the
	 * constructor, so every Call instance shares them.
	 */
	private CallStacks callStack;
	private Webrtc webrtc;
	private LeSingleCallManager lcm;
	public CallTrace trace;
	public CallTask task;
	/**
	 * Set when a login completes while the call is ACTIVE and cleared when ICE connects. It
	 * decides whether onSafeCheck may send a new offer.
	 */
	private boolean bNewSignal = false;

	/**
	 * Watchdog delays in milliseconds, picked by callStatusChange (for example 45 * 1000 = 45000
	 * ms for CONNECTING). ACTIVE_DEAD_TIME is used only when ICE drops while the call is ACTIVE.
	 */
	private final long CONNECTING_DEAD_TIME = 45 * 1000;

	private final long WAITING_DEAD_TIME = 45 * 1000;

	private final long ESTABLISHING_DEAD_TIME = 25 * 1000;

	private final long ACTIVE_DEAD_TIME = 35 * 1000;

	private final long WAITING_ECHO_CONFIRM_TIME_DEAD_TIME = 10 * 1000;

	public boolean isControl; // 是否是遥控模式

	public boolean isPreviewCall; //是否是预览调用暂时初始化为false
	/**
	 * True only while dead_runnable is running, so setDeadCountDown cannot re-arm the timer during
	 * the teardown it triggers.
	 */
	private AtomicBoolean isDyingCall = new AtomicBoolean(false);

	/**
	 * Holds the caller's local ICE candidates until sendCall has gone out. sendBufferCandidate
	 * then sets it to null.
	 */
	private LinkedList<IceCandidate> localCandidateBuffer;

	public boolean isController; // 是否是主动发起控制
    /**
     * Becomes true right after onTrigger sends the call. From then on, a caller's candidates are
     * signalled as soon as they arrive.
     */
    private AtomicBoolean isSendCall = new AtomicBoolean(false);

	public boolean isControl() {
		return isControl;
	}

	public void setControl(boolean control) {
		isControl = control;
	}

	public boolean isController() {
		return isController;
	}

	public void setController(boolean controller) {
		isController = controller;
	}

	/**
	 * deadHandler is bound to the main looper, so the watchdog always runs on the main thread,
	 * whichever thread created the call.
	 */
	public Call() {
		lcm = LeSingleCallManager.getInstance();
		webrtc = lcm.webrtc;
		callStack = lcm.callStack;
		trace = new CallTrace();
		task = new CallTask(this);
		deadHandler = new Handler(Looper.getMainLooper());
		localCandidateBuffer = new LinkedList<IceCandidate>();
	}

	@Override
	public int startCallSelf(String devid) {
		logUtils.d("startCallSelf:" + " devid=" + devid);
		if (TextUtils.isEmpty(devid)) {
			logUtils.e("devid is null");
			return ErrorDefine.PARAM_NULL;
		}
		// Wraps the single id in an array so the same self-call check and start path apply.
		return startCallSelf(new String[]{devid});
	}

	@Override
	public int startCallSelf(String[] devIds) {
		logUtils.d("startCallSelf:" + " devIds=" + LeUtils.arrayToString(devIds));
		if (null == devIds || devIds.length == 0) {
			logUtils.e("devid is null");
			return ErrorDefine.PARAM_NULL;

		}
		// A self call targets other devices under the caller's own identity (__startCall sets
		// callee to caller), so naming this device's own id is rejected.
		List<String> mList = Arrays.asList(devIds);
		if (mList.contains(callerDevid)) {
			logUtils.e("devIds contains callerDevid");
			return ErrorDefine.NOT_ALLOW_CALL_SELF;
		}
		return __startCall(null, null, devIds);
	}

	@Override
	public int startCallSelf(boolean isControl, boolean isController, String[] devIds) {
		// The control flags are stored before validation, so they stay changed even when this
		// method returns an error.
		this.isControl = isControl;
		this.isController = isController;
		logUtils.d("startCallSelf:" + " devIds=" + LeUtils.arrayToString(devIds) + " isControl: " + isControl + " isController: " + isController);
		if (null == devIds || devIds.length == 0) {
			logUtils.e("devid is null");
			return ErrorDefine.PARAM_NULL;

		}
		List<String> mList = Arrays.asList(devIds);
		if (mList.contains(callerDevid)) {
			logUtils.e("devIds contains callerDevid");
			return ErrorDefine.NOT_ALLOW_CALL_SELF;
		}
		return __startCall(null, null, devIds);

	}

	public int startPreviewCall(String phoneNumber,String[] devIds) {
		logUtils.d("startPreviewCall phoneNumber: " + phoneNumber + " devIds=" + devIds);
		// Set before starting so that getCallTag sends preview_call=true inside the call signal.
		isPreviewCall = true;
		return __startCall(phoneNumber,null,devIds);
	}

	public int startCall(boolean isControl, boolean isController, String calleePhone) {
		// As in startCallSelf, the flags are assigned before the null check.
		this.isControl = isControl;
		this.isController = isController;
		logUtils.d("startCall:" + " calleePhone=" + calleePhone + " isControl: " + isControl + " isController: " + isController);
		if (null == calleePhone) {
			logUtils.e("calleePhone is null");
			return ErrorDefine.PARAM_NULL;
		}
		return __startCall(calleePhone, null, null);
	}

	/* 请求拨打一个电话 */
	@Override
	public int startCall(String calleePhone) {
		logUtils.d("startCall:" + " calleePhone=" + calleePhone);
		if (null == calleePhone) {
			logUtils.e("calleePhone is null");
			return ErrorDefine.PARAM_NULL;
		}
		return __startCall(calleePhone, null, null);
	}

	@Override
	public int startCall(String calleePhone, String callerIconUrl) {
		return startCall(calleePhone, callerIconUrl, null);
	}

	/**
	 * 给指定设备发起视频
	 */
	@Override
	public int startCall(String calleePhone, String[] devIds) {
		return startCall(calleePhone, null, devIds);
	}

	/**
	 * @param callerIconUrl 若calleePhone不为空传递主叫者头像url，否则添null
	 * @param devIds        若calleePhone不为空devId为被指定的设备id，否则为主动发起的设备
	 * @param calleePhone   若为自己远程 添null
	 */
	@Override
	public int startCall(String calleePhone, String callerIconUrl, String[] devIds) {
		logUtils.d("startCall:" + " calleePhone=" + calleePhone + " callerIconUrl=" + callerIconUrl);
		if (TextUtils.isEmpty(calleePhone) && (null == devIds || devIds.length == 0)) {
			logUtils.e("params is error calleePhone:" + calleePhone + ",devIds:" + devIds);
		}
		return __startCall(calleePhone, callerIconUrl, devIds);
	}

	/**
	 * Synchronized so that the checks on status and active call happen atomically with the move to
	 * CONNECTING.
	 */
	private synchronized int __startCall(String calleePhone, String callerIconUrl, String[] devIds) {
		logUtils.d("__startCall:" + " calleePhone=" + calleePhone + " devIds=" + devIds + " lcm.isLogin=" + lcm.isLogin());
		if (null == task || null == trace || null == lcm) {
			logUtils.e("task: " + task + " trace: " + trace + " lcm: " + lcm);
			return -1;
		}
		int err;
		// The task is started before the checks, so each failing check after this point cancels it
		// before returning.
		task.start();

		/* 先检测是否登录成功 */
		if (lcm.isLogin()) {
			task.onLoginFinish(true);
		} else {
			err = LeInitManager.getInstance().loginAsync();
			if (err != 0) {
				task.cancel();
				logUtils.d("__startCall failed with err=" + err);
				return err;
			}
		}

		// STOP, and any other status that is not IDLE (null included), gives
		// INVALIDATE_CALL_STATUS.
		if (currentStatus == CallStatus.STOP) {
			err = ErrorDefine.INVALIDATE_CALL_STATUS;
			task.cancel();
			logUtils.d("__startCall failed with err=" + err);
			return err;
		}

		// 检测状态
		if (currentStatus != CallStatus.IDLE) {
			err = ErrorDefine.INVALIDATE_CALL_STATUS;
			task.cancel();
			logUtils.d("__startCall failed with err=" + err);
			return err;
		}
		/* 检测是否是打给自己 */
		if (caller.equals(calleePhone)) {
			err = ErrorDefine.NOT_ALLOW_CALL_SELF;
			task.cancel();
			logUtils.d("__startCall failed with err=" + err);
			return err;
		}
		/* 检测是否已有其他呼叫正在通话 */
		if (null != lcm.getActiveCall()) {
			err = ErrorDefine.HAS_ACTIVE_CALL;
			task.cancel();
			logUtils.d("__startCall failed with err=" + err);
			return err;
		}

		// With no phone number this is a self call: callee becomes the caller's own id, and devIds
		// picks the target devices.
		if (null == calleePhone) {
			this.calleeDevids = devIds;
			this.callee = caller;
		} else {
			this.callee = calleePhone;
			this.calleeDevids = devIds;
			this.callerIconUrl = callerIconUrl;
		}
		// The second argument is true for an audio-only call.
		trace.startTrace(true, !videoCallEnabled);
		trace.onCall(callId, caller, callerDevid, callee, calleeDevids);

		// 设置webrtc callType
		webrtc.setWebRtcCallType(this.isControl, this.isController, false);

		err = webrtc.startCall(this, callId, videoCallEnabled);
		if (0 == err) {
			// Notifies only on a real change, so the watchdog is not re-armed by a repeated set.
			// The same pattern is used wherever the status changes. Entering CONNECTING arms the
			// 45 s timer.
			if (currentStatus != CallStatus.CONNECTING) callStatusChange(CallStatus.CONNECTING);
			currentStatus = CallStatus.CONNECTING;
			return 0;
		}

		// Reports the WebRTC failure to the task before cancelling it. The status stays IDLE.
		task.onWebrtcError(err);
		task.cancel();
		logUtils.d("__startCall failed with err=" + err);
		return err;
	}

	/**
	 * 回复预览调用，接受就新增一路视频流 否则就停止调用
	 */
	public void replyPreviewCall(boolean isAccept) {
		logUtils.d("replyPreviewCall: " + isAccept);
		if (isAccept) {
			this.webrtc.addVideoTrack();
		} else {
			stop();
		}
	}

	/* 接受或拒绝来电 */
	@Override
	public int reply(boolean isAccept) {
		return reply(isAccept, false);
	}

	/**
	 * 响应请求视频接通
	 */
	public int previewVideo() {
		return reply(true, true);
	}

	/**
	 * Valid only when logged in and while in WAITINGRESPONSE. Any other status returns
	 * INVALIDATE_CALL_STATUS without touching the call.
	 */
	public synchronized int reply(boolean isAccept, boolean previewVideo) {

        logUtils.d("reply isControl: " + isControl + " isController: " + isController + " previewVideo: " + previewVideo);
		if (null == lcm || null == callStack || null == webrtc || null == task) {
			logUtils.e("lcm: " + lcm + " callStack: " + callStack + " webrtc: " + webrtc + " task: " + task);
			return -1;
		}
		if (!lcm.isLogin()) return ErrorDefine.NOT_LOGIN;
		if (currentStatus == CallStatus.STOP) return ErrorDefine.INVALIDATE_CALL_STATUS;

		if (currentStatus != CallStatus.WAITINGRESPONSE) return ErrorDefine.INVALIDATE_CALL_STATUS;

		this.isAccept = isAccept;

		if (true == isAccept) {
			// Entering ESTABLISHING arms its 25 s watchdog before the answer starts.
			if (currentStatus != CallStatus.ESTABLISHING) callStatusChange(CallStatus.ESTABLISHING);
			logUtils.d("reply : accepted new call");
			currentStatus = CallStatus.ESTABLISHING;
			// If another call is stacked, the oldest one is torn down first: removed, set to STOP,
			// its task cancelled, its WebRTC stopped and a hang-up sent. isDelayAnswer makes
			// onWebrtcClose start this answer once the old connection closes.
			if (true == callStack.isCallStacked()) {
				Call __myCall = callStack.getBottomCall();
				logUtils.d("reply : need stop first call,then start newcall :" + __myCall.callId);
				callStack.removeCall(__myCall);
				if (__myCall.currentStatus != CallStatus.STOP) __myCall.callStatusChange(CallStatus.STOP);
				__myCall.currentStatus = CallStatus.STOP;
				if (null != __myCall.task) __myCall.task.cancel();
				isDelayAnswer = true;
				webrtc.stop(__myCall.callId);

				mLeSignalManager.sendHangUpStop(__myCall.callId, __myCall.trace, __myCall.caller, __myCall.callee);
			} else {
				// With no other call, the answer starts now: the task starts, login is marked
				// done, and the stored sdpOffer is answered.
				task.start();
				task.onLoginFinish(true);
				//设置WebRTC_CallType
				webrtc.setWebRtcCallType(this.isControl, this.isController, previewVideo);

				int err = webrtc.startAnswer(this, callId, sdpOffer, videoCallEnabled);
				// On failure the error goes to the task and is returned. The status stays
				// ESTABLISHING, so its watchdog still ends the call.
				if (0 != err) {
					task.onWebrtcError(err);
					return err;
				}
			}
		} else {
			// A denial sends a response with empty SDP and tag and isAccept false, after the call
			// leaves the stack and moves to STOP.
			logUtils.d("reply : deny new call");

			callStack.removeCall(this);

			if (currentStatus != CallStatus.STOP) callStatusChange(CallStatus.STOP);
			currentStatus = CallStatus.STOP;

			mLeSignalManager.sendUserCallResponse(callId, "", "", VersionInfo.VERSION_NAME, remoteVersion, trace, caller, callee, isAccept);
		}

		return 0;
	}

	/* 拒绝来电 */
	public synchronized int denyCall(String reason) {

		logUtils.d("denyCall: " + reason);

		this.callStack.removeCall(this);

		if (currentStatus != CallStatus.STOP) callStatusChange(CallStatus.STOP);
		currentStatus = CallStatus.STOP;

		JSONObject tagJsonObject = new JSONObject();
		try {
			tagJsonObject.put("isTV", !AppRTCUtils.isPhone());
			tagJsonObject.put("key_deny_call_reason", reason);
		} catch (JSONException e) {
			logUtils.e(e.toString());
		}
		logUtils.d("denyCall tagJsonObject: " + tagJsonObject.toString());
		mLeSignalManager.sendUserCallResponse(callId, "", tagJsonObject.toString(), VersionInfo.VERSION_NAME, remoteVersion, trace, caller, callee, false);

		return 0;
	}

	// 主动挂断
	@Override
	public synchronized int stop() {
		if (null == task || null == this.callStack || null == webrtc) {
			logUtils.e("task: " + task + " callStack: " + callStack + " webrtc: " + webrtc);
			return -1;
		}

		logUtils.i("InnerCall.stop---start");

		if (currentStatus == CallStatus.STOP) return ErrorDefine.HAS_STOP;

		if (currentStatus != CallStatus.STOP) callStatusChange(CallStatus.STOP);
		currentStatus = CallStatus.STOP;

		mLeSignalManager.sendHangUpStop(callId, trace, caller, callee);

		this.callStack.removeCall(this);

		this.webrtc.stop(callId);

		if (null != task) {
			this.task.cancel();
			this.task = null;

		}

		logUtils.i("InnerCall.stop---end");

		return 0;
	}

	// 因超时挂断
	@Override
	public synchronized int signalTimeoutStop(boolean isSendStop) {
		if (null == this.trace || null == this.callStack || null == this.webrtc || null == this.task) {
			logUtils.e("task: " + task + " callStack: " + callStack + " webrtc: " + webrtc+ " trace: " + trace);
			return -1;
		}

		logUtils.d("InnerCall.stop");

		if (currentStatus == CallStatus.STOP) return ErrorDefine.HAS_STOP;

		if (currentStatus != CallStatus.STOP) callStatusChange(CallStatus.STOP);
		currentStatus = CallStatus.STOP;

		if (isSendStop) {
			mLeSignalManager.sendBreakStop(callId, null, caller, callee);
		}
		if (this.trace != null) {

			this.trace.onInternalStatusTimeout();
		}
		this.callStack.removeCall(this);

		this.webrtc.stop(callId);

		this.task.cancel();

		return 0;
	}

	/* 查询当前状态 */
	@Override
	public CallStatus getCurrentStatus() {
		return currentStatus;
	}

	/* 实现webrtc的事件 */
	@Override
	public synchronized void onWebrtcCreateSDP(String session, String strSdp, boolean bSucc) {
		logUtils.d("InnerCall.onWebrtcCreateSDP session=" + session + " strSdp=" + strSdp + " bSucc=" + bSucc);

		// Only a failure to create the SDP ends the task's WebRTC step. Success waits for
		// onWebrtcSetSDP.
		if (bSucc == false && task != null) this.task.onWebrtcFinish(bSucc);
	}

	@Override
	public synchronized void onWebrtcSetSDP(String session, String strSdp, boolean bSucc) {
		logUtils.d("InnerCall.onWebrtcSetSDP session=" + session + " strSdp=" + strSdp + " bSucc=" + bSucc);

		// Forwards both success and failure, since setting the SDP completes the task's WebRTC
		// step.
		if (task != null) this.task.onWebrtcFinish(bSucc);
	}

	@Override
	public void onWebrtcCandidate(String session, IceCandidate candidate) {
		// A caller holds back candidates until sendCall has gone out, so none is signalled ahead
		// of the call message. A callee sends them at once.
		if (!isSendCall.get() && !isCallee) {
			logUtils.d("onWebrtcCandidate:localCandidateBuffer add candidate");
			localCandidateBuffer.add(candidate);
		} else {
			mLeSignalManager.sendCandidate(callId, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp, caller, callee);
			if (trace != null) trace.onLocalCandidate(candidate.sdp);
		}
	}

	@Override
	public synchronized void onWebrtcConnected(String session, boolean bReconnected) {
		logUtils.d("InnerCall.onWebrtcConnected session=" + session);

		// A reconnection leaves the status unchanged. The first connection moves to ACTIVE, which
		// clears the watchdog.
		if (bReconnected == false) {
			if (currentStatus != CallStatus.ACTIVE) callStatusChange(CallStatus.ACTIVE);
			currentStatus = CallStatus.ACTIVE;
		}

		// Clears any ACTIVE disconnect timer and posts CONNECTED. That only takes effect once the
		// status is ACTIVE.
		iceConnectionStateChange(PeerConnection.IceConnectionState.CONNECTED);

		bNewSignal = false;
		if (this.trace != null) {
			this.trace.onIceConnected();
		}

	}

	@Override
	public void onWebrtcDisconnected(String session) {
		logUtils.d("InnerCall.onWebrtcDisconnected session=" + session);

		// While ACTIVE this arms the 35 s timer. onSafeCheck then sends a new offer only if a
		// re-login has happened since ICE last connected.
		iceConnectionStateChange(PeerConnection.IceConnectionState.DISCONNECTED);
		onSafeCheck();

	}

	@Override
	public synchronized void onWebrtcError(String session, int code, String reason) {
		logUtils.d("InnerCall.onWebrtcError session=" + session + " code=" + code + " reason=" + reason);
		if (this.task != null) this.task.onWebrtcFinish(false);
	}

	@Override
	public void onGetIceFailed(String session) {
		logUtils.d("InnerCall.onGetIceFailed session=" + session);
		if (this.task != null) this.task.onGetIceFailed();
	}

	@Override
	public synchronized void onWebrtcClose(String session) {
		logUtils.d("InnerCall.onWebrtcClose session=" + session);
		// Checks the top call on the shared stack, not this one. The close of the old connection
		// is what releases an answer that reply postponed.
		Call myCall = this.callStack.getTopCall();
		if (null == myCall) {
			return;
		}
		if (myCall.currentStatus == CallStatus.ESTABLISHING && myCall.isDelayAnswer == true) {
			myCall.isDelayAnswer = false;
			logUtils.d("start answer now ......");

			final Call fmyCall = myCall;

			// The delayed answer runs on a new thread, outside this object's lock, and repeats the
			// task start and startAnswer steps from reply.
			new Thread(new Runnable() {

				@Override
				public void run() {

					fmyCall.task.start();
					fmyCall.task.onLoginFinish(true);

					if (webrtc != null) {
						int err = webrtc.startAnswer(fmyCall, fmyCall.callId, fmyCall.sdpOffer, fmyCall.videoCallEnabled);
						if (0 != err) {

							fmyCall.task.onWebrtcError(err);
						}
					}

				}
			}).start();

		}
	}

	@Override
	public List<LeProtoSignal.Candidate> getCandidateList() {
		logUtils.d("getCandidateList remoteCandidates=" + this.remoteCandidates.size());
		return this.remoteCandidates;
	}

	@Override
	public void onWebrtcStats(StatsReport[] reports) {
		if (trace != null) {
			trace.onWebrtcStats(reports);
		}
	}

	@Override
	public void onWebrtcMessageEvent(String message) {
		// Data-channel text is posted on the event bus, tagged with this callId.
		BusProvider.getInstance().post(new DataChannelMessageEvent(callId, message));
	}

	// 登录完成
	public void onLoginFinish(boolean bOk) {
		// Forwards the login result to the task. While ACTIVE, a login means signalling was
		// re-established, so ICE is checked and a new offer is sent if ICE is down.
		if (task != null) this.task.onLoginFinish(bOk);

		logUtils.d("onLoginFinish:" + " currentStatus=" + currentStatus + " webrtc.isIceConnected()=" + webrtc.isIceConnected());

		// 安全检测
		if (currentStatus == CallStatus.ACTIVE) {

			bNewSignal = true;
			onSafeCheck();

		}
	}

	// 安全检测：信令重新登录后若ICE未连接则重新发起offer
	void onSafeCheck() {
		logUtils.d("onSafeCheck:" + " bNewSignal=" + bNewSignal + " webrtc.isIceConnected()=" + webrtc.isIceConnected());
		if (this.webrtc != null && bNewSignal == true && webrtc.isIceConnected() == false) {
			this.webrtc.reOffer();
		}
	}

	//json tag
	String getCallTag() {
		JSONObject tagJsonObject = new JSONObject();
		try {
			tagJsonObject.put("caller", caller);
			tagJsonObject.put("callerdevid", callerDevid);
			tagJsonObject.put("isTV", !AppRTCUtils.isPhone());
			tagJsonObject.put("hascamera", LeInitManager.getInstance().hasCamera());
			tagJsonObject.put("hasmic", true);
			tagJsonObject.put("devmodel", Build.MODEL);
			tagJsonObject.put("caller_icon_url", callerIconUrl);
			if (isControl) {
				tagJsonObject.put("call_type", "remote_control");
				//isController true 为被控
				tagJsonObject.put("controller", !isController);
				tagJsonObject.put("key_screen_width", SPUtil.screenVideoWidth);
				tagJsonObject.put("key_screen_height", SPUtil.screenVideoHeight);
			}
			tagJsonObject.put("preview_call", isPreviewCall);  //预览调用
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return tagJsonObject.toString();

	}

	/* 实现CallTask的事件 */
	@Override // 登录后发起会话或回应会话
	public void onTrigger(CallTask.CallTaskError err) {
		logUtils.d("InnerCall.onTrigger callId=" + callId + " err=" + err);

		if (err == CallTask.CallTaskError.ERR_OK) {
			// 更新信令
			final String strTag = getCallTag();
			logUtils.d(strTag);

			String strSdp = webrtc.getLocalSdp();

			if (false == isCallee) {
				// 发起会话
				mLeSignalManager.sendCall(callId, callee, strSdp, calleeDevids, strTag, VersionInfo.VERSION_NAME, null);
                isSendCall.set(true);
                sendBufferCandidate();
			} else {
				// 响应会话

				mLeSignalManager.sendUserCallResponse(callId, strSdp, strTag, VersionInfo.VERSION_NAME, remoteVersion, trace, caller, callee, isAccept);
			}

			CallMistrust.getInstance().set(callId, true);
		} else {
			// On any error the call is cleaned up, moved to STOP, and the error is turned into a
			// public result event.
			if (this.trace != null && null != this.callStack && this.webrtc != null) {
				this.trace.onCallTaskError(err);
				this.callStack.removeCall(this);

				this.webrtc.stop(callId);
			}

			if (currentStatus != CallStatus.STOP) callStatusChange(CallStatus.STOP);
			currentStatus = CallStatus.STOP;
			postCallResultEvent(err);
		}
	}

	/**
	 * Maps task errors to ErrorDefine codes. ERR_OK and unlisted errors map to 0 and post nothing.
	 * For example, ERR_GETICE_FAILED posts a CALL_RESULT_EVENT with GETICE_FAILED.
	 */
	void postCallResultEvent(CallTask.CallTaskError err) {
		logUtils.d("InnerCall.postCallResultEvent err=" + err);

		int ret = 0;

		switch (err) {
		case ERR_LOGIN_TIMOUT:
			ret = ErrorDefine.LOGIN_TIMEOUT;
			break;
		case ERR_WEBRTC_TIMOUT:
			ret = ErrorDefine.WEBRTC_INIT_TIMEOUT;
			break;
		case ERR_LOGIN_FAILED:
			ret = ErrorDefine.LOGIN_ERROR;
			break;
		case ERR_WEBRTC_FAILED:
			ret = ErrorDefine.WEBRTC_INIT_ERROR;
			break;
		case ERR_WEBRTC_PENDING:
			ret = ErrorDefine.WEBRTC_ERROR_PENDING;
			break;
		case ERR_GETICE_FAILED:
			ret = ErrorDefine.GETICE_FAILED;
			break;
		default:
			ret = 0;
			break;
		}

		if (ret != 0) {
			logUtils.d("InnerCall.postCallResultEvent callId=" + callId + " err=" + err + " ret=" + ret);
			CallSignalStatus callSignalStatus = new CallSignalStatus(CallSignalStatus.Type.CALL_RESULT_EVENT);
			callSignalStatus.callId = callId;
			callSignalStatus.err = ret;
			BusProvider.post(callSignalStatus);
		}
	}

	@Override
	public void callStatusChange(CallStatus newCallStatus) {
		logUtils.d("callStatusChange newCallStatus :" + newCallStatus);

		if (newCallStatus == CallStatus.IDLE || newCallStatus == CallStatus.STOP) {
			stopDeadCountDown();
		} else if (newCallStatus == CallStatus.CONNECTING) {
			setDeadCountDown(CONNECTING_DEAD_TIME);
		} else if (newCallStatus == CallStatus.WAITING_ECHO_CONFIRM) {
			setDeadCountDown(WAITING_ECHO_CONFIRM_TIME_DEAD_TIME);
		} else if (newCallStatus == CallStatus.WAITINGRESPONSE) {
			setDeadCountDown(WAITING_DEAD_TIME);
		} else if (newCallStatus == CallStatus.ESTABLISHING) {
			setDeadCountDown(ESTABLISHING_DEAD_TIME);
		} else if (newCallStatus == CallStatus.ACTIVE) {
			stopDeadCountDown();
		}
	}

	@Override
	public void iceConnectionStateChange(PeerConnection.IceConnectionState newState) {
		logUtils.d("iceConnectionStateChange newState :" + newState);
		if (currentStatus != CallStatus.ACTIVE) {
			return;
		}
		if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
			setDeadCountDown(ACTIVE_DEAD_TIME);
			BusProvider.post(new WebRTCConnectionEvent(WebRTCConnectionEvent.ConnectionState.DISCONNECTED));
		} else if (newState == PeerConnection.IceConnectionState.CONNECTED) {
			stopDeadCountDown();
			BusProvider.post(new WebRTCConnectionEvent(WebRTCConnectionEvent.ConnectionState.CONNECTED));
		}
	}

	private Handler deadHandler;
	/**
	 * Sends a stop to the peer when the call is CONNECTING, ESTABLISHING or ACTIVE, or when a
	 * caller is still waiting for a response. A callee in any other status stops silently. A
	 * SignalTimeoutEvent is posted either way, even if signalTimeoutStop returned early.
	 */
	private Runnable dead_runnable = new Runnable() {
		@Override
		public void run() {
			logUtils.d("dead_runnable stop: currentStatus=" + currentStatus);
			isDyingCall.compareAndSet(false, true);
			if (currentStatus == CallStatus.CONNECTING || currentStatus == CallStatus.ACTIVE || currentStatus == CallStatus.ESTABLISHING || (!isCallee && currentStatus == CallStatus.WAITINGRESPONSE)) {
				signalTimeoutStop(true);
			} else {
				signalTimeoutStop(false);
			}
			isDyingCall.compareAndSet(true, false);
			SignalTimeoutEvent timeoutEvent = new SignalTimeoutEvent();
			timeoutEvent.callId = callId;
			BusProvider.post(timeoutEvent);
		}
	};

	/**
	 * Removing before posting keeps at most one pending countdown. The call does nothing while
	 * dead_runnable is running.
	 */
	private void setDeadCountDown(long delayMillis) {
		if (isDyingCall.get()) return;
		logUtils.d("setDeadCountDown delayMillis :" + delayMillis);
		if (deadHandler != null) {
			deadHandler.removeCallbacks(dead_runnable);
			deadHandler.postDelayed(dead_runnable, delayMillis);
		}
	}

	private void stopDeadCountDown() {
		logUtils.d("stopDeadCountDown");
		if (deadHandler != null) {
			deadHandler.removeCallbacks(dead_runnable);
		}
	}

	/**
	 * Sends the buffered candidates in the order they arrived, then drops the buffer. A later call
	 * returns early because the buffer is null.
	 */
	private void sendBufferCandidate() {
		logUtils.d("InnerCall.sendBufferCandidate: + localCandidateBuffer=" +
				   (localCandidateBuffer != null ? localCandidateBuffer.size() : "null"));
		if (localCandidateBuffer == null) {
			return;
		}
		for (IceCandidate c : localCandidateBuffer) {
			mLeSignalManager.sendCandidate(callId, c.sdpMid, c.sdpMLineIndex, c.sdp, caller, callee);
			if (trace != null) trace.onLocalCandidate(c.sdp);
		}
		localCandidateBuffer = null;
	}

	public int sendAppCustom(String data) {
		// The message id is callId followed by the current time in ms. For example, callId "c1" at
		// time 12345 gives "c112345".
		String messageId = callId + System.currentTimeMillis();
		logUtils.d("sendAppCustom callId=" + callId + ",currentStatus=" + currentStatus + ",isLogin= " + lcm.isLogin() + ",data=" + data + ",messageId = " + messageId);
		// Returns -2 unless the call is ACTIVE and signalling is logged in.
		if (currentStatus == CallStatus.ACTIVE) {
			if (lcm.isLogin()) {
				mLeSignalManager.sendAppCustom(callId, caller, callee, data, messageId);
			} else {
				return -2;
			}
		} else {
			return -2;
		}
		return 0;
	}

	public void sendMessage(String message) {
		// Sends over the WebRTC data channel. It does nothing when there is no Webrtc.
		if (webrtc != null) webrtc.sendMessage(message);
	}

	public void switchCallType(CallType type, boolean isController) { //端点切换调用方式
		logUtils.d("switchCallType: " + type + " " + isController);
		if (webrtc != null) {
			// Any type other than CALL counts as control mode. The flags change only when webrtc
			// exists.
			isControl = !type.equals(CallType.CALL);
			setController(isController);
			webrtc.switchCallType(type, isController);
		}
	}

	public boolean isAccept() {
		return isAccept;
	}

	public boolean isVideoCallEnable() {
		return videoCallEnabled;
	}

	public int startControl(String calleePhone) {
		// Starts a control call with isController true. requestControl below passes false, and
		// that flag is inverted into the tag's controller field.
		return startCall(true,true,calleePhone);
	}

	public int requestControl(String calleePhone) {
		return startCall(true,false,calleePhone);
	}

	public int startControlByselfDevices(String[] devIds) {
		return startCallSelf(true,true,devIds);
	}

}
