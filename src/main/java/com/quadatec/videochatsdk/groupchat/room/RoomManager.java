/*
 * Runs one group-call room: it tracks the members, the room status and the current user's
 * published and subscribed media streams. Outgoing calls (groupCall, or onLogin after an async
 * login) and incoming accepts move the status toward CONNECTING or CONNECTED, send signaling
 * through LeSignalManager and publish the local stream through the shared
 * PeerconnectionClientFactory. Remote PUBLISH events reach onStreamChange, which subscribes at
 * once while CONNECTED and otherwise stores the stream for accept to subscribe later. Each status
 * change goes through roomStatusChange, which arms or cancels a main-looper countdown; when it
 * fires, the room is torn down and STATE_TIME_OUT is reported. Factory callbacks are passed on to
 * the app's GroupCallListener.
 */
package com.quadatec.videochatsdk.groupchat.room;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.letv.lesignal.LeProtoSignal;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.ErrorDefine;
import com.quadatec.videochatsdk.api.VersionInfo;
import com.quadatec.videochatsdk.groupchat.api.GroupCallListener;
import com.quadatec.videochatsdk.groupchat.api.GroupCallTrace;
import com.quadatec.videochatsdk.groupchat.apprtc.ClientParam;
import com.quadatec.videochatsdk.groupchat.apprtc.PeerconnectionClientFactory;
import com.quadatec.videochatsdk.groupchat.apprtc.StreamDescription;
import com.quadatec.videochatsdk.groupchat.callback.PeerconnectionClientFactoryEvent;
import com.quadatec.videochatsdk.groupchat.inner.AppCallBack;
import com.quadatec.videochatsdk.groupchat.inner.GroupCallStack;
import com.quadatec.videochatsdk.groupchat.inner.InnerGroupCallManager;
import com.quadatec.videochatsdk.groupchat.inner.LeSignalManager;
import com.quadatec.videochatsdk.groupchat.inner.Member;
import com.quadatec.videochatsdk.manager.LeCallUrlManager;
import com.quadatec.videochatsdk.manager.LeInitManager;
import com.quadatec.videochatsdk.util.AppRTCUtils;
import com.quadatec.videochatsdk.util.SPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves both as the app-facing Room and as the event receiver the constructor hands to the peer
 * factory, so stream and device callbacks from the factory come back into this object.
 */
public class RoomManager implements Room, PeerconnectionClientFactoryEvent {

    /**
     * Room members in order. Once onMemberChange adds anyone, the current user sits at the head.
     * Only the current user's Member holds the stream lists this class reads: its publish list
     * holds the local stream, and its subscribe list holds remote streams.
     */
    private LinkedList<Member> mMembers;
    private String mRoomId;
    private String mRoomName;

    private RoomStatus mRoomStatus;
    private InnerGroupCallManager mIgcm;
    private LeSignalManager mLeSignalManager;

    private String mToken;
    private AppCallBack mAppCallBack;
    private GroupCallStack mGroupCallStack;
    private PeerconnectionClientFactory mPeerFactory;

    /**
     * Counts every publish attempt, including the first one from publish(). Trace: publish makes
     * it 1, and two rePublish calls make it 2 and then 3. The next rePublish returns
     * PUBLISH_COUNT_LIMIT. clear() resets it to 0.
     */
    private int tryPublishCount = 0;
    private final int tryPublishMaxCount = 3;

    private final int trySubscribeMaxCount = 3;
    /**
     * Subscribe attempts per stream id. subscribe() sets the count to 1 and reSubscribe adds 1. A
     * stream whose count reaches trySubscribeMaxCount (3) gets SUBSCRIBE_ERROR on its next
     * reSubscribe. clear() empties the map.
     */
    private HashMap<String, Integer> trySubscribeMap = new HashMap<String, Integer>();

    // 正在呼出的超时时间
    private final long CONNECTING_DEAD_TIME = 30 * 1000;
    // 等待同步的超时时间
    private final long WAITING_ECHO_CONFIRM_TIME_DEAD_TIME = 10 * 1000;
    // 等待对方接听的超时时间
    private final long WAITING_RESPONSE_DEAD_TIME = 45 * 1000;

    // 音视频数据的传递和结束的统计数据对象
    private GroupCallTrace mGroupCallTrace;

    // 标志员挂断的超时回调，若有变化，则不处理超时回调
    private AtomicBoolean isDyingCall = new AtomicBoolean(false);

    /**
     * True when groupCall runs while the room already has members. It is passed to sendGroupCall
     * so the server can tell an added invite from a first call.
     */
    private boolean mIsSecondCall;

    /**
     * Bound to the main looper, so dead_runnable always runs on the main thread, whichever thread
     * armed it.
     */
    private Handler deadHandler;
    /**
     * Fires when a status countdown expires. isDyingCall is held true for the whole teardown, so
     * setDeadCountDown ignores any request made meanwhile and no new countdown can start during
     * it. STATE_TIME_OUT is still reported when the room was already DISCONNECTED, because
     * signalTimeoutDisconnected only returns early in that case.
     */
    private Runnable dead_runnable = new Runnable() {

        @Override
        public void run() {
            sLogUtils.d("dead_runnable stop: currentStatus=" + mRoomStatus);
            isDyingCall.compareAndSet(false, true);

            // A quit signal goes to the server only from the calling, waiting or connected states.
            // From IDLE the room is torn down locally without telling the server.
            if (mRoomStatus == RoomStatus.CONNECTING ||
                    mRoomStatus == RoomStatus.WAITING_ECHO_CONFIRM ||
                    mRoomStatus == RoomStatus.WAITING_RESPONSE) {
                signalTimeoutDisconnected(true);
            } else if (mRoomStatus == RoomStatus.CONNECTED) {
                signalTimeoutDisconnected(true);
            } else {
                signalTimeoutDisconnected(false);
            }

            isDyingCall.compareAndSet(true, false);

            GroupCallListener groupCallListener = mAppCallBack
                    .getGroupCallListener();
            if (null != groupCallListener) {
                groupCallListener.onRoomError(mRoomId, RoomError.STATE_TIME_OUT,
                        "dropped the room");
            }
        }
    };

    /**
     * One logger shared by every room instance.
     */
    private static LogUtils sLogUtils = LogUtils.getInstance(
            "videochatsdk", "RoomDescription");

    private boolean mHasVideo;
    private boolean mHasAudio;
    /**
     * Set by groupCall only when it had to start an async login. onLogin uses it to send the
     * queued invites, and clears it first so that a repeated success callback sends nothing.
     */
    private boolean mIsLogin = false;
    /**
     * Invitees held until the async login from groupCall succeeds. onLogin sends them in one
     * sendGroupCall and then empties the list.
     */
    private List<String> mWaitingInviteMembers;

    /**
     * Wires the room to the shared managers and inits the peer factory with this as its event
     * receiver. The trace is built with the user and device known at construction. Audio and video
     * start enabled, so the first publish carries both unless a mute call comes first.
     */
    public RoomManager(String roomName, String roomID) {
        mWaitingInviteMembers = new LinkedList<String>();
        mIsSecondCall = false;
        mRoomName = roomName;
        mRoomId = roomID;

        mRoomStatus = RoomStatus.IDLE;
        mIgcm = InnerGroupCallManager.getInstance();
        mLeSignalManager = LeSignalManager.getInstance();
        mAppCallBack = AppCallBack.getInstance();
        mGroupCallStack = mIgcm.groupCallStack;
        mPeerFactory = mIgcm.peerFactory;

        deadHandler = new Handler(Looper.getMainLooper());
        mPeerFactory.init(mIgcm.getContext(), new ClientParam(), this);
        mMembers = new LinkedList<>();

        mGroupCallTrace = new GroupCallTrace(getCurrentUser(),getCurrentDevId(),mRoomId);

        mHasAudio = true;
        mHasVideo = true;
    }

    private int join() {
        return 1;
    }

    /**
     * The order matters. roomStatusChange(DISCONNECTED) cancels any pending countdown before the
     * field is set. Once the field is set, publish and subscribe refuse to act. The trace receives
     * the member list before clear() empties it; after clear() it would receive an empty list.
     */
    @Override
    public int quit() {
        sLogUtils.i("quit " + " sessionId = " + mRoomId);
        if (mRoomStatus == RoomStatus.DISCONNECTED) {
            sLogUtils.d("Can not quit room when you are "
                    + "disconnected room");
            return ErrorDefine.DISCONNECTED;
        }

        roomStatusChange(RoomStatus.DISCONNECTED);
        mRoomStatus = RoomStatus.DISCONNECTED;

        mGroupCallStack.removeRoomById(mRoomId);

        mLeSignalManager.sendQuit(mRoomId, mRoomName, mToken);
        mPeerFactory.disConnect();

        groupCallTrace_quit(GroupCallTrace.GroupCallTraceQuit.QUIT_HANGUP,getAllMembers());
        clear();

        return 0;
    }

    /**
     * Same teardown as quit(), except that the caller chooses the reason recorded in the trace.
     * onLogin passes QUIT_LOGIN_FAILED here. A second call returns DISCONNECTED and does nothing.
     */
    public int quit(GroupCallTrace.GroupCallTraceQuit type) {

        sLogUtils.d("quit with GroupCallTraceQuitType " + type);
        if (mRoomStatus == RoomStatus.DISCONNECTED) {
            sLogUtils.d("Can not quit room when you are "
                    + "disconnected room");
            return ErrorDefine.DISCONNECTED;
        }

        roomStatusChange(RoomStatus.DISCONNECTED);
        mRoomStatus = RoomStatus.DISCONNECTED;

        mGroupCallStack.removeRoomById(mRoomId);

        mLeSignalManager.sendQuit(mRoomId, mRoomName, mToken);
        mPeerFactory.disConnect();

        groupCallTrace_quit(type,getAllMembers());

        clear();
        return 0;
    }

    /**
     * Null-guarded, so quit paths can record the reason even when no trace object exists.
     */
    public void groupCallTrace_quit(GroupCallTrace.GroupCallTraceQuit type,
                                            List<String> members) {
        if (mGroupCallTrace != null) {
            mGroupCallTrace.quit(type,members);
        }
    }

    public GroupCallTrace getGroupCallTrace() {
        return mGroupCallTrace;
    }

    /**
     * Answers an incoming call. On accept it sends ACCEPT_TYPE_OK, moves to CONNECTED (which
     * cancels the countdown), publishes the local stream, then subscribes every remote stream that
     * onStreamChange stored while the room was not yet connected. On reject it sends
     * ACCEPT_TYPE_DENY, marks the room DISCONNECTED, empties members and counters, and removes the
     * room from the stack.
     */
    @Override
    public int accept(boolean accept) {
        sLogUtils.i("accept " + accept + " sessionId = " + mRoomId);
        if (!mIgcm.isLogin()) {
            sLogUtils.i("not login");
            return ErrorDefine.NOT_LOGIN;
        }

        if (accept) {
            mLeSignalManager.sendGroupCallAnswer(mRoomId, mToken,
                    LeProtoSignal.AcceptError.ACCEPT_OK,
                    LeProtoSignal.AcceptType.ACCEPT_TYPE_OK);

            if (mRoomStatus != RoomStatus.CONNECTED) {
                roomStatusChange(RoomStatus.CONNECTED);
            }
            // The status must be CONNECTED before publish and subscribe below, because both do
            // nothing in the earlier waiting states.
            setStatus(RoomStatus.CONNECTED);
            publish();

            Member currentMember = getCurrentMember();
            if (null != currentMember) {
                LinkedList<StreamDescription> subscribeStreams = currentMember
                        .getAllSubscribeStream();

                // These streams were stored by onStreamChange before the room connected. subscribe
                // sends them to the factory only now that the status is CONNECTED.
                if (null != subscribeStreams) {
                    for (int j = 0; j < subscribeStreams.size(); j++) {
                        subscribe(subscribeStreams.get(j));
                    }
                }
            }
            mGroupCallTrace.onSendAnswer(accept, getAllMembers());
        } else {
            mLeSignalManager.sendGroupCallAnswer(mRoomId, mToken,
                    LeProtoSignal.AcceptError.ACCEPT_OK,
                    LeProtoSignal.AcceptType.ACCEPT_TYPE_DENY);

            if (mRoomStatus != RoomStatus.DISCONNECTED) {
                mRoomStatus = RoomStatus.DISCONNECTED;

                roomStatusChange(RoomStatus.DISCONNECTED);
            }
            clear();
            mGroupCallStack.removeRoomById(mRoomId);

            mGroupCallTrace.onSendAnswer(accept, null);
        }
        return 0;
    }

    /**
     * Publishes the local stream once per room. It acts only in CONNECTED or CONNECTING, because
     * groupCall publishes right after moving to CONNECTING. In IDLE or a waiting state it returns
     * 0 without doing anything. Each new stream gets a random UUID id and the current audio and
     * video flags. It is added to the current member, so a second call returns HAS_PUBLISH.
     */
    public int publish() {
        sLogUtils.d("try to publish stream ...");
        if (!mIgcm.isLogin()) {
            sLogUtils.d("not login");
            return ErrorDefine.NOT_LOGIN;
        }
        if (mRoomStatus == RoomStatus.DISCONNECTED) {
            sLogUtils.e("Can not publish room when you are "
                    + "disconnected room");
            return ErrorDefine.DISCONNECTED;
        }

        if (mRoomStatus == RoomStatus.CONNECTED ||
                mRoomStatus == RoomStatus.CONNECTING) {
            Member currentMember = getCurrentMember();
            if (null != currentMember) {
                if (currentMember.hasPublishStream()) {
                    sLogUtils.d("Has publish stream");
                    return ErrorDefine.HAS_PUBLISH;
                }
                StreamDescription stream = new StreamDescription(
                        mRoomId, UUID.randomUUID().toString(), true,
                        mHasVideo, mHasAudio, getCurrentUser());
                stream.setDevType(AppRTCUtils.isPhone());
                sLogUtils.d("Publish stream streamId = " + stream.getId());

                if (mGroupCallTrace != null) {
                    mGroupCallTrace.onPublish(stream);
                }
                mPeerFactory.publish(
                        new RoomParams(mRoomId, mToken),
                        stream, mGroupCallTrace);
                // Shares the counter with rePublish, so the first publish uses one of the three
                // allowed attempts.
                tryPublishCount++;
                currentMember.addPublishStream(stream);
            }
        }
        return 0;
    }

    /**
     * Retries the existing local stream with the same id, and only while CONNECTED. The attempt
     * limit is checked before the status, so a room at the limit returns PUBLISH_COUNT_LIMIT even
     * when it is disconnected.
     */
    public int rePublish() {
        sLogUtils.d("try to rePublish stream");
        if (!mIgcm.isLogin()) {
            sLogUtils.d("not login");
            return ErrorDefine.NOT_LOGIN;
        }
        if (tryPublishCount >= tryPublishMaxCount) {
            sLogUtils.d("tryPublishCount == tryPublishMaxCount");
            return ErrorDefine.PUBLISH_COUNT_LIMIT;
        }

        if (mRoomStatus == RoomStatus.DISCONNECTED) {
            sLogUtils.e("Can not rePublish room when you are "
                    + "disconnected room");
            return ErrorDefine.DISCONNECTED;
        }

        if (mRoomStatus == RoomStatus.CONNECTED) {
            Member currentMember = getCurrentMember();
            if (null != currentMember) {
                if (currentMember.hasPublishStream()) {
                    List<StreamDescription> publishStreams =
                            currentMember.getAllPublishStream();
                    sLogUtils.d("RePublish stream streamId = " +
                            publishStreams.get(0).getId());

                    mPeerFactory.publish(new RoomParams(mRoomId, mToken),
                            publishStreams.get(0), mGroupCallTrace);
                    tryPublishCount++;
                }
            }
        }
        return 0;
    }

    /**
     * Only in CONNECTED. Each stored publish stream is unpublished in the factory by id and
     * dropped from the current member, so a later publish() creates a fresh stream.
     */
    public int unPublish() {
        sLogUtils.d("unPublish ...");
        if (!mIgcm.isLogin()) {
            sLogUtils.d("not login");
            return ErrorDefine.NOT_LOGIN;
        }
        if (mRoomStatus == RoomStatus.DISCONNECTED) {
            sLogUtils.e("Can not unPublish room when you are "
                    + "disconnected room");
            return ErrorDefine.DISCONNECTED;
        }

        if (mRoomStatus == RoomStatus.CONNECTED) {
            Member currentMember = getCurrentMember();
            if (null != currentMember &&
                    null != currentMember.getAllPublishStream()) {
                for (Iterator<StreamDescription> iterator =
                     currentMember.getAllPublishStream().iterator();
                     iterator.hasNext();) {
                    StreamDescription stream = iterator.next();
                    if (stream != null) {
                        sLogUtils.d("unPublish stream:" + stream.getId());
                        mPeerFactory.unPublish(stream.getId());
                        iterator.remove();
                    }
                }
            }
        }
        return 0;
    }

    /*
     * 当onStreamChange为PUBLISH的时候自动触发subscribe
     * 要接收音视频数据就需要进行subscribe
     */
    public int subscribe(StreamDescription stream) {
        sLogUtils.d("try to subscribe streamID = " + stream.getId());
        if (TextUtils.isEmpty(stream.getId())) {
            sLogUtils.e("streamID is null");
            return ErrorDefine.PARAM_NULL;
        }
        if (!mIgcm.isLogin()) {
            sLogUtils.d("not login");
            return ErrorDefine.NOT_LOGIN;
        }
        if (mRoomStatus == RoomStatus.DISCONNECTED) {
            sLogUtils.e("Can not subscribe room when you are "
                    + "disconnected room");
            return ErrorDefine.DISCONNECTED;

        }
        if (mRoomStatus == RoomStatus.CONNECTED) {
            sLogUtils.d("subscribe stream streamId =" + stream.getId());
            trySubscribeMap.put(stream.getId(), 1);

            if (mGroupCallTrace != null) {
                mGroupCallTrace.onSubscribe(stream);
            }
            mPeerFactory.subscribe(new RoomParams(mRoomId, mToken),
                    stream, mGroupCallTrace);
        }
        return 0;
    }

    /**
     * Only streams that subscribe() registered in trySubscribeMap are retried. The limit check
     * comes before the status check, so a stream at 3 attempts gets SUBSCRIBE_ERROR in any state.
     * The stream object is found again in the current member's subscribe list; if it is no longer
     * there, nothing is sent and the count stays the same.
     */
    public void reSubscribe(String streamId) {
        sLogUtils.d("try to reSubscribe streamID = " + streamId);
        if (TextUtils.isEmpty(streamId)) {
            sLogUtils.e("streamID is null");
            return;
        }
        if (!mIgcm.isLogin()) {
            sLogUtils.d("not login");
            return ;
        }
        if (trySubscribeMap.containsKey(streamId)) {
            int count = trySubscribeMap.get(streamId);
            if (count == trySubscribeMaxCount) {
                sLogUtils.e("try to reSubscribe but count == trySubscribeMaxCount"
                        + ", streamId=" + streamId);
                onStreamChange(new StreamDescription(streamId),
                        StreamChangeType.SUBSCRIBE_ERROR);
                return ;
            }

            if (mRoomStatus == RoomStatus.DISCONNECTED) {
                sLogUtils.e("Can not reSubscribe room when you are "
                        + "disconnected room");
                return ;
            }

            if (mRoomStatus == RoomStatus.CONNECTED) {
                Member currentMember = getCurrentMember();
                if (null != currentMember &&
                        null != currentMember.getAllSubscribeStream()) {
                    for (Iterator<StreamDescription> iterator =
                         currentMember.getAllSubscribeStream()
                                 .iterator(); iterator.hasNext();) {
                        StreamDescription stream = iterator.next();
                        if (stream.getId().equals(streamId)) {
                            sLogUtils.d("reSubscribe stream:" + stream.getId());
                            mPeerFactory.subscribe(new RoomParams(mRoomId, mToken),
                                    stream, mGroupCallTrace);
                            trySubscribeMap.put(streamId,
                                    trySubscribeMap.get(streamId) + 1);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the stream from the current member's subscribe list before telling the factory. A
     * stream not in that list returns HAS_UN_SUBSCRIBE, so a second call for the same id does
     * nothing.
     */
    public int unSubscribe(String streamID) {
        sLogUtils.d("try to unSubscribe streamID = " + streamID);
        if (TextUtils.isEmpty(streamID)) {
            sLogUtils.e("streamID is null");
            return ErrorDefine.PARAM_NULL;
        }
        if (!mIgcm.isLogin()) {
            sLogUtils.d("not login");
            return ErrorDefine.NOT_LOGIN;
        }
        if (mRoomStatus == RoomStatus.DISCONNECTED) {
            sLogUtils.e("Can not unSubscribe room "
                    + "when you are disconnected room");
            return ErrorDefine.DISCONNECTED;
        }

        if (mRoomStatus == RoomStatus.CONNECTED) {
            Member currentMember = getCurrentMember();
            if (null != currentMember) {
                if (!currentMember.isSubscribeStream(streamID)) {
                    sLogUtils.d("Has no Subscribe streamID = " + streamID);
                    return ErrorDefine.HAS_UN_SUBSCRIBE;
                }

                sLogUtils.d("unSubscribe streamID = " + streamID);
                currentMember.removeSubscribeStreamById(streamID);
                mPeerFactory.unSubscribe(streamID);
            }
        }
        return 0;
    }

    /**
     * Builds a new list of names in member order, with the current user first whenever present.
     * Changing the result does not change the room.
     */
    @Override
    public List<String> getAllMembers() {
        List<String> members = new ArrayList<>();

        for (int i = 0; i < mMembers.size(); i++) {
            members.add(mMembers.get(i).getName());
        }
        return members;
    }

    /**
     * Looks the member up by name against the logged-in user. It returns null until onMemberChange
     * has added someone, and callers then skip their stream work.
     */
    private Member getCurrentMember() {
        for (int i = 0; i < mMembers.size(); i++ ) {
            if (mMembers.get(i).getName().equals(getCurrentUser())) {
                return mMembers.get(i);
            }
        }
        return null;
    }

    public void setStatus(RoomStatus status) {
        sLogUtils.d("change roomStatus old status == " + mRoomStatus +
                " new status == " + status);
        mRoomStatus = status;
    }

    @Override
    public RoomStatus getStatus() {
        return mRoomStatus;
    }

    /**
     * Checks the invitees in this order: null, empty, includes self, then removes empty and
     * duplicate names, then checks for names already in the room and the size limit. For example,
     * ["a","a",""] becomes ["a"]. Members are added before login is checked. Without login, the
     * invite waits for onLogin; with login, it is sent at once and the local stream is published.
     */
    @Override
    public int groupCall(List<String> members) {

        if (null == members) {
            sLogUtils.e("try to invite Member with members null ");
            return ErrorDefine.PARAM_NULL;
        }

        if (members.size() == 0) {
            sLogUtils.e("try to invite Member with members empty ");
            return ErrorDefine.PARAM_ERROR;
        }

        sLogUtils.i("try to invite Member with members: "
                + members.toString());

        if (members.contains(getCurrentUser())) {
            sLogUtils.e("try to invite Member with members contain self ");
            return ErrorDefine.NOT_ALLOW_CALL_SELF;
        }
        List<String> membersTemp = new ArrayList<String>();
        for (String member : members) {
            if (!TextUtils.isEmpty(member) && !membersTemp.contains(member)) {
                membersTemp.add(member);
            }
        }

        // The repeat check is done only when the room already has members, because a first call
        // has nothing to clash with.
        if (mMembers.size() != 0) {//second call
            List<String> membersList = getAllMembers();
            for (int i = 0; i < membersTemp.size(); i++) {
                if (membersList.contains(membersTemp.get(i))) {
                    sLogUtils.e("try to invite Member with"
                            + " members repeat:" + membersTemp.get(i));
                    return ErrorDefine.MEMBER_REPEAT;
                }
            }
        }

        // On a first call mMembers is empty, but the current user will join, so the limit is one
        // less. If SPUtil.maxMemberNum were 6, a first call could invite 5 and not 6. On a later
        // call mMembers already counts the current user: with 4 in the room, 2 invitees give 6 and
        // are allowed, while 3 give 7 and are refused.
        int totalNum = mMembers.size() + membersTemp.size();
        if (mMembers.size() == 0) {
            if (totalNum > (SPUtil.maxMemberNum - 1)) {
                sLogUtils.e("try to invite Member, " +
                        "but Members num limit ");
                return ErrorDefine.MEMBER_NUM_LIMIT;
            }
        } else {
            if (totalNum > SPUtil.maxMemberNum) {
                sLogUtils.e("try to invite Member, " +
                        "but Members num limit ");
                return ErrorDefine.MEMBER_NUM_LIMIT;
            }
        }
        if (mRoomStatus == RoomStatus.DISCONNECTED) {
            sLogUtils.e("Can not invite others when you are "
                    + " disconnected room");
            return ErrorDefine.DISCONNECTED;
        }
        // Read before the invitees are added, so the flag shows whether the room had members
        // before this call.
        if (mMembers.size() > 0) {
            mIsSecondCall = true;
        }
        int ret = 0;
        // The first add also puts the current user at the head of the list.
        for (int i = 0; i < membersTemp.size(); i++) {
            onMemberChange(true, membersTemp.get(i));
        }
        if (!mIgcm.isLogin()) {
            ret = LeInitManager.getInstance().loginAsync();
            sLogUtils.i("try to loginAsync return " + ret);
            if (ErrorDefine.OK != ret) {
                // No invite goes out: the invitees leave the list again, and the current user with
                // them on a first call, so a retry is neither a repeat nor a second call.
                for (int i = 0; i < membersTemp.size(); i++) {
                    onMemberChange(false, membersTemp.get(i));
                }
                if (!mIsSecondCall) {
                    onMemberChange(false, getCurrentUser());
                }
                return ret;
            }
            // Tells onLogin that a call is waiting. Appending to the waiting list also keeps
            // invitees from an earlier call that is still waiting for login.
            mIsLogin = true;
            mWaitingInviteMembers.addAll(mWaitingInviteMembers.size(), membersTemp);
        } else {
            // Only a fresh room moves to CONNECTING, which starts the 30-second calling countdown.
            // A second call in a connected room keeps its status.
            if (mRoomStatus == RoomStatus.IDLE) {
                roomStatusChange(RoomStatus.CONNECTING);
                mRoomStatus = RoomStatus.CONNECTING;
            }
            String[] inviteMembers = list2Array(membersTemp);
            mLeSignalManager.sendGroupCall(mRoomId, mRoomName,
                    VersionInfo.VERSION_NAME, inviteMembers, mIsSecondCall);
            // The status is CONNECTING or later by now, so publish passes its status check.
            publish();
            mGroupCallTrace.onSendGroupCall(getCurrentUser(),
                    getCurrentDevId(),getAllMembers());
        }
        return 0;
    }

    /**
     * Finishes a groupCall that was waiting for login. On success it does what groupCall does when
     * already logged in, for every queued invitee. On failure it reports LOGIN_FAILED and quits,
     * whether or not this room asked for the login. The quit returns early if the room is already
     * disconnected.
     */
    public void onLogin(boolean isOk) {
        sLogUtils.i("onLogin isOK = " + isOk + " mIsLogin = "
                + mIsLogin);
        if ((isOk)  && (mIsLogin)) {
            sLogUtils.i("try to invite member after login " +
                    mWaitingInviteMembers.toString());
            if (mRoomStatus == RoomStatus.IDLE) {
                roomStatusChange(RoomStatus.CONNECTING);
                mRoomStatus = RoomStatus.CONNECTING;
            }
            mIsLogin = false;
            String[] inviteMembers = list2Array(mWaitingInviteMembers);
            mLeSignalManager.sendGroupCall(mRoomId, mRoomName,
                    VersionInfo.VERSION_NAME, inviteMembers, mIsSecondCall);
            publish();
            mGroupCallTrace.onSendGroupCall(getCurrentUser(),
                    getCurrentDevId(),getAllMembers());
            mWaitingInviteMembers.clear();
        } else if (!isOk) {
            GroupCallListener groupCallListener = mAppCallBack
                    .getGroupCallListener();
            if (null != groupCallListener) {
                groupCallListener.onRoomError(mRoomId, RoomError.LOGIN_FAILED,
                        "login_failed");
            }
            quit(GroupCallTrace.GroupCallTraceQuit.QUIT_LOGIN_FAILED);
        }
    }

    @Override
    public String getRoomID() {
        return mRoomId;
    }

    @Override
    public String getRoomName() {
        return mRoomName;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    private String[] list2Array(List<String> listStr) {
        String[] result = new String[listStr.size()];
        for (int i = 0; i < listStr.size(); i++) {
            result[i] = listStr.get(i);
        }
        return result;
    }

    /**
     * Kinds of stream events. onStreamChange acts on PUBLISH, UN_PUBLISH and SUBSCRIBE_ERROR.
     * SUBSCRIBE and UN_SUBSCRIBE cause no action there.
     */
    public enum StreamChangeType {
        PUBLISH,
        SUBSCRIBE,
        UN_PUBLISH,
        UN_SUBSCRIBE,
        SUBSCRIBE_ERROR
    }

    /**
     * Synchronized together with onMemberChange, so stream and member updates from different
     * threads do not interleave. While CONNECTED, a remote PUBLISH is subscribed at once and the
     * user's own stream is ignored. In other states the stream is only recorded, and accept
     * subscribes it later.
     */
    public synchronized void onStreamChange(StreamDescription stream,
                                            StreamChangeType type ) {
        sLogUtils.d("onStreamChange: " + stream.getId() + " type: " + type.name());
        Member currentMember;
        if (type == StreamChangeType.PUBLISH) {
            if (mRoomStatus == RoomStatus.CONNECTED) {
                if (stream.getPublisher().equals(getCurrentUser())) {
                    return;
                }
                subscribe(stream);
            }
            currentMember = getCurrentMember();
            if (null != currentMember) {
                currentMember.addSubscribeStream(stream);
            }
        } else if (type == StreamChangeType.UN_PUBLISH) {
            // unSubscribe removes the stream from the list and from the factory in one step.
            unSubscribe(stream.getId());
        } else if (type == StreamChangeType.SUBSCRIBE_ERROR) {
            currentMember = getCurrentMember();
            if (null != currentMember) {
                currentMember.removeSubscribeStreamById(stream.getId());
            }
        }
    }

    /**
     * On remove, it first unsubscribes every stream that member published, then drops the member;
     * an unknown name does nothing. On add, it puts the current user at the head if missing, then
     * appends memberID unless it is already present, so adding the same name twice has no effect.
     */
    public synchronized void onMemberChange(boolean isAdd, String memberID) {
        sLogUtils.d("onMemberChange flag = " + isAdd + "memberID=" + memberID);

        if (false == isAdd) {
            if (null == mMembers) {
                return;
            }
            for (int i = 0; i < mMembers.size(); i++) {
                if (mMembers.get(i).getName().equals(memberID)) {
                    unSubscribeStream(memberID);
                    mMembers.remove(mMembers.get(i));
                    return;
                }
            }
        } else {
            if (null == mMembers) {
                mMembers = new LinkedList<Member>();
            }
            if (!getAllMembers().contains(getCurrentUser())) {
                Member member = new Member(getCurrentUser());
                mMembers.addFirst(member);
            }

            if (!getAllMembers().contains(memberID)) {
                Member member = new Member(memberID);
                mMembers.add(member);
            }
        }
    }

    /**
     * Only the current user's entry holds subscribed streams. The loop skips the other members and
     * unsubscribes each stream published by memberId, then stops after that one entry.
     */
    private void unSubscribeStream(String memberId) {
        sLogUtils.d("unSubscribeStream memberId = " +memberId);

        for (int i = 0; i < mMembers.size(); i++) {
            if (!mMembers.get(i).getName().equals(getCurrentUser())) {
                continue;
            }
            if (null == mMembers.get(i).getAllSubscribeStream()) {
                return;
            }
            // Walks the list backwards, since unSubscribe removes the stream from it.
            for (int j = mMembers.get(i).getAllSubscribeStream().size() - 1; j >= 0; j--) {
                StreamDescription streamDescription = mMembers.get(i)
                        .getAllSubscribeStream().get(j);
                if (memberId.equals(streamDescription.getPublisher())) {
                    unSubscribe(streamDescription.getId());
                }
            }
            return;
        }
    }

    public String getCurrentUser() {
        return mIgcm.getCurrentUser();
    }

    private String getCurrentDevId() {
        return LeCallUrlManager.getInstance().getDevId();
    }

    /**
     * Empties the members and both retry counters, so the next groupCall counts as a first call.
     * The status, token and waiting-invite list are left as they are.
     */
    public void clear() {
        mMembers.clear();
        tryPublishCount = 0;
        trySubscribeMap.clear();
    }

    /**
     * Passes the factory event to the app, with the stream's publisher, its media flags and
     * whether it is local.
     */
    @Override
    public void onStreamAdd(StreamDescription des) {
        sLogUtils.d("onStreamAdd streamId = " + des.getId());
        GroupCallListener groupCallListener = mAppCallBack
                .getGroupCallListener();
        if (null != groupCallListener) {
            groupCallListener.onAddStream(mRoomId, des.getPublisher(), des.getVideo(),
                    des.getAudio(), des.isLocal());
        }
    }

    /**
     * Nothing is reported after the room is disconnected, or for a publisher who is no longer a
     * member. So after quit or onMemberChange(false), the app gets no remove callback for that
     * user's stream.
     */
    @Override
    public void onStreamRemove(StreamDescription des) {
        sLogUtils.d("onStreamRemove streamId = " + des.getId());
        if (RoomStatus.DISCONNECTED == getStatus()) {
            return;
        }
        if (!getAllMembers().contains(des.getPublisher())) {
            return;
        }

        GroupCallListener groupCallListener = mAppCallBack
                .getGroupCallListener();
        if (null != groupCallListener) {
            groupCallListener.onRemoveStream(mRoomId, des.getPublisher());
        }
    }

    @Override
    public void onCameraResult(boolean isOk, String info) {
        sLogUtils.d("onCameraResult: " + isOk + " info " + info);
        GroupCallListener groupCallListener = mAppCallBack
                .getGroupCallListener();
        if (null != groupCallListener) {
            groupCallListener.onCameraResult(isOk, info);
        }
    }

    /**
     * The fourth listener argument is true here and false in onAudioSourceChange; the two calls
     * differ only in it.
     */
    @Override
    public void onVideoSourceChange(StreamDescription des,
                                    boolean videoEnable) {
        sLogUtils.d("onVideoSourceChange: " + des.getId() + " videoEnable "
                + videoEnable + " uid: " + des.getPublisher());
        GroupCallListener groupCallListener = mAppCallBack
                .getGroupCallListener();
        if (groupCallListener != null) {
            groupCallListener.onAudioVideoSwitch(des.getRoomId(),des.getPublisher(), des.getId(), true, videoEnable);
        }
    }

    @Override
    public void onAudioSourceChange(StreamDescription des,
                                    boolean audioEnable) {
        sLogUtils.d("onAudioSourceChange: " + des.getId() + " audioEnable "
                + audioEnable);
        GroupCallListener groupCallListener = mAppCallBack
                .getGroupCallListener();
        if (null != groupCallListener) {
            groupCallListener.onAudioVideoSwitch(des.getRoomId(),des.getPublisher(), des.getId(), false,
                    audioEnable);
        }
    }

    /**
     * Only manages the timeout; callers set mRoomStatus themselves. CONNECTING waits 30 s,
     * WAITING_ECHO_CONFIRM 10 s and WAITING_RESPONSE 45 s. IDLE, DISCONNECTED and CONNECTED cancel
     * the timeout. Entering a new waiting state replaces the previous countdown instead of adding
     * another.
     */
    public void roomStatusChange(RoomStatus status) {
        sLogUtils.d("roomStatusChange status :" + status);

        if (status == RoomStatus.IDLE ||
                status == RoomStatus.DISCONNECTED) {
            stopDeadCountDown();

        } else if (status == RoomStatus.CONNECTING) {
            setDeadCountDown(CONNECTING_DEAD_TIME);

        } else if (status == RoomStatus.WAITING_ECHO_CONFIRM) {
            setDeadCountDown(WAITING_ECHO_CONFIRM_TIME_DEAD_TIME);

        } else if (status == RoomStatus.WAITING_RESPONSE) {
            setDeadCountDown(WAITING_RESPONSE_DEAD_TIME);

        } else if (status == RoomStatus.CONNECTED) {
            stopDeadCountDown();
        }
    }

    /**
     * Removing before posting keeps at most one dead_runnable pending. Requests made while
     * dead_runnable is running are ignored.
     */
    private void setDeadCountDown(long delayMillis) {
        if (isDyingCall.get()) {
            return;
        }
        sLogUtils.d("setDeadCountDown delayMillis :" + delayMillis);
        deadHandler.removeCallbacks(dead_runnable);
        deadHandler.postDelayed(dead_runnable, delayMillis);
    }

    private void stopDeadCountDown() {
        sLogUtils.d("stopDeadCountDown");
        deadHandler.removeCallbacks(dead_runnable);
    }

    /**
     * Timeout teardown: marks the room DISCONNECTED, optionally sends quit, removes the room from
     * the stack, disconnects the factory and records the timeout in the trace. A room already
     * disconnected returns DISCONNECTED with no side effects.
     */
    public int signalTimeoutDisconnected(boolean isSendStop) {
        sLogUtils.d("signalTimeoutDisconnected disconnected");
        if (mRoomStatus == RoomStatus.DISCONNECTED) {
            return ErrorDefine.DISCONNECTED;
        }

        if (mRoomStatus != RoomStatus.DISCONNECTED) {
            roomStatusChange(RoomStatus.DISCONNECTED);
            mRoomStatus = RoomStatus.DISCONNECTED;
        }

        if (isSendStop) {
            mLeSignalManager.sendQuit(mRoomId, mRoomName, mToken);
        }
        mGroupCallStack.removeRoomById(mRoomId);
        mPeerFactory.disConnect();

        if (mGroupCallTrace != null) {
            mGroupCallTrace.onInternalStatusTimeout();
        }

        return 0;
    }

    /**
     * Saves the flag so a later publish() creates a stream with matching video, and getVideoMute
     * reports it. The factory applies it to the live local stream.
     */
    public void videoMute(boolean isVideoMute) {
        sLogUtils.d("videoMute " + isVideoMute);
        mHasVideo = !isVideoMute;
        mPeerFactory.videoMute(isVideoMute, getCurrentUser(),
                getCurrentDevId());
    }

    /**
     * Updates only the video flag stored on the matching subscribed stream. An unknown stream id
     * is ignored, and no listener is called.
     */
    public void onVideoMute(boolean isVideoMute, String uid,
                            String streamId) {
        sLogUtils.d("onVideoMute stream:" + streamId
                + " isVideoMute " + isVideoMute + " uid " + uid);
        Member currentMember = getCurrentMember();
        if (null != currentMember &&
                null != currentMember.getAllSubscribeStream()) {
            for (Iterator<StreamDescription> iterator =
                 currentMember.getAllSubscribeStream().iterator();
                 iterator.hasNext();) {
                StreamDescription stream = iterator.next();
                if (stream.getId().equals(streamId)) {
                    stream.setVideo(!isVideoMute);
                    break;
                }
            }
        }
    }

    /**
     * Like videoMute: the flag shapes the next publish() and the factory mutes the live local
     * audio.
     */
    public void audioMute(boolean isAudioMute) {
        sLogUtils.d("audioMute " + isAudioMute);
        mHasAudio = !isAudioMute;
        mPeerFactory.audioMuteSelf(isAudioMute,
                getCurrentUser(),getCurrentDevId());
    }

    /**
     * Updates the audio flag on the matching subscribed stream. An id that is not subscribed
     * changes nothing.
     */
    public void onAudioMute(boolean isAudioMute, String uid,
                            String streamId) {
        sLogUtils.d("onAudioMute stream:" + streamId
                + " isAudioMute " + isAudioMute + " uid " + uid);
        Member currentMember = getCurrentMember();
        if (null != currentMember &&
                null != currentMember.getAllSubscribeStream()) {
            for (Iterator<StreamDescription> iterator = currentMember.
                    getAllSubscribeStream().iterator();
                 iterator.hasNext();) {
                StreamDescription stream = iterator.next();
                if (stream.getId().equals(streamId)) {
                    stream.setAudio(!isAudioMute);
                    break;
                }
            }
        }
    }

    /**
     * Inverse of mHasVideo, which only videoMute changes.
     */
    public boolean getVideoMute() {
        return !mHasVideo;
    }

    /**
     * Passes straight to the factory for the given id. No stream record in this room is updated.
     */
    public void audioMuteRemote(String id, boolean isAudioMute) {
        mPeerFactory.audioMuteRemote(id, isAudioMute);
    }

    /**
     * Passes the flag to the factory's audioSelfAble; unlike audioMute, it leaves mHasAudio
     * unchanged.
     */
    public void audioSelfAble(boolean isAudioMute) {
        mPeerFactory.audioSelfAble(isAudioMute);
    }
}
