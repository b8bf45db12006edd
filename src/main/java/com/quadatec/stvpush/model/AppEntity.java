/*
 * Holds one registered app's identity as a plain mutable bean: app id, registration id, package
 * name, key, token, SDK version, registration status and timestamp. RepushHandler looks these up
 * through AppInfoManager.getAppByRegId and skips a message when none is found.
 */
package com.quadatec.stvpush.model;

public class AppEntity {
	/**
	 * The states are 0, 1 and 2, each paired with a string name below; PushStatus repeats the same
	 * values as REG_STATE_*.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_NORMAL = STATE_NONE + 1;
	public static final int STATE_PAUSE = STATE_NONE + 2;

	public static final String STATE_S_NONE = "NONE";
	public static final String STATE_S_NORMAL = "NORMAL";
	public static final String STATE_S_PAUSE = "PAUSE";

	private String appID = null;
	private String regId = null;
	private String packageName = null;
	private long msgID;
	private int sdkVersion;
	private String appKey = null;
	private String token = null;
	private int regStatus;
	private long timeStamp;

	public String getAppId() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

	public long getMsgID() {
		return msgID;
	}

	public void setMsgID(long msgID) {
		this.msgID = msgID;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(int sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setRegStatus(int regStatus) {
		this.regStatus = regStatus;
	}

	public int getRegStatus() {
		return regStatus;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
