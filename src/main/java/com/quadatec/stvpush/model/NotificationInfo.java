/*
 * A plain holder for one parsed notice: its texts, sound, intent and web addresses, icon address,
 * type, action and an optional decoded image, with no checks in the setters.
 */
package com.quadatec.stvpush.model;

import android.graphics.Bitmap;

/**
 * A notice parsed from a push message. action: 1 intent_uri, 2 web_uri, else launch the app.
 */
public class NotificationInfo {

	private String title;
	private String desc;
	private String soundUri;
	private String intentUri;
	private String webUri;
	/**
	 * Protected so that the client-side subclass can read it through its own getWebIcon; this
	 * class offers only the setter.
	 */
	protected String webIcon;
	private int noticeType;
	private int action;
	/**
	 * A decoded image held in memory; it stays null until setBitmap is called.
	 */
	private Bitmap bitmap;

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
