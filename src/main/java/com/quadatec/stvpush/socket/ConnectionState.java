/*
 * Holds the push socket's connection state in process-wide static fields. One field is an int
 * phase taken from the STATE_ constants. The other is a separate closing flag that can stay set
 * while the phase changes, such as during a close, delay and reconnect cycle.
 */
package com.quadatec.stvpush.socket;

/**
 * @Description socket连接状态类
 */

public class ConnectionState {

	/** socket未connect */
	public static final int STATE_UNCONNECT = 0;

	/** socket正在connect */
	public static final int STATE_CONNECTING = 1;

	/** socket已connect，正在init */
	public static final int STATE_INITING = 2;

	/** socket已connect并已init */
	public static final int STATE_CONNECTED = 3;

	/** socket重连时需要等待一段时间 */
	public static final int STATE_CONNECT_DELAY = 4;

	/** 标记socket当前的连接状态 */
	private static int sState = STATE_UNCONNECT;
	/**
	 * 标记socket当前是否在close socket的过程中，比如重连时，先close，然后再delay再connect，
	 * 这个标识了这个过程中socket的状态。
	 */
	private static boolean socketClosing = false;

	/**
	 * Stores any int unchanged; values outside 0 to 4 are accepted and later reported as
	 * STATE_UNKNOWN by getStateDes.
	 */
	public static void setState(int stateConst) {
		sState = stateConst;
	}

	public static int getState() {
		return sState;
	}

	/**
	 * Maps the current phase to its constant's name for logging; for example 3 gives
	 * STATE_CONNECTED and 7 gives STATE_UNKNOWN.
	 */
	public static String getStateDes() {
		if (STATE_UNCONNECT == sState) {
			return "STATE_UNCONNECT";
		} else if (STATE_CONNECTING == sState) {
			return "STATE_CONNECTING";
		} else if (STATE_INITING == sState) {
			return "STATE_INITING";
		} else if (STATE_CONNECTED == sState) {
			return "STATE_CONNECTED";
		} else if (STATE_CONNECT_DELAY == sState) {
			return "STATE_CONNECT_DELAY";
		} else {
			return "STATE_UNKNOWN";
		}
	}

	public static boolean isSocketClosing() {
		return socketClosing;
	}

	public static void setSocketClosing(boolean isSocketClosing) {
		ConnectionState.socketClosing = isSocketClosing;
	}

}
