/*
 * Builds service endpoint URLs from one base URL and makes blocking HttpURLConnection calls
 * against them: a GET to /ice that returns WebRTC ICE servers, a JSON POST to /p2u that looks up
 * the users and devices behind phone numbers, and a form POST to /userdata that stores data for a
 * device. setBaseUrl must succeed before any endpoint getter runs, because each one reads only the
 * protocol, host and port of the stored baseUrl and swaps in its own path. Each call opens its own
 * connection, disconnects it in a finally block, and reports failures as null or as a status value
 * instead of throwing.
 */
package com.quadatec.videochatsdk.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.queryresult.UpdateInfoResult;
import com.quadatec.videochatsdk.api.queryresult.UserDeviceInfo;
import com.quadatec.videochatsdk.api.queryresult.UserDeviceResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public abstract class AccountManagerBase {

    /**
     * Tagged with the runtime subclass's simple name, so each subclass logs under its own name.
     */
    protected LogUtils logUtils = LogUtils.getInstance("videochatsdk",getClass().getSimpleName());


    /**
     * One Gson shared by every instance; it both serializes RequestByPhone and parses the /p2u
     * reply.
     */
    protected static final Gson gson = new GsonBuilder().create();

    /**
     * Null until setBaseUrl succeeds. Its path is never used, because every endpoint keeps only
     * the scheme, host and port.
     */
    protected URL baseUrl = null;

    protected static final int BLACK_OK = 0;
    /**
     * set base url
     * @param strUrl base url
     * @return true if the url could be parsed
     */
    public boolean setBaseUrl(String strUrl) {
        // If parsing throws, the assignment is skipped and baseUrl keeps its previous value. A
        // scheme that parses but is neither http nor https still returns true here, and the
        // endpoint getters later return null for it.
        try {
            baseUrl = new URL(strUrl);
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get the comet url from base url.
     * @return the "getcomet" url on the base url's host and port, or null
     */
    public String getCometApiUrl() {
        URL myUrl = null;
        try {
            // Only http and https are handled. The port is copied as is, so a base URL with no
            // explicit port gives -1, and the new URL then also has no port. For example, https on
            // host h and port 8443 with path /x gives https on h:8443 with path /getcomet.
            if(baseUrl.getProtocol().equals("http")){
                myUrl = new URL("http",baseUrl.getHost(),baseUrl.getPort(),"/getcomet");
            }else if (baseUrl.getProtocol().equals("https")) {
                myUrl = new URL("https",baseUrl.getHost(),baseUrl.getPort(),"/getcomet");
            }else{
                return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }catch(Exception e){
            logUtils.e(e);
            e.printStackTrace();
            return null;
        }
        return myUrl.toString();
    }

    /**
     * Get the dev ice url from base url
     *
     * @return the "ice" url on the base url's host and port, or null
     */
    private String getIceServerApiUrl() {
        // Same construction as getCometApiUrl with path /ice, but without the catch-all, so
        // baseUrl must already be set.
        URL myUrl = null;
        try {
            if (baseUrl.getProtocol().equals("http")) {
                myUrl = new URL("http", baseUrl.getHost(), baseUrl.getPort(), "/ice");
            } else if (baseUrl.getProtocol().equals("https")) {
                myUrl = new URL("https", baseUrl.getHost(), baseUrl.getPort(), "/ice");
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
     * get the userDeviceInfo url. when query a user's device info,must use the method
     * @return the user device info url
     */
    private String getUserDeviceInfoApiUrl(){
        // Endpoint for the phone lookup; the other schemes give null, which the lookup turns into
        // ERROR_PARAM.
        URL myUrl = null;
        try {
            if (baseUrl.getProtocol().equals("http")) {
                myUrl = new URL("http", baseUrl.getHost(), baseUrl.getPort(), "/p2u");
            } else if (baseUrl.getProtocol().equals("https")) {
                myUrl = new URL("https", baseUrl.getHost(), baseUrl.getPort(), "/p2u");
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
     *  get server ice info
     * @return if exception ,will return null
     *
     * this method will return some ice server
     */
    public PeerConnection.IceServer[] getIceServer() {
        // A null URL from the builder passes straight through and makes the result null.
        return __getIceServer(getIceServerApiUrl());

    }

    private PeerConnection.IceServer[] __getIceServer(String url) {
        if (url == null)
            return null;
        List<PeerConnection.IceServer> iceServersInfo = null;
        InputStream mInputStream = null;
        HttpURLConnection mHttpURLConnection = null;

        // A fresh UUID per request is written both to the debug log and to the ice-flag header, so
        // the two can be correlated.
        String iceFlag = UUID.randomUUID().toString();
        logUtils.d("__getIceServer url:" + url +" ice-flag="+iceFlag);
        try {
            URL mUrl = new URL(url);
            mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            // Fails fast: 3 s to connect and 10 s to read.
            mHttpURLConnection.setConnectTimeout(3000);
            mHttpURLConnection.setReadTimeout(10000);
            mHttpURLConnection.setRequestMethod("GET");
            mHttpURLConnection.setRequestProperty("ice-flag",iceFlag);

            mHttpURLConnection.connect();
            int code = mHttpURLConnection.getResponseCode();
            logUtils.d("code:" + code);
            // Any status other than 200 gives null; the finally block still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The list is created only after a 200, so a null result means failure and an empty
            // array means the server listed no servers.
            iceServersInfo = new ArrayList<PeerConnection.IceServer>();
            mInputStream = mHttpURLConnection.getInputStream();
            String resp = converStreamToString(mInputStream);
            // the response carries ice server passwords, so only its size is logged
            logUtils.d("resp length:" + resp.length());
            JSONObject jsonMessage = new JSONObject(resp);
            // If ICEServers is missing, optJSONArray gives null, the length() call below throws,
            // and the catch-all returns null.
            JSONArray iceServers = jsonMessage.optJSONArray("ICEServers");
            for (int i = 0; i < iceServers.length(); i++) {
                logUtils.d("iceserver: " + iceServers.optJSONObject(i).optString("Address"));
                // Each entry maps Address, User and Password in order; optString gives an empty
                // string for a missing key.
                PeerConnection.IceServer iceInfo = new PeerConnection.IceServer(
                        iceServers.optJSONObject(i).optString("Address"),
                        iceServers.optJSONObject(i).optString("User"),
                        iceServers.optJSONObject(i).optString("Password"));
                iceServersInfo.add(iceInfo);
            }
        } catch (IOException e) {
            logUtils.e(e);
            e.printStackTrace();
            return null;
        } catch(Exception e){
            logUtils.e(e);
            e.printStackTrace();
            return null;
        }
        finally {
            // Runs on every exit, including the early non-200 return and both catch returns.
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
            if(mInputStream != null) {
                try {
                    mInputStream.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Reached only on success; for example, an ICEServers array with two entries yields an
        // array of two IceServer objects.
        return iceServersInfo.toArray(new PeerConnection.IceServer[iceServersInfo.size()]);
    }

    /**
     * Reads line by line with the platform default charset and appends "\n" after each line, so
     * CRLF endings come back as LF and any non-empty body ends in a newline. It does not close the
     * stream; callers close it in their finally blocks.
     */
    protected String converStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        return sb.toString();
    }


    /**
     * Serialized by Gson with its field names as the JSON keys, for example
     * {"Phones":["123"],"AppId":"a"}. Gson leaves out a null AppId by default.
     */
    private class RequestByPhone {
        private List<String> Phones = new ArrayList<String>();
        public String AppId;

        public RequestByPhone() {
        }

        public void add(String phone) {
            Phones.add(phone);
        }
    }

    /**
     * get users's info and device info
     * @param phones the phones want to query info
     * @return UserDeviceResult
     */
    public UserDeviceResult getUserDeviceByPhone(final String phones[],String appId) {
        return __getUserDeviceByPhone(getUserDeviceInfoApiUrl(),phones, appId);
    }

    private UserDeviceResult __getUserDeviceByPhone(String url,final String phones[],String appId) {

        // Only a null array or a null URL is rejected. An empty array still sends a request with
        // an empty Phones list.
        if ((phones == null)||(url==null)) {
            return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.ERROR_PARAM, null);
        }
        List<UserDeviceInfo> userDevicesInfo = null;
        InputStream mInputStream = null;
        HttpURLConnection mHttpURLConnection = null;
        try {
            URL mUrl = new URL(url);
            mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            // Long 50 s limits, since one request may cover many phones.
            mHttpURLConnection.setConnectTimeout(50000);
            mHttpURLConnection.setReadTimeout(50000);
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            mHttpURLConnection.setRequestProperty("Content-Type", "application/json;charset=utf8");
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setDoOutput(true);
            RequestByPhone request = new RequestByPhone();
            request.AppId = appId;
            for (String phone : phones) {
                request.add(phone);
            }
            String body = gson.toJson(request);
            logUtils.d("url:" + url);
            logUtils.d("body" + body);
            // Writing to the output stream opens the connection itself, so the explicit connect()
            // that follows has no further effect.
            mHttpURLConnection.getOutputStream().write(body.getBytes());
            mHttpURLConnection.connect();
            int code = mHttpURLConnection.getResponseCode();
            logUtils.d("code:" + code);
            // Any status other than 200 is reported as a network error.
            if (code != HttpURLConnection.HTTP_OK) {
                mHttpURLConnection.disconnect();
                return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.ERROR_NETWORK, null);
            }

            mInputStream = mHttpURLConnection.getInputStream();
            userDevicesInfo = new ArrayList<UserDeviceInfo>();
            String resp = converStreamToString(mInputStream);
            logUtils.d("resp:" + resp);
            JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
            // Gson returns null for a body with no JSON content, and that case is reported as
            // ERROR_JSON.
            if (jsonMessage == null || jsonMessage.isJsonNull()) {
                logUtils.d("jsonMessage.isJsonNull " + jsonMessage);
                return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.ERROR_JSON, null);
            }
            // If UserDeviceInfo is missing this is null, and iterating it throws, which the
            // catch-all turns into ERROR_UNKNOWN for the whole call.
            JsonArray userDeviceInfo = jsonMessage.getAsJsonArray("UserDeviceInfo");
            logUtils.d("userDevices:" + userDeviceInfo);
            for (JsonElement element : userDeviceInfo) {
                logUtils.d("udf:" + element);
                UserDeviceInfo udf = null;
                // All four fields are read for every entry, even error entries, so one missing
                // field in any entry fails the whole lookup with ERROR_UNKNOWN.
                int Errno = element.getAsJsonObject().get("Errno").getAsInt();
                String Phone = element.getAsJsonObject().get("Phone").getAsString();
                String UserName = element.getAsJsonObject().get("UserName").getAsString();
                String Picture = element.getAsJsonObject().get("Picture").getAsString();

                udf = new UserDeviceInfo();
                // Always a non-null list, but it is filled only in the RESP_OK branch.
                udf.devies = new ArrayList<UserDeviceInfo.DeviceInfo>();
                // Only RESP_OK and NO_BIND_DEVICE keep the user name and picture. An Errno that
                // matches none of the five constants leaves phone, name and picture unset, yet the
                // entry is still added to the result.
                if (Errno == UserDeviceInfo.NOT_LETV_ACCOUNT) {
                    //The user does not exist.
                    udf.phone = Phone;
                    udf.userName = null;
                    udf.picture = null;
                } else if (Errno == UserDeviceInfo.NO_BIND_DEVICE) {
                    //The user did not bind any of the device.
                    udf.phone = Phone;
                    udf.userName = UserName;
                    udf.picture = Picture;
                } else if (Errno == UserDeviceInfo.OTHER_ERROR) {
                    //The device id is blank
                    udf.phone = Phone;
                    udf.userName = null;
                    udf.picture = null;
                } else if (Errno == UserDeviceInfo.RESP_VERSION_ERROR) {
                    //The phone number format does not conform to the regulations
                    udf.phone = Phone;
                    udf.userName = null;
                    udf.picture = null;
                } else if (Errno == UserDeviceInfo.RESP_OK) {
                    udf.phone = Phone;
                    udf.userName = UserName;
                    udf.picture = Picture;
                    // bindInfo is allocated for every RESP_OK entry, even when the response has no
                    // BindInfo, and then keeps its defaults.
                    udf.bindInfo = udf.new BindInfo();
                    if (null != element.getAsJsonObject().get("BindInfo") && !element.getAsJsonObject().get("BindInfo").isJsonNull()) {
                        JsonObject bindJson = element.getAsJsonObject().get("BindInfo").getAsJsonObject();
                        udf.bindInfo.devId = bindJson.get("Devid").getAsString();
                        int type = bindJson.get("DevType").getAsInt();
                        udf.bindInfo.devMode = bindJson.get("DeviceModel").getAsString();
                        udf.bindInfo.devName = bindJson.get("DeviceName").getAsString();
                        udf.bindInfo.devType = UserDeviceInfo.DevType.valueOf(type);
                        // status is set to true only when Status is present and equals 1;
                        // otherwise it keeps the value it was constructed with.
                        if(bindJson.get("Status")!=null&&bindJson.get("Status").getAsInt()==1){
                            udf.bindInfo.status = true;
                        }
                        udf.bindInfo.sdkVersion = bindJson.get("SdkVersion").getAsString();
                        udf.bindInfo.appVer = bindJson.get("AppVersion").getAsString();
                        // SupportFeature is the only optional key here; every other key read above
                        // must be present.
                        JsonElement elementSupportFeature = bindJson.get("SupportFeature");
                        if(null!=elementSupportFeature){
                            udf.bindInfo.supportFeature = elementSupportFeature.getAsString();
                        }
                    }
                    if (element.getAsJsonObject().get("DeviceInfo") != null && !element.getAsJsonObject().get("DeviceInfo").isJsonNull()) {
                        JsonArray devices = element.getAsJsonObject().get("DeviceInfo").getAsJsonArray();
                        for (JsonElement device : devices) {
                            int type = device.getAsJsonObject().get("DevType").getAsInt();
                            // Only devices whose DevType equals the PHONE, TV or TRIPARTITE value
                            // are kept; any other device is dropped while its user entry stays in
                            // the result.
                            if(type == UserDeviceInfo.DevType.PHONE.value()
                                    ||type == UserDeviceInfo.DevType.TV.value()
                                    ||type == UserDeviceInfo.DevType.TRIPARTITE.value()){
                                UserDeviceInfo.DeviceInfo deviceInfo = udf.new DeviceInfo();
                                deviceInfo.devId = device.getAsJsonObject().get("Devid").getAsString();
                                deviceInfo.devMode = device.getAsJsonObject().get("DeviceModel").getAsString();
                                deviceInfo.devName = device.getAsJsonObject().get("DeviceName").getAsString();
                                deviceInfo.devType = UserDeviceInfo.DevType.valueOf(type);
                                if(device.getAsJsonObject().get("Status")!=null&&device.getAsJsonObject().get("Status").getAsInt()==1){
                                    deviceInfo.status = true;
                                }
                                deviceInfo.sdkVersion = device.getAsJsonObject().get("SdkVersion").getAsString();
                                deviceInfo.appVer = device.getAsJsonObject().get("AppVersion").getAsString();
                                JsonElement elementSupportFeature = device.getAsJsonObject().get("SupportFeature");
                                if(null!=elementSupportFeature){
                                    deviceInfo.supportFeature = elementSupportFeature.getAsString();
                                }
                                udf.devies.add(deviceInfo);
                            }
                        }
                    }
                }
                // One result entry per response element, in response order.
                userDevicesInfo.add(udf);
            }
        } catch (IOException e) {
            // Connection and stream failures map to ERROR_NETWORK, and parse or missing-key
            // failures map to ERROR_UNKNOWN.
            e.printStackTrace();
            return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.ERROR_NETWORK, null);
        }catch(Exception e){
            e.printStackTrace();
            return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.ERROR_UNKNOWN, null);
        }
        finally {
            logUtils.d("-- __getUserDeviceByPhone finally ---");
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
            if(mInputStream != null) {
                try {
                    mInputStream.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
        // Reached only after every entry has been parsed.
        return new UserDeviceResult(UserDeviceResult.UserDeviceStatus.OK, userDevicesInfo.toArray(new UserDeviceInfo[userDevicesInfo.size()]));
    }

    private String getUpdateDeviceInfoApiUrl(){
        URL myUrl = null;
        try {
            if (baseUrl.getProtocol().equals("http")) {
                // Same construction as the other endpoint builders, with path /userdata.
                myUrl = new URL("http", baseUrl.getHost(), baseUrl.getPort(), "/userdata");
            } else if (baseUrl.getProtocol().equals("https")) {
                myUrl = new URL("https", baseUrl.getHost(), baseUrl.getPort(), "/userdata");
            } else {
                return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        return myUrl.toString();
    }

    public UpdateInfoResult updateDeviceInfo(String devId,String userData){
        return __updateDeviceInfo(getUpdateDeviceInfoApiUrl(),devId,userData);
    }

    private UpdateInfoResult __updateDeviceInfo(String url,String devId,String userData) {
        // Null arguments are only logged, not rejected. A null devId or userData becomes the text
        // "null" in the body.
        if (null==url||null==devId||null==userData) {
            logUtils.e("updateDeviceInfo params null");
        }

        InputStream mInputStream = null;
        HttpURLConnection mHttpURLConnection = null;
        try {
            URL mUrl = new URL(url);
            mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            mHttpURLConnection.setConnectTimeout(15000);
            mHttpURLConnection.setReadTimeout(15000);
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            mHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf8");
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setDoOutput(true);
            // Values are concatenated as given, without encoding, so devId "d1" and userData "x"
            // give "devid=d1&userdata=x". Callers must pass values that are already form-safe.
            String body = "devid="+devId+"&userdata="+userData;
            logUtils.d("updateDeviceInfo url:" + url);
            logUtils.d("updateDeviceInfo body" + body);
            mHttpURLConnection.getOutputStream().write(body.getBytes());
            mHttpURLConnection.connect();
            int code = mHttpURLConnection.getResponseCode();
            // The input stream is fetched before the status is checked. For status codes of 400
            // and above, HttpURLConnection throws here, so those codes reach the IOException catch
            // instead of the branch below.
            mInputStream = mHttpURLConnection.getInputStream();
            logUtils.d("updateDeviceInfo response:" + code);
            if (code != HttpURLConnection.HTTP_OK) {
                logUtils.d("updateDeviceInfo result info :"+converStreamToString(mInputStream));
                mHttpURLConnection.disconnect();
                mInputStream.close();
                return UpdateInfoResult.ERROR_NETWORK;
            }
        }catch (IOException e) {
            e.printStackTrace();
            return UpdateInfoResult.ERROR_NETWORK;
        }catch(Exception e){
            e.printStackTrace();
            return UpdateInfoResult.ERROR_UNKNOWN;
        }
        finally {
            logUtils.d("-- __updateDeviceInfo finally ---");
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
            if(mInputStream != null) {
                try {
                    mInputStream.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
        // OK means a 200 response; the response body is not read.
        return UpdateInfoResult.OK;
    }

}
