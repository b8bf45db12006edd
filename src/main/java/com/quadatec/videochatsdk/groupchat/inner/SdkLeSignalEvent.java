/*
 * Receives group-call signalling callbacks from the signal library and turns each one into changes
 * on the RoomManager objects kept in the group call stack, on the shared peer connection factory,
 * and on the app's GroupCallListener. Most handlers look up a room by the event's session id and
 * return without doing anything when no room is found. On the failure paths, a handler marks the
 * room DISCONNECTED, removes it from the stack, disconnects the peer factory, and reports a
 * RoomError. An incoming invitation gets an echo and a new room that waits for echo confirm; the
 * confirm fills in members and streams and hands the room to the app. Push messages that arrive
 * before login are held in mPushCall and replayed by the login callbacks.
 */
package com.quadatec.videochatsdk.groupchat.inner;

import android.text.TextUtils;
import android.util.Base64;

import com.letv.lesignal.LeProtoSignal;
import com.letv.lesignal.event.LeGroupSignalEvent;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.ErrorDefine;
import com.quadatec.videochatsdk.call.util.CallStacks;
import com.quadatec.videochatsdk.groupchat.api.GroupCallListener;
import com.quadatec.videochatsdk.groupchat.api.GroupCallTrace;
import com.quadatec.videochatsdk.groupchat.api.MemberChangeType;
import com.quadatec.videochatsdk.groupchat.api.MemberStatus;
import com.quadatec.videochatsdk.groupchat.apprtc.PeerconnectionClientFactory;
import com.quadatec.videochatsdk.groupchat.apprtc.StreamDescription;
import com.quadatec.videochatsdk.groupchat.room.RoomError;
import com.quadatec.videochatsdk.groupchat.room.RoomManager;
import com.quadatec.videochatsdk.groupchat.room.RoomStatus;
import com.quadatec.videochatsdk.manager.LeCallUrlManager;
import com.quadatec.videochatsdk.manager.LeInitManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.msgpack.MessagePack;
import org.webrtc.SessionDescription;

/**
 * Single process-wide receiver for group signalling events. Apart from cached references to other
 * singletons, its own state is the session-to-inviter map and the pending push message. Rooms are
 * kept in the group call stack, and every handler reads them from there.
 */
public class SdkLeSignalEvent implements LeGroupSignalEvent {
    /**
     * Shared logger, tagged with the SDK name and this class name.
     */
    private static LogUtils sLogUtils = LogUtils.getInstance(
            "videochatsdk",SdkLeSignalEvent.class.getSimpleName());

    /**
     * These references are fetched once, when the singleton is constructed, and are never
     * refreshed afterwards.
     */
    private InnerGroupCallManager mIgcm =  InnerGroupCallManager.getInstance();
    /**
     * This is taken from the manager's field, not from GroupCallStack.getInstance(). onLeLogin,
     * onLeDevBindResp and onLeGroupCall call GroupCallStack.getInstance() directly instead.
     */
    private GroupCallStack mGroupCallStack = mIgcm.groupCallStack;
    private AppCallBack mAppCallBack = AppCallBack.getInstance();
    private LeSignalManager mLeSignalManager = LeSignalManager.getInstance();
    private PeerconnectionClientFactory mPeerFactory = PeerconnectionClientFactory.getInstance();

    /**
     * Volatile so that double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile SdkLeSignalEvent sInstance = null;

    /**
     * Maps session id to inviter uid. onLeGroupCall adds an entry, onLeGroupEchoConfirm reads it
     * to tell the app who called, and onLeStopEvent removes it. An entry stays until a stop event
     * for that session is handled.
     */
    private HashMap<String, String> mInviteMap = new HashMap<>();

    /**
     * to handle push call
     */
    private volatile String mPushCall;

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private SdkLeSignalEvent() {

    }

    /**
     * Double-checked locking. The unlocked first test skips the lock once the instance exists. The
     * second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static SdkLeSignalEvent getInstance() {

        if (null == sInstance) {
            synchronized (SdkLeSignalEvent.class) {
                if (null == sInstance) {
                    sInstance = new SdkLeSignalEvent();
                }
            }
        }

        return sInstance;
    }

    @Override
    public void onLeError(int errCode, String reason) {
        sLogUtils.d("onLeError: code=" + errCode + " reason=" + reason);
        // Only the room at the top of the stack is affected; other stacked rooms are left running.
        // The app hears NETWORK_ERROR before quit runs with QUIT_CONNECTED_FAILED. With an empty
        // stack, the error is only logged.
        RoomManager roomManager = mGroupCallStack.getTopRoom();
        if (null != roomManager) {
            GroupCallListener groupCallListener = mAppCallBack.getGroupCallListener();
            if (null != groupCallListener) {
                groupCallListener.onRoomError(roomManager.getRoomID(),RoomError.NETWORK_ERROR,reason);
            }

            roomManager.quit(GroupCallTrace.GroupCallTraceQuit.QUIT_CONNECTED_FAILED);
        }
    }

    @Override
    public void onLeLogin(int resultCode, String reason) {
        sLogUtils.d("onLeLogin ");
        // With isUseKick set, a successful login is not final: onLeDevBindResp decides, and it
        // repeats the room notification, sync and push replay that follow. A failed login falls
        // through here even when kick is on, so the rooms are told false at once.
        if (0 == resultCode && LeInitManager.getInstance().getUserParam().isUseKick) {
            //wait onLeDevBindResp
            return;
        }
        //notify room status
        ArrayList<RoomManager> roomList = mGroupCallStack.getAllRoom();
        // Every room in the stack is told the login result as a boolean, true only for result code
        // 0.
        for (int i = 0; i< roomList.size(); i++) {
            roomList.get(i).onLogin(0 == resultCode);
        }

        if (0 == resultCode ) {
            sLogUtils.d("login success ..." );

            //sync the active room
            RoomManager roomManager = GroupCallStack.getInstance().getActiveRoom();
            // Only the active room is re-synced, using its current user, token, room id and this
            // device's id, with an empty final argument. The reply comes back in onLeSyncResponse,
            // which rebuilds that room's members and streams.
            if (null != roomManager) {
                mLeSignalManager.sendSync(roomManager.getCurrentUser(),
                        LeCallUrlManager.getInstance().getDevId(),
                        roomManager.getRoomID(),
                        roomManager.getToken(),
                        "");
            }

            //执行推送
            if(mPushCall != null){
                sLogUtils.d("push call ....");
                // The push held while logged out is replayed on this callback thread through
                // onLeGroupCall and cleared afterwards. A message is replayed at most once by this
                // path.
                doPushGroupCall(mPushCall);
                mPushCall=null;
            }
        } else {
            sLogUtils.d("login failed ...");
        }
    }

    @Override
    public void onLeDevBindResp(LeProtoSignal.UidDevBindResp resp ) {
        sLogUtils.d("onLeDevBindResp result " + resp.Result);
        // A passing bind check takes the same steps as a successful login without kick: notify
        // rooms, sync the active room, replay any held push.
        if (resp.Result == LeProtoSignal.UidDevBindResult.CHECK_PASS.get()) {

            //notify room status
            ArrayList<RoomManager> roomList = mGroupCallStack.getAllRoom();
            for (int i = 0; i< roomList.size(); i++) {
                roomList.get(i).onLogin(true);
            }

            RoomManager roomManager = GroupCallStack.getInstance().getActiveRoom();
            if (null != roomManager) {
                mLeSignalManager.sendSync(roomManager.getCurrentUser(),
                        LeCallUrlManager.getInstance().getDevId(),
                        roomManager.getRoomID(),
                        roomManager.getToken(),
                        "");
            }
            //执行推送
            if(mPushCall != null){
                sLogUtils.d("push call ....");
                doPushGroupCall(mPushCall);
                mPushCall=null;
            }
        } else {
            //bind failed
            ArrayList<RoomManager> roomList = mGroupCallStack.getAllRoom();
            // A failed bind tells every room login failed. mPushCall is left untouched, so a later
            // passing login or bind can still replay it.
            for (int i = 0; i< roomList.size(); i++) {
                roomList.get(i).onLogin(false);
            }
        }
    }

    @Override
    public void onLeGroupCandidate(LeProtoSignal.GroupCandidate candidate) {
        sLogUtils.d("onLeGroupCandidate ");
        // An empty stack means no room can own this candidate, so the lookup is skipped.
        if (mGroupCallStack.size() == 0) {
            sLogUtils.d("onLeGroupCandidate stack null");
            return;
        }
        RoomManager roomManager
                = mGroupCallStack.findRoomById(candidate.SessionId);
        if (null ==roomManager ) {
            sLogUtils.d("onLeGroupCandidate can not find room:" + candidate.SessionId);
            return;
        }
        // A candidate is applied only while its room is CONNECTED. In any other status it is
        // dropped, not queued. It is added to the peer factory by stream id, together with its
        // mid, m-line index and SDP text.
        if (roomManager.getStatus() == RoomStatus.CONNECTED) {
            mPeerFactory.addRemoteCandidate(candidate.StreamId,
                    candidate.SdpMid,candidate.SdpMlineIndex,candidate.Sdp);
            sLogUtils.d("onLeGroupCandidate add addRemoteCandidate" + candidate.SessionId);
        }
    }

    @Override
    public void onLeGroupCall(LeProtoSignal.GroupCall groupCall) {
        sLogUtils.i("onLeGroupCall " + groupCall.SessionId);

        // An invitation is handled only when there is no group room and no one-to-one call.
        // Otherwise it is dropped without any echo being sent back.
        if(GroupCallStack.getInstance().size() > 0) {
            sLogUtils.d("Ignore onLeGroupCall when GroupCallStack is not null");
            return;
        }

        if(CallStacks.getInstance().size() > 0) {
            sLogUtils.d("Ignore onLeGroupCall when CallStacks is not null");
            return;
        }

        // A further guard on the stack. If isRoomStacked reports true, the invitation is dropped
        // with no echo.
        if (mGroupCallStack.isRoomStacked()) {
            sLogUtils.i("onLeGroupCall current stack has 2 more room");
            return;
        }

        //if in room, notify busy
        if (mGroupCallStack.size() == 0) {
            // The echo carries this user, this device's id, and the call's session id and token,
            // so that the inviter's side can match it to the session.
            sLogUtils.d("onLeGroupCall callee_idle");
            mLeSignalManager.sendGroupEcho(LeProtoSignal.GroupEchoStatus.ECHO_STATUS_IDLE,
                    mIgcm.getCurrentUser(),LeCallUrlManager.getInstance().getDevId(),
                    groupCall.SessionId,groupCall.Token,"");
        } else {
            sLogUtils.d("onLeGroupCall callee_busy");
            mLeSignalManager.sendGroupEcho(LeProtoSignal.GroupEchoStatus.ECHO_STATUS_BUSY,
                    mIgcm.getCurrentUser(),LeCallUrlManager.getInstance().getDevId(),
                    groupCall.SessionId,groupCall.Token,"");
        }

        // The room is created only after the echo has gone out. It waits in WAITING_ECHO_CONFIRM
        // until onLeGroupEchoConfirm with SESSION_OK moves it on. If addNewRoom returns null,
        // nothing is recorded, so a later confirm for this session finds no room and is only
        // logged.
        RoomManager roomManager = mGroupCallStack.addNewRoom(false,groupCall.Token, groupCall.SessionId);
        if (null != roomManager) {
            roomManager.roomStatusChange(RoomStatus.WAITING_ECHO_CONFIRM);
            // The inviter's uid is kept so that the app can be told who called once the confirm
            // arrives.
            mInviteMap.put(groupCall.SessionId,groupCall.InviterUId);

            GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
            // The trace records the inviter's uid and device id for this room.
            groupCallTrace.onLeGroupCall(groupCall.InviterUId,groupCall.InviterDevId);
        }
    }

    @Override
    public void onLeGroupCallResponse(LeProtoSignal.GroupCallResponse response) {
        sLogUtils.d("onLeGroupCallResponse ");

        RoomManager roomManager
                = mGroupCallStack.findRoomById(response.SessionId);
        if (null == roomManager) {
            sLogUtils.e("onLeGroupCallResponse can not find room"  + response.SessionId);
            return;
        }

        // The raw result is mapped to GroupCallError. Only CREATE_SESSION_SUCCESS,
        // CREATE_SESSION_FAILED and VERSION_ILLEGAL have branches; any other value leaves the room
        // and the app untouched.
        LeProtoSignal.GroupCallError error = LeProtoSignal.GroupCallError.generate(response.Result);

        GroupCallListener listener = mAppCallBack.getGroupCallListener();
        if (LeProtoSignal.GroupCallError.CREATE_SESSION_SUCCESS == error) {
            sLogUtils.i("onLeGroupCallResponse ok " + response.SessionId );
            //when create room ok, result for every member can get from here.
            HashMap<String,MemberStatus> memberStatuses = new HashMap<>();
            // Each invitee's result becomes a MemberStatus in the map handed to the app.
            // JOIN_ROOM_OK and ALREADY_IN_THIS_GROUP keep the member. Every other listed result
            // also removes the uid through onMemberChange(false, uid). A result matching no branch
            // leaves that uid out of the map. Example: [a: JOIN_ROOM_OK, b: NUMBER_LIMIT] gives
            // {a=OK, b=NUMBER_LIMIT}, and b is removed from the room.
            for (int i = 0; i < response.UIdMemberResults.length; i++) {
                LeProtoSignal.GroupCallResult result
                        = LeProtoSignal.GroupCallResult.generate(response.UIdMemberResults[i].Result);
                String uid = response.UIdMemberResults[i].UId;
                if (result == LeProtoSignal.GroupCallResult.JOIN_ROOM_OK) {
                    memberStatuses.put(uid, MemberStatus.OK);

                    sLogUtils.d("onLeGroupCallResponse add member:" + uid);
                } else if (result == LeProtoSignal.GroupCallResult.ALREADY_IN_THIS_GROUP){
                    sLogUtils.d("onLeGroupCallResponse add member but member already_in_this_group :" + uid);
                    memberStatuses.put(uid,MemberStatus.ALREADY_IN_GROUP);
                } else if (result == LeProtoSignal.GroupCallResult.JOIN_ROOM_FAIL) {
                    sLogUtils.d("onLeGroupCallResponse add member failed :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.FAILED);
                } else if (result == LeProtoSignal.GroupCallResult.BEING_IN_GROUP) {
                    sLogUtils.d("onLeGroupCallResponse add member but member being  group :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.BEING_OTHER_GROUP);
                } else if (result == LeProtoSignal.GroupCallResult.NUMBER_LIMIT) {
                    sLogUtils.d("onLeGroupCallResponse add member but number out of limit :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.NUMBER_LIMIT);
                } else if (result == LeProtoSignal.GroupCallResult.ILLEGAL) {
                    sLogUtils.d("onLeGroupCallResponse add member but member illegal :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.ILLEGAL);
                } else if (result == LeProtoSignal.GroupCallResult.NO_CALLABLE_DEVICE) {
                    sLogUtils.d("onLeGroupCallResponse add member but member no_callable_device :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.NO_CALLABLE_DEVICE);
                } else if (result == LeProtoSignal.GroupCallResult.UNKNOW_ERROR) {
                    sLogUtils.d("onLeGroupCallResponse add member but member unknown_error :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.UNKNOWN_ERROR);
                } else if (result == LeProtoSignal.GroupCallResult.NO_BINDS_DEVICE) {
                    sLogUtils.d("onLeGroupCallResponse add member but member no_binds_device :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.NO_BINDS_DEVICE);
                } else if (result == LeProtoSignal.GroupCallResult.VERSION_INCOMPATIBLE) {
                    sLogUtils.d("onLeGroupCallResponse add member but member version_incompatible :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.VERSION_INCOMPATIBLE);
                } else if (result == LeProtoSignal.GroupCallResult.USER_STATE_ERROR) {
                    sLogUtils.d("onLeGroupCallResponse add member but member user_state_error :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.USER_STATE_ERROR);
                } else if (result == LeProtoSignal.GroupCallResult.NOT_SAME_HANDLE_IDC) {
                    sLogUtils.d("onLeGroupCallResponse add member but member not_same_handle_idc :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.NOT_SAME_HANDLE_IDC);
                } else if (result == LeProtoSignal.GroupCallResult.IN_BLACKLIST) {
                    sLogUtils.d("onLeGroupCallResponse add member but member in_blacklist :" + uid);
                    roomManager.onMemberChange(false,uid);
                    memberStatuses.put(uid,MemberStatus.IN_BLACKLIST);
                }
            }

            // The token in the response replaces the room's token. Later sendSync and
            // sendUnPublish calls in this class read it through getToken.
            roomManager.setToken(response.Token);

            // roomStatusChange is called only when the status actually changes.
            // setStatus(CONNECTED) is applied separately further down, once the room is known to
            // survive.
            if (roomManager.getStatus() != RoomStatus.CONNECTED) {
                roomManager.roomStatusChange(RoomStatus.CONNECTED);
            }

            // The app gets OK and the per-member map before the lone-member check. So the app may
            // see OK and then, right after, INVITE_FAILED for the same session.
            if (null != listener) {
                sLogUtils.i("onLeGroupCallResponse notify app  :" + response.SessionId );
                listener.onGroupCallResponse(response.SessionId, RoomError.OK,memberStatuses);
            }

            //如果此时只有一个人在线，则关闭房间
            if (roomManager.getAllMembers().size() <= 1) {
                // At most one member remains after the failed invitees were removed above, so
                // nobody else is in the room. It is removed, the peer factory is disconnected, the
                // room is set DISCONNECTED, and INVITE_FAILED is reported. Example: three members
                // with two results of NUMBER_LIMIT leaves a size of 1, and the room closes.
                mGroupCallStack.removeRoomById(response.SessionId);
                mPeerFactory.disConnect();
                roomManager.roomStatusChange(RoomStatus.DISCONNECTED);
                roomManager.setStatus(RoomStatus.DISCONNECTED);


                sLogUtils.i("onLeGroupCallResponse notify app roomError INVITE_FAILED: " + response.SessionId);
                if (null != listener) {
                    listener.onRoomError(response.SessionId, RoomError.INVITE_FAILED,"onLeStopEvent INVITE_FAILED");
                }


                // Here the trace is checked for null before quit, with the members remaining after
                // the removals above.
                GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
                if(groupCallTrace!=null)
                    groupCallTrace.quit(GroupCallTrace.GroupCallTraceQuit.QUIT_INVITE_FAILED,roomManager.getAllMembers());

                return;
            }

            // Success is written to the trace only when the room survives the lone-member check.
            roomManager.getGroupCallTrace().onLeGroupCallResponse(LeProtoSignal.GroupCallError.CREATE_SESSION_SUCCESS );

            // Status is set to CONNECTED after the trace call, whether or not roomStatusChange ran
            // above.
            roomManager.setStatus(RoomStatus.CONNECTED);

        } else if (LeProtoSignal.GroupCallError.CREATE_SESSION_FAILED == error) {
            sLogUtils.e("onLeGroupCallResponse create session failed ..." );
            // On create failure the room goes DISCONNECTED first, then it is removed and the peer
            // factory is disconnected. The trace and the app are told last; the app gets a null
            // member map.
            if (roomManager.getStatus() != RoomStatus.DISCONNECTED) {
                roomManager.roomStatusChange(RoomStatus.DISCONNECTED);
                roomManager.setStatus(RoomStatus.DISCONNECTED);
            }
            mGroupCallStack.removeRoomById(response.SessionId);
            mPeerFactory.disConnect();

            roomManager.getGroupCallTrace().onLeGroupCallResponse(LeProtoSignal.GroupCallError.CREATE_SESSION_FAILED );
            if (null != listener) {
                listener.onGroupCallResponse(response.SessionId, RoomError.CREATE_ROOM_FAILED,null);
            }
        } else if (LeProtoSignal.GroupCallError.VERSION_ILLEGAL == error) {
            sLogUtils.e("onLeGroupCallResponse version illegal" );
            // This takes the same teardown order as the create-failure branch. The app receives
            // VERSION_ILLEGAL and a null member map.
            if (roomManager.getStatus() != RoomStatus.DISCONNECTED) {
                roomManager.roomStatusChange(RoomStatus.DISCONNECTED);
                roomManager.setStatus(RoomStatus.DISCONNECTED);
            }
            mGroupCallStack.removeRoomById(response.SessionId);
            mPeerFactory.disConnect();

            roomManager.getGroupCallTrace().onLeGroupCallResponse(LeProtoSignal.GroupCallError.VERSION_ILLEGAL );

            if (null != listener) {
                listener.onGroupCallResponse(response.SessionId, RoomError.VERSION_ILLEGAL,null);
            }
        }
    }

    @Override
    public void onLeGroupEcho(LeProtoSignal.GroupEcho echo) {
        sLogUtils.d("onLeGroupEcho ");
        RoomManager roomManager
                = mGroupCallStack.findRoomById(echo.SessionId);
        if (null == roomManager) {
            sLogUtils.d("onLeGroupEcho can not find room" + echo.SessionId);
            return;
        }
        // The echo status is mapped from the raw value. Only ECHO_STATUS_IDLE is treated as idle;
        // every other value, including one that maps to nothing, is reported as BUSY.
        LeProtoSignal.GroupEchoStatus status = LeProtoSignal.GroupEchoStatus.generate(echo.Status);

        GroupCallListener listener = mAppCallBack.getGroupCallListener();
        // An echo changes nothing in the room. It is only forwarded to the app as the invitee's
        // idle or busy state.
        if (status == LeProtoSignal.GroupEchoStatus.ECHO_STATUS_IDLE) {
            sLogUtils.d("onLeGroupEcho member idle uid:" + echo.InviteeUId);
            if (null != listener) {
                listener.onMemberResponse(echo.SessionId, echo.InviteeUId,MemberStatus.IDLE);
            }

        } else {
            sLogUtils.d("onLeGroupEcho member busy" + echo.InviteeUId);
            if (null != listener) {
                listener.onMemberResponse(echo.SessionId, echo.InviteeUId, MemberStatus.BUSY);
            }
        }
    }

    @Override
    public void onLeGroupEchoConfirm(LeProtoSignal.GroupEchoConfirm echoConfirm) {
        sLogUtils.d("onLeGroupEchoConfirm ");
        // Only SESSION_OK does any work. The other confirm types just log and return.
        LeProtoSignal.GroupEchoConfirmType type = LeProtoSignal.GroupEchoConfirmType.generate(echoConfirm.Result);
        if (type == LeProtoSignal.GroupEchoConfirmType.SESSION_OK) {
            sLogUtils.d("onLeGroupEchoConfirm session_ok ..." );

            RoomManager roomManager
                    = mGroupCallStack.findRoomById(echoConfirm.SessionId);
            if (null != roomManager) {
                sLogUtils.d("onLeGroupEchoConfirm find room success ..." );

                // The room moves to WAITING_RESPONSE. roomStatusChange runs only when the status
                // changes, but setStatus always runs.
                if (roomManager.getStatus() != RoomStatus.WAITING_RESPONSE) {
                    roomManager.roomStatusChange(RoomStatus.WAITING_RESPONSE);
                }
                roomManager.setStatus(RoomStatus.WAITING_RESPONSE);
                //1.set member
                for(int i = 0; i < echoConfirm.Members.length; i++) {
                    // Every member listed in the confirm is added. Each stream it already
                    // publishes is reported to the room as PUBLISH, so the room knows the remote
                    // streams before the app gets the call.
                    LeProtoSignal.Member m = echoConfirm.Members[i];
                    roomManager.onMemberChange(true,m.UId);
                    //2.set stream
                    if (null != m.PublishStream) {
                        for (int j = 0; j < m.PublishStream.length; j++) {
                            LeProtoSignal.StreamInfo streamInfo = m.PublishStream[j];
                            // The description combines this room's id with the stream's id, data
                            // channel, video and audio flags, and owner uid.
                            StreamDescription streamDescription = new StreamDescription(
                                    roomManager.getRoomID(),
                                    streamInfo.StreamId,
                                    streamInfo.DataChannel,
                                    streamInfo.Video,
                                    streamInfo.Audio,
                                    streamInfo.UId
                            );

                            roomManager.onStreamChange(streamDescription, RoomManager.StreamChangeType.PUBLISH);
                        }
                    }
                }

                GroupCallListener listener = mAppCallBack.getGroupCallListener();
                if (null != listener) {
                    sLogUtils.i("onLeGroupEchoConfirm notify app for new call:" + echoConfirm.SessionId);
                    // The app receives the room and the inviter uid saved in onLeGroupCall, or an
                    // empty string when no inviter is stored for this session.
                    String inviteNumber = mInviteMap.get(echoConfirm.SessionId);

                    if (null == inviteNumber) {
                        listener.onGroupCall(roomManager,"");
                    } else {
                        listener.onGroupCall(roomManager,inviteNumber);
                    }

                }

            } else {
                sLogUtils.i("onLeGroupEchoConfirm find room failed ..." + echoConfirm.SessionId);
            }

        } else if (type == LeProtoSignal.GroupEchoConfirmType.SESSION_ILLEGAL) {
            // For illegal, ended or cancelled sessions, a room created by onLeGroupCall is left in
            // the stack in WAITING_ECHO_CONFIRM; nothing here removes it.
            sLogUtils.i("onLeGroupEchoConfirm session_illegal ..." );
            return;
        } else if (type == LeProtoSignal.GroupEchoConfirmType.SESSION_END) {
            sLogUtils.i("onLeGroupEchoConfirm session_end ..." );
            return;
        } else if (type == LeProtoSignal.GroupEchoConfirmType.SEESION_CANCEL) {
            sLogUtils.i("onLeGroupEchoConfirm session_cancel ..." );
            return;
        }
    }

    @Override
    public void onLeNetClose() {
        // Only the active room is affected. The peer factory is disconnected and the trace quits
        // with QUIT_SOCKET_CLOSE. The room stays in the stack, its status is not changed, and the
        // app is not notified here.
        if (null != mGroupCallStack.getActiveRoom()){
            mPeerFactory.disConnect();

            RoomManager roomManager = mGroupCallStack.getActiveRoom();
            roomManager.getGroupCallTrace()
                    .quit(GroupCallTrace.GroupCallTraceQuit.QUIT_SOCKET_CLOSE,roomManager.getAllMembers())  ;


                sLogUtils.i("onLeNetClose ..." + roomManager.getRoomID());
        }
    }

    @Override
    public void onLeSyncResponse(LeProtoSignal.SessionSyncResponse response) {
        sLogUtils.d("onLeSyncResponse ");
        RoomManager roomManager
                = mGroupCallStack.findRoomById(response.SessionId);
        if (null != roomManager) {
            // The sync result is mapped from the raw value. Types with no branch leave the room as
            // it is.
            LeProtoSignal.SyncResponseType type = LeProtoSignal.SyncResponseType.generate(response.Result);
            GroupCallListener listener = mAppCallBack.getGroupCallListener();
            if (type == LeProtoSignal.SyncResponseType.SYN_OK) {
                sLogUtils.d("onLeSyncResponse syn_ok ..." );

                // SYN_OK rebuilds the room from the server's answer. clear() runs first, then
                // every listed member is added back.
                roomManager.clear();
                GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
                if(groupCallTrace!=null)
                    groupCallTrace.onSyncResponse(type);

                List<String> syncMember = new ArrayList<String>();

                // The current user's entry gets different treatment from everyone else's.
                String uid = roomManager.getCurrentUser();
                for(int i = 0; i < response.Members.length; i++) {
                    LeProtoSignal.Member m = response.Members[i];

                    roomManager.onMemberChange(true,m.UId);

                    syncMember.add(m.UId);

                    // For this user's own entry, every stream the server still lists is
                    // unpublished with the room's id and token, and then publish() is called.
                    // Other members' streams are reported to the room as PUBLISH.
                    if (m.UId.equals(uid)) {
                        //try to unpublish for stop publish
                        if (null != m.PublishStream) {
                            for (int j = 0; j < m.PublishStream.length; j++) {
                                LeProtoSignal.StreamInfo streamInfo = m.PublishStream[j];
                                mLeSignalManager.sendUnPublish(roomManager.getRoomID(),roomManager.getToken(),
                                        streamInfo.StreamId);
                            }
                        }
                        // publish() is called once per own entry in the response, even when that
                        // entry lists no streams.
                        roomManager.publish();

                    } else {
                        //2.set stream
                        if (null != m.PublishStream) {
                            for (int j = 0; j < m.PublishStream.length; j++) {
                                LeProtoSignal.StreamInfo streamInfo = m.PublishStream[j];
                                StreamDescription streamDescription = new StreamDescription(
                                        roomManager.getRoomID(),
                                        streamInfo.StreamId,
                                        streamInfo.DataChannel,
                                        streamInfo.Video,
                                        streamInfo.Audio,
                                        streamInfo.UId
                                );
                                // Remote streams from the sync are described just as in
                                // onLeGroupEchoConfirm, with this room's id.
                                roomManager.onStreamChange(streamDescription, RoomManager.StreamChangeType.PUBLISH);
                            }
                        }
                    }
                }

                if (null != listener) {
                    // The app gets every uid in the response, in the server's order, including
                    // this user's own.
                    listener.onSyncRoom(response.SessionId,syncMember);
                }
            } else if (type == LeProtoSignal.SyncResponseType.SYN_SESSION_NOT_EXIST) {
                sLogUtils.d("onLeSyncResponse syn_session_not_exist ..." );

                //close room
                if (roomManager.getStatus() != RoomStatus.DISCONNECTED) {
                    roomManager.roomStatusChange(RoomStatus.DISCONNECTED);
                    roomManager.setStatus(RoomStatus.DISCONNECTED);
                }
                mGroupCallStack.removeRoomById(response.SessionId);
                mPeerFactory.disConnect();

                GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
                if(groupCallTrace!=null)
                    groupCallTrace.onSyncResponse(type);
                if (null != listener) {
                    listener.onRoomError(response.SessionId,RoomError.SYN_SESSION_NOT_EXIST
                            ,"onLeSyncResponse syn_session_not_exist");
                }
            } else if (type == LeProtoSignal.SyncResponseType.SYN_USER_OFFLINE) {

                sLogUtils.d("onLeSyncResponse syn_user_offline ..." );

                //close room
                if (roomManager.getStatus() != RoomStatus.DISCONNECTED) {
                    roomManager.roomStatusChange(RoomStatus.DISCONNECTED);
                    roomManager.setStatus(RoomStatus.DISCONNECTED);
                }
                mGroupCallStack.removeRoomById(response.SessionId);
                mPeerFactory.disConnect();

                GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
                if(groupCallTrace!=null)
                    groupCallTrace.onSyncResponse(type);

                if (null != listener) {
                    listener.onRoomError(response.SessionId,RoomError.SYN_USER_OFFLINE
                            ,"onLeSyncResponse syn_user_offline");
                }
            } else if (type == LeProtoSignal.SyncResponseType.SYN_INNER_ERROR) {
                sLogUtils.d("onLeSyncResponse syn_inner_error ..." );

                //close room
                if (roomManager.getStatus() != RoomStatus.DISCONNECTED) {
                    roomManager.roomStatusChange(RoomStatus.DISCONNECTED);
                    roomManager.setStatus(RoomStatus.DISCONNECTED);
                }
                mGroupCallStack.removeRoomById(response.SessionId);
                mPeerFactory.disConnect();

                GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
                if(groupCallTrace!=null)
                    groupCallTrace.onSyncResponse(type);

                if (null != listener) {
                    listener.onRoomError(response.SessionId,RoomError.SYN_INNER_ERROR
                            ,"onLeSyncResponse syn_inner_error");
                }
            }
        } else {
            sLogUtils.d("onLeSyncResponse can not find room :" + response.SessionId);
        }
    }

    /**
     * Join responses are ignored; no room or app state changes.
     */
    @Override
    public void onLeJoinResponse(LeProtoSignal.JoinResponse joinResponse) {
    }

    @Override
    public void onLePublishResponse(LeProtoSignal.PublishStreamResponse response) {
        sLogUtils.d("onLePublishResponse ");
        RoomManager roomManager = mGroupCallStack.findRoomById(response.SessionId);
        if (null == roomManager) {
            sLogUtils.d("onLePublishResponse can not find room:" + response.SessionId);
            return;
        }

        // A result that maps to no PublishResponseType returns here, leaving the room untouched
        // and the trace unaware.
        LeProtoSignal.PublishResponseType type = LeProtoSignal.PublishResponseType.generate(response.Result);
        if (null == type) {
            return;
        }
        GroupCallListener listener = mAppCallBack.getGroupCallListener();

        // On success the SDP answer is set as the remote description for that stream's peer
        // connection. The room stays open.
        if (type == LeProtoSignal.PublishResponseType.PUBLISH_OK) {
            sLogUtils.d("onLePublishResponse success ..." );
            mPeerFactory.setRemoteDescription(response.StreamId,
                    new SessionDescription(SessionDescription.Type.ANSWER,response.SdpAnswer));

            GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
            groupCallTrace.onLePublishResponse(response.StreamId,type);
            return;
        } else if (type == LeProtoSignal.PublishResponseType.PUBLISH_INNER_ERROR) {
            // An inner error retries publishing through rePublish and keeps the room open.
            sLogUtils.d( "onLePublishResponse with publish_inner_error ..." );
            //restart publish
            roomManager.rePublish();

            GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
            groupCallTrace.onLePublishResponse(response.StreamId,type);
            return;
        } else if (type == LeProtoSignal.PublishResponseType.PUBLISH_SESSIONID_ILLEGAL) {
            // Illegal session id or token is reported to the app and then falls through to close
            // the room.
            sLogUtils.d("onLePublishResponse with session_id_illegal ..." );
            if (null != listener) {
                listener.onRoomError(response.SessionId,RoomError.ILLEGAL
                        ,"onLePublishResponse with session_id_illegal ...");
            }
        } else if (type == LeProtoSignal.PublishResponseType.PUBLISH_TOKEN_ILLEGAL) {
            sLogUtils.d("onLePublishResponse with token_illegal ...");
            if (null != listener) {
                listener.onRoomError(response.SessionId,RoomError.TOKEN_ILLEGAL
                        ,"onLePublishResponse with token_illegal ...");
            }
        }

        //close room
        if (roomManager.getStatus() != RoomStatus.DISCONNECTED) {
            // This point is reached by the two illegal results and by any mapped type without its
            // own branch; the latter close the room without an app error. The trace is told only
            // after removal and disconnect.
            roomManager.roomStatusChange(RoomStatus.DISCONNECTED);
            roomManager.setStatus(RoomStatus.DISCONNECTED);
        }
        mGroupCallStack.removeRoomById(response.SessionId);
        mPeerFactory.disConnect();
        GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
        groupCallTrace.onLePublishResponse(response.StreamId,type);
    }

    @Override
    public void onLeSubscribeResponse(LeProtoSignal.SubscribeStreamResponse response) {
        sLogUtils.d("onLeSubscribeResponse ");
        RoomManager roomManager = mGroupCallStack.findRoomById(response.SessionId);
        if (null == roomManager) {
            sLogUtils.d("onLeSubscribeResponse can not find room:" + response.SessionId);
            return;
        }

        // A result that maps to no SubscribeResponseType returns with nothing changed.
        LeProtoSignal.SubscribeResponseType type = LeProtoSignal.SubscribeResponseType.generate(response.Result);
        if (null == type) {
            return;
        }
        GroupCallListener listener = mAppCallBack.getGroupCallListener();

        if (type == LeProtoSignal.SubscribeResponseType.SUBSCRIBE_OK) {
            sLogUtils.d( "onLeSubscribeResponse success ..." );
            // The third argument is true only when the remote device type maps to PHONE.
            mPeerFactory.setRemoteDescription(response.StreamId,
                    new SessionDescription(SessionDescription.Type.ANSWER,response.SdpAnswer),
                    LeProtoSignal.DevType.generate(response.DevType) ==  LeProtoSignal.DevType.PHONE);

            GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
            groupCallTrace.onLeSubscribeResponse(response.StreamId,type);
            return;
        } else if (type == LeProtoSignal.SubscribeResponseType.INNER_ERROR) {
            // An inner error retries only this stream; the session and other streams are not
            // affected.
            sLogUtils.d("onLeSubscribeResponse with  inner_error ..." );
            //if inner error for one stream ,try to subscribe again this stream
            roomManager.reSubscribe(response.StreamId);

            GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
            groupCallTrace.onLeSubscribeResponse(response.StreamId,type);
            return;
        } else if (type == LeProtoSignal.SubscribeResponseType.SUBSCRIBE_SESSIONID_ILLEGAL) {
            sLogUtils.d("onLeSubscribeResponse with  session_id_illegal ..." );
            if (null != listener) {
                listener.onRoomError(response.SessionId,RoomError.ILLEGAL
                        ,"onLeSubscribeResponse with  session_id_illegal ...");
            }
        } else if (type == LeProtoSignal.SubscribeResponseType.TOKEN_ILLEGAL) {
            sLogUtils.d("onLeSubscribeResponse with  token_illegal ...");
            if (null != listener) {
                listener.onRoomError(response.SessionId,RoomError.TOKEN_ILLEGAL
                        ,"onLeSubscribeResponse with  token_illegal ...");
            }
        } else if (type == LeProtoSignal.SubscribeResponseType.SUBSCRIBE_SELF) {
            // Subscribing to one's own stream is ignored; the room is kept.
            sLogUtils.d("onLeSubscribeResponse with subscribe_self ...");
            //nothing here
            return;
        } else if (type == LeProtoSignal.SubscribeResponseType.STREAM_NOT_EXIST) {
            sLogUtils.d("onLeSubscribeResponse with stream_not_exist ...");

            //If the subscribed stream not exist, notify UI for this
            //but does not close session
            StreamDescription streamDescription = new StreamDescription(response.StreamId);
            // The description carries only the stream id. The room is told about a SUBSCRIBE_ERROR
            // and stays open, and the trace is not told.
            roomManager.onStreamChange(streamDescription, RoomManager.StreamChangeType.SUBSCRIBE_ERROR);
            return;
        }

        //close room
        if (roomManager.getStatus() != RoomStatus.DISCONNECTED) {
            // Both illegal results and any other mapped type without a branch end here: room
            // closed, removed, peer factory disconnected, trace told.
            roomManager.roomStatusChange(RoomStatus.DISCONNECTED);
            roomManager.setStatus(RoomStatus.DISCONNECTED);
        }
        mGroupCallStack.removeRoomById(response.SessionId);
        mPeerFactory.disConnect();
        GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
        groupCallTrace.onLeSubscribeResponse(response.StreamId,type);
    }

    @Override
    public void onLeMemberChange(LeProtoSignal.MemberChangeEvent event) {
        sLogUtils.d("onLeMemberChange ");
        RoomManager roomManager = mGroupCallStack.findRoomById(event.SessionId);
        if (null == roomManager) {
            sLogUtils.d("onLeMemberChange can not find room:" + event.SessionId);
            return;
        }

        // The add or remove mode is decided separately from the reason, which only selects the
        // type reported to the app.
        LeProtoSignal.MemberChangeMode order = LeProtoSignal.MemberChangeMode.generate(event.ChangMode);

        GroupCallListener listener = mAppCallBack.getGroupCallListener();


        // Each reason maps to a MemberChangeType, and unmatched reasons stay UNKNOWN. Example:
        // MEMBER_LEAVE_QUIT gives HANGUP, MEMBER_OFFLINE_QUIT gives BREAK, and MEMBER_DENY_QUIT
        // gives DENY.
        MemberChangeType changType = MemberChangeType.UNKNOWN;
        if (LeProtoSignal.MemberChangeReason.MEMBER_INVITE == LeProtoSignal.MemberChangeReason.generate(event.Reason)) {
            changType =  MemberChangeType.INVITE ;

        } else if (LeProtoSignal.MemberChangeReason.MEMBER_JOIN == LeProtoSignal.MemberChangeReason.generate(event.Reason)) {
            changType = MemberChangeType.JOIN ;

        } else if (LeProtoSignal.MemberChangeReason.MEMBER_DENY_QUIT == LeProtoSignal.MemberChangeReason.generate(event.Reason)) {
            changType = MemberChangeType.DENY ;

        } else if (LeProtoSignal.MemberChangeReason.MEMBER_ECHO_TIMEOUT_QUIT == LeProtoSignal.MemberChangeReason.generate(event.Reason)) {
            changType =  MemberChangeType.ECHO_TIMEOUT ;

        } else if (LeProtoSignal.MemberChangeReason.MEMBER_ACCEPT_TIMEOUT_QUIT == LeProtoSignal.MemberChangeReason.generate(event.Reason)) {
            changType = MemberChangeType.ACCEPT_TIMEOUT ;

        } else if (LeProtoSignal.MemberChangeReason.MEMBER_LEAVE_QUIT == LeProtoSignal.MemberChangeReason.generate(event.Reason)) {
            changType = MemberChangeType.HANGUP ;

        } else if (LeProtoSignal.MemberChangeReason.MEMBER_OFFLINE_QUIT == LeProtoSignal.MemberChangeReason.generate(event.Reason)) {
            changType = MemberChangeType.BREAK ;

        }  else if (LeProtoSignal.MemberChangeReason.MEMBER_ACCEPT == LeProtoSignal.MemberChangeReason.generate(event.Reason)) {
            changType = MemberChangeType.ACCEPT;

        }

        // An add is handled only while the room is CONNECTED and a listener exists; otherwise not
        // even the membership changes. INVITE adds the uid unless it is already present. ACCEPT
        // only notifies the app without calling onMemberChange. JOIN and other types are logged
        // only.
        if (order == LeProtoSignal.MemberChangeMode.ORDER_ADD) {
            sLogUtils.d("onLeMemberChange try to add member:" + event.UId
                    + " changeType " + changType );
            if (null != listener && RoomStatus.CONNECTED == roomManager.getStatus()) {
                if (MemberChangeType.INVITE == changType) {
                    //if invite, the member may be already in list
                    if (!roomManager.getAllMembers().contains(event.UId)) {
                        roomManager.onMemberChange(true, event.UId);
                        listener
                                .onMemberConnected(event.SessionId, event.UId, changType);
                    }
                } else if (MemberChangeType.ACCEPT == changType) {
                    listener
                            .onMemberConnected(event.SessionId, event.UId, changType);
                }
            }
        } else if (order == LeProtoSignal.MemberChangeMode.ORDER_REMOVE) {
            // A remove always updates membership, whatever the status. The app hears about it only
            // while the room is CONNECTED.
            roomManager.onMemberChange(false, event.UId);

            sLogUtils.d("onLeMemberChange try to remove member:" + event.UId
                    + " changeType " + changType );
            if (null != listener && RoomStatus.CONNECTED == roomManager.getStatus()) {
                listener.onMemberDisconnect(event.SessionId,event.UId,changType);
            }
        }
    }

    @Override
    public void onLeStreamChange(LeProtoSignal.StreamChangeEvent event) {
        sLogUtils.d("onLeStreamChange " + event.DevId );
        RoomManager roomManager = mGroupCallStack.findRoomById(event.SessionId);
        if (null == roomManager) {
            sLogUtils.d("onLeStreamChange can not find room:" + event.SessionId);
            return;
        }
        LeProtoSignal.StreamChangeMode changType = LeProtoSignal.StreamChangeMode.generate(event.ChangMode);
        // Only publish and unpublish change room state, and only for other users' streams.
        // Subscribe and unsubscribe are logged only.
        if (changType == LeProtoSignal.StreamChangeMode.ORDER_PUBLISH) {
            sLogUtils.d("onLeStreamChange stream publish " + event.StreamDetail.StreamId);
            // The current user's own stream events are skipped, so the room never treats its own
            // published stream as a remote one.
            if (!event.StreamDetail.UId.equals(roomManager.getCurrentUser())) {
                StreamDescription streamDescription = new StreamDescription(
                        roomManager.getRoomID(),
                        event.StreamDetail.StreamId,
                        event.StreamDetail.DataChannel,
                        event.StreamDetail.Video,
                        event.StreamDetail.Audio,
                        event.StreamDetail.UId
                );
                roomManager.onStreamChange(streamDescription, RoomManager.StreamChangeType.PUBLISH);
            }
        } else if (changType == LeProtoSignal.StreamChangeMode.ORDER_SUBSCRIBE) {
            sLogUtils.d( "onLeStreamChange stream subscribe " + event.StreamDetail.StreamId);
        }  else if (changType == LeProtoSignal.StreamChangeMode.ORDER_UNPUBLISH) {
            sLogUtils.d( "onLeStreamChange stream unPublish " + event.StreamDetail.StreamId );
            if (!event.StreamDetail.UId.equals(roomManager.getCurrentUser())) {
                StreamDescription streamDescription = new StreamDescription(
                        roomManager.getRoomID(),
                        event.StreamDetail.StreamId,
                        event.StreamDetail.DataChannel,
                        event.StreamDetail.Video,
                        event.StreamDetail.Audio,
                        event.StreamDetail.UId
                );
                // An unpublish of a remote stream is passed on with the full description so that
                // the room can match it to the stream it holds.
                roomManager.onStreamChange(streamDescription, RoomManager.StreamChangeType.UN_PUBLISH);
            }
        } else if (changType == LeProtoSignal.StreamChangeMode.ORDER_UNSUBSRIBE) {
            sLogUtils.d( "onLeStreamChange stream unSubscribe " + event.StreamDetail.StreamId);
        }
    }

    @Override
    public void onLeStopEvent(LeProtoSignal.StopEvent event) {
        sLogUtils.d( "onLeStopEvent ");
        RoomManager roomManager = mGroupCallStack.findRoomById(event.SessionId);
        if (null == roomManager) {
            sLogUtils.d("onLeStopEvent can not find room:" + event.SessionId);
            return;
        }

        // Every stop event closes the room in the same order: DISCONNECTED, remove, disconnect,
        // trace, drop the inviter entry, then the app error.
        if (roomManager.getStatus() != RoomStatus.DISCONNECTED) {
            roomManager.roomStatusChange(RoomStatus.DISCONNECTED);
            roomManager.setStatus(RoomStatus.DISCONNECTED);
        }
        //remove room first
        mGroupCallStack.removeRoomById(event.SessionId);
        // The peer factory is disconnected as a whole, not just this room's streams.
        mPeerFactory.disConnect();
        LeProtoSignal.StopEventType type = LeProtoSignal.StopEventType.generate(event.Reason);
        GroupCallTrace groupCallTrace = roomManager.getGroupCallTrace();
        // The trace receives the stop type and the room's members as they stand after the room has
        // left the stack.
        groupCallTrace.onLeStopEvent(type,roomManager.getAllMembers());
        // The inviter entry is dropped here, so this is the only handler in this class that
        // empties mInviteMap.
        mInviteMap.remove(event.SessionId);
        GroupCallListener listener = mAppCallBack.getGroupCallListener();
        // Each stop type goes to the RoomError of the same name, except STAT_ERROR, which goes to
        // STATE_ERROR. A type with no branch still tears the room down but sends the app no error.
        if (type == LeProtoSignal.StopEventType.TIME_OUT) {
            sLogUtils.d("onLeStopEvent timeout:" + event.SessionId);

            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.TIME_OUT,"onLeStopEvent TIME_OUT");
            }
        } else if (type == LeProtoSignal.StopEventType.CANCEL) {
            sLogUtils.d( "onLeStopEvent cancel:" + event.SessionId);
            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.CANCEL,"onLeStopEvent CANCEL");
            }
        } else if (type == LeProtoSignal.StopEventType.BREAK) {
            sLogUtils.d("onLeStopEvent break:" + event.SessionId);
            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.BREAK,"onLeStopEvent BREAK");
            }
        } else if (type == LeProtoSignal.StopEventType.NO_MEMBER) {
            sLogUtils.d( "onLeStopEvent no member:" + event.SessionId);
            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.NO_MEMBER,"onLeStopEvent NO_MEMBER");
            }
        } else if (type == LeProtoSignal.StopEventType.STAT_ERROR) {
            sLogUtils.d( "onLeStopEvent stat error:" + event.SessionId);
            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.STATE_ERROR,"onLeStopEvent STAT_ERROR");
            }
        } else if (type == LeProtoSignal.StopEventType.REMOTE_DENY) {
            sLogUtils.d("onLeStopEvent remote_deny:" + event.SessionId);
            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.REMOTE_DENY,"onLeStopEvent REMOTE_DENY");
            }
        } else if (type == LeProtoSignal.StopEventType.REMOTE_ECHO_TIMEOUT) {
            sLogUtils.d( "onLeStopEvent remote_echo_timeout:" + event.SessionId);
            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.REMOTE_ECHO_TIMEOUT,"onLeStopEvent REMOTE_ECHO_TIMEOUT");
            }
        } else if (type == LeProtoSignal.StopEventType.REMOTE_ACCEPT_TIMEOUT) {
            sLogUtils.d("onLeStopEvent remote_accept_timeout:" + event.SessionId);
            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.REMOTE_ACCEPT_TIMEOUT,"onLeStopEvent REMOTE_ACCEPT_TIMEOUT");
            }
        } else if (type == LeProtoSignal.StopEventType.REMOTE_HANG_UP) {
            sLogUtils.d("onLeStopEvent remote_hang_up:" + event.SessionId);
            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.REMOTE_HANG_UP,"onLeStopEvent REMOTE_HANG_UP");
            }
        } else if (type == LeProtoSignal.StopEventType.REMOTE_OFFLINE) {
            sLogUtils.d("onLeStopEvent remote_offline:" + event.SessionId);
            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.REMOTE_OFFLINE,"onLeStopEvent REMOTE_OFFLINE");
            }
        } else if (type == LeProtoSignal.StopEventType.INVITE_HANG_UP) {
            sLogUtils.d("onLeStopEvent invite_hang_up:" + event.SessionId);
            if (null != listener) {
                listener.onRoomError(event.SessionId,RoomError.INVITE_HANG_UP,"onLeStopEvent INVITE_HANG_UP");
            }
        }
    }

    @Override
    public void onLeGroupAvSig(LeProtoSignal.GroupVideoAudioSignal avSig) {
        sLogUtils.d("onLeGroupAvSig");
        RoomManager roomManager = mGroupCallStack.findRoomById(avSig.SessionId);
        if (null == roomManager) {
            sLogUtils.d("onLeGroupAvSig can not find room:" + avSig.SessionId);
            return;
        }

        //update stream's av
        boolean isVideo;
        boolean isNormal;

        // Only VIDEO is treated as video; any other signal value is handled as audio.
        if (avSig.AVSignal == LeProtoSignal.AVSignalType.VIDEO.get()) {

            // ON unmutes, passing false, and anything else mutes, passing true. isNormal is true
            // only for ON. Example: a VIDEO signal with OFF calls onVideoMute(true, uid, stream)
            // and reports isVideo=true, isNormal=false.
            if (avSig.AVControl == LeProtoSignal.AVControlCmd.ON.get()) {
                isNormal = true;
                isVideo = true;
                roomManager.onVideoMute(false,avSig.Uid,avSig.StreamId);
            } else {
                isNormal = false;
                isVideo = true;
                roomManager.onVideoMute(true,avSig.Uid,avSig.StreamId);
            }
        } else {
            if (avSig.AVControl == LeProtoSignal.AVControlCmd.ON.get()) {
                isNormal = true;
                isVideo = false;

                roomManager.onAudioMute(false,avSig.Uid,avSig.StreamId);
            } else {
                isNormal = false;
                isVideo = false;

                roomManager.onAudioMute(true,avSig.Uid,avSig.StreamId);
            }
        }

        // The room's mute state is updated in every status, but the app is told only while the
        // room is CONNECTED.
        if (RoomStatus.CONNECTED == roomManager.getStatus()) {
            GroupCallListener listener = mAppCallBack.getGroupCallListener();
            if (null != listener) {
                listener.onAudioVideoSwitch(roomManager.getRoomID(),avSig.Uid,avSig.StreamId,isVideo,isNormal);
            }
        }
    }

    @Override
    public int getRefCount() {
        // The reference count is the number of rooms in the group call stack; zero means no group
        // session exists.
        return mGroupCallStack.size();
    }

    /**
     * Handles a pushed group call message.
     * @param msg Base64 encoded group call
     */
    public void onPushGroupCall(String msg){
        sLogUtils.d("onPushGroupCall");
        // When already logged in, the push is handled at once on the caller's thread. Otherwise
        // doPushGroupCallPending holds it and starts a login.
        if(mLeSignalManager.isLogin()){
            doPushGroupCall(msg);
        }else{
            doPushGroupCallPending(msg);
        }
    }

    /**
     * Decodes the push and feeds it through onLeGroupCall, so a pushed invitation passes the same
     * stack checks, echo and room creation as a signalled one. A null parse result means empty or
     * undecodable input, and nothing else happens.
     */
    private void doPushGroupCall(String msg){
        LeProtoSignal.GroupCall groupCall = parsePushGroupCallMsg(msg);
        if (groupCall == null) {
            sLogUtils.d("doPushGroupCall: invalid push message");
            return;
        }
        sLogUtils.d("doPushGroupCall:  "+
                "InviterUId="+groupCall.InviterUId +
                " InviterDevId="+ groupCall.InviterDevId +
                " SessionId="+groupCall.SessionId +
                " InviteeUIds="+groupCall.InviteeUIds.toString()+
                " InviteeDevIds="+groupCall.InviteeDevIds.toString()+
                " SessionType="+ groupCall.SessionType +
                " InviterVersion="+ groupCall.InviterVersion);
        onLeGroupCall(groupCall);
    }

    /**
     * Runs loginAsync on a new thread and never waits for it. A result of -4 is handled as
     * "already logged in", so the push is replayed at once. Otherwise msg stays in mPushCall,
     * stored before loginAsync, which onLeLogin or a passing onLeDevBindResp replays. Only one
     * message is held: a second push before login replaces the first.
     */
    private void doPushGroupCallPending(final String msg){
        sLogUtils.d("doPushGroupCallPending");
        new Thread() {
            @Override
            public void run() {
                sLogUtils.d("doPushGroupCallPending enter");
                // Stored before loginAsync starts, so a login callback that comes first finds it.
                mPushCall = msg;
                int ret=LeInitManager.getInstance().loginAsync();
                if(ret==ErrorDefine.HAS_LOGIN)
                {
                    //已登陆，可以直接push
                    mPushCall = null;
                    doPushGroupCall(msg);
                }else{
                    if(ret != ErrorDefine.OK)
                    {
                        sLogUtils.d("doPushGroupCallPending error loginAsync: "+ret);
                    }
                }
                sLogUtils.d("doPushGroupCallPending leave");
            }
        }.start();
    }

    /**
     * Decodes Base64 text with DEFAULT flags and reads the bytes as a MessagePack-encoded
     * GroupCall. It returns null for null or empty input, and for any exception from decoding or
     * reading, whose stack trace is printed. Callers treat null as an invalid push.
     */
    public LeProtoSignal.GroupCall parsePushGroupCallMsg(String pushMsg){

        try
        {
            if(TextUtils.isEmpty(pushMsg)){
                return null;
            }

            // Base64.decode throws IllegalArgumentException on malformed text; the catch below
            // turns that into null.
            byte[] bCall = Base64.decode(pushMsg, Base64.DEFAULT);

            if(bCall == null){
                return null;
            }

            // A new MessagePack is created on each call, so parsing keeps no state between
            // messages.
            MessagePack mpk = new MessagePack();
            return mpk.read(bCall, LeProtoSignal.GroupCall.class);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

}
