package com.quadatec.videochatsdk.groupchat.api;

/**
 * Kind of change reported for a group call member, from being invited through leaving.
 */
public enum MemberChangeType {

    /**
     * 另一端邀请你
     */
    INVITE,

    /**
     * 另一端加入
     */
    JOIN,

    /**
     * 拒绝加入通话
     */
    DENY,

    /**
     * 邀请超时
     */
    ECHO_TIMEOUT,

    /**
     * 另一端等待接收超时
     */
    ACCEPT_TIMEOUT,

    /**
     * 主动离开(用户主动挂断)
     */
    HANGUP,

    /**
     * 被动离开(链路断开)
     */
    BREAK,

    /**
     * 接收加入请求消息
     */
    ACCEPT,

    /**
     * 未知
     */
    UNKNOWN,

}
