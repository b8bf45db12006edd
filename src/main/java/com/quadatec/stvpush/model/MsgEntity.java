/*
 * A plain holder that mirrors one row of the PushMsg table, filled and read through setters and
 * getters that do no checks.
 */
package com.quadatec.stvpush.model;

/**
 * One row of the PushMsg table. timestamp is the row's insert time as "yyyy-MM-dd HH:mm:ss";
 * expire and lastSend are in ms.
 */
public class MsgEntity {

	private int dbId;
	private long msgId;
	private int msgType;
	private String regId;
	private String packageName;
	private String content;
	private int tryCount;
	private int status;
	private long expire;
	private long lastSend;
	/**
	 * Kept as text; StringUtils.parseDate(timestamp, "yyyy-MM-dd HH:mm:ss") turns it into ms, or
	 * into 0 when it is null or doesn't match.
	 */
	private String timestamp;

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getTryCount() {
		return tryCount;
	}

	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public long getLastSend() {
		return lastSend;
	}

	public void setLastSend(long lastSend) {
		this.lastSend = lastSend;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
