/*
 * String constants naming the intent actions, command values and intent extra keys that this
 * client uses to talk to a push service. NoticeManager builds its click broadcast from
 * ACTION_CLICK_NOTIFICATION, with PUSH_PKG as the category and EXTRA_MSG_ID, EXTRA_PACKAGE and
 * EXTRA_ACTION as extras.
 */
package com.letv.android.lcm.utils;

/**
 * constants about client sdk definition
 */
public class Constants {
    /**
     * NoticeManager also adds this as the category of the click intent, so a receiver's intent
     * filter must declare this category to match.
     */
    public static final String PUSH_PKG = "com.quadatec.stvpush";
    /**
     * Fully qualified class name kept as a string, so it can name a component in another package.
     */
    public static final String PUSH_SERVICE_CLASS = "com.quadatec.stvpush.service.StvPushService";

    public static final String ACTION_SERVICE_PUSH = "com.quadatec.stvpush.ACTION_SERVICE_PUSH";
    public static final String ACTION_RECEIVE_PUSH_COMMAND = "com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND";
    public static final String ACTION_RECEIVE_PUSH_MESSAGE = "com.quadatec.stvpush.ACTION_RECEIVE_PUSH_MESSAGE";
    public static final String ACTION_RECEIVE_PUSH_NOTIFICATION = "com.quadatec.stvpush.ACTION_RECEIVE_PUSH_NOTIFICATION";
    
    /**
     * Prefix for command values, e.g. EXTRA_VALUE_REGISTER =
     * "com.quadatec.stvpush.EXTRA_VALUE_REGISTER".
     */
    public static final String EXTRA_VALUE = "com.quadatec.stvpush.EXTRA_VALUE_";
    public static final String EXTRA_VALUE_REGISTER = EXTRA_VALUE + "REGISTER";
    public static final String EXTRA_VALUE_UNREGISTER = EXTRA_VALUE + "UNREGISTER";
    public static final String EXTRA_VALUE_REGISTER2 = EXTRA_VALUE + "REGISTER2";
    public static final String EXTRA_VALUE_UNREGISTER2 = EXTRA_VALUE + "UNREGISTER2";
    public static final String EXTRA_VALUE_SUBSCRIBE = EXTRA_VALUE + "SUBSCRIBE";
    public static final String EXTRA_VALUE_UNSUBSCRIBE = EXTRA_VALUE + "UNSUBSCRIBE";
    public static final String EXTRA_VALUE_QUERY_SUBSCRIBE = EXTRA_VALUE + "QUERY_TOPIC";
    public static final String EXTRA_VALUE_BIND_USER = EXTRA_VALUE + "BIND_USER";
    public static final String EXTRA_VALUE_UNBIND_USER = EXTRA_VALUE + "UNBIND_USER";
    
    public static final String EXTRA_VALUE_PAUSE = EXTRA_VALUE + "PAUSE";
    public static final String EXTRA_VALUE_RESUME = EXTRA_VALUE + "RESUME";
    public static final String EXTRA_VALUE_GET_APP_STATE = EXTRA_VALUE + "GET_APP_STATE";
    
    public static final String EXTRA_VALUE_TIMEPUSH = EXTRA_VALUE + "TIMEPUSH";
    public static final String EXTRA_VALUE_COUNTMESSAGE = EXTRA_VALUE + "COUNTMESSAGE";
    
    /**
     * Plain keys, unlike the prefixed command values above: they name extras inside an intent,
     * while the EXTRA_VALUE_ constants are values carried in them.
     */
    public static final String EXTRA_VALUE_COMMAND = "value_command";
    public static final String EXTRA_VALUE_RESULT = "value_result";
    public static final String EXTRA_VALUE_ERROR_INFO = "value_error_info";
    public static final String EXTRA_VALUE_REGID = "value_regid";
    public static final String EXTRA_VALUE_TOPICS = "topics";
    
 // push message
    public static final String EXTRA_PUSH = "extra_push";
    public static final String EXTRA_PKG = "pkg";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_APP_STATE = "app_state";
    public static final String EXTRA_TOPIC = "topic";
    public static final String EXTRA_APP_KEY = "app_key";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SEND = "sendid";
    public static final String EXTRA_SENDS = "sendids";
    /**
     * NoticeManager puts the message id under this key as a long and also uses that id, cast to
     * int, as the notification id and PendingIntent request code.
     */
    public static final String EXTRA_MSG_ID = "msg_id";
    public static final String EXTRA_SDK_VERSION = "sdk_version";
    public static final String EXTRA_VALUE_MESSAGE_ID = "value_message_id";
    
 // notification
    public static final String EXTRA_MSG_TYPE = "msg_type";
    /**
     * Same string as EXTRA_PKG, so both constants address one extra, and writing either overwrites
     * the other.
     */
    public static final String EXTRA_PACKAGE = "pkg";
    public static final String EXTRA_ACTION = "action";
    
    /**
     * Action of the broadcast PendingIntent that fires when a posted notification is clicked.
     */
    public static final String ACTION_CLICK_NOTIFICATION = "com.quadatec.stvpush.ACTION_CLICK_NOTIFICATION";
}
