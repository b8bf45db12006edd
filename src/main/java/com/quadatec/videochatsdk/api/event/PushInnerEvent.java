/*
 * Internal push notification in which type holds one of the integer codes 1 to 9 declared here and
 * msg holds an optional payload.
 */
package com.quadatec.videochatsdk.api.event;

public class PushInnerEvent {
    public static final int TYPE_REGISTER_SUCCEED = 1;
    public static final int TYPE_REGISTER_FAILED = 2;
    public static final int TYPE_CONNECTED = 3;
    public static final int TYPE_STARTED = 4;
    public static final int TYPE_PUSH_CALL = 5;
    public static final int TYPE_PUSH_UPGRADE_CALL = 6;
    public static final int TYPE_PUSH_KICK_OFF = 7;
    public static final int TYPE_PUSH_GROUP_CALL = 8;
    public static final int TYPE_PUSH_UPLOAD_LOG = 9;
    /**
     * Defaults to 0, which matches none of the declared codes, so an event whose type was never
     * set can be told apart.
     */
    public int type;
    public String msg;
}
