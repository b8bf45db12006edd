/*
 * Installed as an uncaught exception handler, it logs the throwable, writes a crash file when a
 * crash directory exists, and then passes the exception on to the handler that was the default
 * before it.
 */
package com.quadatec.stvpush;

import android.content.Context;

import com.quadatec.stvpush.util.FileUtils;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.StorageUtils;
import com.quadatec.stvpush.util.StringUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception to StorageUtils.getCrashDir()/yyyyMMdd-HHmmss.txt, then hands it
 * to the handler that was in place before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefault;

	public ExceptionHandler(Context context) {
		mContext = context;
		// Taken at construction, so it is whatever default handler was in place before this
		// instance was installed.
		mDefault = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtils.e(ex);
		String dir = StorageUtils.getCrashDir();
		// Without a crash directory no file is written, but the exception is still passed on
		// below.
		if (null != dir) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String name = StringUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd-HHmmss") + ".txt";
			// The file starts with the package name and the thread name, followed by the stack
			// trace.
			FileUtils.saveFile(mContext.getPackageName() + " thread " + thread.getName() + "\n" + sw,
					new File(dir, name));
		}
		if (null != mDefault) {
			mDefault.uncaughtException(thread, ex);
		}
	}
}
