/*
 * A static, mutable heartbeat interval shared by all code; its default, 180 * 1000, is 180000 ms,
 * or three minutes.
 */
package com.quadatec.stvpush.util;

public class GeneralID {

	/** heartbeat interval in ms; the init reply's hb (s) replaces it */
	public static int sHeartBeat = 180 * 1000;
}
