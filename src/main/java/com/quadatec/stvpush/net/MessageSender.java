/*
 * Frames and writes the client's outgoing messages on an open socket, one message per run. A
 * caller builds a MessageSender around the socket and a Handler, sets the type code and the fields
 * that type needs, then runs it. run picks a builder by mType. Each builder packs its fields into
 * a JSON object and passes the bytes to one of two sendMessage overloads, which add a 10-byte
 * header and encrypt the payload through AesUtils. The overload taking a package name draws a new
 * sequence number and records it in MessageManager; the overload taking an int echoes a sequence
 * received from the server. The heartbeat alone skips framing.
 */
package com.quadatec.stvpush.net;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.quadatec.stvpush.manager.AppInfoManager;
import com.quadatec.stvpush.manager.ConnectDelay;
import com.quadatec.stvpush.manager.MessageManager;
import com.quadatec.stvpush.model.AppEntity;
import com.quadatec.stvpush.serialize.DataPref;
import com.quadatec.stvpush.util.AesUtils;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSender implements Runnable {

	/**
	 * Type code read by run. -1 matches no case, so a sender run without setType writes nothing,
	 * though it still takes and releases the wake lock.
	 */
	private int mType = -1;
	private String mTopic;

	private Context mContext;
	private Socket mSocket;
	private Handler mHandler;
	private byte[] mData;
	private String mAppID;
	private String mAppKey;
	private String mRegId;
	private String mToken;
	private String mSendId;
	/**
	 * Filled only by setSendIds; it stays null if that is never called or is called with null.
	 */
	private String[] mSendIds;
	private String mPackageName;
	private String mResult;
	private long mMsgId = 0;
	/**
	 * Sequence number taken from a server frame. The reply, control-reply and pong types write it
	 * back in their header instead of drawing a new one.
	 */
	private int mReceiveSeq;
	private int mStatus = 0;
	private int mStartHour;
	private int mStartMin;
	private int mEndHour;
	private int mEndMin;
	private boolean mNotice;

	/**
	 * Second byte of every framed header; the heartbeat byte does not carry it.
	 */
	public static final byte VERSION = (byte) 0x80;
	/**
	 * Header size in bytes: 1 type + 1 version + 4 sequence + 4 length.
	 */
	private static final int HEAD_LENGTH = 10;

	private AesUtils aesHelp;

	/**
	 * A null socket makes run a no-op. The handler is used only by the init path, when no device
	 * id can be read.
	 */
	public MessageSender(Context context, Socket sock, Handler h) {
		mContext = context;
		mSocket = sock;
		mHandler = h;
		aesHelp = AesUtils.getInstance();
	}

	public void setType(int type) {
		mType = type;
	}

	public void setAppId(String appID) {
		mAppID = appID;
	}

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	public void setMsgId(long msgId) {
		mMsgId = msgId;
	}

	public void setRegId(String regID) {
		mRegId = regID;
	}

	public void setReceiveSeq(int receiveSeq) {
		mReceiveSeq = receiveSeq;
	}

	public void setResult(String result) {
		mResult = result;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public void setData(byte[] data) {
		mData = data;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public void setSendId(String id) {
		mSendId = id;
	}

	/**
	 * Splits on commas without trimming, so "a, b" gives "a" and " b". A null argument leaves any
	 * earlier array in place.
	 */
	public void setSendIds(String ids) {
		if (null != ids) {
			mSendIds = ids.split(",");
		}
	}

	public void setTopic(String topic) {
		mTopic = topic;
	}

	public void setStartHour(int startHour) {
		this.mStartHour = startHour;
	}

	public void setStartMin(int startMin) {
		this.mStartMin = startMin;
	}

	public void setEndHour(int endHour) {
		this.mEndHour = endHour;
	}

	public void setEndMin(int endMin) {
		this.mEndMin = endMin;
	}

	public void setNotice(boolean flag) {
		this.mNotice = flag;
	}

	@Override
	public void run() {
		if (null != mSocket) {

			// The lock is acquired only when not already held, and it is released in finally, so
			// it is dropped even when a write throws.
			PowerManager.WakeLock wl = SystemUtils.getWakeLock(mContext);
			try {
				if (null != wl && !wl.isHeld()) {
					wl.acquire();
					LogUtils.i("++acquire wakelock for send message.");
				}

				// Apart from 0, each case number is also the type byte its builder writes into the
				// frame header.
				OutputStream os = mSocket.getOutputStream();
				switch (mType) {
				case 0:
					LogUtils.v("Send heart beat ==========================>>");
					sendConnectMessage(os);
					LogUtils.v("Send heart beat <<==========================");
					break;
				case 1:
					LogUtils.i("Send init ==========================>>");
					sendInitMessage(os);
					LogUtils.i("Send init <<==========================");
					break;
				case 3:
					LogUtils.i("Send register ==========================>>");
					sendRegisterMessage(os, mAppID, mAppKey, mToken,
							mPackageName);
					LogUtils.i("Send register <<==========================");
					break;
				case 5:
					LogUtils.i("Send unregister ==========================>>");
					sendUnRegisterMessage(os, mAppID, mAppKey, mRegId,
							mPackageName);
					LogUtils.i("Send unregister <<==========================");
					break;
				case 11:
					LogUtils.i("Send reply ==========================>>");
					sendReplyPushMessage(os, mAppID, mMsgId, mRegId, mReceiveSeq);
					LogUtils.i("Send reply <<==========================");
					break;
				case 21:
					LogUtils.i("Send ctrl command reply ==========================>>");
					sendCtrlCmdReplyMessage(os, mResult, mStatus, mReceiveSeq);
					LogUtils.i("Send ctrl command reply <<==========================");
					break;
				case 100:
					LogUtils.i("Send FORWARD IN ===========================>>");
					sendMessage((byte) 100, mData, os,
							mPackageName);
					LogUtils.i("Send FORWARD IN <<===========================");
					break;
				// Pong has no payload, so the frame is just the 10-byte header with length 0 and
				// the server's sequence.
				case 8:
					LogUtils.i("Send pong ===========================>>");
					sendMessage((byte) 8, null, os, mReceiveSeq);
					break;
				case 23:
					LogUtils.i("Send register2 ==========================>>");
					sendRegisterMessage2(os, mPackageName, mToken, mSendIds);
					LogUtils.i("Send register2 <<==========================");
					break;
				case 25:
					LogUtils.i("Send unregister2 ==========================>>");
					sendUnregisterMessage2(os, mPackageName, mRegId, mSendId);
					LogUtils.i("Send unregister2 <<==========================");
					break;
				case 31:
					LogUtils.i("Send bind ==========================>>");
					sendBind(os);
					LogUtils.i("Send bind <<==========================");
					break;
				case 33:
					LogUtils.i("Send unbind ==========================>>");
					sendUnbind(os);
					LogUtils.i("Send unbind <<==========================");
					break;
				case 35:
					LogUtils.i("Send PAUSE ===========================>>");
					sendPause(os, mAppID, mRegId);
					LogUtils.i("Send PAUSE <<===========================");
					break;
				case 37:
					LogUtils.i("Send RESUME ===========================>>");
					sendResume(os, mAppID, mRegId);
					LogUtils.i("Send RESUME <<===========================");
					break;
				// Count and click-notice both go out as type 27 and differ only in the JSON flag;
				// mNotice selects which one is sent.
				case 27:
					if (mNotice) {
						LogUtils.i("Send clicknotice ========================>>");
						sendClickNotice(os, mAppID, mMsgId, mPackageName);
						LogUtils.i("Send clicknotice <<========================");
					} else {
						LogUtils.i("Send count message ===========================>>");
						sendCountMsg(os, mAppID, mMsgId, mPackageName);
						LogUtils.i("Send count message <<===========================");

					}
					break;
				// SYNC sends an empty JSON object and registers its sequence under this app's own
				// package name rather than mPackageName.
				case 50:
					LogUtils.i("Send SYNC ===========================>>");
					sendMessage((byte) 50, new JSONObject().toString()
							.getBytes(), os, mContext.getPackageName());
					LogUtils.i("Send SYNC <<===========================");
					break;

				case 29:
					LogUtils.i("Send timepush ===========================>>");
					sendTimePush(os, mAppID, mPackageName, mStartHour, mStartMin, mEndHour, mEndMin);
					LogUtils.i("Send timepush <<===========================");
					break;
				case 12:
					LogUtils.i("Send subscribe ==========================>>");
					sendSubscribe(os, mAppID, mRegId, mTopic, mPackageName);
					LogUtils.i("Send subscribe <<==========================");
					break;
				case 14:
					LogUtils.i("Send unsubscribe ==========================>>");
					sendUnsubscribe(os, mAppID, mRegId, mTopic, mPackageName);
					LogUtils.i("Send unsubscribe <<==========================");
					break;
				case 16:
					LogUtils.i("Send query topic ==========================>>");
					sendQueryTopic(os, mAppID, mRegId, mPackageName);
					LogUtils.i("Send query topic <<==========================");
					break;
				}

			} catch (IOException e) {
				LogUtils.e(e);
			} finally {
				if (null != wl && wl.isHeld()) {
					wl.release();
					LogUtils.i("--release wakelock of send message.");
				}
			}

		}
	}

	/**
	 * Reads mAppID and mRegId directly, not the parameters, and sends {appid, regid} as type 37.
	 */
	private void sendResume(OutputStream os, String appId, String regId)
			throws IOException {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", mAppID);
			obj.put("regid", mRegId);
			LogUtils.v(obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 37, value, os, mPackageName);
		} catch (JSONException e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Same payload as resume, sent as type 35.
	 */
	private void sendPause(OutputStream os, String appId, String regId)
			throws IOException {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", mAppID);
			obj.put("regid", mRegId);
			LogUtils.v(obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 35, value, os, mPackageName);
		} catch (JSONException e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Sends {appid, regid} from the fields as type 33.
	 */
	private void sendUnbind(OutputStream os) throws IOException {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", mAppID);
			obj.put("regid", mRegId);
			LogUtils.v("unbind message : " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 33, value, os, mPackageName);
		} catch (JSONException e) {
			LogUtils.e(e);
		}
	}

	/**
	 * org.json drops a key whose value is put as null, so a null mToken sends only appid.
	 */
	private void sendBind(OutputStream os) throws IOException {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", mAppID);
			obj.put("token", mToken);
			LogUtils.v("bind message : " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 31, value, os, mPackageName);
		} catch (JSONException e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Marks a message as processed with "process":1 under type 27, which sendMessage does not
	 * register. Catching Exception means a failed write here is logged and never reaches run.
	 */
	private void sendCountMsg(OutputStream os, String appId, long msgId,
			String packageName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", appId);
			obj.put("msgid", msgId);
			obj.put("process", 1);
			LogUtils.i("send count message: " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 27, value, os,
					packageName);
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Hours and minutes are sent as given, with no range check. Like the other Exception-catching
	 * builders, this one swallows write errors.
	 */
	private void sendTimePush(OutputStream os, String appId, String packageName, int startHour,
			int startMin, int endHour, int endMin) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", appId);
			obj.put("starthour", startHour);
			obj.put("startmin", startMin);
			obj.put("endhour", endHour);
			obj.put("endmin", endMin);
			LogUtils.i("send time push: " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 29, value, os, packageName);
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Same frame type and fields as sendCountMsg, but with "click":1 in place of "process":1.
	 */
	private void sendClickNotice(OutputStream os, String appId, long mesgId,
			String packageName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", appId);
			obj.put("msgid", mesgId);
			obj.put("click", 1);
			LogUtils.i("send click notice: " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 27, value, os,
					packageName);
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Sends {appid, regid} as type 16.
	 */
	private void sendQueryTopic(OutputStream os, String appId, String regId,
			String packageName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", appId);
			obj.put("regid", regId);
			LogUtils.v("query topic message : " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 16, value, os,
					packageName);
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * A null topic is dropped from the JSON by org.json, leaving only appid and regid.
	 */
	private void sendUnsubscribe(OutputStream os, String appId, String regId,
			String topic, String packageName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", appId);
			obj.put("regid", regId);
			obj.put("topic", topic);
			LogUtils.v("unsubscribe message : " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 14, value, os, packageName);
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Same payload shape as unsubscribe, sent as type 12.
	 */
	private void sendSubscribe(OutputStream os, String appId, String regId,
			String topic, String packageName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", appId);
			obj.put("regid", regId);
			obj.put("topic", topic);
			LogUtils.v("subscribe message : " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 12, value, os, packageName);
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Send device id, client version and device type to server
	 */
	private void sendInitMessage(OutputStream os) throws IOException {

		// Only null and the empty string are rejected here. In that case nothing is written to the
		// socket; the connection delay is told of an error and the handler gets 1008.
		String deviceId = SystemUtils.getDeviceId(mContext);
		if (null != deviceId && deviceId.length() > 0) {

			JSONObject obj = new JSONObject();
			try {
				obj.put("devid", deviceId);
				// Version code of this app, as reported by SystemUtils.
				obj.put("ver", SystemUtils.getVersionCode(mContext));
				obj.put("devtype", DataPref.getInstance(mContext).getDevType());
				LogUtils.v(obj.toString());
				byte[] value = obj.toString().getBytes();
				sendMessage((byte) 1, value, os,
						mContext.getPackageName());
			} catch (JSONException e) {
				LogUtils.e(e);
			}
		} else {
			LogUtils.e("Device id is null, will try later !");
			ConnectDelay.getInstance().connectionError(false);
			mHandler.sendEmptyMessage(1008);
		}
	}

	/**
	 * Send heart beat to server
	 */
	private void sendConnectMessage(OutputStream os) throws IOException {
		// The heartbeat is a lone 0x00 byte, with no header, sequence or encryption.
		byte message = 0x00;
		os.write(message);
		os.flush();
	}

	/**
	 * Reply the push message
	 */
	private void sendReplyPushMessage(OutputStream os, String appID,
			long msgId, String regId, int seq) throws IOException {

		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", appID);
			obj.put("msgid", msgId);
			// regid comes from the stored app entry for appID, not from the regId argument, and is
			// left out when no entry matches.
			AppEntity app = AppInfoManager.getAppByAppID(appID);
			if (app != null) {
				obj.put("regid", app.getRegId());
			}

			LogUtils.v("reply push message : " + obj.toString());
			byte[] value = obj.toString().getBytes();
			// Echoes the server's sequence so the server can pair the reply with its push.
			sendMessage((byte) 11, value, os, seq);
		} catch (JSONException e) {
			LogUtils.e(e);
		}
	}

	private void sendRegisterMessage(OutputStream os, String appID,
			String appKey, String token, String packageName) throws IOException {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", appID);
			obj.put("appkey", appKey);
			// A regid is added only when the app already has a stored entry, so a first
			// registration sends just appid, appkey and any token.
			AppEntity app = AppInfoManager.getAppByAppID(appID);
			if (null != app) {
				obj.put("regid", app.getRegId());
			}

			if (token != null) {
				obj.put("token", token);
			}
			// Logs only the appid, so the app key stays out of the log.
			LogUtils.v("register message for appid : " + appID);
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 3, value, os, packageName);
		} catch (JSONException e) {
			LogUtils.e(e);
		}
	}

	private void sendRegisterMessage2(OutputStream os, String packageName,
			String token, String[] sendIds) throws IOException {
		JSONObject obj = new JSONObject();
		try {
			obj.put("pkg", packageName);
			if (null != token) {
				obj.put("token", token);
			}
			// An empty or null array leaves out "sendids". For "a,b" it becomes ["a","b"].
			if (null != sendIds && sendIds.length > 0) {
				JSONArray sendIdArray = new JSONArray();
				for (String id : sendIds) {
					sendIdArray.put(id);
				}
				obj.put("sendids", sendIdArray);
			}
			LogUtils.v("register message2 : " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 23, value, os, packageName);
		} catch (JSONException e) {
			LogUtils.e(e);
		}
	}

	private void sendUnRegisterMessage(OutputStream os, String appID,
			String appKey, String regID, String packageName) throws IOException {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appid", appID);
			obj.put("appkey", appKey);
			// A null regID drops the "regid" key entirely.
			obj.put("regid", regID);
			LogUtils.v("unregist message for appid : " + appID);
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 5, value, os, packageName);
		} catch (JSONException e) {
			LogUtils.e(e);
		}
	}

	private void sendUnregisterMessage2(OutputStream os, String packageName,
			String regId, String sendid) throws IOException {
		JSONObject obj = new JSONObject();
		try {
			obj.put("pkg", packageName);
			obj.put("regid", regId);
			// Unlike register2, this sends a single send id as a string rather than an array.
			obj.put("sendid", sendid);
			LogUtils.v("unregist message : " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 25, value, os, packageName);
		} catch (JSONException e) {
			LogUtils.e(e);
		}
	}

	private void sendCtrlCmdReplyMessage(OutputStream os, String result,
			int status, int receiveSeqId) throws IOException {
		JSONObject obj = new JSONObject();
		try {
			// Reply to a server control command. Its sequence comes from the command, so the
			// message is not registered in MessageManager.
			obj.put("result", result);
			obj.put("status", status);
			LogUtils.v("CtrlCmdReply message : " + obj.toString());
			byte[] value = obj.toString().getBytes();
			sendMessage((byte) 21, value, os, receiveSeqId);
		} catch (JSONException e) {
			LogUtils.e(e);
		}

	}

	/**
	 * Frame layout: type, VERSION, big-endian int sequence, big-endian int length, then the
	 * encrypted payload. For example, a 30-byte JSON gives a 40-byte buffer: 27 or another type,
	 * 0x80, seq, 30, payload. A null payload gives a 10-byte header with length 0.
	 */
	private void sendMessage(byte type, byte[] data, OutputStream os,
			String packageName) throws IOException {
		int length = 0;
		if (data != null) {
			length = data.length;
		}

		ByteBuffer buffer = ByteBuffer.allocate(HEAD_LENGTH + length);

		// type 1byte
		buffer.put(type);

		// version 1byte
		buffer.put(VERSION);

		// seq 4byte; count and click messages are not tracked
		int seq = MessageManager.optSeqId();
		// A sequence is drawn for every type, but type 27 is not recorded, so no package is tied
		// to count or click frames.
		if (27 != type) {
			LogUtils.i("send seq: " + seq);
			MessageManager.addMessage(seq, packageName);
		} else {
			LogUtils.d("count msg! no need add to MessageManager!");
		}
		buffer.putInt(seq);

		// length 4byte
		buffer.putInt(length);

		// data
		if (data != null) {
			// Only the payload is encrypted; the header goes out in clear.
			data = aesHelp.encrypt(data);
			buffer.put(data);
		}

		// A null stream drops the frame without error, even though its sequence was already
		// recorded above.
		if (os != null) {
			os.write(buffer.array());
			os.flush();
		}

	}

	// reply message
	private void sendMessage(byte type, byte[] data, OutputStream os, int seq)
			throws IOException {
		// Same layout as the other overload, but the caller supplies the sequence and
		// MessageManager is not touched.
		int length = 0;
		if (data != null) {
			length = data.length;
		}

		ByteBuffer buffer = ByteBuffer.allocate(HEAD_LENGTH + length);

		// type 1byte
		buffer.put(type);

		// version 1byte
		buffer.put(VERSION);

		LogUtils.v("message reply  " + seq);

		// seq 4byte
		buffer.putInt(seq);

		// length 4byte
		buffer.putInt(length);

		// data
		if (data != null) {
			data = aesHelp.encrypt(data);
			buffer.put(data);
		}

		if (os != null) {
			os.write(buffer.array());
			os.flush();
		}

	}
}
