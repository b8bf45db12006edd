/*
 * Client for the video chat server's HTTP API. setBaseUrl stores a base URL, and each endpoint
 * builder reuses only that URL's scheme, host and port with a fixed path such as /getcomet, /ice,
 * /p2u, /blacklist or /bind; only http and https are accepted. Public methods build a request,
 * which is a Gson-serialized inner request class, a JsonObject, a URL-encoded form or a query
 * string. They send it through NetworkUtil's doGet or doPost and parse the reply with Gson or
 * org.json into result objects, most of them carrying a status enum. setBaseUrl must succeed
 * before any request is made. An empty reply is treated as a network error, and failures are
 * mostly returned as status values rather than thrown.
 */
package com.quadatec.videochatsdk.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.queryresult.BindDeviceResult;
import com.quadatec.videochatsdk.api.queryresult.BlackInfo;
import com.quadatec.videochatsdk.api.queryresult.BlackInfoResult;
import com.quadatec.videochatsdk.api.queryresult.GroupCallFeatureResult;
import com.quadatec.videochatsdk.api.queryresult.HistoryCallInfo;
import com.quadatec.videochatsdk.api.queryresult.HistoryCallResult;
import com.quadatec.videochatsdk.api.queryresult.HistoryGroupCallInfo;
import com.quadatec.videochatsdk.api.queryresult.HistoryGroupCallResult;
import com.quadatec.videochatsdk.api.queryresult.UnbindDeviceResult;
import com.quadatec.videochatsdk.api.queryresult.UpdateInfoResult;
import com.quadatec.videochatsdk.api.queryresult.UserDeviceInfo;
import com.quadatec.videochatsdk.api.queryresult.UserDeviceResult;
import com.quadatec.videochatsdk.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class CallUrl {
	/**
	 * One Gson instance with default settings serves every request and response. Default Gson
	 * omits null fields when serializing, so an unset request field such as a null AppId is left
	 * out of the body rather than sent as null.
	 */
	private static final Gson gson = new GsonBuilder().create();
	/**
	 * self web server api url
	 */
	private URL baseUrl = null;
	/**
	 *  log utils
	 */
	private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "CallUrl");
	/**
	 * check black list ret cmd whether is set successfully
	 */
	private static final int BLACK_OK = 0;
	/**
	 * set url param according to param
	 * @param strUrl
	 * @return true:if set successful,otherwise false is return
	 */
	public boolean setBaseUrl(String strUrl) {
		// If the URL constructor throws, the assignment never runs. baseUrl then keeps whatever it
		// held before, null on a fresh instance, and every endpoint builder keeps using that older
		// value.
		try {
			baseUrl =  new URL(strUrl);
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// ---------------------------- comet Api ---------------------------------
	/**
	 * get base url of comet
	 * @return url address
	 */
    public String getCometApiUrl() {
    	URL myUrl = null;
    	try {
			if(this.baseUrl.getProtocol().equals("http")) {
				myUrl =  new URL("http", this.baseUrl.getHost(), this.baseUrl.getPort(), "/getcomet");
			} else if(this.baseUrl.getProtocol().equals("https")) {
				myUrl =  new URL("https", this.baseUrl.getHost(), this.baseUrl.getPort(), "/getcomet");
			} else {
				// Any other scheme, for example ftp, yields null instead of a URL.
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			logUtils.e(e);
			e.printStackTrace();

			return null;
		}
        return myUrl.toString();
    }
    
	// ---------------------------- ice Api ---------------------------------
	/**
	 * get base url of ice server
	 * @return url address
	 */

	private String getIceServerApiUrl() {
		URL myUrl = null;
		try {
			// baseUrl must already be set here. Only MalformedURLException is caught, so a null
			// baseUrl makes getProtocol() throw NullPointerException out to getIceServer's caller.
			if (this.baseUrl.getProtocol().equals("http")) {
				myUrl = new URL("http", this.baseUrl.getHost(), this.baseUrl.getPort(), "/ice");
			} else if (this.baseUrl.getProtocol().equals("https")) {
				myUrl = new URL("https", this.baseUrl.getHost(), this.baseUrl.getPort(), "/ice");
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		return myUrl.toString();
	}

	// ---------------------------- phonenumber to user device name Api ---------------------------------

	/**
	 * get base url of phone to user device info api
	 *
	 * @return url address
	 */
	private String getUserDeviceInfoApiUrl() {
		URL myUrl = null;
		try {
			// Follows the same scheme-host-port rule with path /p2u, and a null baseUrl propagates
			// as NullPointerException here as well.
			if (this.baseUrl.getProtocol().equals("http")) {
				myUrl = new URL("http", this.baseUrl.getHost(), this.baseUrl.getPort(), "/p2u");
			} else if (this.baseUrl.getProtocol().equals("https")) {
				myUrl = new URL("https", this.baseUrl.getHost(), this.baseUrl.getPort(), "/p2u");
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		return myUrl.toString();
	}
	/**
	 * get Local IceServer
	 * @return if it have IceServer, it will return IceServer, otherwise it will return null.
	 */
	public PeerConnection.IceServer[] getIceServer() {
		// Returns null when the ICE URL cannot be built, when the reply is empty or when parsing
		// fails. Otherwise it returns one IceServer per entry, and the array can be empty.
		return __getIceServer(getIceServerApiUrl());
	}

	/**
	 * __getIceServer
	 *
	 * @param url string with address
	 * @return ice servers
	 */
	private PeerConnection.IceServer[] __getIceServer(String url) {
		if (url == null) {
			return null;
		}
		List<PeerConnection.IceServer> iceServersInfo = null;
		// A fresh random UUID is generated per call and handed to NetworkUtil.doGet along with the
		// URL; it is also logged next to that URL.
		String iceFlag = UUID.randomUUID().toString();
		logUtils.d("__getIceServer url:" + url + " ice-flag=" + iceFlag);
		String resp = NetworkUtil.doGet(url, iceFlag);
		try {
			iceServersInfo = new ArrayList<PeerConnection.IceServer>();
			logUtils.d("resp:" + resp);
			if (TextUtils.isEmpty(resp)) {
				return null;
			}
			final JSONObject jsonMessage = new JSONObject(resp);
			// optJSONArray returns null when ICEServers is missing or is not an array. The loop
			// below then throws NullPointerException, and the catch turns that into a null result.
			final JSONArray iceServers = jsonMessage.optJSONArray("ICEServers");

			for (int i = 0; i < iceServers.length(); i++) {
				logUtils.d("iceserver: " + iceServers.optJSONObject(i).optString("Address"));
				// optString yields an empty string for a missing Address, User or Password. An
				// entry without credentials therefore still becomes an IceServer, with an empty
				// user name and password.
				PeerConnection.IceServer iceInfo = new PeerConnection.IceServer(
						iceServers.optJSONObject(i).optString("Address"),
						iceServers.optJSONObject(i).optString("User"),
						iceServers.optJSONObject(i).optString("Password"));
				iceServersInfo.add(iceInfo);
			}
		} catch (Exception e) {
			logUtils.e(e);
			e.printStackTrace();

			return null;
		}
		// Example: the reply
		// {"ICEServers":[{"Address":"stun:a","User":"","Password":""},{"Address":"turn:b","User":"u","Password":"p"}]}
		// produces a two-element array in that same order.
		return iceServersInfo.toArray(new PeerConnection.IceServer[iceServersInfo.size()]);
	}

	/**
	 * convert a stream to string
	 *
	 * @param is is
	 * @return string of stream to string
	 * @throws IOException IOException
	 */
	private String converStreamToString(InputStream is) throws IOException {
		// InputStreamReader without a charset decodes with the platform default. Every line, the
		// last one included, gets a trailing newline, so input a CRLF b comes back as "a\nb\n"
		// with the line endings normalised.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}

	/**
	 * Request body for the /p2u lookup. Gson writes each field under its own name, giving the keys
	 * AppId, deviceId, userId and Phones, with Phones holding the numbers in the order they were
	 * added.
	 */
	private class RequestByPhone {
		public String AppId;
		public String deviceId;
		public String userId;
		private List<String> Phones = new ArrayList<String>();

		public RequestByPhone() {

		}

		public void add(String phone) {
			Phones.add(phone);
		}
	}

	/**
	 * Maps phone numbers to accounts and their devices. phones may be an empty array, which sends
	 * an empty Phones list, but it must not be null.
	 */
	public UserDeviceResult getUserDeviceByPhone(String[] phones, String appId, String localUId,String localDevId) {
		return __getUserDeviceByPhone(getUserDeviceInfoApiUrl(), phones, appId, localUId, localDevId);
	}

	private UserDeviceResult __getUserDeviceByPhone(String url, String[] phones,
												   String appId, String localUId,String localDevId) {
		// A null URL comes from a malformed or non-http(s) base. In either case, and with null
		// phones, nothing is sent.
		if (phones == null || url == null) {
			return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.ERROR_PARAM, null);
		}
		List<UserDeviceInfo> userDevicesInfo = null;
		try {
			RequestByPhone request = new RequestByPhone();
			request.AppId = appId;
			request.deviceId = localDevId;
			request.userId = localUId;

			for (String phone : phones) {
				request.add(phone);
			}

			// Example body for phones {"123"}:
			// {"AppId":"app","deviceId":"dev","userId":"uid","Phones":["123"]}. With default Gson,
			// a null appId, localUId or localDevId drops that key from the body.
			String body = gson.toJson(request);
			logUtils.d("url:" + url);
			logUtils.d("body" + body);
			String resp = NetworkUtil.doPost(url, body, NetworkUtil.TYPE_JSON);

			userDevicesInfo = new ArrayList<UserDeviceInfo>();
			logUtils.d("resp:" + resp);
			// TextUtils.isEmpty is true for both null and "", so either kind of reply is reported
			// as a network failure before any parsing happens.
			if (TextUtils.isEmpty(resp)) {
				return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.ERROR_NETWORK, null);
			}
			final JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
			if (jsonMessage.isJsonNull()) {
				logUtils.d("jsonMessage.isJsonNull" + jsonMessage.isJsonNull());
				return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.ERROR_JSON, null);
			}
			// getAsJsonArray returns null when UserDeviceInfo is absent and throws when the value
			// is not an array. In both cases the loop fails and the whole call ends as
			// ERROR_UNKNOWN.
			final JsonArray userDeviceInfo = jsonMessage.getAsJsonArray("UserDeviceInfo");
			logUtils.d("userDevices:" + userDeviceInfo);

			for (final JsonElement element : userDeviceInfo) {
				logUtils.d("udf:" + element);
				UserDeviceInfo udf = null;

				// Errno, Phone, UserName and Picture are read for every entry, whatever its Errno.
				// If any of them is missing or JSON null, the exception turns the whole call into
				// ERROR_UNKNOWN and the entries already parsed are discarded.
				final int Errno = element.getAsJsonObject().get("Errno")
						.getAsInt();
				final String Phone = element.getAsJsonObject().get("Phone").getAsString();
				final String UserName = element.getAsJsonObject().get("UserName").getAsString();
				final String Picture = element.getAsJsonObject().get("Picture").getAsString();
				udf = new UserDeviceInfo();
				udf.devies = new ArrayList<UserDeviceInfo.DeviceInfo>();
				// Only NO_BIND_DEVICE and RESP_OK keep UserName and Picture; the other listed
				// codes keep just the phone. An Errno that matches no branch leaves phone,
				// userName and picture unset, yet the entry is still added with an empty device
				// list.
				if (Errno == UserDeviceInfo.NOT_LETV_ACCOUNT) {
					udf.phone = Phone;
					udf.userName = null;
					udf.picture = null;
				} else if (Errno == UserDeviceInfo.NO_BIND_DEVICE) {
					udf.phone = Phone;
					udf.userName = UserName;
					udf.picture = Picture;
				} else if (Errno == UserDeviceInfo.OTHER_ERROR) {
					udf.phone = Phone;
					udf.userName = null;
					udf.picture = null;
				}else if (Errno == UserDeviceInfo.RESP_VERSION_ERROR) {
					udf.phone = Phone;
					udf.userName = null;
					udf.picture = null;
				}else if (Errno == UserDeviceInfo.RESP_OK) {
					udf.phone = Phone;
					udf.userName = UserName;
					udf.picture = Picture;
					// bindInfo is created for every RESP_OK entry even when BindInfo is absent.
					// Callers then get a non-null object whose fields keep their defaults.
					udf.bindInfo = udf.new BindInfo();
					if (null != element.getAsJsonObject().get("BindInfo") &&
							!element.getAsJsonObject().get("BindInfo").isJsonNull()) {
						// binder device info
						JsonObject bindJson = element.getAsJsonObject().get("BindInfo").getAsJsonObject();
						udf.bindInfo.devId = bindJson.get("Devid").getAsString();
						int type = bindJson.get("DevType").getAsInt();
						udf.bindInfo.devMode = bindJson.get("DeviceModel").getAsString();
						udf.bindInfo.devName = bindJson.get("DeviceName").getAsString();
						udf.bindInfo.devType = UserDeviceInfo.DevType.valueOf(type);
						// Only a Status of exactly 1 sets status to true. A value of 0, any other
						// value or a missing Status leaves the field untouched.
						if (bindJson.get("Status") != null && bindJson.get("Status").getAsInt() == 1) {
							udf.bindInfo.status = true;
						}
						udf.bindInfo.sdkVersion = bindJson.get("SdkVersion").getAsString();
						udf.bindInfo.appVer = bindJson.get("AppVersion").getAsString();
						// SupportFeature is optional, but a present JSON null makes getAsString
						// throw, and the call then ends as ERROR_UNKNOWN.
						final JsonElement elementSupportFeature= bindJson.get("SupportFeature");
						if(null != elementSupportFeature){
							udf.bindInfo.supportFeature = elementSupportFeature.getAsString();
						}

					}
					if (element.getAsJsonObject().get("DeviceInfo") != null &&
						!element.getAsJsonObject().get("DeviceInfo").isJsonNull()) {
						//device list info
						final JsonArray devices = element.getAsJsonObject().get("DeviceInfo").getAsJsonArray();
						for (final JsonElement device : devices) {
							int type = device.getAsJsonObject().get("DevType").getAsInt();
							// Devices whose DevType is not PHONE, TV or TRIPARTITE are skipped
							// silently, although their DevType must still be present and numeric.
							// For example, three devices typed PHONE, some other value and TV
							// yield a devies list of two, in reply order.
							if (type == UserDeviceInfo.DevType.PHONE.value() || type == UserDeviceInfo.DevType.TV.value() || type == UserDeviceInfo.DevType.TRIPARTITE.value()) {
								UserDeviceInfo.DeviceInfo deviceInfo = udf.new DeviceInfo();
								deviceInfo.devId = device.getAsJsonObject().get("Devid").getAsString();
								deviceInfo.devMode = device.getAsJsonObject().get("DeviceModel").getAsString();
								deviceInfo.devName = device.getAsJsonObject().get("DeviceName").getAsString();
								deviceInfo.devType = UserDeviceInfo.DevType.valueOf(type);
								if (device.getAsJsonObject().get("Status") != null && device.getAsJsonObject().get("Status").getAsInt() == 1) {
									deviceInfo.status = true;
								}
								deviceInfo.sdkVersion = device.getAsJsonObject().get("SdkVersion").getAsString();
								deviceInfo.appVer = device.getAsJsonObject().get("AppVersion").getAsString();
								final JsonElement elementSupportFeature= device.getAsJsonObject().get("SupportFeature");
								if(null != elementSupportFeature){
									deviceInfo.supportFeature = elementSupportFeature.getAsString();
								}
								udf.devies.add(deviceInfo);
							}
						}
					}
				}
				// Entries are appended in the order of the reply's UserDeviceInfo array, not
				// matched back to the order of phones.
				userDevicesInfo.add(udf);
			}
		} catch (Exception e) {
			// Any exception discards the partial list and returns ERROR_UNKNOWN with a null array;
			// the finally block only logs.
			e.printStackTrace();
			return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.ERROR_UNKNOWN, null);
		} finally {
			logUtils.d("-- __getUserDeviceByPhone finally ---");
		}
		return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.OK, userDevicesInfo.toArray(new UserDeviceInfo[userDevicesInfo.size()]));
	}

	// ---------------------------- updata device user_data Api ---------------------------------

	private String getUpdateDeviceInfoApiUrl(){
		URL myUrl = null;
		try {
			if (this.baseUrl.getProtocol().equals("http")) {
				myUrl =  new URL("http", this.baseUrl.getHost(), this.baseUrl.getPort(), "/userdata");
			} else if (this.baseUrl.getProtocol().equals("https")) {
				myUrl =  new URL("https", this.baseUrl.getHost(), this.baseUrl.getPort(), "/userdata");
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		return myUrl.toString();
	}

	public UpdateInfoResult updateDeviceInfo(String devId, String userData) {
		return __updateDeviceInfo(getUpdateDeviceInfoApiUrl(), devId, userData);
	}

	private UpdateInfoResult __updateDeviceInfo(String url, String devId, String userData) {
		// ERROR_UNKNOWN is the default and is what the method returns when the server answers with
		// an empty body.
		UpdateInfoResult result = UpdateInfoResult.ERROR_UNKNOWN;

		if (null == url || null == devId || null == userData) {
			logUtils.e("updateDeviceInfo params null");
			// A null URL is reported as URL_NULL ahead of ERROR_PARAM, even when devId or userData
			// is null too.
			return null == url ? UpdateInfoResult.URL_NULL : UpdateInfoResult.ERROR_PARAM;
		}

		try {
			// Both values are UTF-8 form-encoded, so devId "tv 1" and userData "a&b" give
			// devid=tv+1&userdata=a%26b. Without the encoding, the & in userData would split it
			// into an extra form field.
			String body="devid="+URLEncoder.encode(devId, "UTF-8")+"&userdata="+URLEncoder.encode(userData, "UTF-8");
			logUtils.d("updateDeviceInfo url:" + url);
			logUtils.d("updateDeviceInfo body" + body);
			String resp = NetworkUtil.doPost(url, body, NetworkUtil.TYPE_FORM);

			// Any non-empty reply counts as OK, and its content is neither parsed nor checked.
			if(!TextUtils.isEmpty(resp)) {
				result = UpdateInfoResult.OK;
			}
		} catch (Exception e) {
			logUtils.d("-- __updateDeviceInfo error ---" + e.getMessage());
			return UpdateInfoResult.ERROR_NETWORK;
		}
		return result;
	}
	// ---------------------------- History Call Info Api ---------------------------------

	private String getHistoryCallApiUrl() {
		URL myUrl = null;
		try {
			if (this.baseUrl.getProtocol().equals("http")) {
				myUrl = new URL("http", this.baseUrl.getHost(),this.baseUrl.getPort(), "/getsessrecord");
			} else if (this.baseUrl.getProtocol().equals("https")) {
				myUrl = new URL("https", this.baseUrl.getHost(),this.baseUrl.getPort(), "/getsessrecord");
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		return myUrl.toString();
	}

	/**
	 * query call history records starting from startTime
	 */
	public HistoryCallResult getHistoryCall(String callKey, String appId, String devId,
											String startTime, HistoryCallInfo.CallDirection callDirection,
											HistoryCallInfo.CallState callState) {
		// The URL is built before the checks so that a null URL is reported as ERROR_PARAM
		// together with null arguments.
		String historyCallUrl = getHistoryCallApiUrl();

		if ((null == callKey) || (null == appId) || (null == devId) || (null == startTime)
				|| (null == callDirection) || (null == callState) || (null == historyCallUrl)) {
			logUtils.d("getHistoryCall with error param");
			return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.ERROR_PARAM, null);
		}
		List<HistoryCallInfo> historyCallInfos = null;
		try {
			final JsonObject jsonParam = new JsonObject();
			jsonParam.addProperty("searchStartTime", startTime);
			jsonParam.addProperty("appId", appId);
			// The direction decides which key fields carry callKey: ALL fills both, IN fills only
			// calleeKey and OUT fills only callerKey, with the other one sent as an empty string.
			// For example, OUT with callKey "100" sends callerKey "100" and calleeKey "".
			if (callDirection == HistoryCallInfo.CallDirection.ALL) {
				jsonParam.addProperty("callerKey", callKey);
				jsonParam.addProperty("calleeKey", callKey);
			} else if (callDirection == HistoryCallInfo.CallDirection.IN) {
				jsonParam.addProperty("callerKey", "");
				jsonParam.addProperty("calleeKey", callKey);
			} else if (callDirection == HistoryCallInfo.CallDirection.OUT) {
				jsonParam.addProperty("callerKey", callKey);
				jsonParam.addProperty("calleeKey", "");
			}
			// State codes on the wire are ALL "0", ACCEPT "1" and IGNORE "2", and the parsing
			// below maps 1 and 2 back the same way.
			if (callState == HistoryCallInfo.CallState.ALL) {
				jsonParam.addProperty("sessState", "0");
			} else if (callState == HistoryCallInfo.CallState.ACCEPT) {
				jsonParam.addProperty("sessState", "1");
			} else if (callState == HistoryCallInfo.CallState.IGNORE) {
				jsonParam.addProperty("sessState", "2");
			}
			String body = jsonParam.toString();
			logUtils.d("url:" + historyCallUrl);
			logUtils.d("body" + body);


			String resp = NetworkUtil.doPost(historyCallUrl, body, NetworkUtil.TYPE_JSON);
			logUtils.d("resp:" + resp);

			if (TextUtils.isEmpty(resp)) {
				return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.ERROR_NETWORK, null);
			}
			final JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
			if (jsonMessage.isJsonNull()) {
				logUtils.d("jsonMessage.isJsonNull" + jsonMessage.isJsonNull());
				return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.ERROR_JSON, null);
			}

			// get returns null for a missing key, so isJsonNull throws and the call becomes
			// ERROR_UNKNOWN. An explicit JSON null means there are no records and yields OK with a
			// null list, not an empty one.
			JsonElement jsonArray = jsonMessage.get("sessionInfoSliceKey");
			if (jsonArray.isJsonNull()) {
				logUtils.d("sessionInfoSliceKey is null");
				return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.OK, null);
			}
			historyCallInfos = new ArrayList<HistoryCallInfo>();
			final JsonArray historyCalls = jsonMessage.getAsJsonArray("sessionInfoSliceKey");
			logUtils.d("historyCalls:" + historyCalls);
			for (final JsonElement element  : historyCalls) {
				HistoryCallInfo historyCallInfo = new HistoryCallInfo();

				historyCallInfo.callerNum = element.getAsJsonObject().get("callerKey").getAsString();
				historyCallInfo.calleeNum = element.getAsJsonObject().get("calleeKey").getAsString();
				historyCallInfo.calleeDevId = element.getAsJsonObject().get("calleeDevId").getAsString();
				historyCallInfo.callerDevId = element.getAsJsonObject().get("callerDevId").getAsString();

				// When the caller and callee keys are equal, devId decides the direction;
				// otherwise callKey decides. Example with callKey "100" and devId "d1": a record
				// with both keys "100" and calleeDevId "d1" is IN. A record with callerKey "200"
				// and calleeKey "100" is also IN, whatever its device ids.
				if (historyCallInfo.calleeNum.equals(historyCallInfo.callerNum)) {
					if (devId.equals(historyCallInfo.calleeDevId)) {
						historyCallInfo.callDirection = HistoryCallInfo.CallDirection.IN;
					} else if (devId.equals(historyCallInfo.callerDevId)) {
						historyCallInfo.callDirection = HistoryCallInfo.CallDirection.OUT;
					} else {
						// devId is neither the caller device nor the callee device
						continue;
					}
				} else {
					if (callKey.equals(historyCallInfo.calleeNum)) {
						historyCallInfo.callDirection = HistoryCallInfo.CallDirection.IN;
					} else if (callKey.equals(historyCallInfo.callerNum)) {
						historyCallInfo.callDirection = HistoryCallInfo.CallDirection.OUT;
					} else {
						// callkey is neither caller nor callee
						continue;
					}
				}
				// These fields are read only for records that passed the direction check, so a
				// skipped record may lack them without failing the call.
				historyCallInfo.callStartTime = element.getAsJsonObject().get("callStartTimeKey").getAsString();
				historyCallInfo.callEndTime = element.getAsJsonObject().get("callEndTimeKey").getAsString();
				historyCallInfo.calleeModelName = element.getAsJsonObject().get("calleeModelName").getAsString();
				historyCallInfo.callerModelName = element.getAsJsonObject().get("callerModelName").getAsString();

				// Every record is reported as VIDEO, whatever the reply contains.
				historyCallInfo.callType = HistoryCallInfo.CallType.VIDEO;
				// A sessState other than 1 or 2 leaves callState unset on the record, and a
				// missing sessState throws and ends the call as ERROR_UNKNOWN.
				int sessionState = element.getAsJsonObject().get("sessState").getAsInt();
				if (sessionState == 1) {
					historyCallInfo.callState = HistoryCallInfo.CallState.ACCEPT;
				} else if (sessionState == 2) {
					historyCallInfo.callState = HistoryCallInfo.CallState.IGNORE;
				}

				// Records keep reply order, and skipped ones leave no gap.
				historyCallInfos.add(historyCallInfo);
			}
		} catch (Exception e) {
			logUtils.e(e);
			e.printStackTrace();
			return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.ERROR_UNKNOWN, null);
		}
		return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.OK, historyCallInfos);
	}

	// ---------------------------- black  Api ---------------------------------

	private String getBlackInfoApiUrl() {
		URL myUrl = null;
		try {
			if (this.baseUrl.getProtocol().equals("http")) {
				myUrl = new URL("http", this.baseUrl.getHost(), this.baseUrl.getPort(), "/blacklist");
			} else if (this.baseUrl.getProtocol().equals("https")) {
				myUrl = new URL("https", this.baseUrl.getHost(), this.baseUrl.getPort(), "/blacklist");
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		return myUrl.toString();
	}

	/**
	 * Gson writes this class as the keys AppId, OpType, Uid and BlackUids. For a query, BlackUids
	 * is null and is omitted under default Gson.
	 */
	private class RequestBlackInfo {
		public String AppId;
		public int OpType;
		public String Uid;
		public List<String> BlackUids;

		public RequestBlackInfo(String appId, int opType, String uid, List<String> blackUids) {
			this.AppId = appId;
			this.OpType = opType;
			this.Uid = uid;
			this.BlackUids = blackUids;
		}
	}

	/**
	 *
	 * @param type    0 get black list 1 black one user  2 cancel black one user  3  check black detials
	 * @param blackUidS  if type == 0 ,blackUidS can set to null
	 */
	public BlackInfoResult processBlackInfoList(int type, String uid, String appId, ArrayList<String> blackUidS) {
		String blackInfoUrl = getBlackInfoApiUrl();

		if ((null == uid) || (null == appId) || (null == blackInfoUrl)) {
			logUtils.d("processBlackInfoList with error param");
			return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_PARAM, false, null);
		}

		// Every type other than QUERY, unrecognised values included, requires at least one uid in
		// blackUidS.
		if (BlackInfoOperationType.QUERY != type) {
			if ((null == blackUidS) || (blackUidS.size() == 0)) {
				logUtils.d("processBlackInfoList with error param because blackUidS is null or size == 0");
				return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_PARAM, false, null);
			}
		}
		try {
			String body = "";
			// The cases differ only in the OpType sent and in whether blackUidS is included. An
			// unrecognised type leaves body as an empty string, and that empty body is still
			// posted.
			switch (type) {
				case BlackInfoOperationType.QUERY: {
					RequestBlackInfo info = new RequestBlackInfo(appId, BlackInfoOperationType.QUERY, uid, null);
					body = gson.toJson(info);
				}
				break;
				case BlackInfoOperationType.INSERT: {
					RequestBlackInfo info = new RequestBlackInfo(appId, BlackInfoOperationType.INSERT, uid, blackUidS);
					body = gson.toJson(info);
				}
				break;
				case BlackInfoOperationType.DELETE: {
					RequestBlackInfo info = new RequestBlackInfo(appId, BlackInfoOperationType.DELETE, uid, blackUidS);
					body = gson.toJson(info);
				}
				break;
				case BlackInfoOperationType.CHECK: {
					RequestBlackInfo info = new RequestBlackInfo(appId, BlackInfoOperationType.CHECK, uid, blackUidS);
					body = gson.toJson(info);
				}
				break;
				default:
					break;
			}
			logUtils.d("url:" + blackInfoUrl);
			logUtils.d("body" + body);
			String resp = NetworkUtil.doPost(blackInfoUrl, body, NetworkUtil.TYPE_JSON);

			logUtils.d("resp:" + resp);

			if (TextUtils.isEmpty(resp)) {
				return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_NETWORK, false, null);
			}
			final JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
			if (jsonMessage.isJsonNull()) {
				logUtils.d("jsonMessage is null ");
				return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_JSON, false, null);
			}

			// Result is required: a missing Result makes getAsInt throw, and the call ends as
			// ERROR_UNKNOWN. A nonzero Result still reports status OK, with the boolean set to
			// false.
			JsonElement result = jsonMessage.get("Result");
			int resultAsInt = result.getAsInt();

			if (BLACK_OK != resultAsInt) {
				return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, false, null);
			}

			// The reply is dispatched on the OpType the server echoes back, not on the type
			// argument, so a reply carrying a different OpType is parsed by that other case.
			final JsonElement OpType = jsonMessage.get("OpType");
			int opTypeAsInt = OpType.getAsInt();
			switch (opTypeAsInt) {
				case BlackInfoOperationType.QUERY: {
					// The Blacklist key must exist, because a missing key throws here and ends as
					// ERROR_UNKNOWN. A JSON null or any non-array value yields OK with true and no
					// list.
					if (!jsonMessage.get("Blacklist").isJsonArray() ||
							jsonMessage.getAsJsonArray("Blacklist").isJsonNull()) {
						return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, true, null);
					}

					List<BlackInfo> blackInfoS = new ArrayList<BlackInfo>();
					final JsonArray blacklist = jsonMessage.getAsJsonArray("Blacklist");
					// Each entry needs Uid, Blackuid and TimeStamp; getAsString accepts either
					// strings or numbers for them.
					for (final JsonElement element  : blacklist) {
						BlackInfo blackInfo = new BlackInfo();
						blackInfo.uid = element.getAsJsonObject().get("Uid").getAsString();
						blackInfo.blackUid = element.getAsJsonObject().get("Blackuid").getAsString();
						blackInfo.timeStamp = element.getAsJsonObject().get("TimeStamp").getAsString();
						blackInfoS.add(blackInfo);
					}
					return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, true, blackInfoS);
				}
				case BlackInfoOperationType.INSERT: {
						return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, true, null);
				}
				case BlackInfoOperationType.DELETE: {
						return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, true, null);
				}
				case BlackInfoOperationType.CHECK: {
					// For a check, a Blacklist that is not an array means the pair is reported as
					// not blacklisted.
					if (!jsonMessage.get("Blacklist").isJsonArray() ||
							jsonMessage.getAsJsonArray("Blacklist").isJsonNull()) {
						return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, false, null);
					}
					final JsonArray blacklist = jsonMessage.getAsJsonArray("Blacklist");
					// Only the first element is examined, because the loop returns on it either
					// way. The result is true when that element's Uid equals uid and its Blackuid
					// equals the first requested uid. For example, uid "u1", blackUidS ["u2"] and
					// a first entry {Uid:"u1",Blackuid:"u2"} give true, while the same pair in the
					// second entry gives false.
					for (final JsonElement element  : blacklist) {
						String uidStr  = element.getAsJsonObject().get("Uid").getAsString();
						String blackUidStr = element.getAsJsonObject().get("Blackuid").getAsString();

						if (uid.equals(uidStr) && blackUidS.get(0).equals(blackUidStr)) {
							return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, true, null);
						} else {
							return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, false, null);
						}
					}
					// Reached only when the Blacklist array is empty, and reports false.
					return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, false, null);
				}
				default:
					break;
			}
		} catch (Exception e) {
			logUtils.e(e);
			e.printStackTrace();
			return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_UNKNOWN, false, null);
		}

		// Reached for an OpType outside 0..3.
		return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_UNKNOWN, false, null);
	}


	// ---------------------------- Group Call History Info Api ---------------------------------

	private String getGroupCallInfoApiUrl() {
		URL myUrl = null;
		try {
			if (this.baseUrl.getProtocol().equals("http")) {
				myUrl = new URL("http", this.baseUrl.getHost(), this.baseUrl.getPort(), "/grouprecord");
			} else if (this.baseUrl.getProtocol().equals("https")) {
				myUrl = new URL("https", this.baseUrl.getHost(), this.baseUrl.getPort(), "/grouprecord");
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		return myUrl.toString();
	}
	/**
	 * Gson writes this class as the keys searchStartTime, userId, callMethod and callState, all as
	 * strings rather than numbers.
	 */
	private class RequestGroupCallInfo {
		public String searchStartTime;
		public String userId;
		public String callMethod;
		public String callState;
	}

	/**
	 * query group call history records starting from startTime
	 */
	public HistoryGroupCallResult getHistoryGroupCall(final String uid,final String startTime,
												 final HistoryGroupCallInfo.CallDirection callDir,
												 final HistoryGroupCallInfo.CallStatus callState){
		final String historyGroupCallUrl = getGroupCallInfoApiUrl();

		if ((null == uid) || (null == startTime) || (null == callDir) || (null == callState)
				|| (null == historyGroupCallUrl)) {
			logUtils.d("getHistoryGroupCall with error param");
			return new HistoryGroupCallResult(HistoryGroupCallResult.HistoryGroupCallStatus.ERROR_PARAM, null);
		}
		List<HistoryGroupCallInfo> historyGroupCallInfoList = null;

			try {
				final RequestGroupCallInfo requestInfo = new RequestGroupCallInfo();
				requestInfo.searchStartTime = startTime;
				requestInfo.userId = uid;
				// Group history uses its own codes, which differ from getHistoryCall: direction
				// ALL "2", IN "1", OUT "0"; state ALL "2", IGNORE "1", ACCEPT "0".
				if (callDir == HistoryGroupCallInfo.CallDirection.ALL) {
					requestInfo.callMethod = "2";
				} else if (callDir == HistoryGroupCallInfo.CallDirection.IN) {
					requestInfo.callMethod = "1";
				} else if (callDir == HistoryGroupCallInfo.CallDirection.OUT) {
					requestInfo.callMethod = "0";
				}
				if (callState == HistoryGroupCallInfo.CallStatus.ALL) {
					requestInfo.callState = "2";
				} else if (callState == HistoryGroupCallInfo.CallStatus.IGNORE) {
					requestInfo.callState = "1";
				} else if (callState == HistoryGroupCallInfo.CallStatus.ACCEPT) {
					requestInfo.callState = "0";
				}
				final String body = gson.toJson(requestInfo);

				logUtils.d("url:" + historyGroupCallUrl);
				logUtils.d("body" + body);
				String resp = NetworkUtil.doPost(historyGroupCallUrl, body, NetworkUtil.TYPE_JSON);
				logUtils.d("resp:" + resp);

				if (TextUtils.isEmpty(resp)) {
					return new HistoryGroupCallResult(HistoryGroupCallResult.HistoryGroupCallStatus.ERROR_NETWORK, null);
				}
				final JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
				if (jsonMessage.isJsonNull()) {
					logUtils.d("jsonMessage.isJsonNull" + jsonMessage.isJsonNull());
					return new HistoryGroupCallResult(HistoryGroupCallResult.HistoryGroupCallStatus.ERROR_JSON, null);
				}
				// As in getHistoryCall, a missing groupcallInfoSliceKey ends as ERROR_UNKNOWN, and
				// an explicit null ends as OK with a null list.
				JsonElement jsonArray = jsonMessage.get("groupcallInfoSliceKey");
				if (jsonArray.isJsonNull()) {
					logUtils.d("groupcallInfoSliceKey is null");
					return new HistoryGroupCallResult(HistoryGroupCallResult.HistoryGroupCallStatus.OK, null);
				}
				// Gson maps each array element onto HistoryGroupCallInfo by matching JSON keys to
				// its field names. Unknown keys are ignored and absent ones keep their defaults.
				// The anonymous TypeToken subclass keeps the List element type, which a plain
				// List.class would lose to erasure.
				historyGroupCallInfoList = gson.fromJson(jsonArray,
						new TypeToken<List<HistoryGroupCallInfo>>() {
						}.getType());
			} catch (Exception e) {
				logUtils.e(e);
				e.printStackTrace();
				return new HistoryGroupCallResult(HistoryGroupCallResult.HistoryGroupCallStatus.ERROR_UNKNOWN, null);
			}

		return new HistoryGroupCallResult(HistoryGroupCallResult.HistoryGroupCallStatus.OK, historyGroupCallInfoList);
	}

	/**
	 * get url of the key-value api
	 * @return  key-value api url
	 */
	private String getValueFromKeyUrl() {
		// This builder checks baseUrl for null itself and logs the case before returning null.
		if (null == this.baseUrl) {
			logUtils.e("getHistoryCallApiUrl: baseUrl is null");
			return null;
		}

		URL myUrl = null;
		try {
			if (this.baseUrl.getProtocol().equals("http")) {
				myUrl = new URL("http", this.baseUrl.getHost(), this.baseUrl.getPort(), "/kv");
			} else if (this.baseUrl.getProtocol().equals("https")) {
				myUrl = new URL("https", this.baseUrl.getHost(), this.baseUrl.getPort(), "/kv");
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			logUtils.e(e);
			e.printStackTrace();
			return null;
		}
		return myUrl.toString();
	}

	/**
	 * get value key
	 * @param key  key url path
	 * @return if key is empty return empty string; otherwise the value of key from server
	 */

	public String getValueFromKey(String key) {
		logUtils.d("==getValueFromKey key ==" + key);
		String value = "";
		if (TextUtils.isEmpty(key)) {
			return value;
		}
		String getValueUrl = getValueFromKeyUrl() + "/" + key;
		logUtils.d("==getValue Url==" + getValueUrl);
		// Returns whatever NetworkUtil.doGet returns, unparsed, and passes null where the ICE
		// fetch passes its UUID.
		value = NetworkUtil.doGet(getValueUrl, null);
		logUtils.d("==value==" + value);
		return value;
	}

	// ---------------------------- bind device  ---------------------------------
	class BindDeviceInfo {
		 /**
		  * This class is shared by bind and unbind, and Gson writes it as the keys AppId, Type,
		  * UsrId, Token and DevId, with Type as a number.
		  */
		 public String AppId;
		 public int Type;
		 public String UsrId;
		 public String Token;
		 public String DevId;
	}
	/**
	 * Uses the same scheme-host-port rule with path /bind. It also catches other exceptions, so a
	 * null baseUrl yields null here and the bind call then reports ERROR_PARAM.
	 */
	private String getBindDeviceUrl() {
		URL myUrl = null;
		try {
			if (this.baseUrl.getProtocol().equals("http")) {
				myUrl =  new URL("http", this.baseUrl.getHost(), this.baseUrl.getPort(), "/bind");
			} else if (this.baseUrl.getProtocol().equals("https")) {
				myUrl =  new URL("https", this.baseUrl.getHost(), this.baseUrl.getPort(), "/bind");
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			logUtils.e(e);
			e.printStackTrace();
			return null;
		}
		return myUrl.toString();
	}

	private String getUnBindDeviceUrl() {
		URL myUrl = null;
		try {
			if (this.baseUrl.getProtocol().equals("http")) {
				myUrl =  new URL("http", this.baseUrl.getHost(), this.baseUrl.getPort(), "/unbind");
			} else if (this.baseUrl.getProtocol().equals("https")) {
				myUrl =  new URL("https", this.baseUrl.getHost(), this.baseUrl.getPort(), "/unbind");
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			logUtils.e(e);
			e.printStackTrace();
			return null;
		}
		return myUrl.toString();
	}

	/**
	 * type and appId are passed straight through without checks, and a null appId is left out of
	 * the JSON body.
	 */
	public BindDeviceResult bindDeviceId(
									String user, String devId, String token, int type, String appId) {
		return __bindDeviceId(getBindDeviceUrl(), user, devId, token, type, appId);
	}

	public UnbindDeviceResult unbindDeviceId(
			String user, String devId, String token, int type, String appId) {
		return __unbindDeviceId(getUnBindDeviceUrl(), user, devId, token, type, appId);
	}

	private BindDeviceResult __bindDeviceId(String url, String user, String devId,
										 String token, int type, String appId) {
		logUtils.d(" __bindDeviceId ");
		if (null == url || null == user || null == devId || null == token) {
			logUtils.d("_bindDeviceId with error param");
			return new BindDeviceResult(BindDeviceResult.BindDevStatus.ERROR_PARAM, "");
		}

		try {
			BindDeviceInfo deviceInfo =new BindDeviceInfo();
			deviceInfo.AppId = appId;
			deviceInfo.Type = type;
			deviceInfo.UsrId = user;
			deviceInfo.Token = token;
			deviceInfo.DevId = devId;

			// Only the URL and the reply are logged here, not the body.
			final String body = gson.toJson(deviceInfo);
			logUtils.d("url:" + url);

			String resp = NetworkUtil.doPost(url, body, NetworkUtil.TYPE_JSON);
			logUtils.d("resp:" + resp);

			if (TextUtils.isEmpty(resp)) {
				return new BindDeviceResult(BindDeviceResult.BindDevStatus.ERROR_NETWORK, "network error!");
			}

			final JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
			if (jsonMessage.isJsonNull()) {
				logUtils.d("jsonMessage.isJsonNull" + jsonMessage.isJsonNull());
				return new BindDeviceResult(BindDeviceResult.BindDevStatus.ERROR_JSON, "error json");
			}
			// Success needs ErrNo and ErrMsg both present and ErrNo equal to 0; the text of ErrMsg
			// is never read. For example, {"ErrNo":0} alone is BIND_FAILED, while
			// {"ErrNo":0,"ErrMsg":""} is OK.
			final JsonElement result =jsonMessage.get("ErrNo");
			final JsonElement errorMsg =jsonMessage.get("ErrMsg");

			if (null == result || null == errorMsg || result.getAsInt() != 0) {
				return new BindDeviceResult(BindDeviceResult.BindDevStatus.BIND_FAILED, "bind failed!");
			}

		} catch (Exception e) {
			logUtils.e(e);
			e.printStackTrace();
			return new BindDeviceResult(BindDeviceResult.BindDevStatus.ERROR_UNKNOW, "un know error");
		}

		return new BindDeviceResult(BindDeviceResult.BindDevStatus.OK, "bind success!");
	}

	private UnbindDeviceResult __unbindDeviceId(String url, String user, String devId,
											String token, int type, String appId) {
		logUtils.d(" __unbindDeviceId ");
		if (null == url || null == user || null == devId || null == token) {
			logUtils.d("_unbindDeviceId with error param");
			return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.ERROR_PARAM, "");
		}

		try {
			BindDeviceInfo deviceInfo =new BindDeviceInfo();
			deviceInfo.AppId = appId;
			deviceInfo.Type = type;
			deviceInfo.UsrId = user;
			deviceInfo.Token = token;
			deviceInfo.DevId = devId;

			final String body = gson.toJson(deviceInfo);
			logUtils.d("url:" + url);

			String resp = NetworkUtil.doPost(url, body, NetworkUtil.TYPE_JSON);
			logUtils.d("resp:" + resp);

			if (TextUtils.isEmpty(resp)) {
				return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.ERROR_NETWORK, "network error!");
			}

			final JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
			if (jsonMessage.isJsonNull()) {
				logUtils.d("jsonMessage.isJsonNull" + jsonMessage.isJsonNull());
				return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.ERROR_JSON, "error json");
			}
			final JsonElement result =jsonMessage.get("ErrNo");
			final JsonElement errorMsg =jsonMessage.get("ErrMsg");

			// Uses the same success rule as binding: both keys must be present and ErrNo must be
			// 0.
			if (null == result || null == errorMsg || result.getAsInt() != 0) {
				return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.UNBIND_FAILED, "bind failed!");
			}

		} catch (Exception e) {
			logUtils.e(e);
			e.printStackTrace();
			return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.ERROR_UNKNOW, "un know error");
		}

		return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.OK, "unbind success!");
	}
	// ---------------------------- GroupCallFeatrue ---------------------------------

	private String getSupportFeaturesUrl() {
		if (null == this.baseUrl) {
			logUtils.e("getSupportFeaturesUrl: baseUrl is null");
			return null;
		}

		URL myUrl = null;

		try {
			if (this.baseUrl.getProtocol().equals("http")) {
				myUrl = new URL("http", this.baseUrl.getHost(),this.baseUrl.getPort(), "/feature");
			} else if (this.baseUrl.getProtocol().equals("https")) {
				myUrl = new URL("https", this.baseUrl.getHost(),this.baseUrl.getPort(), "/feature");
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return myUrl.toString();
	}

	public GroupCallFeatureResult getSupportFeatures(String platform, String sdkVersion) {
		logUtils.d(" getSupportFeatures platform =" + platform + " sdkVersion =" + sdkVersion);
		GroupCallFeatureResult groupCallFeatureResult = new GroupCallFeatureResult();
		// FAILED is the default and survives only when platform or sdkVersion is null or empty.
		groupCallFeatureResult.status = GroupCallFeatureResult.GroupCallFeatureStatus.FAILED;

		if (TextUtils.isEmpty(platform) || TextUtils.isEmpty(sdkVersion)) {
			return groupCallFeatureResult;
		}

		// The one-argument URLEncoder.encode uses the platform default charset. For example,
		// platform "android" and sdkVersion "1.2 beta" append
		// ?platform=android&sdkversion=1.2+beta to the /feature URL.
		StringBuilder url = new StringBuilder().append(getSupportFeaturesUrl())
			.append("?platform=").append(URLEncoder.encode(platform))
			.append("&sdkversion=").append(URLEncoder.encode(sdkVersion));

		logUtils.d("==getSupportFeatures Url==" + url.toString());
		String result = NetworkUtil.doGet(url.toString(), null);
		logUtils.d("==result==" + result);

		// The reply is not parsed: any occurrence of the substring groupcall, even inside a longer
		// word, turns the flag on. An empty reply from a failed request therefore looks the same
		// as a server that reports no group call.
		if (!TextUtils.isEmpty(result) && result.contains("groupcall")) {
			groupCallFeatureResult.isSupportGroupCall = true;
		} else {
			// no groupcall feature reported or request failed
			groupCallFeatureResult.isSupportGroupCall = false;
		}
		// SUCCESS is set whenever a request was sent, whether or not a reply came back.
		groupCallFeatureResult.status = GroupCallFeatureResult.GroupCallFeatureStatus.SUCCESS;
		return groupCallFeatureResult;
	}
}
