/*
 * Performs blocking HTTP GET and POST requests with HttpURLConnection and returns the response
 * body as a string, or null. A 200 reply's body is read line by line by converStreamToString. A
 * reply from 301 to 399 is followed by calling the same method again on its Location header with
 * the same arguments. Any other code, a missing Location or any exception yields null.
 */
package com.quadatec.videochatsdk.util;

import android.text.TextUtils;

import com.letv.logutil.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk","NetworkUtil");
    public static String doGet(String urlPath, String property) {
        String result = null;
        try {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The connect timeout is 3 seconds and the read timeout is 10 seconds, both given in
            // milliseconds.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            // The ice-flag header is added only for a non-empty property, and the same property is
            // passed on when a redirect is followed.
            if(!TextUtils.isEmpty(property)) {
                conn.setRequestProperty("ice-flag",property);
            }
            conn.connect();
            int code = conn.getResponseCode();
            logUtils.e("code:"+code);
            if(HttpURLConnection.HTTP_OK == code){
                InputStream mInputStream = conn.getInputStream();
                String resp = converStreamToString(mInputStream);
                logUtils.d("resp:"+resp);
                result = resp;
            }
            else if(300 < code && 400 > code){
                String location = conn.getHeaderField("Location");
                logUtils.d("location body:"+location);
                if(TextUtils.isEmpty(location)){
                    return null;
                }
                result = doGet(location,property);
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }
    public static final int TYPE_FORM = 0;
    public static final int TYPE_JSON = 1;
    /**
     * contentType picks the Content-Type header: TYPE_JSON sends JSON, and TYPE_FORM or any other
     * value sends form encoding.
     */
    public static String doPost(String urlPath, String request, int contentType) {
        String result = null;
        try {
            URL mUrl = new URL(urlPath);
            HttpURLConnection mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            // Both timeouts are 50 seconds, much longer than those in doGet.
            mHttpURLConnection.setConnectTimeout(50000);
            mHttpURLConnection.setReadTimeout(50000);
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");

            if(contentType == TYPE_JSON){
                mHttpURLConnection.setRequestProperty("Content-Type", "application/json;charset=utf8");
            }else {
                mHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf8");
            }
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setDoOutput(true);
            OutputStream mOutputStream = mHttpURLConnection.getOutputStream();
            // getBytes uses the platform default charset. A null request throws here, and the
            // catch turns that into a null result.
            mOutputStream.write(request.getBytes());
            mOutputStream.close();
            mHttpURLConnection.connect();
            int code = mHttpURLConnection.getResponseCode();
            logUtils.d("code:"+code);
            if(HttpURLConnection.HTTP_OK == code){
                InputStream mInputStream = mHttpURLConnection.getInputStream();
                String resp = converStreamToString(mInputStream);
                logUtils.d("resp:"+resp);
                result = resp;
            }
            else if(300 < code && 400 > code){
                String location = mHttpURLConnection.getHeaderField("Location");
                logUtils.d("location body:"+location);
                if(TextUtils.isEmpty(location)){
                    return null;
                }
                // A redirect re-sends the same body with POST to the new location.
                result = doPost(location,request,contentType);
            }
            mHttpURLConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }
    /**
     * Appends "\n" after every line, so "a\r\nb" becomes "a\nb\n" and an empty body becomes the
     * empty string.
     */
    private static String converStreamToString(InputStream is) throws IOException {
        BufferedReader reader=new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String line = null;
        while((line = reader.readLine()) != null){
            sb.append(line + "\n");
        }
        reader.close();
        return sb.toString();
    }
}
