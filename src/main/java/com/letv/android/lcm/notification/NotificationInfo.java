/*
 * Adds the message id and scheme to the push service's notice; getWebIcon reads the base class's
 * protected webIcon, for which the base offers only a setter.
 */
package com.letv.android.lcm.notification;

/**
 * A notice parsed from a push message on the client side: the service's notice plus its message
 * id and scheme. action: 1 intent_uri, 2 web_uri, 3 scheme, else launch the app.
 */
public class NotificationInfo extends com.quadatec.stvpush.model.NotificationInfo {

	private long msgId;
	private String scheme;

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

	public String getWebIcon() {
		return webIcon;
	}
}
