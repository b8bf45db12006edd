package com.letv.android.lcm.notification;

import android.graphics.Bitmap;

/**
 * A notice parsed from a push message. action: 1 intent_uri, 2 web_uri, 3 scheme, else launch
 * the app.
 */
public class NotificationInfo {

	private long msgId;
	private String scheme;
	private String title;
	private String desc;
	private String soundUri;
	private String intentUri;
	private String webUri;
	private String webIcon;
	private int noticeType;
	private int action;
	private Bitmap bitmap;

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getSoundUri() {
		return soundUri;
	}

	public void setSoundUri(String soundUri) {
		this.soundUri = soundUri;
	}

	public String getIntentUri() {
		return intentUri;
	}

	public void setIntentUri(String intentUri) {
		this.intentUri = intentUri;
	}

	public String getWebUri() {
		return webUri;
	}

	public void setWebUri(String webUri) {
		this.webUri = webUri;
	}

	public String getWebIcon() {
		return webIcon;
	}

	public void setWebIcon(String webIcon) {
		this.webIcon = webIcon;
	}

	public int getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(int noticeType) {
		this.noticeType = noticeType;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
