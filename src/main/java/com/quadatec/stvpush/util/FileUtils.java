/*
 * Handles small file tasks on app storage. It saves and loads a comma-separated address list in a
 * file chosen per network vendor, and it appends timestamped lines to log files. writeIpAddress
 * and getIpAddress both build their path through getIpPath, so a change of vendor switches them to
 * a different file. When a log file is first created, the log directory is also pruned, keeping
 * only files named by a yyyyMMdd date that are less than a week old.
 */
package com.quadatec.stvpush.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUtils {

	private static final boolean OPTION_SAVE_APK = false;

	private static final String FILE_IP = "address";

	/**
	 * Creates an empty file when none exists and returns true only if the file was already there
	 * or creation succeeded; a missing parent directory makes createNewFile throw, so the result
	 * is false.
	 */
	public static boolean isFileExist(String filePath) {
		if (null == filePath || filePath.length() == 0) {
			return false;
		}

		File file = new File(filePath);
		if (file.exists())
			return true;

		try {
			return file.createNewFile();
		} catch (IOException e) {
			LogUtils.e(e);
		}
		return false;
	}

	/**
	 * Creates the whole missing directory chain; false means the path was empty or mkdirs failed.
	 */
	public static boolean isDirExist(String dir) {
		if (dir == null || dir.length() == 0) {
			return false;
		}

		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			return dirFile.mkdirs();
		}
		return true;
	}

	/**
	 * 保存IP地址
	 * @param data 要保存的数据
	 */
	public static void writeIpAddress(Context context, String data) {
		FileWriter fw = null;
		try {
			String ipFile = getIpPath(context);
			// isFileExist creates the file if needed, so a fresh path still gets written; a null
			// path from getIpPath makes it return false before the trim check.
			if (isFileExist(ipFile)) {
				if (null != ipFile && !ipFile.trim().equals("")) {
					// FileWriter without append mode truncates the file, so it holds only the
					// latest data.
					fw = new FileWriter(ipFile);
					fw.write(data);
					fw.flush();
				}
			}
		} catch (Exception e) {
			LogUtils.e(e);
		} finally {
			try {
				if (null != fw)
					fw.close();
			} catch (IOException e) {
				LogUtils.e(e);
			}
		}
	}

	private static String getIpPath(Context context) {
		String ipFile = null;
		String pushDir = getPushDir(context);
		if (null != pushDir) {
			String vendor = SystemUtils.getNetworkVendor(context);
			// The path is the app dir, a slash, then address_ plus the vendor; a null vendor
			// becomes the literal suffix null.
			ipFile = pushDir + "/" + FILE_IP + "_" + vendor;
		}
		return ipFile;
	}

	private static String getPushDir(Context context) {
		return StorageUtils.getAppDir();
	}

	public static List<String> getIpAddress(Context context) {
		String ipFilePath = getIpPath(context);
		if(null != ipFilePath && ipFilePath.length() > 0){
			File ipFile = new File(ipFilePath);
			if (ipFile.exists()){
				StringBuffer content = new StringBuffer();
				BufferedReader inReader = null;
				try {
					inReader = new BufferedReader(new FileReader(ipFile));
					String line = "";
					// Lines are joined with no separator, so a list spread over several lines
					// merges into one string before the split on commas.
					while ((line = inReader.readLine()) != null)
						content.append(line);
				} catch (IOException e) {
					LogUtils.e(e);
				} finally {
					try {
						if (null != inReader)
							inReader.close();
					} catch (IOException e) {
						LogUtils.e(e);
					}
				}
				if (content.toString().length() > 0){
					String ipStr = content.toString();
					// Entries are kept untrimmed, so "a, b" yields "a" and " b"; String.split also
					// drops trailing empty entries.
					String[] split = ipStr.split(",");
					if(null != split && split.length > 0){
						List<String> ips = new ArrayList<String>();
						for (String ip : split) {
							ips.add(ip);
						}
						return ips;
					}else{
						return null;
					}
				}else{
					return null;
				}
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	
	public static void saveFile(String str, File file) {

		FileWriter fw = null;
		try {
			// Pruning runs only when this call creates the log file, so it happens once per new
			// file rather than on every line.
			if (!file.exists()) {
				file.createNewFile();
				handleLog();
			}

			fw = new FileWriter(file, true);
			fw.write(formatTime(System.currentTimeMillis()) + "  " + str + "\n");
		} catch (IOException e) {
			Log.e(LogUtils.sTag, "", e);
		} finally {
			if (null != fw) {
				try {
					fw.flush();
					fw.close();
				} catch (IOException e) {
					Log.e(LogUtils.sTag, "", e);
				}
			}
		}
	}

	/**
	 * 删除过时log，保证只有7天内的log
	 */
	private static void handleLog() {
		String logDir = StorageUtils.getLogDir();
		if (null == logDir) {
			return;
		}

		File f = new File(logDir);
		if (f.exists() && f.isDirectory()) {
			File[] files = f.listFiles();
			if (null != files && files.length > 0) {
				for (File file : files) {
					String name = file.getName();
					// Only names of exactly eight characters are parsed as yyyyMMdd; every other
					// entry, including subdirectories, is passed to delete.
					if (null != name && 8 == name.length()) {
						long time = StringUtils.parseDate(name, "yyyyMMdd");
						// A result of 0 from parseDate is treated as unparseable. The parsed time
						// is the start of the named day, so a file is removed once seven full days
						// have passed since that start.
						if (0 == time || System.currentTimeMillis() - time >= DateUtils.WEEK_IN_MILLIS) {
							file.delete();
						}
					} else {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * 返回时间串
	 * @param currentTime
	 * @return 格式为yyyy-MM-dd HH:mm:ss的时间串
	 */
	private static String formatTime(long currentTime) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe and
		// must not be shared between threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return formatter.format(new Date(currentTime));
	}
}
