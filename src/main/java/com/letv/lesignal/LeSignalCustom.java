/*
 * Holds shared string keys and values for custom messages built from an action and data. These
 * cover camera plug-in status and call-type changes.
 */
package com.letv.lesignal;

public class LeSignalCustom {

	public static final String KEY_SDK_VERSION = "version";

	public static final String KEY_ACTION = "action";
	public static final String KEY_DATA = "data";

	// 电视伴侣插拔
	public static final String VALUE_ACTION_CAMERA_PLUGIN = "camera_plugin";

	public static final String KEY_CAMERA_STATUS = "camera_status";
	/**
	 * The status field is an int: 0 means inserted and 1 means removed.
	 */
	public static final int VALUE_CAMERA_STATUS_IN = 0; // 插入
	public static final int VALUE_CAMERA_STATUS_OUT = 1; // 拔出

	public static final String VALUE_CONNECTING_ACTION_CALL_TYPE_CHANGE ="call_type_change";
	public static final String KEY_CONNECTING_CALL_TYPE = "call_type";   // 单对单或者多对多
	public static final String KEY_CONNECTING_REMOTE_CONTROL_IS_CONTROLLER = "remote_control_isController";
}
