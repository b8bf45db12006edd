/*
 * Statuses that can be reported for a group call member or device: normal states such as idle and
 * OK, and reasons a call fails, such as busy, another group, member limit, blacklist or
 * incompatible version.
 */
package com.quadatec.videochatsdk.groupchat.api;

public enum MemberStatus {

    /**
     * 设备非通话
     */
    IDLE,

    /**
     * 另一端忙
     */
    BUSY,

    /**
     * 状态正常
     */
    OK,

    /**
     * 设备已在群聊
     */
    ALREADY_IN_GROUP,

    /**
     * 设备无法服务
     */
    FAILED,

    /**
     * 设备已在其他群聊
     */
    BEING_OTHER_GROUP,

    /**
     * 超出群聊人数
     */
    NUMBER_LIMIT,

    /**
     * 非法参数
     */
    ILLEGAL,

    /**
     * 无可呼叫设备
     */
    NO_CALLABLE_DEVICE,

    /**
     * 未知错误
     */
    UNKNOWN_ERROR,
    
    /**
     * 无绑定设备
     */
    NO_BINDS_DEVICE,

    /**
     * 版本不兼容
     */
    VERSION_INCOMPATIBLE,

    /**
     * 用户状态异常
     */
    USER_STATE_ERROR,
    NOT_SAME_HANDLE_IDC,
    /**
     * 设备在黑名单中
     */
    IN_BLACKLIST,

}
