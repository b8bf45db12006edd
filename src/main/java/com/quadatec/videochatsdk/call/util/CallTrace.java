/*
 * Records one call as a trace and posts it once as a report. Signalling callbacks (onCall, onEcho,
 * onCallResponse, onStop) and local failures (call-task errors, signal errors, internal timeouts)
 * move a small stage machine from IDLE through INVITE and INVITE_OVER to TALK and TALK_OVER. The
 * wall-clock time of each stage is kept in a map. WebRTC stats, ICE candidate lines and bitrate
 * samples add network detail as the call runs. When a handler leaves the error at anything but
 * ERR_OK, postReport snapshots the state into a CallTraceReport and posts it as an event.
 * startTrace must run before each call, because it clears the state and the finished flag that the
 * previous call left.
 */
package com.quadatec.videochatsdk.call.util;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.letv.lesignal.LeProtoSignal;
import com.letv.lesignal.LeSignal;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.VersionInfo;
import com.quadatec.videochatsdk.api.event.NetWorkStatusEvent;
import com.quadatec.videochatsdk.api.event.UploadLogEvent;
import com.quadatec.videochatsdk.call.event.CallTraceReportEvent;
import com.quadatec.videochatsdk.command.LeSignalManager;
import com.quadatec.videochatsdk.util.BusProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.StatsReport;

public class CallTrace implements LeSignal.TraceData
{

    /**
     * Static, so one logger is shared by every trace instance.
     */
    private  static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "CallTrace");

    /**
     * Why a call ended or failed. ERR_OK means two things: no failure yet, and a successful
     * accept. Every handler posts a report only once this value is no longer ERR_OK.
     */
    public enum CallTraceError
    {
        ERR_OK,                                     //正常
        ERR_INVITE_CANNT_REACHABLE,                 //发起阶段：不可达
        ERR_INVITE_CALLEE_TIMEOUT,                  //发起阶段：被叫超时
        ERR_INVITE_CALLER_CANCEL_RING,              //发起阶段：主叫取消 响铃后
        ERR_INVITE_CALLER_CANCEL_UNRING,            //发起阶段：主叫取消 没响铃
        ERR_INVITE_CALLEE_CANCEL,                   //发起阶段:  被叫取消
        ERR_INVITE_CALLEE_BUSY,                     //发起阶段： 被叫繁忙
        ERR_INVITE_STAT_ERROR,                      //发起阶段： 状态出错
        ERR_INVITE_NO_CALLABLE_DEVICE,              //发起阶段： 无可通话设备
        ERR_INVITE_ILLEGAL,                         //发起阶段： 非法用户
        ERR_INVITE_DENY,                            //发起阶段： 被叫拒绝

        ERR_TALK_REMOTE_BREAK,                      //通话中异常断开
        ERR_TALK_REMOTE_HANGUP,                     //通话中对端挂电话
        ERR_TALK_LOCAL_HANGUP,                      //通过中本端挂电话
        ERR_TALK_SIGNAL_TIMEOUT,
        ERR_TALK_SIGNAL_ERROR,
        ERR_INVITE_SIGNAL_TIMEOUT,
        ERR_INVITE_SIGNAL_ERROR,
        ERR_TALK_INTERNAL_STATUS_TIMEOUT,
        ERR_INVITE_INTERNAL_STATUS_TIMEOUT,

        ERR_INVITE_CALLEE_NO_DEVICES,                   // 被叫未绑定可通话设备
        ERR_INVITE_CALLEE_VERSION_INCOMPATIBLE,         // 被叫版本不兼容
        ERR_INVITE_CALLER_VERSION_BAD_FORMAT,           // 主叫版本格式未知
        ERR_INVITE_CALLER_NOT_BIND_DEV_FOR_PHONE,       // 主叫是手机设备 自己未绑定任何电视设备
        ERR_INVITE_CALLER_IN_BLACKLIST,                 // 被叫将自己加入黑名单
        ERR_INVITE_CALLEE_IN_GROUP_CALL,                // 被叫正在通话中（三方通话过程中被叫）

        ERR_INVITE_CALLER_LOGIN_TIMOUT,                 // CallTask 错误统计
        ERR_INVITE_CALLER_WEBRTC_TIMOUT,
        ERR_INVITE_CALLER_LOGIN_FAILED,
        ERR_INVITE_CALLER_WEBRTC_FAILED,
        ERR_INVITE_CALLEE_LOGIN_TIMOUT,
        ERR_INVITE_CALLEE_WEBRTC_TIMOUT,
        ERR_INVITE_CALLEE_LOGIN_FAILED,
        ERR_INVITE_CALLEE_WEBRTC_FAILED,
        ERR_INVITE_CALLER_WEBRTC_PENDING,               // 主叫 发送sdp到收到通话建立信令
        ERR_INVITE_CALLEE_WEBRTC_PENDING ,              // 被叫 收到呼叫信令到收到通话建立信令
        ERR_INVITE_CALLER_GETICE_FAILED,               // 主叫 取ice失败
        ERR_INVITE_CALLEE_GETICE_FAILED,               // 被叫 取ice失败

    }

    /**
     * The stage of the call. Its values are also the keys of mpTs, so each stage keeps only the
     * time it was last entered.
     */
    enum CallTraceStatus
    {
        IDLE,
        INVITE,
        INVITE_OVER,
        TALK,
        TALK_OVER,
    }

    /**************************************************
    * 埋点结构上报
    */
    public static class CallTraceReport
    {

        public String getSessionId()
        {
            return sessionId;
        }

        public boolean isCaller()
        {
            return isCaller;
        }

        public String getCaller()
        {
            return caller;
        }

        public String getCallerDevice()
        {
            return callerDevice;
        }

        public String getCallee()
        {
            return callee;
        }

        public String getCalleeDevice()
        {
            return calleeDevice;
        }

        public long getTsInvite()
        {
            return tsInvite;
        }

        public long getTsInviteOver()
        {
            return tsInviteOver;
        }

        public long getTsTalk()
        {
            return tsTalk;
        }

        public long getTsTalkOver()
        {
            return tsTalkOver;
        }

        public CallTraceError getTraceError()
        {
            return traceError;
        }

        public boolean isVoiceCall()
        {
            return isVoiceCall;
        }

        public String getGoogLocalAddress()
        {
            return googLocalAddress;
        }

        public String getGoogLocalCandidateType()
        {
            return googLocalCandidateType;
        }

        public String getGoogRemoteAddress()
        {
            return googRemoteAddress;
        }

        public String getGoogRemoteCandidateType()
        {
            return googRemoteCandidateType;
        }



        public String getSignalServer()
        {
            return signalServer;
        }

        public boolean isIllegal()
        {
            return isIllegal;
        }


        public String getSdkVersion()
        {
            return sdkVersion;
        }

        /**
         * Each field defaults to empty, zero or false, and buildReport overwrites every one of
         * them. The getters cover only part of the fields, but toJson and toString read them all.
         */
        public String sessionId = ""; //会话ID

        public boolean isCaller = false; //是否是主叫

        public String caller = ""; //主叫

        public String callerDevice = ""; //主叫设备

        public String callee = ""; //被叫

        public String calleeDevice = ""; //被叫设备

        /**
         * These are System.currentTimeMillis values, and 0 means the stage was never entered. For
         * example, tsTalkOver minus tsTalk gives the talk length in milliseconds, but only when
         * both are non-zero.
         */
        public long tsInvite = 0; //发起时间

        public long tsInviteOver = 0; //发起完成时间

        public long tsTalk = 0; //通话时间

        public long tsTalkOver = 0; //结束时间

        public  CallTraceError traceError = CallTraceError.ERR_OK;

        public boolean isVoiceCall = false;

        public String googLocalAddress = "";

        public String googLocalCandidateType = "";

        public String googRemoteAddress = "";

        public String googRemoteCandidateType = "";

        public String signalServer = "";

        public boolean isIllegal = false; // 非法用户

        public String callerSrflx = "";

        public String calleeSrflx = "";

        public String callerModel = "";

        public String calleeModel = "";

        public long tsIceConnected = 0;

        /**
         * These are integer means of at most the last ten samples that onCallBitrate kept. They
         * are 0 when there are no samples.
         */
        public int sendBitrate = 0;

        public int recvBitrate = 0;

        public boolean isOverWithVoice = false;

        public String  sdkVersion = "";

        /**
         * Builds bracketed name:[value] pairs for the log line. The label for isOverWithVoice
         * keeps a leading underscore.
         */
        public String toString()
        {
            String logSend = "CallTraceReport sessionId:["+sessionId+
                    "] isCaller:["+isCaller+
                    "] caller:["+caller+
                    "] callerDevice:["+callerDevice+
                    "] callee:["+callee+
                    "] calleeDevice:["+calleeDevice+
                    "] tsInvite:["+tsInvite+
                    "] tsInviteOver:["+tsInviteOver+
                    "] tsTalk:["+tsTalk+
                    "] tsTalkOver:["+tsTalkOver+
                    "] traceError:["+traceError+
                    "] isVoiceCall:["+isVoiceCall+
                    "] googLocalAddress:["+googLocalAddress+
                    "] googLocalCandidateType:["+googLocalCandidateType+
                    "] googRemoteAddress:["+googRemoteAddress+
                    "] googRemoteCandidateType:["+googRemoteCandidateType+
                    "] isIllegal:["+isIllegal+
                    "] signalServer:["+signalServer+
                    "] callerSrflx:["+callerSrflx+
                    "] calleeSrflx:["+calleeSrflx+
                    "] callerModel:["+callerModel+
                    "] calleeModel:["+calleeModel+
                    "] tsIceConnected:["+tsIceConnected+
                    "] sendBitrate:["+sendBitrate+
                    "] recvBitrate:["+recvBitrate+
                    "] _isOverWithVoice:["+isOverWithVoice+
                    "] sdkVersion:["+sdkVersion+"]";

            return logSend;
        }

        /**
         * Gson serialises the public fields by name, not through the getters, and writes
         * traceError as its constant name.
         */
        public String toJson()
        {
            Gson gson = new GsonBuilder().create();
            return gson.toJson(this);
        }
    }


    /**
     * Swaps ':' for '@', ',' for '#' and ';' for '$', so the value carries none of these three
     * characters. For example, "host:5000" becomes "host@5000". A null or empty input is returned
     * as it is.
     */
    private String replaceSepcChar(String in)
    {
        if(TextUtils.isEmpty(in))
        {
            return in;
        }

        String out = in;
        out = out.replace(":","@");
        out = out.replace(",","#");
        out = out.replace(";","$");

        return out;
    }

    /**
     * Builds a fresh snapshot on each call, so later changes to the trace never alter a report
     * already built. The signal server and both device models pass through replaceSepcChar here.
     * The two goog addresses were already replaced in onWebrtcStats, and the srflx addresses are
     * copied without replacement.
     */
    public CallTraceReport buildReport()
    {
        CallTraceReport rpt = new CallTraceReport();

        rpt.sessionId = getSession();

        rpt.isCaller = isCaller();

        rpt.caller = getCaller();

        rpt.callerDevice = getCallerDevid();

        rpt.callee = getCallee();

        rpt.calleeDevice = getCalleeDevid();

        rpt.tsInvite = getTsInvite();

        rpt.tsInviteOver =  getTsInviteOver();

        rpt.tsTalk = getTsTalk();

        rpt.tsTalkOver = getTsTalkOver();

        rpt.traceError = traceError;

        rpt.isVoiceCall = isVoiceCall();

        rpt.googLocalAddress = googLocalAddress;

        rpt.googLocalCandidateType = googLocalCandidateType;

        rpt.googRemoteAddress = googRemoteAddress;

        rpt.googRemoteCandidateType = googRemoteCandidateType;

        // The server is read from LeSignalManager when the report is built, not when the call
        // started.
        rpt.signalServer = replaceSepcChar(LeSignalManager.getInstance().getServer());

        rpt.isIllegal = isIllegal;

        rpt.callerSrflx = _callerSrflx;

        rpt.calleeSrflx = _calleeSrflx;

        rpt.callerModel = replaceSepcChar(_callerModel);

        rpt.calleeModel = replaceSepcChar(_calleeModel);

        rpt.tsIceConnected = _tsIceConnected;

        rpt.sendBitrate = getSendBitrate();

        rpt.recvBitrate = getRecvBitrate();

        rpt.isOverWithVoice = _isOverWithVoice;

        rpt.sdkVersion = getSdkVersion();

        return rpt;
    }

    /**
     * Posts at most one report per startTrace. Any error that comes after the first report changes
     * the fields but is never posted.
     */
    public void postReport()
    {

        logUtils.d("CallTrace.postReport: leCall isOk="+(leCall != null)
                                                    +" isFinished="+isFinished);
        // Without a Call signal there are no session or party ids. In that case nothing is posted
        // and isFinished stays false, so a later error can still report once onCall has arrived.
        if(leCall == null)
        {
            return;
        }



        if(isFinished)
        {
            return;
        }


        CallTraceReport rpt = buildReport();
        logUtils.i("CallTrace.postReport: "+rpt.toString());
        logUtils.d("CallTrace.postReport.toJson: "+rpt.toJson());


        CallTraceReportEvent event = new CallTraceReportEvent(rpt);

        BusProvider.post(event);

        // This flag is set only after posting. A second trigger in the same call, such as onStop
        // after onCallTaskError, then posts nothing.
        isFinished = true;
    }

    public boolean isCaller()
    {
        return isCaller;
    }

    public boolean isVoiceCall()
    {
        return isVoiceCall;
    }

    public String getCaller()
    {
        // Each of these getters returns "" until onCall has stored a Call.
        return leCall == null ?"":leCall.Caller;
    }

    public String getCallerDevid()
    {
        return leCall == null ?"":leCall.CallerDevId;
    }

    public String getCallee()
    {
        return leCall == null ?"":leCall.Callee;
    }

    /**
     * The callee device comes from the accept or deny response first, then from the echo. If
     * neither signal has arrived, it is "".
     */
    public String getCalleeDevid()
    {
        if(leResponse != null)
            return leResponse.CalleeDevId;

        if(leEcho != null)
            return leEcho.DeviceId;

        return "";
    }

    public String getSession()
    {
        return leCall ==null ?"":leCall.SessionId;
    }

    public  long getTsInvite()
    {
        if(mpTs == null)
        {
            return 0;
        }
        // This is the time the stage was last entered, because a repeated setStatus with the same
        // stage overwrites it. If the stage is absent, the getter returns 0 instead of unboxing
        // null.
        Long l = mpTs.get(CallTraceStatus.INVITE);
        if (l == null)
        {
            return 0;
        }
        return l;
    }

    public long getTsInviteOver()
    {
        if(mpTs == null)
        {
            return 0;
        }
        Long l = mpTs.get(CallTraceStatus.INVITE_OVER);
        if (l == null)
        {
            return 0;
        }
        return l;
    }

    public long getTsTalk()
    {
        if(mpTs == null)
        {
            return 0;
        }
        Long l = mpTs.get(CallTraceStatus.TALK);
        if (l == null)
        {
            return 0;
        }
        return l;
    }

    public long getTsTalkOver()
    {
        if(mpTs == null)
        {
            return 0;
        }
        Long l = mpTs.get(CallTraceStatus.TALK_OVER);
        if (l == null)
        {
            return 0;
        }
        return l;
    }

    /**
     * This is the SDK constant, not a value carried in any signal.
     */
    public String getSdkVersion()
    {
        return VersionInfo.VERSION_NAME;
    }

    /**
     * The current error. Every handler checks this field after it updates the state, and
     * postReport runs when the field is not ERR_OK.
     */
    private CallTraceError          traceError      =       CallTraceError.ERR_OK;

    /**
     * The stage decides which error pair a handler picks. For example, a signal error during
     * INVITE becomes ERR_INVITE_SIGNAL_ERROR, and during TALK it becomes ERR_TALK_SIGNAL_ERROR.
     */
    private CallTraceStatus         traceStatus     =       CallTraceStatus.IDLE;

    private boolean                 isCaller        =       false;

    private boolean                  isVoiceCall    =       false;

    /**
     * These are the last signals received. leCall feeds the session and party ids, and leResponse
     * and leEcho feed the callee device. A non-null leEcho also separates a ringing cancel from an
     * unringing one.
     */
    private LeProtoSignal.Stop      leStop          =       null;

    private LeProtoSignal.CallResponse  leResponse   =       null;

    private LeProtoSignal.Call          leCall       =       null;

    private LeProtoSignal.Echo          leEcho       =       null;

    /**
     * These are the arrival times of each signal kind. buildReport does not copy them into the
     * report.
     */
    private long                       tsStop       =       0;

    private long                       tsResponse   =       0;

    private long                       tsEcho       =       0;

    private long                       tsCall       =       0;

    private boolean                     bRemoteStop  =       false;

    private boolean                     isIllegal  =       false;

    /**
     * Maps each stage to the millisecond it was last entered by setStatus. startTrace clears it.
     */
    Map<CallTraceStatus,Long> mpTs = new HashMap<CallTraceStatus,Long>();

    private String googLocalAddress  =       "";

    private String googLocalCandidateType  =       "";

    private String googRemoteAddress  =       "";

    private String googRemoteCandidateType  =       "";

    /**
     * Once this is true, onWebrtcStats ignores all further stats until startTrace.
     */
    private boolean hasP2pStats = false;

    /**
     * These are the server-reflexive addresses taken from ICE candidate lines by onLocalCandidate
     * and onRemoteCandidate.
     */
    public String _callerSrflx = "";

    public String _calleeSrflx = "";

    public String _callerModel = "";

    public String _calleeModel = "";

    public long   _tsIceConnected = 0;

    /**
     * These are rolling windows of at most ten samples each, filled by onCallBitrate.
     */
    public List<Integer> _sendBitrate = new ArrayList<>();

    public List<Integer> _recvBitrate = new ArrayList<>();

    public boolean _isOverWithVoice = false;

    /**
     * Clears isFinished so this trace can post one report, resets status and error to IDLE and
     * ERR_OK, and drops what an earlier call left: stage times, signals, stats and bitrates.
     */
    public void startTrace(boolean isCaller,boolean isVoiceCall)
    {
        logUtils.d("CallTrace.startTrace: "
                      +" isCaller="+isCaller
                      +" isVoiceCall="+isVoiceCall);
        this.isCaller = isCaller;
        traceStatus = CallTraceStatus.IDLE;
        traceError  = CallTraceError.ERR_OK;
        this.isVoiceCall = isVoiceCall;
        isFinished = false;
        mpTs.clear();
        leStop = null; leResponse = null; leCall = null; leEcho = null;
        bRemoteStop = false; isIllegal = false; hasP2pStats = false; _tsIceConnected = 0;
        googLocalAddress = googLocalCandidateType = googRemoteAddress = googRemoteCandidateType = "";
        _callerSrflx = _calleeSrflx = _callerModel = _calleeModel = "";
        _sendBitrate.clear();
        _recvBitrate.clear();
        // This starts equal to the call kind, so without onIsOverWithVoice the report gives the
        // kind the call began as.
        _isOverWithVoice = isVoiceCall;
    }

    /**
     * Overwrites both the stage and the error and stamps the time, with no check of the previous
     * stage. An accept calls it twice in a row, once for INVITE_OVER and once for TALK, so the two
     * stamps are nearly equal.
     */
    void setStatus(CallTraceStatus status,CallTraceError error)
    {
        traceStatus = status;
        traceError  = error;

        mpTs.put(traceStatus,System.currentTimeMillis());
    }

    /**
     * Maps a stop reason to an end stage and an error. A reason that generate cannot map, or one
     * with no case below, leaves all state as it was, so onStop posts nothing for it. Every
     * handled reason sets a non-OK error.
     */
    void parseStop(LeProtoSignal.Stop leStop,boolean bRemoteStop)
    {
        LeProtoSignal.CallStopType type = LeProtoSignal.CallStopType.generate(leStop.Reason);
        if(type == null)
        {
            return;
        }
        switch (type)
        {
            case TYPE_HANGUP:
                // While still inviting, an Echo that has already arrived counts as ringing. Any
                // other stage, including IDLE, is treated as a talk-stage hangup in the else
                // branch.
                if(traceStatus == CallTraceStatus.INVITE)
                {
                    if(null!=leEcho)
                    {
                        setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLER_CANCEL_RING);
                    }
                    else
                    {
                        setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLER_CANCEL_UNRING);
                    }
                }
                else
                {
                    // bRemoteStop decides the side. true becomes ERR_TALK_REMOTE_HANGUP and false
                    // becomes ERR_TALK_LOCAL_HANGUP.
                    if(bRemoteStop)
                    {
                        setStatus(CallTraceStatus.TALK_OVER,CallTraceError.ERR_TALK_REMOTE_HANGUP);
                    }
                    else
                    {
                        setStatus(CallTraceStatus.TALK_OVER,CallTraceError.ERR_TALK_LOCAL_HANGUP);
                    }
                }
                break;
            case TYPE_BREAK:
                if(traceStatus == CallTraceStatus.INVITE)
                {
                    setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_TALK_REMOTE_BREAK);
                }
                else
                {
                    setStatus(CallTraceStatus.TALK_OVER,CallTraceError.ERR_TALK_REMOTE_BREAK);
                }
                break;
            // A cancel or timeout ends the invite stage whatever the current stage is.
            case TYPE_CANCEL:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLEE_CANCEL);
                break;
            case TYPE_TIMEOUT:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLEE_TIMEOUT);
                break;
            case TYPE_STAT_ERROR:
                if(traceStatus == CallTraceStatus.INVITE)
                {
                    setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_STAT_ERROR);
                }
                else
                {
                    setStatus(CallTraceStatus.TALK_OVER,CallTraceError.ERR_INVITE_STAT_ERROR);
                }
                break;
        }
    }

    /**
     * Both the response type and the error code must map to known constants, or nothing changes.
     * An OK accept records INVITE_OVER and then TALK, both with ERR_OK, so no report is posted and
     * the talk timer starts. An OK deny, and each mapped error code, end the invite with the
     * matching error. Any other code changes nothing.
     */
    void parseResponse(LeProtoSignal.CallResponse leResponse)
    {
        LeProtoSignal.CallResponseType responseType = LeProtoSignal.CallResponseType.generate(leResponse.Response);
        LeProtoSignal.CallResponseError resErr = LeProtoSignal.CallResponseError.generate(leResponse.Error);
        if(responseType == null || resErr == null)
        {
            return;
        }
        switch (resErr)
        {
            case CALL_RSP_OK:
                if(responseType == LeProtoSignal.CallResponseType.CALLEE_ACCEPT)
                {
                    setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_OK);
                    setStatus(CallTraceStatus.TALK,CallTraceError.ERR_OK);

                    // Only the caller fills the models here: its own model from Build.MODEL, and
                    // the callee's model from the response tag. The callee fills both in onCall.
                    if(isCaller)
                    {
                        _callerModel = Build.MODEL;
                        _calleeModel = getRemoteDevModel(leResponse.Tag);
                    }
                }
                else if(responseType == LeProtoSignal.CallResponseType.CALLEE_DENY)
                {
                    setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_DENY);
                }
                break;
            case CALLEE_ILLEGAL:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_ILLEGAL);
                break;
            case CALLEE_RSP_NO_CALLABLE_DEVICE:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_NO_CALLABLE_DEVICE);
                break;
            case CALLEE_RSP_TIMEOUT:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLEE_TIMEOUT);
                break;
            case CALLEE_RSP_BUSY:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLEE_BUSY);
                break;
            case CALLEE_RSP_NO_BINDS_DEVICE:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLEE_NO_DEVICES);
                break;
            case CALLEE_VERSION_INCOMPATIBLE:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLEE_VERSION_INCOMPATIBLE);
                break;
            case VERSION_BAD_FORMAT:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLER_VERSION_BAD_FORMAT);
                break;
            case NOT_BIND_DEV_FOR_PHONE:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLER_NOT_BIND_DEV_FOR_PHONE);
                break;
            case IN_BLACKLIST:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLER_IN_BLACKLIST);
                break;
            case IN_GROUP_CALL:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CALLEE_IN_GROUP_CALL);
                break;
            default:
                break;
        }

    }

    /**
     * Reads the "devmodel" key from a JSON tag. For example, {"devmodel":"ABC"} gives "ABC". A
     * missing key gives "" through optString. A tag that cannot be parsed is logged and gives "",
     * and so does an empty or null tag.
     */
    String getRemoteDevModel(String tag)
    {
        String devModel = "";
        if(!TextUtils.isEmpty(tag))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(tag);
                devModel = jsonObject.optString("devmodel");
            } catch (JSONException e)
            {
                logUtils.e(e);
                e.printStackTrace();
            }
        }

        return devModel;
    }

    /**
     * Only CONNECT_TIMEOUT changes state, where it becomes ERR_INVITE_CANNT_REACHABLE. Other echo
     * statuses are just stored by onEcho, where they affect the callee device and the ringing
     * check.
     */
    void parsEcho(LeProtoSignal.Echo leEcho)
    {
        LeProtoSignal.EchoStatus status = LeProtoSignal.EchoStatus.generate(leEcho.Status);
        if(status == null)
        {
            return;
        }
        switch (status)
        {
            case CONNECT_TIMEOUT:
                setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_CANNT_REACHABLE);
                break;

        }
    }

    @Override
    public void onStop(LeProtoSignal.Stop leStop,boolean bRemoteStop,boolean isIllegal)
    {
        logUtils.d("CallTrace.onStop: "
                +" bRemoteStop="+bRemoteStop
                +" isIllegal="+isIllegal);

        // Stores the signal, its time and the illegal flag before parsing, so a report built
        // during this call already holds them.
        this.leStop = leStop;
        tsStop = System.currentTimeMillis();
        this.bRemoteStop = bRemoteStop;
        this.isIllegal = isIllegal;
        parseStop(leStop,bRemoteStop);

        // This reads the field, so an error left by an earlier handler counts as well. isFinished
        // then keeps that report from posting twice.
        if(traceError != CallTraceError.ERR_OK)
        {
            postReport();
        }
    }

    @Override
    public void onCallResponse(LeProtoSignal.CallResponse leResponse)
    {
        logUtils.d("CallTrace.onCallResponse: ");
        // An accept leaves ERR_OK and posts nothing. A deny or any mapped failure posts the report
        // at once.
        this.leResponse = leResponse;
        tsResponse = System.currentTimeMillis();
        parseResponse(leResponse);
        if(traceError != CallTraceError.ERR_OK)
        {
            postReport();
        }
    }

    @Override
    public void onEcho(LeProtoSignal.Echo leEcho)
    {
        logUtils.d("CallTrace.onEcho: ");
        // The echo is stored before parsing so that a later hangup during INVITE sees that ringing
        // happened.
        this.leEcho = leEcho;
        tsEcho = System.currentTimeMillis();

        parsEcho(leEcho);
        if(traceError != CallTraceError.ERR_OK)
        {
            postReport();
        }
    }

    @Override
    public void onCall(LeProtoSignal.Call leCall)
    {
        logUtils.d("CallTrace.onCall: ");
        this.leCall = leCall;
        tsCall = System.currentTimeMillis();
        // Stamps the start of the invite and resets the error to ERR_OK. Any error recorded before
        // the Call signal is therefore dropped.
        setStatus(CallTraceStatus.INVITE,CallTraceError.ERR_OK);
        if(!isCaller)
        {
            // A Call built by the plain-values onCall has an empty Tag, so the caller model stays
            // empty on that path.
            _callerModel = getRemoteDevModel(leCall.Tag);
            _calleeModel = Build.MODEL;
        }
    }

    /**
     * Wraps the plain values in a Call, with an empty SdpOffer, so both entry points share one
     * handler and one INVITE stamp.
     */
    public void onCall(String SessionId,
                        String Caller,
                        String CallerDevId,
                        String Callee,
                        String[] CalleeDevices)
    {
        LeProtoSignal.Call cl = new LeProtoSignal.Call();
        cl.SessionId = SessionId;
        cl.Callee = Callee;
        cl.CalleeDevices = CalleeDevices;
        cl.SdpOffer = "";
        cl.Tag = "";
        cl.Caller = Caller;
        cl.CallerDevId = CallerDevId;
        this.onCall(cl);
    }







    /**
     * Maps each task error to its caller or callee variant by isCaller, and always ends the invite
     * stage, even during TALK. A task error not listed leaves cte at ERR_OK and changes nothing.
     * The report check still reads the field, so an earlier unposted error would post here.
     */
    public void onCallTaskError(CallTask.CallTaskError err)
    {
        logUtils.d("CallTrace.onCallTaskError: "
                +" err="+err);
        CallTraceError cte = CallTraceError.ERR_OK;
        switch (err)
        {
            case ERR_LOGIN_TIMOUT:
                if(isCaller)
                {
                    cte = CallTraceError.ERR_INVITE_CALLER_LOGIN_TIMOUT;
                }
                else
                {
                    cte = CallTraceError.ERR_INVITE_CALLEE_LOGIN_TIMOUT;
                }
                break;
            case ERR_WEBRTC_TIMOUT:
            {
                if(isCaller)
                {
                    cte = CallTraceError.ERR_INVITE_CALLER_WEBRTC_TIMOUT;
                }
                else
                {
                    cte = CallTraceError.ERR_INVITE_CALLEE_WEBRTC_TIMOUT;
                }
                break;
            }
            case ERR_LOGIN_FAILED:
                if(isCaller)
                {
                    cte = CallTraceError.ERR_INVITE_CALLER_LOGIN_FAILED;
                }
                else
                {
                    cte = CallTraceError.ERR_INVITE_CALLEE_LOGIN_FAILED;
                }
                break;
            case ERR_WEBRTC_FAILED:
            {
                if(isCaller)
                {
                    cte = CallTraceError.ERR_INVITE_CALLER_WEBRTC_FAILED;
                }
                else
                {
                    cte = CallTraceError.ERR_INVITE_CALLEE_WEBRTC_FAILED;
                }
                break;
            }
            case ERR_WEBRTC_PENDING:
                if(isCaller)
                {
                    cte = CallTraceError.ERR_INVITE_CALLER_WEBRTC_PENDING;
                }
                else
                {
                    cte = CallTraceError.ERR_INVITE_CALLEE_WEBRTC_PENDING;
                }
                break;
            case ERR_GETICE_FAILED:
                if(isCaller)
                {
                    cte = CallTraceError.ERR_INVITE_CALLER_GETICE_FAILED;
                }
                else
                {
                    cte = CallTraceError.ERR_INVITE_CALLEE_GETICE_FAILED;
                }
                // An ICE failure also asks for a log upload, with the error name as the message,
                // before the stage changes and the report is posted.
                UploadLogEvent event = new UploadLogEvent();
                event.msg = cte.toString();
                BusProvider.getInstance().post(event);
                break;
        }
        if(cte != CallTraceError.ERR_OK)
        {
            setStatus(CallTraceStatus.INVITE_OVER,cte);
        }

        if(traceError != CallTraceError.ERR_OK)
        {
            postReport();
        }
    }

    public void onSignalError(int code, String reason)
    {
        logUtils.d("CallTrace.onSignalError: "
                +" code="+code
                +" reason="+reason
                +" traceStatus="+traceStatus);
        // Signal errors count only during INVITE or TALK. In any other stage the code and reason
        // are just logged and no state changes. Both branches set a non-OK error, so the check
        // below always posts.
        if(traceStatus == CallTraceStatus.INVITE)
        {
            setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_SIGNAL_ERROR);
        }
        else if(traceStatus == CallTraceStatus.TALK)
        {
            setStatus(CallTraceStatus.TALK_OVER,CallTraceError.ERR_TALK_SIGNAL_ERROR);
        }
        else
        {
            return;
        }
        if(traceError != CallTraceError.ERR_OK)
        {
            postReport();
        }
    }

    /**
     * Flattens a stats report into a name-to-value map. If a name repeats, the last value wins.
     */
    private Map<String,String> getReportMap(StatsReport report)
    {
        Map<String,String> reportMap = new HashMap<>();
        for (StatsReport.Value value : report.values)
        {
            reportMap.put(value.name, value.value);
        }

        return reportMap;
    }
    /**
     * Looks for an active candidate pair and copies its local and remote address and candidate
     * type. The first pair that yields four matches sets hasP2pStats, and later stats are then
     * skipped. A pair with fewer matches leaves its values in the fields, and the search goes on.
     */
    public void onWebrtcStats(StatsReport[] reports)
    {
        logUtils.d("CallTrace.onWebrtcStats: ");

        if(hasP2pStats)
        {
            return;
        }

        if(null == reports)
        {
            logUtils.d("CallTrace.onWebrtcStats: reports empty");
            return;
        }

        for ( StatsReport report : reports)
        {
            if(report.type.equals("googCandidatePair"))
            {
               Map<String,String> reportMap = getReportMap(report);
               // The value is a string, so only the exact text "true" passes. A missing key or any
               // other text skips the pair.
               String activeConnection =reportMap.get("googActiveConnection");
               if(activeConnection == null)
               {
                   continue;
               }
               if(!activeConnection.equals("true"))
               {
                   continue;
               }

                // i counts the matched values. Each branch stops the scan as soon as the fourth
                // match is counted.
                int i = 0;
                for ( StatsReport.Value value : report.values)
                {
                    if(value.name.equals("googLocalAddress"))
                    {
                        googLocalAddress = value.value;
                        googLocalAddress = replaceSepcChar(googLocalAddress);
                        i++;
                        if(i==4) break;
                    }
                    else if(value.name.equals("googLocalCandidateType"))
                    {
                        googLocalCandidateType = value.value;
                        i++;
                        if(i==4) break;
                    }
                    else if(value.name.equals("googRemoteAddress"))
                    {
                        googRemoteAddress = value.value;
                        googRemoteAddress = replaceSepcChar(googRemoteAddress);
                        i++;
                        if(i==4) break;
                    }
                    else if(value.name.equals("googRemoteCandidateType"))
                    {
                        googRemoteCandidateType = value.value;
                        i++;
                        if(i==4) break;
                    }
                }

               // Only a full set of four ends the search. Otherwise the next report may overwrite
               // the partial values.
               if(i == 4)
               {
                   hasP2pStats = true;
                   return;
               }
            }
        }

    }

    /**
     * Appends one sample to each window and drops the oldest once a window passes ten. For
     * example, the eleventh sample removes the first, so the averages cover the last ten.
     */
    public void onCallBitrate(NetWorkStatusEvent event)
    {
        _sendBitrate.add(event.sendBandwidth);
        if(_sendBitrate.size() > 10)
        {
            _sendBitrate.remove(0);
        }
        _recvBitrate.add(event.receiveBandwidth);
        if(_recvBitrate.size() >10)
        {
            _recvBitrate.remove(0);
        }
    }


    public void onInternalStatusTimeout()
    {
        logUtils.d("onInternalStatusTimeout "
                  +" traceStatus="+traceStatus);

        // This works like onSignalError: only INVITE or TALK end, with the matching
        // internal-timeout error, and other stages are ignored.
        if(traceStatus == CallTraceStatus.INVITE)
        {
            setStatus(CallTraceStatus.INVITE_OVER,CallTraceError.ERR_INVITE_INTERNAL_STATUS_TIMEOUT);
        }
        else if(traceStatus == CallTraceStatus.TALK)
        {
            setStatus(CallTraceStatus.TALK_OVER,CallTraceError.ERR_TALK_INTERNAL_STATUS_TIMEOUT);
        }
        else
        {
            return;
        }
        if(traceError != CallTraceError.ERR_OK)
        {
            postReport();
            // A log upload is requested even when postReport posted nothing because leCall was
            // null or the trace had already finished.
            UploadLogEvent event = new UploadLogEvent();
            event.msg = traceError.toString();
            BusProvider.getInstance().post(event);
        }
    }



    /**
     * Set by postReport and cleared only by startTrace.
     */
    private boolean isFinished = false;

    public void onIceConnected()
    {
        // Each call overwrites the time, so the report holds the latest ICE connect.
        _tsIceConnected = System.currentTimeMillis();
    }

    /**
     * Integer mean of the kept samples. For example, 100, 200 and 250 give 550/3 = 183. An empty
     * window gives 0 rather than dividing by zero.
     */
    public int getSendBitrate()
    {
        int sum = 0;
        for(int i=0;i<_sendBitrate.size();i++)
        {
            sum += _sendBitrate.get(i);
        }
        if(_sendBitrate.size() == 0)
        {
            return  0;
        }
        else
            return sum/_sendBitrate.size();
    }

    public int getRecvBitrate()
    {
        int sum =0;
        for(int i=0;i<_recvBitrate.size();i++)
        {
            sum += _recvBitrate.get(i);
        }
        if(_recvBitrate.size() == 0)
        {
            return  0;
        }
        else
            return sum/_recvBitrate.size();
    }

    public void onLocalCandidate(String sdp)
    {
        // Only server-reflexive candidates are used. Host and relay lines return here untouched.
        if(TextUtils.isEmpty(sdp) || !sdp.contains("typ srflx"))
        {
            return;
        }

        // The line is split on single spaces. The fifth field, index 4, is the address in the
        // usual "candidate:foundation component transport priority address port typ ..." layout.
        // For example, "candidate:1 1 udp 99 A 5000 typ srflx" gives "A".
        String [] parts = sdp.split(" ");
        if(parts.length < 5)
        {
            logUtils.e("parts length error parts.length :"+parts.length + " sdp:" +sdp);
            return;
        }

        // A local candidate belongs to this side, so the caller fills the caller address and the
        // callee fills the callee address.
        if(isCaller)
            _callerSrflx = parts[4];
        else
            _calleeSrflx = parts[4];


    }

    public void onRemoteCandidate(String sdp)
    {
        if(TextUtils.isEmpty(sdp) || !sdp.contains("typ srflx"))
        {
            return;
        }

        String [] parts = sdp.split(" ");
        if(parts.length < 5)
        {
            logUtils.e("parts length error parts.length :"+parts.length + " sdp:" +sdp);
            return;
        }
        // A remote candidate belongs to the other side, so the assignment is the mirror of
        // onLocalCandidate.
        if(!isCaller)
            _callerSrflx = parts[4];
        else
            _calleeSrflx = parts[4];
    }

    public void onIsOverWithVoice(boolean isVoice)
    {
        // Overwrites the value that startTrace seeded from isVoiceCall. The last call before
        // buildReport wins.
        _isOverWithVoice = isVoice;
    }
}
