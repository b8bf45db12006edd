/*
 * Reads one day's log file fully into memory, then PUTs it to a URL built from a system property,
 * the device id and the date. The outcome is reported as 0, 1 or 2.
 */
package com.quadatec.stvpush.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads one day's push log (StorageUtils.getLogDir()/yyyyMMdd) with an HTTP PUT to
 * {base}/{device id}/{yyyyMMdd}. The base address is the system property
 * "stvpush.upload.url", e.g. "http://127.0.0.1:8080/logs".
 */
public class S3Uploader {

	public static final String PROP_UPLOAD_URL = "stvpush.upload.url";

	private static S3Uploader sInstance;

	private final Context mContext;

	private S3Uploader(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the context from the first call; later calls return the same instance and ignore their
	 * own context.
	 */
	public static synchronized S3Uploader getInstnce(Context context) {
		if (null == sInstance) {
			sInstance = new S3Uploader(context);
		}
		return sInstance;
	}

	/**
	 * @return 0 uploaded, 1 upload error, 2 no log file for that day
	 */
	public int uploadFile(String date) {
		String dir = StorageUtils.getLogDir();
		File file = null == dir ? null : new File(dir, date);
		// A missing log directory counts the same as a missing file.
		if (null == file || !file.isFile()) {
			return 2;
		}
		String base = System.getProperty(PROP_UPLOAD_URL);
		if (null == base || base.length() == 0) {
			LogUtils.e("No upload address set in " + PROP_UPLOAD_URL);
			return 1;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			// URL-encoded, so a space becomes "+", and a null id becomes the text "null".
			String devId = URLEncoder.encode(String.valueOf(SystemUtils.getDeviceId(mContext)), "UTF-8");
			// A slash is added only when the base lacks one: base ".../logs" and id "dev1" give
			// ".../logs/dev1/" followed by the date.
			URL url = new URL(base + (base.endsWith("/") ? "" : "/") + devId + "/" + date);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			// read first: the log file keeps growing while this runs
			in = new FileInputStream(file);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				data.write(buf, 0, n);
			}
			// Reading the whole file first gives the length up front, so the body goes out with a
			// fixed Content-Length and stays the same size even if the file grows.
			conn.setFixedLengthStreamingMode(data.size());
			OutputStream out = conn.getOutputStream();
			data.writeTo(out);
			out.close();
			int code = conn.getResponseCode();
			LogUtils.i("upload log " + date + " response " + code);
			// Any 2xx response counts as uploaded, e.g. 201 gives 0, while 404 or 500 give 1.
			return code / 100 == 2 ? 0 : 1;
		} catch (Exception e) {
			// Any failure to connect, read or send is logged and reported as 1.
			LogUtils.e(e);
			return 1;
		} finally {
			// The file stream and the connection are released on every path through the try.
			try {
				if (null != in) {
					in.close();
				}
			} catch (Exception e) {
				LogUtils.e(e);
			}
			if (null != conn) {
				conn.disconnect();
			}
		}
	}
}
