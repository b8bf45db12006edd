/*
 * An HTTP client for an account service that covers call history, a per-user blacklist, a
 * key-value lookup and binding or unbinding a device to a user. Each public method builds its
 * endpoint from the inherited baseUrl, keeping its scheme, host and port and swapping in an
 * endpoint name. It then sends a request, mostly a JSON POST body produced with the inherited
 * gson, and turns the JSON reply into a result object with a status. The request methods map
 * failures the same way: null inputs or no URL give ERROR_PARAM, a non-200 reply or an IOException
 * gives ERROR_NETWORK, and any other exception gives the unknown-error status. Every call blocks
 * its thread until a reply arrives or the timeout passes, and no state is kept between calls
 * beyond the inherited fields.
 */
package com.quadatec.videochatsdk.account;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadatec.videochatsdk.api.AccountManagerBase;
import com.quadatec.videochatsdk.api.BlackInfoOperationType;
import com.quadatec.videochatsdk.api.queryresult.BindDeviceResult;
import com.quadatec.videochatsdk.api.queryresult.BlackInfo;
import com.quadatec.videochatsdk.api.queryresult.BlackInfoResult;
import com.quadatec.videochatsdk.api.queryresult.HistoryCallInfo;
import com.quadatec.videochatsdk.api.queryresult.HistoryCallResult;
import com.quadatec.videochatsdk.api.queryresult.UnbindDeviceResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Relies on baseUrl, gson, logUtils, converStreamToString and BLACK_OK, which are not declared
 * here and so come from AccountManagerBase.
 */
public class AccountManagerSingle extends AccountManagerBase {
     /**
      * Returns the call-history endpoint on the same scheme, host and port as baseUrl. Only http
      * and https are accepted; any other scheme, or a MalformedURLException, yields null, which
      * getHistoryCall reports as ERROR_PARAM.
      */
     private String getHistoryCallApiUrl() {
         URL myUrl;
         try{
             if (baseUrl.getProtocol().equals("http")) {
                 myUrl = new URL("http", baseUrl.getHost(), baseUrl.getPort(), "getsessrecord");
             } else if (baseUrl.getProtocol().equals("https")) {
                 myUrl = new URL("https", baseUrl.getHost(), baseUrl.getPort(), "getsessrecord");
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
     * Posts a history query and turns each returned session into a HistoryCallInfo with a
     * direction computed on the client side. Sessions that do not involve this account or device
     * are dropped, so the list can be shorter than the server's array. A missing field in any one
     * entry aborts the whole call with ERROR_UNKNOWN rather than skipping that entry.
     */
    public HistoryCallResult getHistoryCall(String callKey, String appId, String devId, String startTime, HistoryCallInfo.CallDirection direction, HistoryCallInfo.CallState callState) {
        String historyCallUrl = getHistoryCallApiUrl();
        // The endpoint URL is resolved before this check so that a null from the URL builder ends
        // in the same ERROR_PARAM as a null argument.
        if (null == callKey || null == appId || null == devId || null == startTime || null == direction || null == callState || null == historyCallUrl) {
            logUtils.d("getHistoryCall with error param");
            return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.ERROR_PARAM, null);
        }

        List<HistoryCallInfo> historyCallInfos;
        InputStream mInputStream = null;
        HttpURLConnection mHttpURLConnection = null;
        try {
            URL mUrl = new URL(historyCallUrl);
            mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            // Fifteen seconds for the connect and for each read, so a silent server makes this
            // call fail after about that long with an IOException that maps to ERROR_NETWORK.
            mHttpURLConnection.setConnectTimeout(15 * 1000);
            mHttpURLConnection.setReadTimeout(15 * 1000);
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            mHttpURLConnection.setRequestProperty("Content-Type", "application/json;charset=utf8");
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setDoOutput(true);

            JsonObject jsonParam = new JsonObject();
            jsonParam.addProperty("searchStartTime", startTime);
            jsonParam.addProperty("appId", appId);
            // The server filters by role. ALL puts callKey in both caller and callee, while IN and
            // OUT leave the other role as an empty string, for example OUT with callKey "a" sends
            // callerKey "a" and calleeKey "".
            if (direction == HistoryCallInfo.CallDirection.ALL) {
                jsonParam.addProperty("callerKey", callKey);
                jsonParam.addProperty("calleeKey", callKey);
            } else if (direction == HistoryCallInfo.CallDirection.IN) {
                jsonParam.addProperty("callerKey", "");
                jsonParam.addProperty("calleeKey", callKey);
            } else if (direction == HistoryCallInfo.CallDirection.OUT) {
                jsonParam.addProperty("callerKey", callKey);
                jsonParam.addProperty("calleeKey", "");
            }

            // The call state is sent as a string code: "0" for ALL, "1" for ACCEPT and "2" for
            // IGNORE. The reply uses the same 1 and 2 codes as integers.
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
            // getOutputStream already opens the connection, so the explicit connect that follows
            // has no further effect. The body must be written before getResponseCode, which sends
            // the request.
            mHttpURLConnection.getOutputStream().write(body.getBytes());

            mHttpURLConnection.connect();

            int code = mHttpURLConnection.getResponseCode();
            logUtils.d("getHistoryCall response:" + code);
            // Any status other than 200 counts as a network error. The reply body is not read in
            // that case.
            if (code != HttpURLConnection.HTTP_OK) {
                mHttpURLConnection.disconnect();
                return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.ERROR_NETWORK, null);
            }
            mInputStream = mHttpURLConnection.getInputStream();
            String resp = converStreamToString(mInputStream);

            logUtils.d("resp:" + resp);

            // An empty reply makes Gson return null, so the isJsonNull call throws. That exception
            // lands in the generic catch and the call returns ERROR_UNKNOWN.
            JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
            if (jsonMessage.isJsonNull()) {
                logUtils.d("jsonMessage.isJsonNull" + jsonMessage.isJsonNull());
                return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.ERROR_JSON, null);
            }

            // An explicit JSON null here means success with no sessions, and the result list is
            // null instead of empty. If the key is absent, get returns null and the call ends in
            // ERROR_UNKNOWN.
            JsonElement jsonArray = jsonMessage.get("sessionInfoSliceKey");
            if (jsonArray.isJsonNull()){
                logUtils.d("sessionInfoSliceKey is null");
                return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.OK, null);
            }

            historyCallInfos = new ArrayList<>();

            JsonArray historyCalls = jsonMessage.getAsJsonArray("sessionInfoSliceKey");
            logUtils.d("historyCalls:" + historyCalls);
            // Every entry must hold callerKey, calleeKey, calleeDevId and callerDevId as strings.
            // A missing one throws out of the loop.
            for (JsonElement  historyCall : historyCalls) {
                HistoryCallInfo historyCallInfo = new HistoryCallInfo();
                historyCallInfo.callerNum = historyCall.getAsJsonObject().get("callerKey").getAsString();
                historyCallInfo.calleeNum = historyCall.getAsJsonObject().get("calleeKey").getAsString();
                historyCallInfo.calleeDevId = historyCall.getAsJsonObject().get("calleeDevId").getAsString();
                historyCallInfo.callerDevId = historyCall.getAsJsonObject().get("callerDevId").getAsString();
                // When caller and callee are the same account, the session is between two devices
                // of that account, so devId decides the side. For example, devId "d2" with
                // calleeDevId "d2" gives IN, and a device matching neither side is skipped.
                if(historyCallInfo.calleeNum.equals(historyCallInfo.callerNum)){
                    if(devId.equals(historyCallInfo.calleeDevId)){
                        historyCallInfo.callDirection = HistoryCallInfo.CallDirection.IN;
                    }else if(devId.equals(historyCallInfo.callerDevId)){
                        historyCallInfo.callDirection = HistoryCallInfo.CallDirection.OUT;
                    }else{
                        continue;
                    }
                }else{
                    // Across accounts, callKey decides the side. For example, callKey "a" with
                    // callerKey "b" and calleeKey "a" gives IN, and sessions naming neither are
                    // skipped.
                    if(callKey.equals(historyCallInfo.calleeNum)){
                        historyCallInfo.callDirection = HistoryCallInfo.CallDirection.IN;
                    }else if(callKey.equals(historyCallInfo.callerNum)){
                        historyCallInfo.callDirection = HistoryCallInfo.CallDirection.OUT;
                    }else{
                        continue;
                    }
                }
                historyCallInfo.callStartTime = historyCall.getAsJsonObject().get("callStartTimeKey").getAsString();
                historyCallInfo.callEndTime = historyCall.getAsJsonObject().get("callEndTimeKey").getAsString();
                historyCallInfo.calleeModelName = historyCall.getAsJsonObject().get("calleeModelName").getAsString();
                historyCallInfo.callerModelName = historyCall.getAsJsonObject().get("callerModelName").getAsString();
                historyCallInfo.callType = HistoryCallInfo.CallType.VIDEO;
                // Only codes 1 and 2 set callState. Any other code leaves the field as
                // HistoryCallInfo initialises it, and every entry is typed VIDEO regardless of the
                // reply.
                int sessionState = historyCall.getAsJsonObject().get("sessState").getAsInt();
                if (sessionState == 1) {
                    historyCallInfo.callState = HistoryCallInfo.CallState.ACCEPT;
                } else if (sessionState == 2) {
                    historyCallInfo.callState = HistoryCallInfo.CallState.IGNORE;
                }
                historyCallInfos.add(historyCallInfo);
            }
        } catch (IOException e) {
            logUtils.e(e);
            e.printStackTrace();
            return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.ERROR_NETWORK, null);
        } catch (Exception e) {
            logUtils.e(e);
            e.printStackTrace();
            return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.ERROR_UNKNOWN, null);
        } finally {
            logUtils.d("-- getHistoryCall finally ---");
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (Exception e) {
                    logUtils.e(e);
                    e.printStackTrace();
                }
            }
        }

        // Reached only when parsing finished, so the list holds the kept entries, and an empty
        // array yields an empty list.
        return new HistoryCallResult(HistoryCallResult.HistoryCallStatus.OK, historyCallInfos);
    }

    /**
     * Same construction as the history URL, but for the blacklist endpoint. A non-http(s) scheme
     * or a malformed URL yields null.
     */
    private String getBlackInfoApiUrl() {
        URL myUrl;
        try{
            if (baseUrl.getProtocol().equals("http")) {
                myUrl = new URL("http", baseUrl.getHost(), baseUrl.getPort(), "blacklist");
            } else if (baseUrl.getProtocol().equals("https")) {
                myUrl = new URL("https", baseUrl.getHost(), baseUrl.getPort(), "blacklist");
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
      * Gson serialises the field names as written, so the request keys are AppId, OpType, Uid and
      * BlackUids. They must keep this exact casing for the server to read them.
      */
     private class RequestBlackInfo{
        public RequestBlackInfo(String appId, int opType, String uid, List<String> blackUids) {
            this.AppId = appId;
            this.OpType = opType;
            this.Uid = uid;
            this.BlackUids = blackUids;
        }

        public String AppId;
        public int OpType;
        public String Uid;
        public List<String> BlackUids;
    }

    // 黑名单信息创建，查询过滤
    public BlackInfoResult processBlackInfoList(int type, String uid, String appId, ArrayList<String> blackUidS) {
        // One endpoint serves four blacklist operations chosen by type. In the result, the status
        // reports transport and parse problems, the boolean reports whether the server accepted
        // the operation or whether the pair was found, and the list is filled only for QUERY.
        String blackInfoUrl = getBlackInfoApiUrl();
        if (null == uid || null == appId || null == blackInfoUrl) {
            logUtils.d("processBlackInfoList with error param");
            return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_PARAM, false, null);
        }
         if (BlackInfoOperationType.QUERY != type) {//0-获取所有黑名单列表，0不需要blackuid参数，其他需要。
             if (null == blackUidS || blackUidS.size() == 0) {
                 logUtils.d("processBlackInfoList with error param because blackUidS is null or size == 0");
                 return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_PARAM, false, null);
             }
         }

        InputStream mInputStream = null;
        HttpURLConnection mHttpURLConnection = null;
        try {
            URL mUrl = new URL(blackInfoUrl);
            mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            mHttpURLConnection.setConnectTimeout(15 * 1000);
            mHttpURLConnection.setReadTimeout(15 * 1000);
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            mHttpURLConnection.setRequestProperty("Content-Type", "application/json;charset=utf8");
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setDoOutput(true);


            // A type outside the four known operations leaves the body empty, and that empty body
            // is still posted.
            String body = "";
            switch (type) {
                case BlackInfoOperationType.QUERY: {//获取所有黑名单
                    RequestBlackInfo jsonParam = new RequestBlackInfo(appId, BlackInfoOperationType.QUERY, uid, null);
                    body = gson.toJson(jsonParam);
                    break;
                }
                case BlackInfoOperationType.INSERT: {//申请加入黑名单
                    RequestBlackInfo jsonParam = new RequestBlackInfo(appId, BlackInfoOperationType.INSERT, uid, blackUidS);
                    body = gson.toJson(jsonParam);
                    break;
                }
                case BlackInfoOperationType.DELETE: {//从黑名单中删除
                    RequestBlackInfo jsonParam = new RequestBlackInfo(appId, BlackInfoOperationType.DELETE, uid, blackUidS);
                    body = gson.toJson(jsonParam);
                    break;
                }
                case BlackInfoOperationType.CHECK: {//查询黑名单
                    RequestBlackInfo jsonParam = new RequestBlackInfo(appId, BlackInfoOperationType.CHECK, uid, blackUidS);
                    body = gson.toJson(jsonParam);
                    break;
                }
                default:
                    break;
            }

            logUtils.d("url:" + blackInfoUrl);
            logUtils.d("body" + body);

            // Written before connect for the same reason as in getHistoryCall, because
            // getOutputStream starts the request.
            mHttpURLConnection.getOutputStream().write(body.getBytes());
            mHttpURLConnection.connect();

            int code = mHttpURLConnection.getResponseCode();
            logUtils.d("response:" + code);
            if (code != HttpURLConnection.HTTP_OK) {
                mHttpURLConnection.disconnect();
                return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_NETWORK, false, null);
            }
            mInputStream = mHttpURLConnection.getInputStream();
            String resp = converStreamToString(mInputStream);

            logUtils.d("resp:" + resp);

            JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
            if (jsonMessage.isJsonNull()) {
                logUtils.d("jsonMessage is null ");
                return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_JSON, false, null);
            }

            //请求结果
            JsonElement Result = jsonMessage.get("Result");
            int  resultAsInt = Result.getAsInt();
            // A Result other than BLACK_OK is a refusal by the server, not a transport error. It
            // comes back as status OK with false, so callers must check the boolean. A missing
            // Result key throws and gives ERROR_UNKNOWN.
            if (BLACK_OK != resultAsInt) {//err
                return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, false, null);
            }

            //操作类型
            JsonElement OpType = jsonMessage.get("OpType");
            // The parsing branch is picked by the OpType echoed in the reply, not by the type that
            // was sent. An unknown echoed value drops to the final ERROR_UNKNOWN.
            switch(OpType.getAsInt()) {
                case BlackInfoOperationType.QUERY://获取所有黑名单
                    // A Blacklist that is not an array, such as a JSON null, still counts as
                    // success with no list. An absent Blacklist key throws and ends as
                    // ERROR_UNKNOWN.
                    if (!jsonMessage.get("Blacklist").isJsonArray() ||
                            jsonMessage.getAsJsonArray("Blacklist").isJsonNull()) {//操作成功,不是StringArray，直接返回
                        return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, true, null);
                    }
                    List<BlackInfo> blackInfoS = new ArrayList<>();
                    JsonArray blacklist =jsonMessage.getAsJsonArray("Blacklist");
                    // Each entry needs Uid, Blackuid and TimeStamp as strings. Note the lower-case
                    // "uid" in Blackuid, unlike the request's BlackUids.
                    for (JsonElement blackInfo : blacklist) {
                        BlackInfo bi = new BlackInfo();
                        bi.uid = blackInfo.getAsJsonObject().get("Uid").getAsString();
                        bi.blackUid = blackInfo.getAsJsonObject().get("Blackuid").getAsString();
                        bi.timeStamp = blackInfo.getAsJsonObject().get("TimeStamp").getAsString();
                        blackInfoS.add(bi);
                    }
                    return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, true, blackInfoS);

                case BlackInfoOperationType.INSERT: //申请加入黑名单
                    return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, true, null);
                case BlackInfoOperationType.DELETE:
                    return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, true, null); //从黑名单中删除
                case BlackInfoOperationType.CHECK: //查询黑名单
                    if (!jsonMessage.get("Blacklist").isJsonArray() ||
                            jsonMessage.getAsJsonArray("Blacklist").isJsonNull()) {
                        return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, false, null);
                    }
                    JsonArray checkedList =jsonMessage.getAsJsonArray("Blacklist");

                    // only the first entry is compared; an empty list falls through to ERROR_UNKNOWN
                    Iterator<JsonElement> iterator = checkedList.iterator();
                    if (iterator.hasNext()) {
                        JsonElement firstEntry = iterator.next();
                        String uidStr = firstEntry.getAsJsonObject().get("Uid").getAsString();
                        String blackUidStr = firstEntry.getAsJsonObject().get("Blackuid").getAsString();
                        // Only the first requested id takes part in the check. For example, uid
                        // "u1" with blackUidS ["u2","u3"] and a first entry of Uid "u1" and
                        // Blackuid "u2" gives true, and "u3" is never consulted.
                        if (uid.equals(uidStr) && blackUidS.get(0).equals(blackUidStr)) {
                            return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, true, null);
                        }
                        return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.OK, false, null);
                    }
                    // Breaking out here skips the returns above and leads to the ERROR_UNKNOWN
                    // after the finally block.
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            logUtils.e(e);
            e.printStackTrace();
            return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_NETWORK, false, null);
        } catch (Exception e) {
            logUtils.e(e);
            e.printStackTrace();
            return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_UNKNOWN, false, null);
        } finally {
            logUtils.d("-- processBlackInfoList finally ---");
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (Exception e) {
                    logUtils.e(e);
                    e.printStackTrace();
                }
            }
        }
         // Reached only by the switch breaks: an unknown echoed OpType or a CHECK reply with an
         // empty list.
         return new BlackInfoResult(BlackInfoResult.BlackInfoStatus.ERROR_UNKNOWN, false, null);
    }

    /**
     * Unlike the other URL builders, this one checks baseUrl for null and catches every exception,
     * returning null in those cases. A null here then makes the URL in getValueFromKey malformed,
     * which is caught there, and an empty string is returned.
     */
    private String getValueFromKeyUrl() {
        if ( null == baseUrl) {
            logUtils.e("getHistoryCallApiUrl: baseUrl is null");
            return null;
        }
        URL myUrl;
        try{
            if (baseUrl.getProtocol().equals("http")) {
                myUrl = new URL("http", baseUrl.getHost(), baseUrl.getPort(), "kv");
            } else if (baseUrl.getProtocol().equals("https")) {
                myUrl = new URL("https", baseUrl.getHost(), baseUrl.getPort(), "kv");
            } else {
                return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e){
            logUtils.e(e);
            e.printStackTrace();
            return null;

        }
        return myUrl.toString();
    }
    // 从key的为map获取value
    public String getValueFromKey(String key) {
        // Fetches the value stored under key with a plain GET, which is the connection's default
        // method, at the kv endpoint. An empty key, a network error or a non-success status all
        // return "", so the caller cannot tell a failure from an empty stored value.
        logUtils.d("==getValueFromKey key ==" + key);
        String value = "";
        if (TextUtils.isEmpty(key)){
            return value;
        }
        HttpURLConnection connection = null;
        try {
            // The key becomes a path segment after the endpoint, for example key "k1" is requested
            // as the kv URL followed by "/k1".
            URL url = new URL(getValueFromKeyUrl() +"/"+ key);
            logUtils.d("==getValue Url==" + url.toString());
            connection = (HttpURLConnection)url.openConnection();
            // Shorter five-second timeouts than the POST calls, since this is a single lookup.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // getInputStream throws for error statuses, which sends them to the catch below and
            // leaves value empty. Lines are joined with no separator, so line breaks in the stored
            // value are lost.
            InputStreamReader in = new InputStreamReader(connection.getInputStream());
            BufferedReader buffer = new BufferedReader(in);
            String inputLine  = null;
            while (((inputLine = buffer.readLine()) != null)) {
                value = value + inputLine;
            }
            in.close();
            buffer.close();
        } catch (IOException e) {
            logUtils.e(e);
            e.printStackTrace();
        } catch (Exception e){
            logUtils.e(e);
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        logUtils.d("==value==" + value);
        return value;
    }

    /**
     * Request body shared by bind and unbind. Gson turns the fields into the keys UsrId, DevId,
     * Token, Type and AppId.
     */
    class BindDeviceInfo {
        public String UsrId;
        public String DevId;

        public String Token;
        public int Type;
        public String AppId;
    }
    /**
     * Builds the bind endpoint. Catching every exception means a null baseUrl yields null, which
     * __bindDeviceId reports as ERROR_PARAM.
     */
    private String getBindDeviceUrl() {
        URL myUrl;
        try{
            if (baseUrl.getProtocol().equals("http")) {
                myUrl = new URL("http", baseUrl.getHost(), baseUrl.getPort(), "bind");
            } else if (baseUrl.getProtocol().equals("https")) {
                myUrl = new URL("https", baseUrl.getHost(), baseUrl.getPort(), "bind");
            } else {
                return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }catch (Exception e){
            logUtils.e(e);
            e.printStackTrace();
            return null;

        }
        return myUrl.toString();
    }
    /**
     * The same as getBindDeviceUrl but for the unbind endpoint, with the same null results.
     */
    private String getUnBindDeviceUrl() {
        URL myUrl;
        try{
            if (baseUrl.getProtocol().equals("http")) {
                myUrl = new URL("http", baseUrl.getHost(), baseUrl.getPort(), "unbind");
            } else if (baseUrl.getProtocol().equals("https")) {
                myUrl = new URL("https", baseUrl.getHost(), baseUrl.getPort(), "unbind");
            } else {
                return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }catch (Exception e){
            logUtils.e(e);
            e.printStackTrace();
            return null;

        }
        return myUrl.toString();
    }

    /**
     * The URL is resolved here and passed on, so __bindDeviceId also checks it for null.
     */
    public BindDeviceResult bindDeviceId(String user, String devId, String token , int type, String appId) {
        return __bindDeviceId(getBindDeviceUrl(), user, devId, token, type, appId);
    }

    /**
     * Mirrors bindDeviceId, sending the same fields to the unbind endpoint.
     */
    public UnbindDeviceResult unbindDeviceId(String user, String devId, String token , int type, String appId) {
        return __unbindDeviceId(getUnBindDeviceUrl(), user, devId, token, type, appId);
    }

    /**
     * Posts the bind request and treats it as bound only when the reply holds both ErrNo and
     * ErrMsg and ErrNo is 0. The text of ErrMsg is not used, and the message in the result is
     * fixed text.
     */
    private BindDeviceResult __bindDeviceId(String url, String user, String devId, String token , int type, String appId) {
        logUtils.d(" __bindDeviceId ");
        // appId is not checked, so a null appId is simply left out of or nulled in the serialised
        // body, depending on the Gson settings.
        if (null == url  || null == user || null == devId || null == token) {
            logUtils.d("_bindDeviceId with error param");
            return new BindDeviceResult(BindDeviceResult.BindDevStatus.ERROR_PARAM, "");
        }

        InputStream mInputStream = null;
        HttpURLConnection mHttpURLConnection = null;
        try {
            URL mUrl = new URL(url);
            mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            // A longer fifty-second timeout for connect and for each read than the history and
            // blacklist calls use.
            mHttpURLConnection.setConnectTimeout(50 * 1000);
            mHttpURLConnection.setReadTimeout(50 * 1000);
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            mHttpURLConnection.setRequestProperty("Content-Type", "application/json;charset=utf8");
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setDoOutput(true);

            BindDeviceInfo jsonParam = new BindDeviceInfo();

            jsonParam.AppId = appId;
            jsonParam.Type = type;
            jsonParam.UsrId = user;
            jsonParam.Token = token;
            jsonParam.DevId = devId;

            String body = gson.toJson(jsonParam);
            // the body carries the token, so it is not logged
            logUtils.d("url:" + url);
            mHttpURLConnection.getOutputStream().write(body.getBytes());

            mHttpURLConnection.connect();

            int code = mHttpURLConnection.getResponseCode();
            logUtils.e("code = " + code);
            // This early return leaves the disconnect to the finally block.
            if (code != HttpURLConnection.HTTP_OK) {
                return new BindDeviceResult(BindDeviceResult.BindDevStatus.ERROR_NETWORK, "network error!");
            }
            mInputStream = mHttpURLConnection.getInputStream();
            String resp = converStreamToString(mInputStream);

            logUtils.d("resp:" + resp);

            JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
            if (jsonMessage.isJsonNull()) {
                logUtils.d("jsonMessage.isJsonNull" + jsonMessage.isJsonNull());
                return new BindDeviceResult(BindDeviceResult.BindDevStatus.ERROR_JSON, "error json");
            }
            // Both keys must be present. For example, a reply of {"ErrNo":0} without ErrMsg is
            // still reported as BIND_FAILED.
            JsonElement errno = jsonMessage.get("ErrNo");
            JsonElement msgElement = jsonMessage.get("ErrMsg");
            if (null == errno || null == msgElement ) {
                return new BindDeviceResult(BindDeviceResult.BindDevStatus.BIND_FAILED, "bind failed!");
            }

            // A non-numeric ErrNo throws here and ends as ERROR_UNKNOW instead of BIND_FAILED.
            if(errno.getAsInt() != 0){
                return new BindDeviceResult(BindDeviceResult.BindDevStatus.BIND_FAILED, "bind failed!");
            }
        } catch (IOException e) {
            logUtils.e(e);
            e.printStackTrace();
            return new BindDeviceResult(BindDeviceResult.BindDevStatus.ERROR_NETWORK, "IO exception");
        } catch (Exception e) {
            logUtils.e(e);
            e.printStackTrace();
            return new BindDeviceResult(BindDeviceResult.BindDevStatus.ERROR_UNKNOW, "un know error");
        } finally {
            logUtils.d("-- bindDevice finally ---");
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (Exception e) {
                    logUtils.e(e);
                    e.printStackTrace();
                }
            }
        }

        return new BindDeviceResult(BindDeviceResult.BindDevStatus.OK, "bind success!");
    }

    /**
     * Same steps, timeouts and reply checks as __bindDeviceId, but it returns UnbindDeviceResult
     * statuses. It succeeds only when both ErrNo and ErrMsg are present and ErrNo is 0.
     */
    private UnbindDeviceResult __unbindDeviceId(String url, String user, String devId, String token , int type, String appId) {
        logUtils.d(" __unbindDeviceId ");
        if (null == url  || null == user || null == devId || null == token) {
            logUtils.d("_unbindDeviceId with error param");
            return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.ERROR_PARAM, "");
        }

        InputStream mInputStream = null;
        HttpURLConnection mHttpURLConnection = null;
        try {
            URL mUrl = new URL(url);
            mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            mHttpURLConnection.setConnectTimeout(50 * 1000);
            mHttpURLConnection.setReadTimeout(50 * 1000);
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            mHttpURLConnection.setRequestProperty("Content-Type", "application/json;charset=utf8");
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setDoOutput(true);

            BindDeviceInfo jsonParam = new BindDeviceInfo();
            jsonParam.AppId = appId;
            jsonParam.Type = type;
            jsonParam.UsrId = user;
            jsonParam.Token = token;
            jsonParam.DevId = devId;

            String body = gson.toJson(jsonParam);
            // the body carries the token, so it is not logged
            logUtils.d("url:" + url);
            mHttpURLConnection.getOutputStream().write(body.getBytes());

            mHttpURLConnection.connect();

            int code = mHttpURLConnection.getResponseCode();
            logUtils.e("code = " + code);
            if (code != HttpURLConnection.HTTP_OK) {
                return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.ERROR_NETWORK, "network error!");
            }
            mInputStream = mHttpURLConnection.getInputStream();
            String resp = converStreamToString(mInputStream);

            logUtils.d("resp:" + resp);

            JsonObject jsonMessage = gson.fromJson(resp, JsonObject.class);
            if (jsonMessage.isJsonNull()) {
                logUtils.d("jsonMessage.isJsonNull" + jsonMessage.isJsonNull());
                return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.ERROR_JSON, "error json");
            }
            JsonElement errno = jsonMessage.get("ErrNo");
            JsonElement msgElement = jsonMessage.get("ErrMsg");
            // A missing ErrNo or ErrMsg gives UNBIND_FAILED, the same as a non-zero ErrNo.
            if (null == errno || null == msgElement ) {
                return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.UNBIND_FAILED, "bind failed!");
            }

            if(errno.getAsInt() != 0){
                return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.UNBIND_FAILED, "bind failed!");
            }
        } catch (IOException e) {
            logUtils.e(e);
            e.printStackTrace();
            return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.ERROR_NETWORK, "IO exception");
        } catch (Exception e) {
            logUtils.e(e);
            e.printStackTrace();
            return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.ERROR_UNKNOW, "un know error");
        } finally {
            logUtils.d("-- bindDevice finally ---");
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (Exception e) {
                    logUtils.e(e);
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a 200 reply with ErrNo 0, because every failure above has already
        // returned.
        return new UnbindDeviceResult(UnbindDeviceResult.UnbindDevStatus.OK, "unbind success!");
    }

}
