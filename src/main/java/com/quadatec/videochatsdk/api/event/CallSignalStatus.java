/*
 * One mutable event type carries every call-signalling stage: connect, request, response and
 * result. The stage is fixed through the constructor and read by getType. The public fields are
 * filled by whoever raises the event, so which fields mean anything depends on that stage. Nested
 * enums give the connection state, the accept-or-deny answer, the response error code and the
 * kinds of version mismatch. MisMatchVersion entries in listMisMatch record the version conflict
 * for each device.
 */
package com.quadatec.videochatsdk.api.event;

import com.quadatec.videochatsdk.api.CallDevType;

import java.util.List;

public class CallSignalStatus {

    public boolean isVideoCall;
    public boolean isControl;
    public String tag;
    public String callId;
    public String caller;
    public String callee;
    public String callerPhone;
    public String callerDevid;
    public String calleeDevId;
    public String callerIconUrl;
    public String denyCallReason;

    public boolean hasMic;
    public boolean isController;
    public boolean isPreviewCall;

    public boolean hasCamera;
    public CallDevType callDevType;
    public CallConnectStatus callConnectStatus;
    public CallResponse response;
    public CallResponseErr callResponseError;
    /**
     * Null until a sender assigns a list, so readers must check for null before iterating.
     */
    public List<MisMatchVersion> listMisMatch;
    /**
     * Raw integer error code that stays 0 if never set.
     */
    public int err;

    /**
     * Set once through the constructor and has no setter, so the stage cannot change afterwards.
     */
    private Type type;


    public CallSignalStatus(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints only the request-related fields and labels itself CallRequestEvent whatever the
        // stage; tag, callee, calleeDevId, response and the error fields are left out.
        return "CallRequestEvent{" +
                "callId='" + callId + '\'' +
                ", caller='" + caller + '\'' +
                ", callerPhone='" + callerPhone + '\'' +
                ", callerDevid='" + callerDevid + '\'' +
                ", isVideoCall=" + isVideoCall +
                ", hasCamera=" + hasCamera +
                ", hasMic=" + hasMic +
                ", callDevType=" + callDevType +
                ", callerIconUrl='" + callerIconUrl + '\'' +
                ", isControl='" + isControl + '\'' +
                ", isController=" + isController + '\'' +
                ", isPreviewCall=" + isPreviewCall + '\'' +
                '}';
    }

    /**
     * Inner non-static class, so each instance needs an enclosing CallSignalStatus, for example
     * status.new MisMatchVersion().
     */
    public class MisMatchVersion {
        public String deviceId;
        public String version;
        public VersionMisMatchType misMatchType;
    }

    public enum Type {
        CALL_CONNECT_EVENT,
        CALL_REQUEST_EVENT,
        CALL_RESPONSE_EVENT,
        CALL_RESULT_EVENT
    }

    public enum CallConnectStatus {
        BUSY, IDLE, TIMEOUT, ERROR
    }

    public enum CallResponse {
        ACCECPT,
        DENY
    }

    public enum VersionMisMatchType {
        VERSION_LATER,
        VERSION_LOWER,
        VERSION_ERROR
    }

    public enum CallResponseErr {
        CALL_RSP_OK,                         // 通过
        CALLEE_ILLEGAL,                      // 不是用户自己的设备
        CALLEE_RSP_NO_CALLABLE_DEVICE,       // 没有可拨打设备
        CALLEE_RSP_TIMEOUT,                  // 设备响应超时
        CALLEE_RSP_BUSY,                     // 对方正在通话中
        CALLEE_UNKNOW_ERROR,                 // 其它错误
        CALLEE_RSP_NO_BINDS_DEVICE,          // 没有任何设备绑定到User
        CALLEE_VERSION_INCOMPATIBLE,         // 版本不兼容
        VERSION_BAD_FORMAT,                  // 版本号格式异常，解析错误
        NOT_BIND_DEV_FOR_PHONE,              // 被叫手机用户下未绑定TV
        IN_BLACKLIST,                         // 在被叫的黑名单中
        IN_GROUP_CALL                         // 在群组通话中
    }
}
