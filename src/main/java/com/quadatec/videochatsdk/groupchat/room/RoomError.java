/*
 * Lists the outcomes of room operations, from setup, token, timeout, state and network failures to
 * SYN-prefixed and remote or invite results.
 */
package com.quadatec.videochatsdk.groupchat.room;

public enum RoomError {
    OK,
    CREATE_ROOM_FAILED,
    VERSION_ILLEGAL,
    UNKNOWN_ERROR,
    ILLEGAL,
    CANCEL,

    TOKEN_ILLEGAL,
    TIME_OUT,
    BREAK,

    @Deprecated
    NO_MEMBER,
    STATE_ERROR,
    NETWORK_ERROR,


    SYN_INNER_ERROR,
    SYN_USER_OFFLINE,
    SYN_SESSION_NOT_EXIST,
    STATE_TIME_OUT,

    REMOTE_DENY,
    REMOTE_ECHO_TIMEOUT,
    REMOTE_ACCEPT_TIMEOUT,
    REMOTE_HANG_UP,
    REMOTE_OFFLINE,
    INVITE_HANG_UP,
    INVITE_FAILED,
    LOGIN_FAILED
}
