/*
 * Re-sends push messages that their apps have not acknowledged. repushMsg, checkSuccessMsg and
 * checkUnreplyMsg each pass a query and mHandler to the shared AsyncDbOpertor, and a reply with
 * code 1018 carrying a MsgEntity list goes to handleMsg. For each live status-0 message, handleMsg
 * raises and stores its try count. It then arms a five-minute ACTION_REPUSH alarm carrying the
 * message id and broadcasts the message to its package.
 */
package com.quadatec.stvpush.manager;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.quadatec.stvpush.db.AsyncDbOpertor;
import com.quadatec.stvpush.model.AppEntity;
import com.quadatec.stvpush.model.MsgEntity;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.StringUtils;

import java.net.Socket;
import java.util.List;

public class RepushHandler {
	private Context mContext;
	private AsyncDbOpertor mDbOpertor;

	private static final int TRY_MAX = 5;// 推送消息最多尝试次数

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 1018 is the only code handled; any other code is ignored, and a null or empty list
			// does nothing.
			case 1018:
				List<MsgEntity> msgEntities = (List<MsgEntity>) msg.obj;
				if (null != msgEntities && msgEntities.size() > 0) {
					handleMsg(msgEntities);
				}
				break;
			}
		}
	};

	public RepushHandler(Context context, Socket socket, Handler handler) {
		mContext = context;
		mDbOpertor = AsyncDbOpertor.getInstance(context);
	}

	public RepushHandler(Context context, Handler handler) {
		this(context, null, handler);
	}

	public void setSocket(Socket socket) {
	}

	public void handleMsg(List<MsgEntity> msgEntities) {
		for (MsgEntity msgEntity : msgEntities) {
			long cur = System.currentTimeMillis();
			// A row is purged only when it is past its expire time and also more than 24 h past
			// its timestamp. For example, a message past expire whose timestamp is 10 h old falls
			// through, and is skipped below as expired without being deleted.
			if (cur > msgEntity.getExpire()
					&& cur > StringUtils.parseDate(msgEntity.getTimestamp(),
							"yyyy-MM-dd HH:mm:ss") + 24 * 60 * 60 * 1000) {
				mDbOpertor.deleteMsg(msgEntity.getMsgId());
				continue;
			}

			// Any other status, such as the status-1 rows from checkSuccessMsg, only goes through
			// the purge step above.
			if (msgEntity.getStatus() == 0) { // not reply
				LogUtils.i("handle unreply message <" + msgEntity.getMsgId()
						+ ">");
				if (msgEntity.getExpire() < System.currentTimeMillis()) {
					LogUtils.i("Message <" + msgEntity.getMsgId()
							+ "> has expire.");
					continue;
				}
				// tryCount is raised before each send, so with TRY_MAX 5 a message is broadcast at
				// most five times: counts 0 to 4 pass, and 5 stops it.
				if (msgEntity.getTryCount() >= TRY_MAX) { // max try,no try
															// anymore
					LogUtils.i("Message <" + msgEntity.getMsgId()
							+ "> has push " + TRY_MAX + " times, no try again.");
					continue;
				}
				// 295 s sits just under the 300 s repush alarm, so a query fired by that alarm
				// five minutes after the last send passes. An earlier query, such as one 120 s
				// after sending, is held back.
				if (System.currentTimeMillis() - msgEntity.getLastSend() < 295L * 1000) {
					LogUtils.i("Message <"
							+ msgEntity.getMsgId()
							+ "> repush interval less than delay time.");
					continue;
				}
				String regId = msgEntity.getRegId();
				AppEntity appEntity = AppInfoManager.getAppByRegId(regId);
				if (null == appEntity) {
					LogUtils.i("Register info has changed, delete message <"
							+ msgEntity.getMsgId() + ">,app regId: " + regId);
					continue;
				}
				// The count and last_send are written before the broadcast, so the next pass
				// measures its 295 s gap from this send.
				msgEntity.setTryCount(msgEntity.getTryCount() + 1);
				ContentValues cv = new ContentValues();
				cv.put("try_count", msgEntity.getTryCount());
				cv.put("last_send", System.currentTimeMillis());
				String where = "msg_id = ?";
				String[] args = { msgEntity.getMsgId() + "" };
				mDbOpertor.updateMsg(cv, where, args);
				sendRepush(msgEntity);
				sendBroadcast(msgEntity);
			}
		}
	}

	public void sendRepush(MsgEntity msgEntity) {
		if (null == msgEntity) {
			return;
		}
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		Intent repushIntent = new Intent("com.quadatec.stvpush.ACTION_REPUSH");
		repushIntent.putExtra("value_message_id", msgEntity.getMsgId());
		// The request code is the message id cast to int, so each message keeps its own alarm, and
		// FLAG_UPDATE_CURRENT refreshes the extras when it is re-armed.
		PendingIntent repushPendingIntent = PendingIntent.getBroadcast(
				mContext.getApplicationContext(), (int) msgEntity.getMsgId(),
				repushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
				.elapsedRealtime() + 5 * 60 * 1000, repushPendingIntent);
	}

	public void sendBroadcast(MsgEntity msgEntity) {
		Intent intent = new Intent();
		intent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_MESSAGE");
		// The package name is added as a category, and the permission
		// <package>.permission.PUSH_RECEIVER limits delivery to receivers that hold it.
		intent.addCategory(msgEntity.getPackageName());
		intent.putExtra("value_message_id", msgEntity.getMsgId());
		intent.putExtra("value_message", msgEntity.getContent());
		intent.putExtra("msg_type", msgEntity.getMsgType());
		mContext.sendBroadcast(intent, msgEntity.getPackageName()
				+ ".permission.PUSH_RECEIVER");
		LogUtils.i("Message <" + msgEntity.getMsgId() + "> push to package <"
				+ msgEntity.getPackageName() + "> " + msgEntity.getTryCount()
				+ " times.");

	}

	/**
	 * 推送时间到，若onMessageReply之后，库中状态仍为0，则是没收到回应，再次push
	 * 
	 * @param msgId
	 */
	public void repushMsg(long msgId) {
		String sql = "select * from PushMsg where msg_id = ?";
		mDbOpertor.queryMsg(mHandler, sql, new String[] { msgId + "" });
	}

	public void checkSuccessMsg() {
		String sql = "select * from PushMsg where status=?";
		mDbOpertor.queryMsg(mHandler, sql, new String[] { "1" });
	}

	public void checkUnreplyMsg() {
		String sql = "select * from PushMsg where status!=?";
		mDbOpertor.queryMsg(mHandler, sql, new String[] { "1" });
	}

}
