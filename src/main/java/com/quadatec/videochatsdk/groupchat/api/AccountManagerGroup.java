/*
 * Builds HTTP or HTTPS endpoint addresses on the host and port of a stored base URL, and fetches
 * ICE server settings from one of them. setBaseUrl must succeed first, because the address
 * builders read baseUrl directly. getIceServer derives the /ice address and passes it to
 * __getIceServer. __getIceServer sends a GET carrying a random ice-flag header, parses the JSON
 * reply and turns each ICEServers entry into a WebRTC IceServer. Request and parsing failures
 * yield null rather than an exception, so callers must check the result.
 */
package com.quadatec.videochatsdk.groupchat.api;

import com.quadatec.videochatsdk.api.AccountManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class AccountManagerGroup extends AccountManagerBase {
    @Override
    public boolean setBaseUrl(String strUrl) {
        // When the string cannot be parsed, this returns false and the previous baseUrl stays in
        // place, since the assignment never runs.
        try {
            this.baseUrl = new URL(strUrl);
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getCometApiUrl() {

        URL myUrl = null;
        try {
            if (this.baseUrl.getProtocol().equals("http")) {
                myUrl = new URL("http", this.baseUrl.getHost(), this.baseUrl.getPort(), "/getcomet");
            } else if (this.baseUrl.getProtocol().equals("https")) {
                myUrl = new URL("https", this.baseUrl.getHost(), this.baseUrl.getPort(), "/getcomet");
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

    private String getIceServerApiUrl() {
        // Same scheme rule as the comet address, for the /ice path, but only MalformedURLException
        // is caught here.
        URL myUrl = null;
        try {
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

    private String getUserDeviceInfoApiUrl() {
        // Same construction, for the /p2u path.
        URL myUrl = null;
        try {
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

    @Override
    public PeerConnection.IceServer[] getIceServer() {
        return this.__getIceServer(getIceServerApiUrl());
    }

    private PeerConnection.IceServer[] __getIceServer(String url) {
        // Returns null for a null url, a non-200 status, or any exception while connecting or
        // parsing. Otherwise it returns one IceServer per ICEServers element, which may be none.
        if (url == null) {
            return null;
        }
        List<PeerConnection.IceServer> iceServersInfo = null;

        InputStream mInputStream = null;
        HttpURLConnection mHttpURLConnection = null;
        URL mUrl;
        // A fresh random value is made for every request; it is sent as the ice-flag header and
        // logged next to the url.
        String iceFlag = UUID.randomUUID().toString();

        logUtils.d("__getIceServer url:" + url + " ice-flag=" + iceFlag);

        try {
            mUrl = new URL(url);
            mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            // Connecting may take up to 3 s and each read up to 10 s; after that the IOException
            // branch returns null.
            mHttpURLConnection.setConnectTimeout(3000);
            mHttpURLConnection.setReadTimeout(10000);
            //设置连接的方式:GET
            mHttpURLConnection.setRequestMethod("GET");
            mHttpURLConnection.setRequestProperty("ice-flag", iceFlag);
            //连接服务器
            mHttpURLConnection.connect();
            int code = mHttpURLConnection.getResponseCode();
            logUtils.d("code:" + code);
            if (code != HttpURLConnection.HTTP_OK) {
                mHttpURLConnection.disconnect();
                return null;
            }

            iceServersInfo = new ArrayList<>();

            mInputStream = mHttpURLConnection.getInputStream();
            String resp = converStreamToString(mInputStream);
            JSONObject jsonMessage = new JSONObject(resp);
            // optJSONArray gives null when ICEServers is absent; the loop's NullPointerException
            // is then caught below, which yields null.
            JSONArray iceServers = jsonMessage.optJSONArray("ICEServers");
            for (int i = 0; i < iceServers.length(); i++) {

                logUtils.d("iceserver: " + iceServers.optJSONObject(i).optString("Address"));

                // Missing Address, User or Password fields become empty strings through optString.
                PeerConnection.IceServer iceInfo = new PeerConnection.IceServer(
                        iceServers.optJSONObject(i).optString("Address"),
                        iceServers.optJSONObject(i).optString("User"),
                        iceServers.optJSONObject(i).optString("Password")
                );
                iceServersInfo.add(iceInfo);
            }

        } catch (IOException e) {
            logUtils.e(e);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            logUtils.e(e);
            e.printStackTrace();
            return null;
        }

        return iceServersInfo.toArray(new PeerConnection.IceServer[iceServersInfo.size()]);
    }
}
