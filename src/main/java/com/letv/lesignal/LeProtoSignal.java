/*
 * Defines the vocabulary of a signalling protocol: msgpack-packable message bodies for one-to-one
 * calls, group sessions, device binding and chat sync, plus enums that turn each command, status
 * or error into the small number sent on the wire. Each body class packs its public fields into
 * the positions fixed by @Index. A field documented as an enum holds that enum's get() value, not
 * the constant itself. Every enum with a base field computes get() as ordinal plus base, so a
 * constant's position is its wire number. Most of these enums add a static generate() that scans
 * values() to turn a received number back into a constant, returning null when nothing matches.
 */
package com.letv.lesignal;

import java.util.Map;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Serves only as a namespace. Every body and code enum is a static nested member, so each can be
 * created without an outer instance, which matters to any serializer that builds objects
 * reflectively through a no-argument constructor.
 */
public class LeProtoSignal {

    /**
     * Protocol version number, 0. Header and HeaderRequest each carry a version byte that this can
     * fill; nothing in this class compares a received version against it.
     */
    public static final byte PROTOCOL_VERSION      = 0;

    /**
     * base head for signal
     */
    @Message
    public static class Header {
        @Index(0)
        public byte   Vesion;
        /**
         * ID is a byte. It can hold CMD_ID.get() (0 to 14) or CMD_GROUP_ID.get() (20 to 40), but
         * not a CMD_IM_ID value such as 0x10010003; those need the int ID of HeaderRequest and
         * HeaderResponse.
         */
        @Index(1)
        public byte   ID;
        @Index(2)
        public String FromUsrId;
        @Index(3)
        public String CallerUsrId;
        @Index(4)
        public String CalleeUsrId;
    }

    // Err
    public static enum ERR_NO {
        /**
         * Codes 0 to 5 by position: RESP_OK is 0 and OTHER_ERROR is 5. Unlike most enums here,
         * ERR_NO has no generate(), so a received byte must be matched against get() or values()
         * by the caller.
         */
        RESP_OK,
        RESP_VERSION_ERROR,
        NO_EXIST_SESSION,
        NOT_LETV_ACCOUNT, // send message by or to a no letv account
        NO_BIND_DEVICE,
        OTHER_ERROR;
        /**
         * Offset added to ordinal() in get(). It is zero here, so each code equals the constant's
         * position. The same field appears in every enum below except DevType, and only CMD_IM_ID,
         * CMD_GROUP_ID and StopEventType use a nonzero offset.
         */
        private final int base = 0;

        /**
         * The narrowing cast to byte is exact while ordinal plus base stays within -128 to 127;
         * past that it wraps, so 128 would become -128.
         */
        public byte get() {
            return (byte) (this.ordinal() + base);
        }

    }

    /**
     * This enum gives the command ID for each signal
     */
    public static enum CMD_ID {
        /**
         * Wire numbers are ordinals, so the trailing comments hold only while the order is
         * unchanged; inserting a constant before ENDPOINT_CUSTOM would move it from 14 to 15.
         * These codes, 0 to 14, do not overlap CMD_GROUP_ID's 20 to 40.
         */
        CANDIDATE, // 0
        CALL, // 1
        ECHO, // 2
        CALL_RESPONSE, // 3
        STOP, // 4
        VIDEO_AUDIO_SIGNAL, // 5
        ECHO_CONFIRM, // 6
        DEV_BIND_REQ, // 7
        DEV_BIND_RESP, // 8
        UID_DEV_UNBIND_REQ, // 9
        UID_DEV_UNBIND_RESP, // A
        USELESS, // b
        VIDEO_RESOLUTION, // c
        VIDEO_RESOLUTION_RES, // d
        ENDPOINT_CUSTOM; // e
        
        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        /**
         * Maps a received number back to its constant by comparing val against each get() in
         * declaration order. The byte from get() is widened to int before the ==, so generate(4)
         * returns STOP, while generate(15) or any negative value returns null, which callers must
         * check before switching on the result.
         */
        public static CMD_ID generate(int val) {
            CMD_ID ret = null;
            for (CMD_ID e : CMD_ID.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * This enum gives the ID for specific operation
     */
    public static enum CMD_IM_ID {
        /**
         * Unlike the other enums, get() here returns an int with no byte cast, because ordinal
         * plus 0x10010003 is far outside byte range. These values fit the int ID of HeaderRequest
         * and HeaderResponse but not Header.ID.
         */
        MESSAGE_SYNC_REQ,       // 0x10010003
        MESSAGE_SYNC_RES,       // 0x10010004
        MESSAGE_TRANSMIT_REQ,   // 0x10010005
        MESSAGE_TRANSMIT_RES,   // 0x10010006
        MESSAGE_PUSH;           // 0x10010007
        
        private final int base = 0x10010003;

        public int get() {
            return (this.ordinal() + base);
        }
        
        /**
         * Same linear scan as CMD_ID.generate but comparing ints directly. generate(0x10010005)
         * returns MESSAGE_TRANSMIT_REQ, and generate(5), a CMD_ID number, returns null because it
         * lies below the base.
         */
        public static CMD_IM_ID generate(int val) {
            CMD_IM_ID ret = null;
            for (CMD_IM_ID e : CMD_IM_ID.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Candidate signal that caller/callee send to each other
     */
    @Message
    public static class Candidate {
        /**
         * SdpMlineIndex is a primitive int, so a body built without setting it sends 0, which
         * cannot be told apart from a real index 0. The String fields instead stay null until set.
         */
        @Index(0)
        public String SessionId;
        @Index(1)
        public String SdpMid;
        @Index(2)
        public int    SdpMlineIndex;
        @Index(3)
        public String Sdp;
    }

    /**
     * Call signal that caller send
     */
    @Message
    public static class Call {
        @Index(0)
        public String   SessionId;
        @Index(1)
        public String   Callee;
        /**
         * CalleeDevices is an array whose length is carried by the packed data itself, so it needs
         * no companion count field, unlike the ArrayNum fields of the chat sync bodies.
         */
        @Index(2)
        public String[] CalleeDevices;
        @Index(3)
        public String   SdpOffer;
        @Index(4)
        public String   Tag;
        @Index(5)
        public String   Caller;
        @Index(6)
        public String   CallerDevId;
        /**
         * No version comparison happens in this class; the string is packed exactly as the sender
         * set it.
         */
        @Index(7)
        public String   CallerVersion;

    }

    /**
     * Status codes 0 to 2, stored in Echo.Status as get() bytes. generate() reverses that: a
     * received 2 yields CONNECT_TIMEOUT and 3 yields null.
     */
    public static enum EchoStatus {
        CALLEE_IDLE,
        CALLEE_BUSY,        // Callee busy, bacause he alredy being invited in other devices
        CONNECT_TIMEOUT;

        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static EchoStatus generate(int val) {
            EchoStatus ret = null;
            for (EchoStatus e : EchoStatus.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Echo signal that callee send for responding every device
     */
    @Message
    public static class Echo {
        /**
         * Status holds a byte, not an EchoStatus, so code reading it must convert with
         * EchoStatus.generate and handle the null returned for unknown codes.
         */
        @Index(0)
        public String SessionId;
        @Index(1)
        public byte   Status;   // EchoStatus

        @Index(2)
        public String User;
        @Index(3)
        public String DeviceId;
        @Index(4)
        public String Version;

        @Index(5)
        public String Tag;

    }

    /**
     * Twelve codes, 0 (CALL_RSP_OK) to 11 (IN_GROUP_CALL). Positions are the wire values, so new
     * codes must go after IN_GROUP_CALL to keep existing numbers stable.
     */
    public static enum CallResponseError {
        CALL_RSP_OK,
        CALLEE_ILLEGAL,
        CALLEE_RSP_NO_CALLABLE_DEVICE,    // there is no callable device
        CALLEE_RSP_TIMEOUT,               // maybe for calleeing no response
        CALLEE_RSP_BUSY,                  // maybe the callee is offline
        CALLEE_UNKNOW_ERROR,              // for send callee info to server failed or unknow error
        CALLEE_RSP_NO_BINDS_DEVICE,       // there is no binds device
        CALLEE_VERSION_INCOMPATIBLE,      // caller's version incompatible with all callee's devices
        VERSION_BAD_FORMAT,               // version format can not compare
        NOT_BIND_DEV_FOR_PHONE,           // phone to phone, but not bind phone-dev
        IN_BLACKLIST,                     // caller in callee's blacklist 
        IN_GROUP_CALL;
        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        /**
         * Example: generate(7) returns CALLEE_VERSION_INCOMPATIBLE, and generate(12) returns null
         * because no constant has that position.
         */
        public static CallResponseError generate(int val) {
            CallResponseError ret = null;
            for (CallResponseError e : CallResponseError.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Two-value code: 0 is CALLEE_ACCEPT, 1 is CALLEE_DENY. It travels apart from the error code,
     * and nothing in this class restricts which pairs of the two a body may carry.
     */
    public static enum CallResponseType {
        CALLEE_ACCEPT,
        CALLEE_DENY;

        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static CallResponseType generate(int val) {
            CallResponseType ret = null;
            for (CallResponseType e : CallResponseType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Call response signal that callee sand to caller
     */
    @Message
    public static class CallResponse {
        /**
         * Error and Response are independent bytes. Both default to 0 when not set, which decodes
         * as CALL_RSP_OK and CALLEE_ACCEPT, so a sender must set them explicitly for any other
         * outcome.
         */
        @Index(0)
        public String                  SessionId;
        @Index(1)
        public byte                    Error;     // CallResponseError
        @Index(2)
        public byte                    Response;  // CallResponseType
        @Index(3)
        public String                  SdpAnswer; // sdp answer
        @Index(4)
        public String                  Callee;
        @Index(5)
        public String                  CalleeDevId;
        @Index(6)
        public String                  Tag;

        @Index(7)
        public String                  CallerVersion;  // caller version 
        @Index(8)
        public String                  CalleeVersion;  // callee maximum version
        /**
         * A String-keyed map of VersionMisMatch records. The key format is not fixed by this
         * class, and each record also carries its own DeviceId.
         */
        @Index(9)
        public Map<String, VersionMisMatch> CalleeMisMatch; // callee devices data

    }

    @Message
    public static class VersionMisMatch {
        @Index(0)
        public String DeviceId;
        @Index(1)
        public String Version;
        @Index(2)
        public byte VersionMisMatchType; // MisMatchType
    }

    /**
     * Codes 0 to 2 for VersionMisMatchType. There is no generate(), so a received byte b is turned
     * back into a constant with values()[b] after checking 0 <= b < 3, or by comparing against
     * get().
     */
    public static enum MisMatchType {
        VERSION_LATER,
        VERSION_LOWER,
        VERSION_ERROR;
        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }
    }

    /**
     * Seven reasons, numbered 0 (TYPE_HANGUP) to 6 (TYPE_FEATURE_NOT_SUPPORT). These numbers
     * differ from StopEventType, which starts at 3, so neither enum's generate() can decode the
     * other's bytes.
     */
    public static enum CallStopType {
        TYPE_HANGUP, TYPE_BREAK, TYPE_CANCEL, TYPE_TIMEOUT, TYPE_STAT_ERROR, TYPE_KICK_OFF, TYPE_FEATURE_NOT_SUPPORT;
        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static CallStopType generate(int val) {
            CallStopType ret = null;
            for (CallStopType e : CallStopType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Stop singal that caller/callee send to each other
     */
    @Message
    public static class Stop {
        @Index(0)
        public String SessionId;
        /**
         * Left unset, Reason is 0, which CallStopType.generate reads as TYPE_HANGUP.
         */
        @Index(1)
        public byte   Reason; // CallStopType
    }

    /**
     * Codes 0 to 2, largest size first; generate(1) yields RESOLUTION_640X480.
     */
    public static enum VideoResolutionType {
        RESOLUTION_1280X720, 
        RESOLUTION_640X480, 
        RESOLUTION_320X240;
        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static VideoResolutionType generate(int val) {
            VideoResolutionType ret = null;
            for (VideoResolutionType e : VideoResolutionType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    @Message
    public static class VideoResolution {
        @Index(0)
        public String SessionId;
        @Index(1)
        public byte type;
    }
    
    @Message
    public static class VideoResolutionRes {
        @Index(0)
        public String SessionId;
        /**
         * A byte rather than a boolean, so values other than 0 and 1 can be packed and must be
         * handled by readers.
         */
        @Index(1)
        public byte success; // 1: success,0: fall.
        
    }

    /**
     * Custom payload exchanged between endpoints
     */
    @Message
    public static class EndpointCustom {
        /**
         * Custom is an opaque string carried between endpoints. Nothing in this class generates,
         * validates or deduplicates MessageId.
         */
        @Index(0)
        public String SessionId;
        @Index(1)
        public String Custom;
        @Index(2)
        public String MessageId;
    }

    /**
     * VIDEO is 0 and AUDIO is 1. Together with an AVControlCmd byte, this names one medium to
     * switch.
     */
    public static enum AVSignalType {
        VIDEO, AUDIO;
        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static AVSignalType generate(int val) {
            AVSignalType ret = null;
            for (AVSignalType e : AVSignalType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * OFF is 0 and ON is 1, matching the usual false/true order; generate(2) returns null.
     */
    public static enum AVControlCmd {
        OFF, ON;
        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        public static AVControlCmd generate(int val) {
            AVControlCmd ret = null;
            for (AVControlCmd e : AVControlCmd.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Video and Audio signal
     */
    @Message
    public static class VideoAudioSignal {
        /**
         * AVSignal holds a single medium code, so switching both video and audio takes two bodies,
         * one per AVSignalType value.
         */
        @Index(0)
        public String SessionId;
        @Index(1)
        public byte   AVSignal;
        @Index(2)
        public byte   AVControl;
    }

    /**
     * Carries only a session and the confirming device, with no status code.
     */
    @Message
    public static class EchoConfirm {
        @Index(0)
        public String SessionId;
        @Index(1)
        public String FromDevice;
    }

    
    /**
     * Group-session commands numbered from base 20, so JOIN_RESPONSE (ordinal 20) is 40.
     * CANDIDATE, ECHO, ECHO_CONFIRM and VIDEO_AUDIO_SIGNAL share names with CMD_ID constants but
     * have different numbers: CMD_ID.ECHO is 2, while CMD_GROUP_ID.ECHO is 23.
     */
    public static enum CMD_GROUP_ID {
        CANDIDATE, // 20
        GROUP_CALL, // 21
        GROUP_CALL_RESPONSE, // 22
        ECHO, // 23
        ECHO_CONFIRM, // 24
        ACCEPT, // 25
        STREAM_PUBLISH, // 26
        STREAM_PUBLISH_RESPONSE, // 27
        STREAM_UNPUBILSH, // 28
        STREAM_SUBSCIRBE, // 29
        STREAM_SUBSCRIBE_RESPONSE, // 30
        STREAM_UNSUBSCRIBE, // 31
        LEAVE_ROOM, // 32
        MEMBER_CHANGE_EVENT, // 33
        STREAM_CHANGE_EVENT, // 34
        STOP_EVENT, // 35
        SYNC, // 36
        SYNC_RESPONSE, // 37
        VIDEO_AUDIO_SIGNAL, // 38
        JOIN, // 39
        JOIN_RESPONSE; // 40
        
        /**
         * An offset of 20 keeps these codes clear of CMD_ID's 0 to 14, and the largest, 40, still
         * fits in a byte.
         */
        private final int base = 20;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        /**
         * generate(25) returns ACCEPT. Any value below 20, such as a CMD_ID number, returns null,
         * and so does 41 or above.
         */
        public static CMD_GROUP_ID generate(int val) {
            CMD_GROUP_ID ret = null;
            for (CMD_GROUP_ID e : CMD_GROUP_ID.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    /**
     * Extends the fields of the one-to-one Candidate with Token and StreamId, and adds a
     * CandidateType byte at slot 6.
     */
    @Message
    public static class GroupCandidate {
        @Index(0)
        public String   SessionId;
        @Index(1)
        public String   Token;
        @Index(2)
        public String   StreamId;
        @Index(3)
        public String   SdpMid;
        @Index(4)
        public int      SdpMlineIndex;
        @Index(5)
        public String   Sdp;
        @Index(6)
        public byte     CandidateType;   // GroupCandidateStatus
    }
    
    /**
     * PUBLISH is 0 and SUBSCRIBE is 1, so a GroupCandidate whose CandidateType was never set reads
     * as PUBLISH.
     */
    public static enum GroupCandidateStatus {
        PUBLISH, SUBSCRIBE;
        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static GroupCandidateStatus generate(int val) {
            GroupCandidateStatus ret = null;
            for (GroupCandidateStatus e : GroupCandidateStatus.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    
    /**
     * GROUP_VIDEO_CALL is 0 and GROUP_SECOND_CALL is 1. There is no generate(), so a received byte
     * must be range-checked and looked up in values() by the caller.
     */
    public static enum SessionType {
        GROUP_VIDEO_CALL,
        GROUP_SECOND_CALL;
        private final int base = 0;
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
    }
    
    /**
     * Inside this class, the byte field SessionType obscures the enum of the same name in
     * expression context. Code added here must write LeProtoSignal.SessionType to reach the enum's
     * constants.
     */
    @Message
    public static class GroupCall {
        @Index(0)
        public String     SessionId;
        @Index(1)
        public String     SessionName;
        @Index(2)
        public String     InviterVersion;
        @Index(3)
        public String     Token;
        @Index(4)
        public String     InviterUId;
        @Index(5)
        public String     InviterDevId;
        /**
         * InviteeUIds and InviteeDevIds are independent arrays; nothing here requires them to have
         * equal length or pairs them by position.
         */
        @Index(6)
        public String[]   InviteeUIds;
        @Index(7)
        public String[]   InviteeDevIds;
        @Index(8)
        public byte   SessionType;  // SessionType
    }
    
    /**
     * CREATE_SESSION_SUCCESS is 0, so a zeroed byte decodes as success; VERSION_ILLEGAL is 2.
     */
    public static enum GroupCallError {
        CREATE_SESSION_SUCCESS,
        CREATE_SESSION_FAILED,
        VERSION_ILLEGAL;
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static GroupCallError generate(int val) {
            GroupCallError ret = null;
            for (GroupCallError e : GroupCallError.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * Thirteen codes, 0 (JOIN_ROOM_OK) to 12 (ALREADY_IN_THIS_GROUP). IN_BLACKLIST is 11 here but
     * 10 in CallResponseError, so the two enums cannot share a lookup.
     */
    public static enum GroupCallResult {
        JOIN_ROOM_OK,
        ILLEGAL,
        NO_CALLABLE_DEVICE,
        UNKNOW_ERROR,
        NO_BINDS_DEVICE,
        VERSION_INCOMPATIBLE,
        NUMBER_LIMIT,
        BEING_IN_GROUP,
        JOIN_ROOM_FAIL,
        USER_STATE_ERROR,               // for consumerId's or deviceId's state is offline, or res no 
        NOT_SAME_HANDLE_IDC,
        IN_BLACKLIST,
        ALREADY_IN_THIS_GROUP;

        private final int base = 0;
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        public static GroupCallResult generate(int val) {
            GroupCallResult ret = null;
            for (GroupCallResult e : GroupCallResult.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * Result sits at slot 1 after UId, while DevIdMemberResult puts Result first at slot 0. The
     * two records are not interchangeable on the wire even though both pair a byte with an
     * identifier.
     */
    @Message
    public static class UIdMemberResult {
        @Index(0)
        public String   UId;
        @Index(1)
        public byte Result;
    }
    
    @Message
    public static class DevIdMemberResult {
        @Index(0)
        public byte Result;
        @Index(1)
        public String   DevId;
    }
    
    /**
     * An overall Result at slot 0 comes before separate per-user and per-device result arrays,
     * which may differ in length.
     */
    @Message
    public static class GroupCallResponse {
        @Index(0)
        public byte            Result;
        @Index(1)
        public String          SessionId;
        @Index(2)
        public String          SessionName;
        @Index(3)
        public UIdMemberResult[] UIdMemberResults;
        @Index(4)
        public DevIdMemberResult[] DevIdMemberResults;
        @Index(5)
        public String          Token;
    }
    
    /**
     * Two codes: ACCEPT_OK is 0 and ACCEPT_BUSY is 1.
     */
    public static enum AcceptError {
        ACCEPT_OK,
        ACCEPT_BUSY;
        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        public static AcceptError generate(int val) {
            AcceptError ret = null;
            for (AcceptError e : AcceptError.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    public static enum AcceptType {
        ACCEPT_TYPE_OK,
        ACCEPT_TYPE_DENY;
        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        public static AcceptType generate(int val) {
            AcceptType ret = null;
            for (AcceptType e : AcceptType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * Error and Response are independent bytes, as in CallResponse. With both left at 0, the body
     * decodes as ACCEPT_OK and ACCEPT_TYPE_OK through AcceptError.generate and
     * AcceptType.generate.
     */
    @Message
    public static class Accept {
        @Index(0)
        public byte   Error;
        @Index(1)
        public byte   Response;
        @Index(2)
        public String SessionId;
        @Index(3)
        public String Token;
        @Index(4)
        public String InviteeUId;
        @Index(5)
        public String InviteeDevId;
    }
    
    /**
     * Unlike LeaveRoom and the stream bodies, Join carries no Token; the joiner is identified only
     * by UId, DevId and JoinerVersion.
     */
    @Message
    public static class Join {
        @Index(0)
        public String SessionId;
        @Index(1)
        public String SessionName;
        @Index(2)
        public String   JoinerVersion;
        @Index(3)
        public String   UId;
        @Index(4)
        public String   DevId;
    }
    
    /**
     * OK is 0 and UNKNOW_ERROR is 3; generate(4) returns null.
     */
    public static enum JoinResponseType {
        OK,                      // OK
        SESSION_ILLEGAL,         // illegal sessionid;
        SESSION_FULL,            // session is full
        UNKNOW_ERROR;
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static JoinResponseType generate(int val) {
            JoinResponseType ret = null;
            for (JoinResponseType e : JoinResponseType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    @Message
    public static class JoinResponse {
        @Index(0)
        public String SessionId;
        @Index(1)
        public String SessionName;
        @Index(2)
        public byte    JoinResp;
        @Index(3)
        public String Token;
    }
    
    /**
     * The three boolean flags default to false when unset, so a sender must set each medium it
     * publishes.
     */
    @Message
    public static class PublishStream {
        @Index(0)
        public String SessionId;
        @Index(1)
        public String Token;
        @Index(2)
        public String SdpOffer;          // sdp offer for sfu
        @Index(3)
        public boolean Audio;
        @Index(4)
        public boolean Video;
        @Index(5)
        public String StreamId;
        @Index(6)
        public boolean DataChannel;
        /**
         * DevType is a String here, the same type DevType.get() returns, whereas UidDevBindReq,
         * UidDevBindResp and KickoffMsg carry DevType as a byte.
         */
        @Index(7)
        public String DevType; 
    }

    /**
     * Four codes, from PUBLISH_OK at 0 to PUBLISH_INNER_ERROR at 3.
     */
    public static enum PublishResponseType {
        PUBLISH_OK,
        PUBLISH_SESSIONID_ILLEGAL,
        PUBLISH_TOKEN_ILLEGAL,
        PUBLISH_INNER_ERROR;

        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static PublishResponseType generate(int val) {
            PublishResponseType ret = null;
            for (PublishResponseType e : PublishResponseType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * Result is at slot 0, ahead of the identifiers, the reverse of the enum-first layout being
     * absent in PublishStream.
     */
    @Message
    public static class PublishStreamResponse {
        @Index(0)
        public byte Result;
        @Index(1)
        public String SessionId;
        @Index(2)
        public String StreamId;
        @Index(3)
        public String SdpAnswer;
    }
    
    @Message
    public static class UnPublishStream {
        @Index(0)
        public String SessionId;
        @Index(1)
        public String Token;
        @Index(2)
        public String StreamId;
    }
    
    /**
     * The slot order differs from PublishStream: here DataChannel is slot 5 and StreamId is slot
     * 6, the reverse of PublishStream. Each body must be decoded with its own class.
     */
    @Message
    public static class SubscribeStream {
        @Index(0)
        public String SessionId;
        @Index(1)
        public String Token;
        @Index(2)
        public String SdpOffer;
        @Index(3)
        public boolean Audio;
        @Index(4)
        public boolean Video;
        @Index(5)
        public boolean DataChannel;
        @Index(6)
        public String StreamId;
    }
    
    /**
     * Six codes, 0 to 5. TOKEN_ILLEGAL and INNER_ERROR lack the SUBSCRIBE_ prefix but are numbered
     * by position like the rest, as 2 and 5.
     */
    public static enum SubscribeResponseType {
        SUBSCRIBE_OK,                      // OK
        SUBSCRIBE_SESSIONID_ILLEGAL,       // illegal sessionid;
        TOKEN_ILLEGAL,                     // illegal token
        SUBSCRIBE_SELF,                    // for subscribe myself stream
        STREAM_NOT_EXIST,                  // steam not exist
        INNER_ERROR;                       // other error
        
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static SubscribeResponseType generate(int val) {
            SubscribeResponseType ret = null;
            for (SubscribeResponseType e : SubscribeResponseType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    @Message
    public static class SubscribeStreamResponse {
        @Index(0)
        public byte Result;
        @Index(1)
        public String SessionId;
        @Index(2)
        public String Token;
        @Index(3)
        public String StreamId;
        @Index(4)
        public String SdpAnswer;
        @Index(5)
        public String DevType;
    }
    
    /**
     * Same field types in the same slots as UnPublishStream, so for equal values the packed bytes
     * of the two bodies are identical.
     */
    @Message
    public static class UnSubscribeStream {
        @Index(0)
        public String SessionId;
        @Index(1)
        public String Token;
        @Index(2)
        public String StreamId;
    }
    
    @Message
    public static class LeaveRoom {
        @Index(0)
        public String SessionId;
        @Index(1)
        public String SessionName;
        @Index(2)
        public String  Token;
        @Index(3)
        public String  UId;
        @Index(4)
        public String  DevId;
    }
    
    /**
     * Numbered from base 3: REMOTE_DENY is 3 and INVITE_HANG_UP (ordinal 10) is 13. Codes 0 to 2
     * map to nothing, so generate(0) returns null, even though 0 is what an unset byte field
     * holds.
     */
    public static enum StopEventType {
        REMOTE_DENY,
        REMOTE_ECHO_TIMEOUT,
        REMOTE_ACCEPT_TIMEOUT,
        REMOTE_HANG_UP,
        REMOTE_OFFLINE,
        TIME_OUT,
        CANCEL,
        BREAK,
        NO_MEMBER,
        STAT_ERROR,
        INVITE_HANG_UP;
        
        /**
         * Changing this offset renumbers every constant at once.
         */
        private final int base = 3;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        /**
         * Example: generate(8) returns TIME_OUT, since its ordinal 5 plus 3 is 8.
         */
        public static StopEventType generate(int val) {
            StopEventType ret = null;
            for (StopEventType e : StopEventType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * Reason comes before SessionId here, the opposite of Stop, whose Reason is at slot 1.
     */
    @Message
    public static class StopEvent {
        @Index(0)
        public byte   Reason;
        @Index(1)
        public String SessionId;
    }
    
    /**
     * ORDER_ADD is 0 and ORDER_REMOVE is 1.
     */
    public static enum MemberChangeMode {
        ORDER_ADD,
        ORDER_REMOVE;
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static MemberChangeMode generate(int val) {
            MemberChangeMode ret = null;
            for (MemberChangeMode e : MemberChangeMode.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * Eight reasons, 0 to 7: MEMBER_INVITE, MEMBER_JOIN and MEMBER_ACCEPT take 0 to 2, and the
     * five *_QUIT reasons take 3 to 7.
     */
    public static enum MemberChangeReason {
        MEMBER_INVITE,
        MEMBER_JOIN,
        MEMBER_ACCEPT,
        MEMBER_DENY_QUIT,
        MEMBER_ECHO_TIMEOUT_QUIT,
        MEMBER_ACCEPT_TIMEOUT_QUIT,
        MEMBER_LEAVE_QUIT,
        MEMBER_OFFLINE_QUIT;
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static MemberChangeReason generate(int val) {
            MemberChangeReason ret = null;
            for (MemberChangeReason e : MemberChangeReason.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * ChangMode and Reason are separate bytes at slots 0 and 4, and nothing here checks that their
     * values agree.
     */
    @Message
    public static class MemberChangeEvent {
        @Index(0)
        public byte ChangMode;
        @Index(1)
        public String SessionId;
        @Index(2)
        public String UId;
        @Index(3)
        public String DevId;
        @Index(4)
        public byte Reason;
    }
    
    /**
     * Four codes, ORDER_PUBLISH at 0 to ORDER_UNSUBSRIBE at 3.
     */
    public static enum StreamChangeMode {
        ORDER_PUBLISH,
        ORDER_UNPUBLISH,
        ORDER_SUBSCRIBE,
        ORDER_UNSUBSRIBE;
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static StreamChangeMode generate(int val) {
            StreamChangeMode ret = null;
            for (StreamChangeMode e : StreamChangeMode.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * Nested by StreamChangeEvent.StreamDetail and by both arrays of Member, so changing its slots
     * changes the layout of all three.
     */
    @Message
    public static class StreamInfo {
        @Index(0)
        public String StreamId;
        @Index(1)
        public boolean Audio;
        @Index(2)
        public boolean Video;
        @Index(3)
        public boolean DataChannel;
        @Index(4)
        public String UId;
        @Index(5)
        public String DevId;
    }
    
    /**
     * UId and DevId appear both here and inside StreamDetail, and the class does not require the
     * two pairs to match.
     */
    @Message
    public static class StreamChangeEvent {
        @Index(0)
        public byte ChangMode;
        @Index(1)
        public String SessionId;
        @Index(2)
        public StreamInfo StreamDetail;
        @Index(3)
        public String UId;
        @Index(4)
        public String DevId;
    }
    
    
    /**
     * ECHO_STATUS_IDLE is 0 and ECHO_STATUS_BUSY is 1; unlike EchoStatus, there is no timeout
     * code.
     */
    public static enum GroupEchoStatus {
        ECHO_STATUS_IDLE,
        ECHO_STATUS_BUSY;
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static GroupEchoStatus generate(int val) {
            GroupEchoStatus ret = null;
            for (GroupEchoStatus e : GroupEchoStatus.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    @Message
    public static class GroupEcho {
        @Index(0)
        public String SessionId;
        @Index(1)
        public String Token;
        @Index(2)
        public byte Status;
        @Index(3)
        public String InviteeUId;
        @Index(4)
        public String InviteeDevId;
    }
    
    /**
     * Streams are grouped per member as two StreamInfo arrays, one for publishing and one for
     * subscribing, each of which may be empty.
     */
    @Message
    public static class Member {
        @Index(0)
        public String UId;
        @Index(1)
        public String DevId;
        @Index(2)
        public StreamInfo[] PublishStream;
        @Index(3)
        public StreamInfo[] SubscribeStream;
    }
    
    /**
     * Declared without static, but a nested enum is implicitly static, so it behaves like the
     * others. Codes run from SESSION_OK at 0 to SEESION_CANCEL at 3.
     */
    public enum GroupEchoConfirmType {
        SESSION_OK,
        SESSION_ILLEGAL,
        SESSION_END,
        SEESION_CANCEL;
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static GroupEchoConfirmType generate(int val) {
            GroupEchoConfirmType ret = null;
            for (GroupEchoConfirmType e : GroupEchoConfirmType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    @Message
    public static class GroupEchoConfirm {
        @Index(0)
        public byte Result;
        @Index(1)
        public String SessionId;
        @Index(2)
        public Member[] Members;
    }
    
    @Message
    public static class SessionSync {
        @Index(0)
        public String SessionId;
        @Index(1)
        public String Token;
        @Index(2)
        public String UId;
        @Index(3)
        public String DevId;
    }
    
    /**
     * Also implicitly static as a nested enum. Codes run from SYN_OK at 0 to SYN_INNER_ERROR at 3.
     */
    public enum SyncResponseType {
        SYN_OK,
        SYN_SESSION_NOT_EXIST,
        SYN_USER_OFFLINE,
        SYN_INNER_ERROR;
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static SyncResponseType generate(int val) {
            SyncResponseType ret = null;
            for (SyncResponseType e : SyncResponseType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * Same field types in the same slots as GroupEchoConfirm (Result, SessionId, Members), so the
     * two bodies pack identically for equal values.
     */
    @Message
    public static class SessionSyncResponse {
        @Index(0)
        public byte Result;
        @Index(1)
        public String SessionId;
        @Index(2)
        public Member[] Members;
    }
    
    
    /**
     * call message from caller for upgrade.
     */
    @Message
    public static class CallForUpgrade {
        /**
         * Time is carried as a String, and no format is enforced here.
         */
        @Index(0)
        public String  SessionId;
        @Index(1)
        public String  Caller;
        @Index(2)
        public String  Callee;
        @Index(3)
        public String  Time;
        @Index(4)
        public String  CallerDevId;
        @Index(5)
        public String  CallerVersion;
        @Index(6)
        public String  Tag;
    }
    
    /**
     * PHONE is 0 and TV is 1 as bytes. DevType has the same PHONE/TV order but encodes it as the
     * strings "0" and "1", so convert between the two through the constants rather than by
     * casting.
     */
    public static enum UidDevBindType {
        PHONE,
        TV;
        
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static UidDevBindType generate(int val) {
            UidDevBindType ret = null;
            for (UidDevBindType e : UidDevBindType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * CHECK_PASS is 0 and DB_ERROR is 6. UidDevUnBindResult has its own numbering, in which
     * UNBIND_DB_ERROR is 4.
     */
    public static enum UidDevBindResult {
        CHECK_PASS,
        CHECK_RELOGIN,
        TOKEN_INVALID,
        TOKEN_EXPIRE,
        PARAM_ERROR,
        NULL_DATA,
        DB_ERROR;
        
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static UidDevBindResult generate(int val) {
            UidDevBindResult ret = null;
            for (UidDevBindResult e : UidDevBindResult.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * UpdateFlag defaults to false and DevType to 0 when unset.
     */
    @Message
    public static class UidDevBindReq {
        @Index(0)
        public String   Token;
        @Index(1)
        public boolean UpdateFlag;
        @Index(2)
        public byte DevType;
        @Index(3)
        public String Uid;
        @Index(4)
        public String DevId;
    }
    
    @Message
    public static class UidDevBindResp {
        @Index(0)
        public byte Result;
        @Index(1)
        public byte DevType;
        @Index(2)
        public String Uid;
        @Index(3)
        public String DevId;
        @Index(4)
        public String Time;
    }
    
    @Message
    public static class KickoffMsg {
        @Index(0)
        public String Uid;
        @Index(1)
        public String DevId;
        @Index(2)
        public String DevName;
        @Index(3)
        public byte DevType;
        @Index(4)
        public String Time;
        @Index(5)
        public String Tag;
    }
    
    /**
     * Only two string slots, with no session or device identifiers.
     */
    @Message
    public static class PushUploadLogMsg {
        @Index(0)
        public String Msg;
        @Index(1)
        public String Tag;
    }
    
    /**
     * Slots 0 to 2 match VideoAudioSignal in type and order; slots 3 to 6 add Uid, DevId, Token
     * and StreamId.
     */
    @Message
    public static class GroupVideoAudioSignal {
        @Index(0)
        public String   SessionId;
        @Index(1)
        public byte AVSignal;           // AVSignalType
        @Index(2)
        public byte AVControl;          // AVControlCmd
        @Index(3)
        public String Uid;
        @Index(4)
        public String DevId;
        @Index(5)
        public String Token;
        @Index(6)
        public String StreamId;
    }
    
    /**
     * uid and device unbind request.
     */
    @Message
    public static class UidDevUnBindReq {
        @Index(0)
        public String  Token;
        @Index(1)
        public String Uid;
        @Index(2)
        public String DevId;
    }
    
    public static enum UidDevUnBindResult {
        UNBIND_CHECK_PASS,
        UNBIND_TOKEN_INVALID,
        UNBIND_TOKEN_EXPIRE,
        UNBIND_PARAM_ERROR,
        UNBIND_DB_ERROR;
        
        private final int base = 0;
        
        public byte get() {
            return (byte) (this.ordinal() + base);
        }
        
        public static UidDevUnBindResult generate(int val) {
            UidDevUnBindResult ret = null;
            for (UidDevUnBindResult e : UidDevUnBindResult.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }
    
    /**
     * The whole body is a single byte result.
     */
    @Message
    public static class UidDevUnBindResp {
        @Index(0)
        public byte Result;
    }
    
    /**
     * Unlike the other enums, DevType encodes to text and has no base field. get() returns "0" for
     * ordinal 0 (PHONE) and "1" for every other ordinal, which today means only TV.
     */
    public static enum DevType {
        PHONE,
        TV;
        
        public String get() {
            if (this.ordinal() == 0) {
                return "0";
            } else {
                return "1";
            }
        }
        
        /**
         * Never returns null. "0" gives PHONE and "1" gives TV; anything else, such as "2" or
         * null, falls through to PHONE. Null is safe to pass because equals is called on the
         * literals.
         */
        public static DevType generate(String val) {
            
            if ("0".equals(val)) {
                return PHONE;
            }
            
            if ("1".equals(val)) {
                return TV;
            }
            
            return PHONE;
        }
    }
    
    /**
     * ID is an int here, wide enough for CMD_IM_ID codes. NoNeedResponse4API defaults to false
     * when unset.
     */
    @Message
    public static class HeaderRequest {
        @Index(0)
        public byte Version;
        @Index(1)
        public String Seq;
        @Index(2)
        public int ID;
        @Index(3)
        public String UserId;
        @Index(4)
        public String UserToken;
        @Index(5)
        public String FromAPI;
        @Index(6)
        public boolean NoNeedResponse4API;
    }
    
    /**
     * The first three slots, Version, Seq and ID, have the same types and order as
     * HeaderRequest's, so a response can copy the request's Seq and ID unchanged.
     */
    @Message
    public static class HeaderResponse {
        @Index(0)
        public byte Version;
        @Index(1)
        public String Seq;
        @Index(2)
        public int ID;
    }

    /**
     * Send message type.
     *
     */
    public static enum MessageType {
        /**
         * Codes 0 to 3 by position; generate(4) returns null.
         */
        MSG_TYPE_SINGLE_CHAT, // 点对点聊天模式
        MSG_TYPE_MULTIPLE_CHAT_SQUARE_MODE, // 广场模式
        MSG_TYPE_MULTIPLE_CHAT_GROUP_MODE, // 群聊模式
        MSG_TYPE_HOMETIME_MODE; // 家庭时光模式

        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static MessageType generate(int val) {
            MessageType ret = null;
            for (MessageType e : MessageType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Send/forward chat message to sever.
     *
     */
    @Message
    public static class ChatMessageTransmitRequest {
        @Index(0)
        public String ConversationId; // 会话唯一标识
        @Index(1)
        public byte MsgType; // 消息的类型
        @Index(2)
        public String MessageId; // 消息ID,是UUID 需要全局唯一的  一般用时间戳+用户ID，手机号+随机数
        @Index(3)
        public String FromNickName; // 发消息人的昵称
        @Index(4)
        public byte MsgContentType; // 消息的内容类型
        /**
         * MsgPicHeight and MsgPicWidth are ints that default to 0 when unset.
         */
        @Index(5)
        public int MsgPicHeight; // 消息内容图片的高度
        @Index(6)
        public int MsgPicWidth; // 消息内容图片的宽度
        @Index(7)
        public String MessageContent; // 本次发送的消息内容
        @Index(8)
        public String ToUserId; // 带广场模式,没有会话ID, 将消息发送给哪一个规定好的uid
        @Index(9)
        public String TransmitJson; // 消息透传内容,乐见-定义的字段内容
    }

    /**
     * Response of ChatMessageTransmitRequest.
     *
     */
    @Message
    public static class ChatMessageTransmitResponse {
        /**
         * ErrorNo is an int, not one of the byte enums. Its ranges are checked by value: -5 falls
         * in the server-internal band, and 3 counts as another error.
         */
        @Index(0)
        public int ErrorNo; // 0为正常返回  -1至 -9999为sever内部的错误  正数为其他错误
        @Index(1)
        public String ErrorMsg; // 错误提示消息
        @Index(2)
        public String ConversationId; // 会话唯一标识
        @Index(3)
        public String MessageId; // 消息ID
        @Index(4)
        public long MessageVersion; // 转发服务器处理后给消息添加的消息版本,用于消息的唯一标识和自动去重
        @Index(5)
        public String SmallPicUrl; // 图片缩略图的URL，用于cache本地
    }

    /**
     * Message content type.
     *
     */
    public static enum MessageContentType {
        /**
         * Six codes, from MSG_CONTENT_TYPE_TEXT at 0 to MSG_CONTENT_TYPE_COMPLEX_JSON at 5.
         */
        MSG_CONTENT_TYPE_TEXT, // 文字
        MSG_CONTENT_TYPE_COMPRESS_PICTURE_URL, // 压缩图的URL地址
        MSG_CONTENT_TYPE_PICTURE_URL, // 大图的URL地址
        MSG_CONTENT_TYPE_AUDIO_URL, // 语音的URL地址
        MSG_CONTENT_TYPE_VIDEO_URL, // 视频的URL地址
        MSG_CONTENT_TYPE_COMPLEX_JSON; // 图文混编的Json的URL地址

        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static MessageContentType generate(int val) {
            MessageContentType ret = null;
            for (MessageContentType e : MessageContentType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Push messages to client.
     *
     */
    @Message
    public static class ChatMessagePush {
        /**
         * The byte field MessageContentType at slot 7 shares its name with the enum. Inside this
         * class, an expression MessageContentType.X refers to the field and will not compile, so
         * use LeProtoSignal.MessageContentType instead.
         */
        @Index(0)
        public String ConversationId; // 会话唯一标识
        @Index(1)
        public String MessageId; // 消息ID
        @Index(2)
        public long MessageVersion; // 转发服务器处理后给消息添加的消息版本,用于消息的唯一标识和自动去重
        @Index(3)
        public byte MsgType; // 消息的类型
        @Index(4)
        public String FromDevId; // 发消息人的设备ID
        @Index(5)
        public String FromUserId; // 发消息人的User ID
        @Index(6)
        public String FromNickName; // 发消息人的昵称
        @Index(7)
        public byte MessageContentType; // 消息的内容类型
        @Index(8)
        public String MessageContent; // 消息内容
        @Index(9)
        public String SmallPicUrl; // 图片缩略图
        @Index(10)
        public String Date; // 时间
        @Index(11)
        public String TransmitJson; // 消息透传内容,乐见-话机等相关定义
        @Index(12)
        public String BusinessJson; // 其他类型sever通过mqtt-sub而透传的消息,比如好友请求等
        @Index(13)
        public long TimeStamp; // 服务器时间戳
    }

    /**
     * Sync self messages.
     *
     */
    public static enum SyncSelfMessage {
        /**
         * DISABLE_SYNC_SELF_MSG is 0, so a zeroed byte selects no self sync.
         */
        DISABLE_SYNC_SELF_MSG, // 不同步自己的消息
        ENABLE_SYNC_SELF_MSG; // 同步自己的消息

        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static SyncSelfMessage generate(int val) {
            SyncSelfMessage ret = null;
            for (SyncSelfMessage e : SyncSelfMessage.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Sync otherside messages(APP sync).
     *
     */
    public static enum UnSyncMessageMethod {
        /**
         * Six methods numbered 0 to 5; METHOD_SYNC_BY_REQUEST_CONVERSATION, which has no trailing
         * comment, is 4.
         */
        METHOD_SYNC_ALL, // 全部同步
        METHOD_SYNC_NULL, // 全部不同步
        METHOD_SYNC_BY_TIME, // 根据最后一条消息的时间
        METHOD_SYNC_BY_SERVER, // 根据APPid里面存的最有一条消息
        METHOD_SYNC_BY_REQUEST_CONVERSATION,
        METHOD_SYNC_BY_REQUEST_CONVERSATION_AND_SERVER; // 根据paylod里面请求的最后一条消息和APPid里面存的最有一条消息 综合对比选择同步

        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static UnSyncMessageMethod generate(int val) {
            UnSyncMessageMethod ret = null;
            for (UnSyncMessageMethod e : UnSyncMessageMethod.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * APP sync types.
     *
     */
    public static enum SyncType {
        /**
         * Four sync types, 0 to 3; generate(4) returns null.
         */
        MSG_SYNC_TYPE_CONTINUITY, // 连续同步,直到最后一条信息,每次20条
        MSG_SYNC_TYPE_BY_SERVER, // by server,服务器指定的最后一条和第一条之间的消息
        MSG_SYNC_TYPE_GET_BY_DEST_AND_NUM, // 从指定位置获取指定条数
        MSG_SYNC_TYPE_GET_LAST_MESSAGE; // 获取最后一条消息

        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static SyncType generate(int val) {
            SyncType ret = null;
            for (SyncType e : SyncType.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Single SyncRequset中的内容.
     *
     */
    @Message
    public static class SyncMod {
        @Index(0)
        public String ConversationId; // 会话唯一标识
        @Index(1)
        public byte SyncMsgType; // 同步消息的类型
        /**
         * A long, like the MessageVersion of ChatMessagePush and SyncResultMod, so the two can be
         * compared without narrowing.
         */
        @Index(2)
        public long ClientMsgVersion; // 客户端记录的最后一条消息版本,用于消息的唯一标识和自动去重
    }

    /**
     * Sync chat messages request.
     *
     */
    @Message
    public static class ChatMessageSyncRequest {
        @Index(0)
        public String SyncFlag; // 同步批次标志，区分同步批次 为了加快同步时间, 同步的消息分页返回，每页20条，服务端会按照此ID 重置当前的同步游标
        @Index(1)
        public byte SelfSync; // 是否同步自己的消息
        @Index(2)
        public byte UnSyncMsg; // 不同步消息的方式
        /**
         * Nothing here ties ArrayNum to SyncModArray.length. Whoever builds the request sets both,
         * for example ArrayNum 2 with a two-element array.
         */
        @Index(3)
        public long ArrayNum; // 结构体列表成员的个数
        @Index(4)
        public SyncMod[] SyncModArray; // 指定会话的任务列表
    }

    /**
     * If Server has synced all messages to client.
     *
     */
    public static enum SyncOver {
        /**
         * SYNC_NOT_OVER is 0, so a zeroed byte reads as not finished.
         */
        SYNC_NOT_OVER, // 服务器未完成全部同步
        SYNC_OVER; // 服务器已经完成全部同步

        private final int base = 0;

        public byte get() {
            return (byte) (this.ordinal() + base);
        }

        public static SyncOver generate(int val) {
            SyncOver ret = null;
            for (SyncOver e : SyncOver.values()) {
                if (e.get() == val) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * consume model used by sync chat messages response.
     *
     */
    @Message
    public static class SyncResultMod {
        /**
         * Carries Version and ID at slots 1 and 2, as a header does. The rest mirrors
         * ChatMessagePush, but adds ToDevId and names the content fields MsgContentType and
         * MsgContent.
         */
        @Index(0)
        public String ConversationId; // 会话唯一标识
        @Index(1)
        public byte Version;
        @Index(2)
        public int ID;
        @Index(3)
        public byte MsgType; // 消息的类型
        @Index(4)
        public String MessageId; // 消息ID
        @Index(5)
        public long MessageVersion; // 转发服务器处理后给消息添加的消息版本,用于消息的唯一标识和自动去重
        @Index(6)
        public String FromDevId; // 发消息人的设备ID
        @Index(7)
        public String FromUserId; // 发消息人的User ID
        @Index(8)
        public String FromNickName; // 发消息人的昵称
        @Index(9)
        public String ToDevId; // 接收消息人的设备ID
        @Index(10)
        public byte MsgContentType; // 消息的内容类型
        @Index(11)
        public String MsgContent; // 消息的内容
        @Index(12)
        public String SmallPicUrl; // 图片缩略图的URL，用于cache本地
        @Index(13)
        public String Date; // 时间
        @Index(14)
        public String TransmitJson; // 消息透传内容
        @Index(15)
        public String BusinessJson; // 其他类型sever通过mqtt-sub而透传的消息
        @Index(16)
        public long TimeStamp; // 服务器时间戳
    }

    /**
     * Response of ChatMessageSyncRequest.
     *
     */
    @Message
    public static class ChatMessageSyncResponse {
        @Index(0)
        public int ErrorNo; // 0为正常返回  -1至 -9999为服务器内部的错误  正数为其他错误
        @Index(1)
        public String ErrorMsg; // 错误提示消息
        @Index(2)
        public String SyncFlag; // 同步批次标志，请求端会按照此ID 重置当前的同步游标
        /**
         * A byte holding a SyncOver code: 1 means finished and 0 means more pages remain.
         */
        @Index(3)
        public byte SyncIsOver; // 服务器是否已经完成全部同步
        @Index(4)
        public long ArrayNum; // 结构体列表成员的个数
        /**
         * As in the request, ArrayNum is a separate count; this class does not keep it equal to
         * the array's length.
         */
        @Index(5)
        public SyncResultMod[] SyncResultModArray; // 消息列表,这是一个风格乱的版本,同步后的消息是不区分会话类型 都在这个列表里面
    }

}
