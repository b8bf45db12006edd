/*
 * Looks up the push server addresses over HTTP and reports them to a Handler. run first gives up
 * silently when there is no network or power save mode is on. A null device id gives message 1002.
 * Otherwise it builds a GET address from the domestic or overseas base, which a system property
 * can override, plus the device type and id. It then parses the JSON reply. On success the handler
 * gets 1001 with a List of addresses, which are also saved comma-joined through FileUtils. A
 * failed request or a bad reply gives 1002 instead.
 */
package com.quadatec.stvpush.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.quadatec.stvpush.serialize.DataPref;
import com.quadatec.stvpush.util.FileUtils;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestIpTask implements Runnable {

	private static final String GET_IP_ADDRESS = "http://push.example/api/v1/server";
	private static final String GET_IP_ADDRESS_OVERSEAS = "http://push-overseas.example/api/v1/server";
	/** system property that replaces the lookup address, e.g. "http://127.0.0.1:18080/api/v1/server" */
	public static final String PROP_LOOKUP_URL = "stvpush.lookup.url";
	private Context mContext;
	private Handler mHandler;

	public RequestIpTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	public void run() {

		// Returns without any handler message, so the caller gets neither 1001 nor 1002 here.
		if (false == checkNetState()) {
			return;
		}

		String devId = SystemUtils.getDeviceId(mContext);
		if (devId == null) {
			LogUtils.w("Get device id error, please check your device id is correct. Abort request ip!");
			mHandler.sendEmptyMessage(1002);
			return;
		}

		String url = getReqUrl(devId);

		// method get
		String jsonStr = requestIp(url);

		if (jsonStr != null) {
			handleResponse(jsonStr);
		} else {
			mHandler.sendEmptyMessage(1002);
		}

	}

	private String getReqUrl(String devId) {
		String address = GET_IP_ADDRESS;
		// A device that declares this system feature gets the overseas base address.
		boolean isOverSeas = mContext.getPackageManager().hasSystemFeature(
				"com.quadatec.stvpush.overseas_get_url");
		if (isOverSeas) {
			address = GET_IP_ADDRESS_OVERSEAS;
		}
		// The property, when set, wins over both built-in addresses.
		address = System.getProperty(PROP_LOOKUP_URL, address);

		String urlString = address + "?devtype="
				+ DataPref.getInstance(mContext).getDevType() + "&devid="
				+ devId;
		LogUtils.i("req ip url: " + urlString);

		return urlString;
	}

	/**
	 * Returns the whole body, or null on any exception, including HTTP error statuses raised by
	 * getInputStream. Connect waits up to 30 s and each read up to 10 s.
	 */
	private String requestIp(String urlString) {

		URL url = null;
		HttpURLConnection hc = null;
		String jsonString = null;
		InputStream is = null;
		try {
			url = new URL(urlString);
			hc = (HttpURLConnection) url.openConnection();
			hc.setConnectTimeout(30 * 1000);
			hc.setReadTimeout(10 * 1000);
			hc.setDoInput(true);
			hc.setRequestMethod("GET");
			hc.connect();

			is = hc.getInputStream();
			StringBuffer sb = new StringBuffer();

			byte[] ch = new byte[1024];
			int n = 0;
			while ((n = is.read(ch)) != -1) {
				sb.append(new String(ch, 0, n, "UTF-8"));
			}
			jsonString = sb.toString();

			LogUtils.i("Request Ip =========================>>");
			LogUtils.v(jsonString);
			LogUtils.i("Request Ip <<=========================");

		} catch (Exception e) {
			LogUtils.e(e);
		} finally {
			// Both the stream and the connection are closed whether or not the read succeeded.
			if (null != is) {
				try {
					is.close();
					is = null;
				} catch (IOException e) {
					LogUtils.e(e);
				}
			}
			if (null != hc) {
				hc.disconnect();
				hc = null;
			}
		}
		return jsonString;
	}

	/**
	 * Expects errno 0 and a non-empty data.servers array. A missing "data" or "servers" throws
	 * JSONException, which also ends in 1002.
	 */
	private void handleResponse(String jsonStr) {
		try {
			String jerror = "errno";
			String jdata = "data";
			String jservers = "servers";

			StringBuffer ipString = new StringBuffer();

			JSONObject root = new JSONObject(jsonStr);
			// check json value
			if (root.has(jerror) && root.getInt(jerror) == 0) {

				JSONObject jdata_obj = root.getJSONObject(jdata);
				JSONArray servers = jdata_obj.getJSONArray(jservers);
				int serverCount = servers.length();
				if (serverCount > 0) {
					List<String> ips = new ArrayList<String>();
					for (int i = 0; i < serverCount; i++) {

						String ip = servers.getString(i);
						// Blank entries are skipped. For ["a", " ", "b"] the list is [a, b] and
						// the saved string is "a,b". If every entry is blank, 1001 still goes out,
						// with an empty list.
						if (null != ip && !"".equals(ip.trim())) {
							ips.add(ip);
							if (ipString.length() > 0) {
								ipString.append(",");
							}
							ipString.append(ip);
						}
					}
					Message msg = new Message();
					msg.what = 1001;
					msg.obj = ips;
					mHandler.sendMessage(msg);

					FileUtils.writeIpAddress(mContext, ipString.toString());
					// Returning here is the only way to skip the 1002 message at the end.
					return;
				}

			}

		} catch (JSONException e) {
			LogUtils.e("parse json error!");
		}
		mHandler.sendEmptyMessage(1002);
	}

	/**
	 * check net
	 * 
	 * @return true if the network is available and the device is not in power save mode
	 */
	public boolean checkNetState() {
		// Network unavailability is logged; power save mode is not.
		if (!SystemUtils.isNetworkAvailable(mContext)) {
			LogUtils.i("The network is unavailable!");
			return false;
		}

		if (SystemUtils.isPowerSaveMode(mContext)) {
			return false;
		}

		return true;
	}

}
