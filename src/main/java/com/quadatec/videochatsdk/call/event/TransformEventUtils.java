/*
 * Static translators that turn single-byte codes from LeProtoSignal messages into the SDK's public
 * event enums. Each method compares the byte against protocol constants in an if-else chain and
 * returns the enum value of the first match. No method throws on an unknown byte: each falls
 * through to a fixed fallback value, except callResponseTypeTransform, which returns null. The
 * class keeps no state, and every method depends only on its argument and the protocol constants.
 */
package com.quadatec.videochatsdk.call.event;

import com.letv.lesignal.LeProtoSignal;
import com.quadatec.videochatsdk.api.event.CallSignalStatus;
import com.quadatec.videochatsdk.api.event.CallStopEvent;
import com.quadatec.videochatsdk.api.event.DevUnBindRespEvent;
import com.quadatec.videochatsdk.api.event.ReLoginEvent;

public class TransformEventUtils {

    /**
     * Maps a call-stop reason byte to CallStopReason; for example, a byte equal to TYPE_TIMEOUT's
     * value returns TIMEOUT, and one equal to TYPE_KICK_OFF's returns KICKOFF.
     */
    public static CallStopEvent.CallStopReason stopResonTransform(byte reason) {
        if (reason == LeProtoSignal.CallStopType.TYPE_HANGUP.get()) {
            return CallStopEvent.CallStopReason.HUNGUP; //挂断通话
        } else if (reason == LeProtoSignal.CallStopType.TYPE_BREAK.get()) {
            return CallStopEvent.CallStopReason.BREAKE; //通话中断
        } else if (reason == LeProtoSignal.CallStopType.TYPE_CANCEL.get()) {
            return CallStopEvent.CallStopReason.CANCEL; //通话取消
        } else if (reason == LeProtoSignal.CallStopType.TYPE_TIMEOUT.get()) {
            return CallStopEvent.CallStopReason.TIMEOUT; //超时关闭
        } else if (reason == LeProtoSignal.CallStopType.TYPE_STAT_ERROR.get()) {
            return CallStopEvent.CallStopReason.STAT_ERROR;//通话状态错误
        } else if (reason == LeProtoSignal.CallStopType.TYPE_KICK_OFF.get()) {
            return CallStopEvent.CallStopReason.KICKOFF; //被踢下线
        } else if (reason == LeProtoSignal.CallStopType.TYPE_FEATURE_NOT_SUPPORT.get()) {
            return CallStopEvent.CallStopReason.FEATURE_NOT_SUPPORT; //功能不支持
        }
        // Any byte not matched above, including codes unknown to this chain, is reported as an
        // ordinary close rather than as an error reason.
        return CallStopEvent.CallStopReason.CLOSE; //通话关闭
    }

    /**
     * Translates an echo status byte into a CallConnectStatus; only the three listed protocol
     * values map directly to IDLE, BUSY or TIMEOUT.
     */
    public static CallSignalStatus.CallConnectStatus connectStatusTransform(byte status) {
        if (status == LeProtoSignal.EchoStatus.CALLEE_IDLE.get()) {
            return CallSignalStatus.CallConnectStatus.IDLE;
        } else if (status == LeProtoSignal.EchoStatus.CALLEE_BUSY.get()) {
            return CallSignalStatus.CallConnectStatus.BUSY;
        } else if (status == LeProtoSignal.EchoStatus.CONNECT_TIMEOUT.get()) {
            return CallSignalStatus.CallConnectStatus.TIMEOUT;
        }
        // Every other byte becomes ERROR, so an unlisted echo status surfaces to callers as a
        // connection error.
        return CallSignalStatus.CallConnectStatus.ERROR;
    }

    /**
     * Maps a call-response error byte one-to-one onto CallResponseErr for twelve protocol codes;
     * the success code CALL_RSP_OK is among them, so callers check for it on the returned value
     * rather than expecting a separate success path.
     */
    public static CallSignalStatus.CallResponseErr callResponseErrTransform(byte status) {
        if (status == LeProtoSignal.CallResponseError.CALL_RSP_OK.get()) {
            return CallSignalStatus.CallResponseErr.CALL_RSP_OK;
        } else if (status == LeProtoSignal.CallResponseError.CALLEE_ILLEGAL.get()) {
            return CallSignalStatus.CallResponseErr.CALLEE_ILLEGAL;
        } else if (status == LeProtoSignal.CallResponseError.CALLEE_RSP_NO_CALLABLE_DEVICE.get()) {
            return CallSignalStatus.CallResponseErr.CALLEE_RSP_NO_CALLABLE_DEVICE;
        } else if (status == LeProtoSignal.CallResponseError.CALLEE_RSP_BUSY.get()) {
            return CallSignalStatus.CallResponseErr.CALLEE_RSP_BUSY;
        } else if (status == LeProtoSignal.CallResponseError.CALLEE_RSP_TIMEOUT.get()) {
            return CallSignalStatus.CallResponseErr.CALLEE_RSP_TIMEOUT;
        } else if (status == LeProtoSignal.CallResponseError.CALLEE_UNKNOW_ERROR.get()) {
            return CallSignalStatus.CallResponseErr.CALLEE_UNKNOW_ERROR;
        } else if (status == LeProtoSignal.CallResponseError.CALLEE_RSP_NO_BINDS_DEVICE.get()) {
            return CallSignalStatus.CallResponseErr.CALLEE_RSP_NO_BINDS_DEVICE;
        } else if (status == LeProtoSignal.CallResponseError.CALLEE_VERSION_INCOMPATIBLE.get()) {
            return CallSignalStatus.CallResponseErr.CALLEE_VERSION_INCOMPATIBLE;
        } else if (status == LeProtoSignal.CallResponseError.VERSION_BAD_FORMAT.get()) {
            return CallSignalStatus.CallResponseErr.VERSION_BAD_FORMAT;
        } else if (status == LeProtoSignal.CallResponseError.NOT_BIND_DEV_FOR_PHONE.get()) {
            return CallSignalStatus.CallResponseErr.NOT_BIND_DEV_FOR_PHONE;
        } else if (status == LeProtoSignal.CallResponseError.IN_BLACKLIST.get()) {
            return CallSignalStatus.CallResponseErr.IN_BLACKLIST;
        } else if (status == LeProtoSignal.CallResponseError.IN_GROUP_CALL.get()) {
            return CallSignalStatus.CallResponseErr.IN_GROUP_CALL;
        }
        // Unmatched bytes reuse CALLEE_UNKNOW_ERROR, so a caller cannot tell an explicit
        // unknown-error code from an unrecognised byte.
        return CallSignalStatus.CallResponseErr.CALLEE_UNKNOW_ERROR;
    }

    /**
     * Maps the callee's response byte to ACCECPT or DENY.
     */
    public static CallSignalStatus.CallResponse callResponseTypeTransform(byte status) {
        if (status == LeProtoSignal.CallResponseType.CALLEE_ACCEPT.get()) {
            return CallSignalStatus.CallResponse.ACCECPT;
        } else if (status == LeProtoSignal.CallResponseType.CALLEE_DENY.get()) {
            return CallSignalStatus.CallResponse.DENY;
        }
        // Any other byte yields null, so callers must null-check the result before dereferencing
        // it or using it in a switch, which would throw NullPointerException.
        return null;
    }

    /**
     * Translates a device-bind result byte into the ReLoginReason to report; token and parameter
     * failures keep their own reason.
     */
    public static ReLoginEvent.ReLoginReason devBindResultTransform(byte result) {
        if (result == LeProtoSignal.UidDevBindResult.CHECK_RELOGIN.get()) {
            return ReLoginEvent.ReLoginReason.CHECK_RELOGIN;//需要重新登录
        } else if (result == LeProtoSignal.UidDevBindResult.TOKEN_INVALID.get()) {
            return ReLoginEvent.ReLoginReason.TOKEN_INVALID;//用户token失效
        } else if (result == LeProtoSignal.UidDevBindResult.TOKEN_EXPIRE.get()) {
            return ReLoginEvent.ReLoginReason.TOKEN_EXPIRE;//Token过期
        } else if (result == LeProtoSignal.UidDevBindResult.PARAM_ERROR.get()) {
            return ReLoginEvent.ReLoginReason.PARAM_ERROR;//参数错误
        } else if (result == LeProtoSignal.UidDevBindResult.NULL_DATA.get()) {
            // NULL_DATA and DB_ERROR both collapse to UNKNOWN_ERROR, the same value as the
            // fallback at the end, so these two cases return exactly what an unmatched byte would.
            return ReLoginEvent.ReLoginReason.UNKNOWN_ERROR;//检测token失败，请重试
        } else if (result == LeProtoSignal.UidDevBindResult.DB_ERROR.get()) {
            return ReLoginEvent.ReLoginReason.UNKNOWN_ERROR;//检测token失败，请重试
        }
        return ReLoginEvent.ReLoginReason.UNKNOWN_ERROR;
    }

    /**
     * Maps an unbind result byte to DevUnBindResult, with UNBIND_CHECK_PASS as the passing outcome
     * and the other values naming why the unbind did not go through.
     */
    public static DevUnBindRespEvent.DevUnBindResult devUnBindResultTransform(byte result) {
        if (result == LeProtoSignal.UidDevBindResult.CHECK_PASS.get()) {
            return DevUnBindRespEvent.DevUnBindResult.UNBIND_CHECK_PASS;//校验通过
        } else if (result == LeProtoSignal.UidDevUnBindResult.UNBIND_DB_ERROR.get()) {
            return DevUnBindRespEvent.DevUnBindResult.UNBIND_DB_ERROR;//解绑失败
        } else if (result == LeProtoSignal.UidDevUnBindResult.UNBIND_PARAM_ERROR.get()) {
            return DevUnBindRespEvent.DevUnBindResult.UNBIND_PARAM_ERROR;//参数错误
        } else if (result == LeProtoSignal.UidDevUnBindResult.UNBIND_TOKEN_EXPIRE.get()) {
            return DevUnBindRespEvent.DevUnBindResult.UNBIND_TOKEN_EXPIRE;//Token过期
        } else if (result == LeProtoSignal.UidDevUnBindResult.UNBIND_TOKEN_INVALID.get()) {
            return DevUnBindRespEvent.DevUnBindResult.UNBIND_TOKEN_INVALID;//Token失效
        }
        // Unrecognised bytes fall back to UNBIND_DB_ERROR, the same value the explicit
        // database-error case returns.
        return DevUnBindRespEvent.DevUnBindResult.UNBIND_DB_ERROR;//解绑失败,请重试
    }

}
