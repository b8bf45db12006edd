/*
 * Collects diagnostics for one group video-chat session and logs them as one report. Signaling
 * callbacks record the inviter, the room entry and quit times, the member lists and the final
 * reason. Publish and subscribe events create a StreamCallTrace per stream id, which later ICE,
 * candidate and WebRTC stats callbacks fill in. Each terminal event sets mTraceError and calls
 * postReport, which builds a GroupCallTraceReport, logs it as text and JSON, and clears the stream
 * traces. The mIsFinished flag stops further logging until a new publish, subscribe or sync
 * response clears it; stream callbacks for unknown ids do nothing beyond an occasional log line.
 */
package com.quadatec.videochatsdk.groupchat.api;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.letv.lesignal.LeProtoSignal;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.VersionInfo;
import com.quadatec.videochatsdk.api.event.NetWorkStatusEvent;
import com.quadatec.videochatsdk.command.LeSignalManager;
import com.quadatec.videochatsdk.groupchat.apprtc.StreamDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.webrtc.StatsReport;

public class GroupCallTrace {
	private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "GroupCallTrace");
	private String mUId;
    /**
     * deviceId for user
     **/
    private String mDevId;

    /**
     * Copied into every StreamCallTrace created by onPublish and onSubscribe.
     */
    private String  mSessionId;
    /**
     * Zero until the room is entered; quit() and onLeStopEvent() record a quit time only when this
     * is non-zero, and onLeGroupCallResponse sets it only while it is still zero.
     */
    private long mEnterRoomTime;
    private long mQuitRoomTime;
    

    /**
     * Per-stream traces keyed by stream id; a second publish or subscribe with the same id
     * replaces the earlier entry, and postReport empties the map.
     */
    private HashMap<String, StreamCallTrace> mTraces = new HashMap<String, StreamCallTrace>();

    /**
     * Set by postReport so that repeated terminal events log only one report; onPublish,
     * onSubscribe and onSyncResponse clear it again.
     */
    private boolean mIsFinished;
    /**
     * Starts as OK in the constructor; each terminal handler overwrites it just before posting, so
     * the report carries the last reason set.
     */
    private GroupCallTraceError mTraceError;
    private List<String> mEnterRoomWithMembers;
    private List<String> mQuitRoomWithMembers;

    /**
     * First non-empty inviter seen by onSendGroupCall or onLeGroupCall; later values are ignored.
     */
    private String mInviterUid;
    private String mInviterDevId;

    /**
     * True from a sync response until the next postReport resets it.
     */
    private boolean mIsSyn = false;
    /**
     * Expected stats interval in milliseconds; onStatsReport divides byte deltas by this in whole
     * seconds (5) to get bytes per second.
     */
    public static final int STAT_CALLBACK_PERIOD = 5*1000;
    /**
     * Last cumulative audio byte counters per stream id, used to turn the running totals in stats
     * into per-interval deltas; postReport does not clear these maps.
     */
    public HashMap<String, Integer> lastAudioByteSends = new HashMap<String, Integer>();
    public  HashMap<String, Integer> lastAudioByteReceiveds = new HashMap<String, Integer>();
    //stream call stat for subscribe or publish
    public class StreamCallTrace {
        public String sessionId;
        public String streamId;
        public boolean mIsPublish;
        public String publisher;
        public long unSubTime;
        public long unPubTime;
        public LeProtoSignal.PublishResponseType mPublishResponseType;
        public LeProtoSignal.SubscribeResponseType mSubscribeResponseType;

        /**
         * Empty until a stats report supplies them; the two addresses pass through
         * replaceSepcChar, the candidate type does not.
         */
        public String googLocalAddress = "";
        public String googRemoteAddress = "";
        public String googRemoteCandidateType = "";
        /**
         * Address token from server-reflexive candidates, set by onLocalCandidate and
         * onRemoteCandidate respectively.
         */
        public String publisherSrflx;
        public String subscriberSrflx;

        public long starIceConnect;

        public long _tsIceConnected;

        /**
         * Windows of at most 10 audio bandwidth samples in bytes per second, filled by
         * onCallBitrate.
         */
        public List<Integer> _sendBitrate = new ArrayList<Integer>();
        public List<Integer> _recvBitrate = new ArrayList<Integer>();
        public boolean mHasAudio;
        public boolean mHasVideo;

        public String toString() {
            String sb =
                    "StreamCallTrace sessionId:[" + sessionId + "]"
                            + " streamId:[" + streamId + "]"
                            + " mIsPublish:[" + mIsPublish + "]"
                            + " publisher:[" + publisher + "]"
                            + " unSubTime:[" + unSubTime + "]"
                            + " unPubTime:[" + unPubTime + "]"
                            + " mPublishResponseType:[" + mPublishResponseType + "]"
                            + " mSubscribeResponseType:[" + mSubscribeResponseType + "]"
                            + " googLocalAddress:[" + googLocalAddress + "]"
                            + " googRemoteAddress:[" + googRemoteAddress + "]"
                            + " googRemoteCandidateType:[" + googRemoteCandidateType + "]"
                            + " publisherSrflx:[" + publisherSrflx + "]"
                            + " subscriberSrflx:[" + subscriberSrflx + "]"
                            + " starIceConnect:[" + starIceConnect + "]"
                            + " _tsIceConnected:[" + _tsIceConnected + "]"
                            + " _sendBitrate:[" + _sendBitrate + "]"
                            + " _recvBitrate:[" + _recvBitrate + "]"
                            + " mHasAudio:[" + mHasAudio + "]"
                            + " mHasVideo:[" + mHasVideo + "]";
            return sb;
        }
    }

    public enum GroupCallTraceStatus {

        IDLE, // free stat
        INVITE,
        INVITE_OVER,
        TALK,
        TALK_OVER,

    }
    /**
     * Final outcome stored in mTraceError; OK means no terminal reason has been recorded.
     */
    public enum GroupCallTraceError {
        OK,
        ERR_SYNC_RESPONSE, // error code when sync response
        PUBLISH_SESSION_ILLEGAL,
        PUBLISH_TOKEN_ILLEGAL,
        SUBSCRIBE_SESSION_ILLEGAL,
        SUBSCRIBE_TOKEN_ILLEGAL,
        TIME_OUT,
        CANCEL,
        BREAK,
        NO_MEMBER,
        STAT_ERROR,
        ERR_INVITE_SIGNAL_ERROR,// error code when invite operate
        ERR_TALK_SIGNAL_ERROR,
        INTERNAL_STATUS_TIMEOUT,
        SYN_SESSION_NOT_EXIST,
        SYN_USER_OFFLINE,
        SYN_INNER_ERROR,
        QUIT_HANGUP,
        QUIT_REFUSE,
        QUIT_CAMERA_OUT,
        QUIT_SOCKET_CLOSE,
        QUIT_INVITE_FAILED,
        CREATE_SESSION_FAILED,
        VERSION_ILLEGAL,
        REMOTE_DENY,
        REMOTE_ECHO_TIMEOUT,
        REMOTE_ACCEPT_TIMEOUT,
        REMOTE_HANG_UP,
        REMOTE_OFFLINE,
        INVITE_HANG_UP,
        LOGIN_FAILED,
        CONNECTED_FAILED,
    }

    /**
     * Flat snapshot of the session for logging, filled by buildReport.
     */
    public static class GroupCallTraceReport {
        public String sessionId;
        public String userId;
        public String devId;
        public String sdkVersion;
        public String signalServer;
        public String inviterUid;
        public String inviterDevId;
        public String model;

        public long enterRoomTime;
        public long quitRoomTime;

        public List<String> enterRoomWithMembers;
        public List<String> quitRoomWithMembers;
        public HashMap<String, StreamCallTrace> callTraceList;
        public GroupCallTraceError traceError;
        public boolean isSyn;

        /**
         * Only the session and user ids get empty defaults; the other strings stay null until
         * buildReport sets them.
         */
        public GroupCallTraceReport() {
            this.sessionId = "";
            this.userId = "";
        }

        /**
         * Expects callTraceList to be set, as buildReport does; each stream trace is appended
         * after the session fields, separated by three spaces.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            for (String key : callTraceList.keySet()) {
                StreamCallTrace values = callTraceList.get(key);
                sb.append(values.toString() + "   ");
            }

            String sc =
                    "GroupCallTraceReport sessionId:[" + sessionId + "]"
                            + " userId:[" + userId + "]"
                            + " devId:[" + devId + "]"
                            + " model:[" + model + "]"
                            + " inviterUid:[" + inviterUid + "]"
                            + " inviterDevId:[" + inviterDevId + "]"
                            + " sdkVersion:[" + sdkVersion + "]"
                            + " enterRoomTime:[" + enterRoomTime + "]"
                            + " quitRoomTime:[" + quitRoomTime + "]"
                            + " mEnterRoomWithMembers:[" + enterRoomWithMembers + "]"
                            + " mQuitRoomWithMembers:[" + quitRoomWithMembers + "]"
                            + " signalServer:[" + signalServer + "]"
                            + " isSyn:[" + isSyn + "]"
                            + " traceError:[" + traceError + "]"
                            + "  " + sb.toString();
            return sc;
        }
        /**
         * Gson writes every public field, including the nested stream traces; with default
         * settings null fields are left out.
         */
        public String toJson() {
            Gson gson = new GsonBuilder().create();
            String jsonStr = gson.toJson(this);
            return jsonStr;
        }
    }

    /**
     * Copies the current state into a new report. The member lists and callTraceList are the same
     * objects this trace holds, so later changes, such as postReport clearing mTraces, also show
     * in the report.
     */
    public GroupCallTraceReport buildReport() {
        GroupCallTraceReport rpt = new GroupCallTraceReport();
        rpt.sessionId = mSessionId;
        rpt.userId = mUId;

        rpt.enterRoomWithMembers = mEnterRoomWithMembers;
        rpt.quitRoomWithMembers = mQuitRoomWithMembers;

        rpt.callTraceList = mTraces;
        rpt.enterRoomTime = mEnterRoomTime;
        rpt.quitRoomTime = mQuitRoomTime;
        rpt.traceError = mTraceError;
        // The server string has ':', ',' and ';' replaced so it reads as one token in the report.
        rpt.signalServer = replaceSepcChar(LeSignalManager.getInstance().getServer());
        rpt.sdkVersion = VersionInfo.VERSION_NAME;
        rpt.inviterUid = mInviterUid;
        rpt.inviterDevId = mInviterDevId;

        rpt.devId = mDevId;
        rpt.model = android.os.Build.MODEL;

        rpt.isSyn = mIsSyn;

        for (String key: mTraces.keySet()) {
            getSendBitrate(key);
            getRecvBitrate(key);
        }
        return rpt;
    }

    /**
     * Returns at once if a report was already posted; otherwise logs the text and JSON forms while
     * the stream traces are still present, then marks the trace finished, clears the sync flag and
     * drops all stream traces.
     */
    public void postReport() {
        if (mIsFinished) {
            return;
        }
        GroupCallTraceReport rpt = buildReport();
        logUtils.i("GroupCallTrace.postReport: " + rpt.toString());
        logUtils.d("GroupCallTrace.postReport.toJson: " + rpt.toJson());
        mIsFinished = true;
        mIsSyn = false;
        // Has to come after the logging because the report shares this map.
        mTraces.clear();
    }

    /**
     * Only the error is initialised; times, inviter fields and member lists start as zero or null.
     */
    public GroupCallTrace(String _uid, String _dev, String sessionId) {
        logUtils.d("new GroupCallTrace uid: " + _uid + " devId: " + _dev
                + " sessionId " + sessionId);
        mUId = _uid;
        mDevId = _dev;
        mSessionId = sessionId;
        mTraceError = GroupCallTraceError.OK;
    }

    /**
     * The first non-empty inviter uid is kept, and the callee list is stored only together with
     * it, so a later call with another uid changes neither. The device id follows the same
     * first-wins rule on its own.
     */
    public void onSendGroupCall(String inviterUId, String inviterDevId, List<String> callees) {
        if (!TextUtils.isEmpty(inviterUId)) {
        	if(TextUtils.isEmpty(mInviterUid))
        	{
        		mInviterUid = inviterUId;
        		mEnterRoomWithMembers = callees;
        	}
        }

        if (!TextUtils.isEmpty(inviterDevId)) {
        	if(TextUtils.isEmpty(mInviterDevId) ){
        		mInviterDevId = inviterDevId;	
        	}
        }
    }

    /**
     * Same first-wins rule as onSendGroupCall, without a member list.
     */
    public void onLeGroupCall(String inviterUId, String inivterDevId) {
    	if (!TextUtils.isEmpty(inviterUId)) {
        	if(TextUtils.isEmpty(mInviterUid))
        	{
        		mInviterUid = inviterUId;
        	}
        }

        if (!TextUtils.isEmpty(inivterDevId)) {
        	if(TextUtils.isEmpty(mInviterDevId) ){
        		mInviterDevId = inivterDevId;	
        	}
        }
    }

    /**
     * Success stamps the entry time only the first time; the two failure replies set the matching
     * error and post the report at once; any other value is ignored.
     */
    public void onLeGroupCallResponse(LeProtoSignal.GroupCallError response) {
        switch (response) {
            case CREATE_SESSION_SUCCESS:
                if (0 == mEnterRoomTime)
                    mEnterRoomTime = System.currentTimeMillis();
                break;
            case CREATE_SESSION_FAILED:
                mTraceError = GroupCallTraceError.CREATE_SESSION_FAILED;
                postReport();
                break;
            case VERSION_ILLEGAL:
                mTraceError = GroupCallTraceError.VERSION_ILLEGAL;
                postReport();
                break;
            default:
                break;
        }

    }

    /**
     * @param enable : true means accept
     */
    public void onSendAnswer(boolean enable, List<String> users) {
        // Accepting stamps the entry time unconditionally, overwriting any time from
        // onLeGroupCallResponse, and a null user list keeps the earlier members. Refusing ends the
        // trace with QUIT_REFUSE.
        if (enable) {
            mEnterRoomTime = System.currentTimeMillis();
            if (null != users)
            	mEnterRoomWithMembers = users;
        } else {
            mTraceError = GroupCallTraceError.QUIT_REFUSE;
            postReport();
        }
    }

    /**
     * Starts a publish-side trace with the ICE start time; a null description is logged and
     * ignored.
     */
    public void onPublish(StreamDescription info) {
        if (info == null) {
            logUtils.e("onPublish info is null");
            return;
        }
        StreamCallTrace streamCallTrace = new StreamCallTrace();
        streamCallTrace.sessionId = mSessionId;
        streamCallTrace.mIsPublish = true;
        streamCallTrace.publisher = info.getPublisher();
        streamCallTrace.streamId = info.getId();
        streamCallTrace.mHasAudio = info.getAudio();
        streamCallTrace.mHasVideo = info.getVideo();
        streamCallTrace.starIceConnect = System.currentTimeMillis();
        // Clears the finished flag so a report can be posted again once this stream exists.
        mIsFinished = false;
        mTraces.put(info.getId(), streamCallTrace);
    }

    /**
     * Same as onPublish, but marks the trace as a subscription.
     */
    public void onSubscribe(StreamDescription info) {
        if (info == null) {
            logUtils.e("StreamDescription info is null");
            return;
        }
        StreamCallTrace streamCallTrace = new StreamCallTrace();
        streamCallTrace.sessionId = mSessionId;
        streamCallTrace.mIsPublish = false;
        streamCallTrace.publisher = info.getPublisher();
        streamCallTrace.streamId = info.getId();
        streamCallTrace.mHasAudio = info.getAudio();
        streamCallTrace.mHasVideo = info.getVideo();
        streamCallTrace.starIceConnect = System.currentTimeMillis();
        mIsFinished = false;
        mTraces.put(info.getId(), streamCallTrace);
    }

    /**
     * Only stamps the time; the trace stays in the map until postReport.
     */
    public void onUnSubscribe(String streamId) {
        if(mTraces != null){
            if(mTraces.get(streamId)!=null)
                mTraces.get(streamId).unSubTime = System.currentTimeMillis();
        }
    }


    public void onUnPublish(String streamId) {
        if(mTraces != null){
            if(mTraces.get(streamId)!=null)
                mTraces.get(streamId).unPubTime = System.currentTimeMillis();
        }
    }

    /**
     * Local quit reasons accepted by quit(), which maps each to a GroupCallTraceError;
     * QUIT_CAMERAOUT, QUIT_LOGIN_FAILED and QUIT_CONNECTED_FAILED map to constants with different
     * names.
     */
    public enum GroupCallTraceQuit{
        QUIT_HANGUP, //主动挂断
        QUIT_CAMERAOUT,//画面退出对讲
        QUIT_SOCKET_CLOSE,//socket关闭
        QUIT_INVITE_FAILED, //邀请失败
        QUIT_LOGIN_FAILED,  //登录失败
        QUIT_CONNECTED_FAILED, //连接失败
    }

    /**
     * Records the quit time only if the room was entered, keeps the earlier quit members when
     * users is null, maps the reason, and then calls postReport, which does nothing if a report
     * was already posted.
     */
    public void quit(GroupCallTraceQuit quit, List<String> users) {
        logUtils.d("quit "+quit);
        if (mEnterRoomTime != 0) {
            mQuitRoomTime = System.currentTimeMillis();
        }
        if (null != users)
        	mQuitRoomWithMembers = users;
        switch (quit){
            case QUIT_HANGUP:
                mTraceError = GroupCallTraceError.QUIT_HANGUP;
                break;
            case QUIT_CAMERAOUT:
                mTraceError = GroupCallTraceError.QUIT_CAMERA_OUT;
                break;
            case QUIT_CONNECTED_FAILED:
                mTraceError = GroupCallTraceError.CONNECTED_FAILED;
                break;
            case QUIT_SOCKET_CLOSE:
                mTraceError = GroupCallTraceError.QUIT_SOCKET_CLOSE;
                break;
            case QUIT_LOGIN_FAILED:
                mTraceError = GroupCallTraceError.LOGIN_FAILED;
                break;
            case QUIT_INVITE_FAILED:
                mTraceError = GroupCallTraceError.QUIT_INVITE_FAILED;
                break;
            default:
                break;
        }
        postReport();
    }

    public void onLocalDescription() {
    }

    /**
     * Clears the finished flag and marks the trace as synced before it checks the result. Only the
     * three error types post a report; other types leave the trace open for a later report.
     */
    public void onSyncResponse(LeProtoSignal.SyncResponseType seType) {
        logUtils.d("onSyncResponse");
        mIsFinished = false;
        mIsSyn = true;
        //报告类型为错误
        switch (seType) {
            case SYN_SESSION_NOT_EXIST:
                mTraceError = GroupCallTraceError.SYN_SESSION_NOT_EXIST;
                postReport();
                break;
            case SYN_USER_OFFLINE:
                mTraceError = GroupCallTraceError.SYN_USER_OFFLINE;
                postReport();
                break;
            case SYN_INNER_ERROR:
                mTraceError = GroupCallTraceError.SYN_INNER_ERROR;
                postReport();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the response on that stream's trace; the two illegal-request replies end the whole
     * trace. Unknown stream ids are ignored entirely.
     */
    public void onLePublishResponse(String streamId, LeProtoSignal.PublishResponseType pbType) {
        logUtils.d("onLePublishResponse");
        if(mTraces != null && mTraces.get(streamId)!=null){
            mTraces.get(streamId).mPublishResponseType = pbType;
            switch (pbType) {
                case PUBLISH_SESSIONID_ILLEGAL:
                    mTraceError = GroupCallTraceError.PUBLISH_SESSION_ILLEGAL;
                    postReport();
                    break;
                case PUBLISH_TOKEN_ILLEGAL:
                    mTraceError = GroupCallTraceError.PUBLISH_TOKEN_ILLEGAL;
                    postReport();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same as onLePublishResponse for subscriptions; the token error maps to
     * SUBSCRIBE_TOKEN_ILLEGAL.
     */
    public void onLeSubscribeResponse(String id, LeProtoSignal.SubscribeResponseType sbType) {
        logUtils.d("onLeSubscribeResponse");
        if(mTraces != null && mTraces.get(id)!=null){
            mTraces.get(id).mSubscribeResponseType = sbType;
            switch (sbType) {
                case SUBSCRIBE_SESSIONID_ILLEGAL:
                    mTraceError = GroupCallTraceError.SUBSCRIBE_SESSION_ILLEGAL;
                    postReport();
                    break;
                case TOKEN_ILLEGAL:
                    mTraceError = GroupCallTraceError.SUBSCRIBE_TOKEN_ILLEGAL;
                    postReport();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Like quit() but for stop events from signaling; each stop type maps to the error of the same
     * name, and the report is always posted.
     */
    public void onLeStopEvent(LeProtoSignal.StopEventType stopType, List<String> users) {
        logUtils.d("onLeStopEvent");
        if (mEnterRoomTime != 0) {
            mQuitRoomTime = System.currentTimeMillis();
        }
        if (null != users)
        	mQuitRoomWithMembers = users;

        switch (stopType) {
            case TIME_OUT:
                mTraceError = GroupCallTraceError.TIME_OUT;
                break;
            case CANCEL:
                mTraceError = GroupCallTraceError.CANCEL;
                break;
            case BREAK:
                mTraceError = GroupCallTraceError.BREAK;
                break;
            case NO_MEMBER:
                mTraceError = GroupCallTraceError.NO_MEMBER;
                break;
            case STAT_ERROR:
                mTraceError = GroupCallTraceError.STAT_ERROR;
                break;
            case REMOTE_DENY:
                mTraceError = GroupCallTraceError.REMOTE_DENY;
                break;
            case REMOTE_ECHO_TIMEOUT:
                mTraceError = GroupCallTraceError.REMOTE_ECHO_TIMEOUT;
                break;
            case REMOTE_ACCEPT_TIMEOUT:
                mTraceError = GroupCallTraceError.REMOTE_ACCEPT_TIMEOUT;
                break;
            case REMOTE_HANG_UP:
                mTraceError = GroupCallTraceError.REMOTE_HANG_UP;
                break;
            case REMOTE_OFFLINE:
                mTraceError = GroupCallTraceError.REMOTE_OFFLINE;
                break;
            case INVITE_HANG_UP:
                mTraceError = GroupCallTraceError.INVITE_HANG_UP;
                break;
            default:
                break;
        }
        postReport();
    }

    /**
     * Scans every value of every report, so if several reports carry the same name the last one
     * wins, then samples audio bandwidth through onStatsReport. Unknown ids are only logged.
     */
    public void onWebrtcStats(String id, StatsReport[] reports) {
        logUtils.d("GroupCallTraceReport.onWebrtcStats: ");

        if(mTraces != null && mTraces.get(id) != null)
        {
            for (StatsReport report : reports) {
                for (StatsReport.Value v : report.values) {
                    if (v.name.equals("googLocalAddress")) {
                        mTraces.get(id).googLocalAddress = replaceSepcChar(v.value);
                    } else if (v.name.equals("googRemoteAddress")) {
                        mTraces.get(id).googRemoteAddress = replaceSepcChar(v.value);
                    } else if (v.name.equals("googRemoteCandidateType")) {
                        // Candidate type is stored as given, without the character replacement.
                        mTraces.get(id).googRemoteCandidateType = v.value;
                    }
                }
            }
            onStatsReport(id,reports);
        }else{
            logUtils.e("onWebrtcStats params is null");
        }
    }
    /**
     * Only the report with id Conn-audio-1-0 is used; for each such report both cumulative
     * counters become bytes per second and one sample pair is added to the stream's windows.
     */
    private void onStatsReport(String streamid ,StatsReport[] reports) {
        NetWorkStatusEvent event = new NetWorkStatusEvent(NetWorkStatusEvent.Type.BAND);
        for (StatsReport r : reports) {
            if (r.id.equals("Conn-audio-1-0")) {
                // audio bandwidth in bytes per second since the last stats callback
                for (StatsReport.Value v : r.values) {
                    if(!TextUtils.isEmpty(v.name)){
                        if(v.name.equals("bytesSent")) {
                            // For example, a previous value of 50000 and a new value of 90000 give
                            // (90000 - 50000) / 5 = 8000 bytes per second; for the first sample
                            // the previous value is taken as 0, so the whole total is divided by
                            // 5.
                            int value = Integer.parseInt(v.value);
                            if(lastAudioByteSends.get(streamid) == null)
                                lastAudioByteSends.put(streamid ,0);
                            event.sendBandwidth = (value - lastAudioByteSends.get(streamid))
                                    / (STAT_CALLBACK_PERIOD / 1000);
                            lastAudioByteSends.put(streamid, value);
                        } else if(v.name.equals("bytesReceived")){
                            if(lastAudioByteReceiveds.get(streamid) == null)
                                lastAudioByteReceiveds.put(streamid, 0);
                            int value = Integer.parseInt(v.value);
                            event.receiveBandwidth = (value - lastAudioByteReceiveds.get(streamid))
                                    / (STAT_CALLBACK_PERIOD / 1000);
                            lastAudioByteReceiveds.put(streamid, value);
                        }
                    }
                }
                // One sample pair per audio connection report, so other reports add none.
                onCallBitrate(streamid ,event);
            }
        }

    }
    /**
     * Appends one send sample and one receive sample, then drops the oldest when a list grows past
     * 10, so each list holds the latest 10 samples.
     */
    private void onCallBitrate(String id, NetWorkStatusEvent event) {
        if(mTraces != null){
            if(mTraces.get(id)!=null){
                mTraces.get(id)._sendBitrate.add(event.sendBandwidth);
                if(mTraces.get(id)._sendBitrate.size() > 10){
                    mTraces.get(id)._sendBitrate.remove(0);
                }
                mTraces.get(id)._recvBitrate.add(event.receiveBandwidth);
                if(mTraces.get(id)._recvBitrate.size() > 10){
                    mTraces.get(id)._recvBitrate.remove(0);
                }
            }
            else
                return;
        }
    }
    /**
     * Posts with INTERNAL_STATUS_TIMEOUT; no quit time or members are recorded here.
     */
    public void onInternalStatusTimeout() {
        logUtils.d("onInternalStatusTimeout");
        mTraceError = GroupCallTraceError.INTERNAL_STATUS_TIMEOUT;
        postReport();
    }

    /**
     * Second timestamp of the pair started in onPublish or onSubscribe; unknown ids are ignored.
     */
    public void onIceConnected(String streamid ) {
        if(mTraces != null) {
            if (mTraces.get(streamid) != null) {
                mTraces.get(streamid)._tsIceConnected = System.currentTimeMillis();

            }
        }
    }

    /**
     * Integer mean of the send window, for example [8000, 9000, 8500] gives 25500 / 3 = 8500; an
     * empty window or unknown id gives 0.
     */
    public int getSendBitrate(String streamid) {

        if(mTraces != null && mTraces.get(streamid)!=null){
            int sums = 0;
            for (int i = 0; i < mTraces.get(streamid)._sendBitrate.size(); i++) {
                sums += mTraces.get(streamid)._sendBitrate.get(i);
            }
            if(mTraces.get(streamid)._sendBitrate.size() == 0)
                return 0;
            return sums / mTraces.get(streamid)._sendBitrate.size();
        }
        else {
            logUtils.e("getSendBitrate params is null");
            return 0;
        }

    }
    /**
     * Same integer mean for the receive window.
     */
    public int getRecvBitrate(String streamid) {

        if(mTraces != null && mTraces.get(streamid)!=null){
            int sum = 0;
            for (int j = 0; j < mTraces.get(streamid)._recvBitrate.size(); j++) {
                sum += mTraces.get(streamid)._recvBitrate.get(j);
            }
            if(mTraces.get(streamid)._recvBitrate.size() == 0)
                return 0;
            return sum / mTraces.get(streamid)._recvBitrate.size();
        }
        else {
            logUtils.e("getRecvBitrate params is null");
            return 0;
        }


    }

    /**
     * Ignores anything that is not a server-reflexive candidate. The line is split on spaces and
     * token 4 is kept; in the usual candidate layout (foundation, component, transport, priority,
     * address, port, typ ...) that is the address. Lines with fewer than five tokens are logged
     * and skipped.
     */
    public void onLocalCandidate(String id, String sdp) {
        if (TextUtils.isEmpty(sdp) || !sdp.contains("typ srflx")) {
            return;
        }
        if(mTraces != null){
            if(mTraces.get(id)!=null){
                String[] parts = sdp.split(" ");
                if (parts.length < 5) {
                    logUtils.e("parts length error parts.length :"+parts.length+" sdp:"+sdp);
                } else {
                    mTraces.get(id).publisherSrflx = parts[4];
                }
            }
            else
                return;
        }
    }

    /**
     * Same parsing as onLocalCandidate, with the result stored in subscriberSrflx.
     */
    public void onRemoteCandidate(String id, String sdp) {
        if (TextUtils.isEmpty(sdp) || !sdp.contains("typ srflx")) {
            return;
        }
        if(mTraces != null){
            if(mTraces.get(id)!=null){
                String[] parts = sdp.split(" ");
                if (parts.length < 5) {
                    logUtils.e("parts length error parts.length :"+parts.length+" sdp:"+sdp);
                } else {
                    mTraces.get(id).subscriberSrflx = parts[4];
                }
            }
            else
                return;
        }

    }


    /**
     * Replaces ':' with '@', ',' with '#' and ';' with '$', so "host:5000" becomes "host@5000";
     * null or empty input is returned unchanged.
     */
    private String replaceSepcChar(String in) {
        if (TextUtils.isEmpty(in)) {
            return in;
        }
        String out = in;
        out = out.replace(":", "@");
        out = out.replace(",", "#");
        out = out.replace(";", "$");
        return out;
    }
}
