/*
 * Hands out comet server URLs one at a time from a list fetched as JSON over HTTP. getUrl walks a
 * cached list with a cursor. When the cursor passes the end, or no list exists yet, it asks the
 * retrying fetcher for a new list. The retrying fetcher repeats the single-request parser until
 * that parser succeeds. The parser returns null instead of an empty list, so a cached list always
 * has at least one entry.
 */
package com.letv.lesignal;

import android.text.TextUtils;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeCometSvr {

	private int pos = 0;
	private List<CometSvr> svrs = null;
	private String url = "";
	private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "LeCometSvr");
	
	/**
	 * The list starts as null, so the first getUrl call triggers a fetch.
	 */
	LeCometSvr(String url) {
		this.url = url;
		pos = 0;
		svrs = null;
	}
	
	public String getBaseUrl() {
		return url;
	}
	
	public String getUrl() {
		// With two servers, successive calls return entry 0 and then entry 1. The third call
		// refetches and returns entry 0 of the new list. Only one attempt is made, so the 1000 ms
		// pause never runs, and a failed fetch returns null.
		if (svrs == null || svrs.size() == pos) {
                    pos = 0;
                    svrs = getCometServers(url, 1, 1000);
                    if (svrs == null) {
                        return null;
                    }											
		}
		
        String ServerUrl = svrs.get(pos).ServerUrl;
        logUtils.d("getUrl: pos=" + pos + " ServerUrl=" + ServerUrl);
        pos++;
        return ServerUrl;
	}
	
	/**
	 * Makes up to times attempts and sleeps elapse milliseconds between them, but not before the
	 * first. It stops at the first non-null list. A times value of 0 or less returns null.
	 */
	public static List<CometSvr> getCometServers(String url, int times, int elapse) {
                List<CometSvr> svrs = null;
		logUtils.d("getCometServers  times=" + times + " elapse=" + elapse);
                for (int i = 0; i < times; i++) {
                    if (i > 0) {
                        try {
                        	Thread.sleep(elapse, 0);
                        } catch (InterruptedException e) {
                        	// An interrupt is only printed, and the loop goes on to the next
                        	// attempt.
                        	e.printStackTrace();
                        }
                    }
                    logUtils.d("getCometServers " + i + " times");
                    svrs = getCometServers(url);
                    if (svrs != null) {
                        break;
                    }
                }
        return svrs;
	}
	
	public static class CometSvr {
		public String ServerUrl;
		public int ServerBalance;
	}

	public static List<CometSvr> getCometServers(String url) {
		
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		
		logUtils.d("getCometServers url:" + url);
		
		String resp = NetworkUtil.doGet(url, null);		
		try {
			logUtils.d("resp:" + resp);
			if (TextUtils.isEmpty(resp)) {
				return null;	
			}
			
			JSONObject jsonMessage = new JSONObject(resp);						
			
			List<CometSvr> svrs = new ArrayList<CometSvr>();
			// Expects a ServerList array of objects with ServerUrl and ServerBalance. Missing
			// fields become "" and 0. A missing array or a non-object element throws inside the
			// try and yields null. ServerBalance is only logged, and getUrl ignores it.
			JSONArray list = jsonMessage.optJSONArray("ServerList");
			for (int i = 0; i < list.length(); i++) {
	            CometSvr svr = new CometSvr();
	            svr.ServerUrl = list.optJSONObject(i).optString("ServerUrl");
	            svr.ServerBalance = list.optJSONObject(i).optInt("ServerBalance");
	            svrs.add(svr);
			}
			
			logUtils.d("getCometServers svrs.size= " + svrs.size());
			for (int i = 0; i < svrs.size(); i++)
				logUtils.d("getCometServers #" + i + " " + svrs.get(i).ServerUrl + " " + svrs.get(i).ServerBalance);
			
			// An empty array becomes null, which keeps getUrl's get(pos) within bounds.
			return svrs.size() == 0 ? null : svrs;			
		} catch (Exception e) {
			e.printStackTrace();
			logUtils.e(e.toString());
			return null;
		}
	}	
}
