/*
 * A static logger: verbose and debug lines appear only while debug is on, while info, warning and
 * error lines always reach logcat. Every line that reaches logcat is also passed to save, which
 * writes it only when saving is on and a log directory exists.
 */
package com.quadatec.stvpush.util;

import android.util.Log;

import java.io.File;

/**
 * Push log: lines go to logcat under sTag and, while saving is on, are appended through
 * FileUtils.saveFile to StorageUtils.getLogDir()/yyyyMMdd.
 */
public class LogUtils {

	public static String sTag = "StvPush";

	private static boolean sDebug = false;

	private static boolean sSaveLog = true;

	private static final Object sLock = new Object();

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	public static void setTag(String tag) {
		sTag = tag;
	}

	public static void setSaveLog(boolean isSave) {
		sSaveLog = isSave;
	}

	public static void v(String msg) {
		// With debug off, both logcat and the file are skipped.
		if (sDebug) {
			Log.v(sTag, String.valueOf(msg));
			save("V", msg);
		}
	}

	public static void d(String msg) {
		if (sDebug) {
			Log.d(sTag, String.valueOf(msg));
			save("D", msg);
		}
	}

	public static void i(String msg) {
		Log.i(sTag, String.valueOf(msg));
		save("I", msg);
	}

	public static void w(String msg) {
		Log.w(sTag, String.valueOf(msg));
		save("W", msg);
	}

	public static void e(String msg) {
		Log.e(sTag, String.valueOf(msg));
		save("E", msg);
	}

	public static void e(Throwable e) {
		// Logcat gets the throwable with an empty message, while the file gets its full stack
		// trace text.
		Log.e(sTag, "", e);
		save("E", Log.getStackTraceString(e));
	}

	private static void save(String level, String msg) {
		if (!sSaveLog) {
			return;
		}
		String dir = StorageUtils.getLogDir();
		if (null == dir) {
			return;
		}
		// One file per day, named from the current time, so lines written after midnight go to the
		// next day's file.
		String name = StringUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd");
		synchronized (sLock) {
			// Each file line reads level/tag: message, e.g. "E/StvPush: boom"; the lock keeps the
			// writes made by this class from running at the same time.
			FileUtils.saveFile(level + "/" + sTag + ": " + msg, new File(dir, name));
		}
	}
}
