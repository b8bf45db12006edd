/*
 * Collects the package name, the service class name, the intent actions and the extra keys that
 * the push service and the client SDK share, so both sides build and read intents with identical
 * strings. ACTION_ strings name the intents themselves. EXTRA_VALUE_ strings name the command
 * carried inside an intent. The short lowercase keys name the extras that hold a command's
 * arguments and results.
 */
package com.quadatec.stvpush.util;

/**
 * 常量 客户端ACTION命令 消息EXTRA接口
 */
public class Constants {

	//自有Push 包名服务名
	public static final String PUSH_PKG = "com.quadatec.stvpush";
	/**
	 * Fully qualified class name; together with PUSH_PKG it can address the service as an explicit
	 * component.
	 */
	public static final String PUSH_SERVICE = "com.quadatec.stvpush.service.StvPushService";
	
	//////////////////////////////////////////////////////////////////////////////////////
	//客户端ACTION、返回消息
	//////////////////////////////////////////////////////////////////////////////////////
	/** 客户端启推送的接口的action */
	public static final String ACTION_SERVICE_PUSH = "com.quadatec.stvpush.ACTION_SERVICE_PUSH";

	/**
	 * SDK收命令的action
	 */
	public static final String ACTION_RECEIVE_PUSH_COMMAND = "com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND";

	/**
	 * SDK收消息的action
	 */
	public static final String ACTION_RECEIVE_PUSH_MESSAGE = "com.quadatec.stvpush.ACTION_RECEIVE_PUSH_MESSAGE";

	/** 透传消息value的前缀 */
	public static final String EXTRA_VALUE = "com.quadatec.stvpush.EXTRA_VALUE_";

	/**
	 * Each command value starts with the EXTRA_VALUE prefix above, so a receiver can check the
	 * prefix before matching the exact command.
	 */
	public static final String EXTRA_VALUE_REGISTER = "com.quadatec.stvpush.EXTRA_VALUE_REGISTER";
	public static final String EXTRA_VALUE_UNREGISTER = "com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER";
	
	public static final String EXTRA_VALUE_REGISTER2 = "com.quadatec.stvpush.EXTRA_VALUE_REGISTER2";
	public static final String EXTRA_VALUE_UNREGISTER2 = "com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER2";
	
	public static final String EXTRA_VALUE_SUBSCRIBE = "com.quadatec.stvpush.EXTRA_VALUE_SUBSCRIBE";
	public static final String EXTRA_VALUE_UNSUBSCRIBE = "com.quadatec.stvpush.EXTRA_VALUE_UNSUBSCRIBE";
	/**
	 * The string ends in QUERY_TOPIC, not QUERY_SUBSCRIBE as the field name suggests, so matching
	 * must use this constant rather than a string built from the name.
	 */
	public static final String EXTRA_VALUE_QUERY_SUBSCRIBE = "com.quadatec.stvpush.EXTRA_VALUE_QUERY_TOPIC";
	public static final String EXTRA_VALUE_BIND_USER = "com.quadatec.stvpush.EXTRA_VALUE_BIND_USER";
	public static final String EXTRA_VALUE_UNBIND_USER = "com.quadatec.stvpush.EXTRA_VALUE_UNBIND_USER";
	
	public static final String EXTRA_VALUE_TIMEPUSH = "com.quadatec.stvpush.EXTRA_VALUE_TIMEPUSH";
	public static final String EXTRA_VALUE_COUNTMESSAGE = "com.quadatec.stvpush.EXTRA_VALUE_COUNTMESSAGE";
	public static final String EXTRA_VALUE_PAUSE = "com.quadatec.stvpush.EXTRA_VALUE_PAUSE";
	public static final String EXTRA_VALUE_RESUME = "com.quadatec.stvpush.EXTRA_VALUE_RESUME";
	public static final String EXTRA_VALUE_GET_APP_STATE = "com.quadatec.stvpush.EXTRA_VALUE_GET_APP_STATE";
	
	/**
	 * These are plain extra keys, not command values, and they do not carry the EXTRA_VALUE
	 * prefix, so a prefix test never confuses them with commands.
	 */
	public static final String EXTRA_VALUE_COMMAND = "value_command";
	public static final String EXTRA_VALUE_RESULT = "value_result";
	public static final String EXTRA_VALUE_ERROR_INFO = "value_error_info";
	public static final String EXTRA_VALUE_REGID = "value_regid";
	public static final String EXTRA_VALUE_TOPICS = "topics";

	/**
	 * Keys for request arguments; EXTRA_SEND and EXTRA_SENDS are different keys, and a sender and
	 * a receiver must use the same one.
	 */
	public static final String EXTRA_PUSH = "extra_push";
	public static final String EXTRA_PKG = "pkg";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_TOPIC = "topic";
	public static final String EXTRA_APP_KEY = "app_key";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_SEND = "sendid";
	public static final String EXTRA_SENDS = "sendids";
	public static final String EXTRA_MSG_ID = "msg_id";
	
	public static final String EXTRA_SDK_VERSION = "sdk_version";
	
	/**
	 * This key starts with value_ like the keys above, not with the EXTRA_VALUE prefix, despite
	 * its field name.
	 */
	public static final String EXTRA_VALUE_MESSAGE_ID = "value_message_id";

	public static final String EXTRA_APP_STATE = "app_state";
}
