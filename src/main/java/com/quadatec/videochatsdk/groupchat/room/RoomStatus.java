package com.quadatec.videochatsdk.groupchat.room;

/**
 * The trailing comma after DISCONNECTED is legal, and ordinals follow declaration order.
 */
public enum RoomStatus {
    IDLE,/* idle room*/
    CONNECTING,/*connecting to Stream-core*/
    WAITING_ECHO_CONFIRM,/*waiting for CALL-CORE's sending Echo confirm message*/
    WAITING_RESPONSE, /* groupcall has been started*/
    CONNECTED, /* room is connected*/
    DISCONNECTED,/* room is disconnected*/
}
