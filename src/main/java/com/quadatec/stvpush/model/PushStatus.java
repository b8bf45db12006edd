/*
 * Groups the integer result codes and texts shared by the push service. Success is 0 and the
 * failures count down from it, -1 to -5, with texts for the remote and not-ready cases, plus
 * control-command results and registration states.
 */
package com.quadatec.stvpush.model;

public class PushStatus {
	/**
	 * 接口返回值定义说明
	 */
	public static final int RESULT_SUCCESS = 0;
	/**
	 * push远程接口状态码
	 */
	public static final int RESULT_APP_NOT_EXIST = RESULT_SUCCESS - 1;
	/**
	 * Deriving each failure from RESULT_SUCCESS keeps them all negative, so a sign test separates
	 * failure from success.
	 */
	public static final int RESULT_TIMEOUT = RESULT_SUCCESS - 2;
	public static final int RESULT_ERROR = RESULT_SUCCESS - 3;

	/**
	 * push本地状态码
	 */
	public static final int RESULT_PUSH_UNREADY = RESULT_SUCCESS - 4;
	public static final int RESULT_INVALID_PARAM = RESULT_SUCCESS - 5;

	/**
	 * push远程接口信息
	 */
	public static final String INFO_APP_NOT_EXIST = "app has not been registered";
	public static final String INFO_TIMEOUT = "time out";
	public static final String INFO_ERROR = "error";

	/**
	 * push本地信息
	 */
	public static final String INFO_PUSH_UNREADY = "push service has not connect the server.";

	/**
	 * push控制命令结果
	 */
	public static final int CTRL_SUCCESS = 0;
	/**
	 * Control results are small positive codes; only CTRL_SUCCESS shares a value, 0, with the
	 * RESULT_ codes.
	 */
	public static final int CTRL_NOT_FOUND = 1;
	public static final int CTRL_ERROR = 2;

	/**
	 * 注册状态
	 */
	public static final int REG_STATE_NONE = 0;
	public static final int REG_STATE_NORMAL = REG_STATE_NONE + 1;
	public static final int REG_STATE_PAUSE = REG_STATE_NONE + 2;

	public static final String REG_STATE_S_NONE = "NONE";
	public static final String REG_STATE_S_NORMAL = "NORMAL";
	public static final String REG_STATE_S_PAUSE = "PAUSE";
}
