/*
 * Wraps one SQLite database, taken from ExternalDbHelper, behind a single shared instance that
 * reads and writes the PushMsg, RegisterInfo, ForwardAppInfo and HbData tables. Inserts, updates,
 * deletes and queryMsg are wrapped in Runnables and queued on a one-thread executor. They run in
 * submission order off the caller's thread and return before the work is done, and queryMsg hands
 * its rows back through a Handler. getAppEntities, getAppById, getAppByPkg, getForwardAppEntities
 * and getHbDataEntities instead query synchronously on the caller's thread. Most writes finish by
 * calling the matching manager's init method with the stored context.
 */
package com.quadatec.stvpush.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.quadatec.stvpush.manager.AppInfoManager;
import com.quadatec.stvpush.manager.ForwardAppManager;
import com.quadatec.stvpush.manager.HbDataManager;
import com.quadatec.stvpush.model.AppEntity;
import com.quadatec.stvpush.model.ForwardAppEntity;
import com.quadatec.stvpush.model.HbDataEntity;
import com.quadatec.stvpush.model.MsgEntity;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncDbOpertor {
	private Context mContext = null;
	private SQLiteDatabase mDatabase = null;
	private static AsyncDbOpertor sInstance = null;
	/**
	 * Package-private and set once in the constructor; every queued operation of this instance
	 * shares it.
	 */
	QueryDatabaseExecutor mDbExecutor = null;

	/**
	 * One core and one maximum thread on an unbounded queue. The 10-second keep-alive only affects
	 * threads above the core size, so the single worker is not timed out.
	 */
	class QueryDatabaseExecutor {
		private static final int CORE_SIZE = 1;
		private static final int MAX_SIZE = 1;
		private static final long KEEP_TIME = 10L;

		private ThreadPoolExecutor pool;

		private QueryDatabaseExecutor() {
			// One worker; every write waits its turn, so none is lost under bursts.
			pool = new ThreadPoolExecutor(CORE_SIZE, MAX_SIZE, KEEP_TIME, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
		}

		public void execute(Runnable runnable) {
			pool.execute(runnable);
		}
	}

	/**
	 * The database handle is fetched once here and reused by every method for the life of the
	 * instance.
	 */
	private AsyncDbOpertor(Context context) {
		mContext = context;
		mDatabase = ExternalDbHelper.getDatabase();
		if (null == mDbExecutor) {
			mDbExecutor = new QueryDatabaseExecutor();
		}
	}

	/**
	 * The context from the first call is the one later handed to the manager init methods;
	 * contexts from later calls are dropped.
	 */
	public synchronized static AsyncDbOpertor getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new AsyncDbOpertor(context);
		}
		return sInstance;
	}

	/**
	 * The timestamp column gets the insert time as a "yyyy-MM-dd HH:mm:ss" string, not a value
	 * from the entity. A failed insert returns -1 and is only logged, and the caller is never
	 * told.
	 */
	public void insertMsg(final MsgEntity msgEntity) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ContentValues values = new ContentValues();
				values.put("msg_id", msgEntity.getMsgId());
				values.put("msg_type", msgEntity.getMsgType());
				values.put("reg_id", msgEntity.getRegId());
				values.put("pkg", msgEntity.getPackageName());
				values.put("content", msgEntity.getContent());
				values.put("try_count", msgEntity.getTryCount());
				values.put("status", msgEntity.getStatus());
				values.put("expire", msgEntity.getExpire());
				String timestamp = StringUtils.formatDate(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss");
				values.put("timestamp", timestamp);
				values.put("last_send", msgEntity.getLastSend());

				long rowId = mDatabase.insert("PushMsg", "", values);

				if (-1 == rowId) {
					LogUtils.e("Insert to db fail. MsgId: " + msgEntity.getMsgId());
				}
			}
		};

		mDbExecutor.execute(runnable);
	}

	/**
	 * A null entity or package is ignored. An existing row with the same package blocks the insert
	 * without being updated, and the early return also skips AppInfoManager.initApps. Unlike
	 * PushMsg, timestamp here is stored as epoch milliseconds.
	 */
	public void insertRegisterInfo(final AppEntity appEntity) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (appEntity == null || null == appEntity.getPackageName()) {
					return;
				}

				Cursor cursor = mDatabase.query("RegisterInfo", null,
						"pkg=?", new String[] { appEntity.getPackageName() },
						null, null, null);
				try {
					if (cursor.moveToFirst()) {
						LogUtils.i("Exist the same pkg: " + appEntity.getPackageName()
								+ " in database.");
						return;
					}

					ContentValues cv = new ContentValues();
					cv.put("app_id", appEntity.getAppId());
					cv.put("app_key", appEntity.getAppKey());
					cv.put("token", appEntity.getToken());
					cv.put("pkg", appEntity.getPackageName());
					cv.put("sdk_version", appEntity.getSdkVersion());
					cv.put("reg_id", appEntity.getRegId());
					cv.put("reg_status", appEntity.getRegStatus());
					cv.put("msg_id", appEntity.getMsgID());
					cv.put("timestamp", System.currentTimeMillis());

					LogUtils.i("Insert app info into register info table!");
					long rowId = mDatabase.insert("RegisterInfo", "", cv);
					if (-1 == rowId) {
						LogUtils.e("Insert to register info table fail ");
					}
					AppInfoManager.initApps(mContext);
				} catch (Exception e) {
					LogUtils.e("Error happened when insert RegisterInfo");
				} finally {
					if (null != cursor) {
						cursor.close();
					}
				}
			}
		};

		mDbExecutor.execute(runnable);
	}

	/**
	 * Returns rows with reg_status of 1 or more, with the "1" passed as a bound string. When two
	 * rows share an app id or package, the first one read is kept. For example, if rows 3 and 7
	 * both have app id A, row 7 is left out and its deletion is queued. Because that delete runs
	 * later on the worker, an immediate second call can still read row 7.
	 */
	public Vector<AppEntity> getAppEntities() {
		Vector<AppEntity> vector = new Vector<AppEntity>();
		Cursor cursor = null;
		AppEntity appInfo = null;

		try {
			cursor = mDatabase.query("RegisterInfo", null,
					"reg_status>=?", new String[] { "1" }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				appInfo = createAppInfo(cursor);
				if (checkRepeat(vector, cursor, appInfo)) {
					vector.add(appInfo);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return vector;
	}

	/**
	 * The cursor must sit on the row that appInfo was built from, because a match queues deletion
	 * of that row by its id column. A match on either app id or package counts. Returns true only
	 * when appInfo is new to the vector.
	 */
	public boolean checkRepeat(Vector<AppEntity> vector, Cursor cursor, AppEntity appInfo) {
		for (AppEntity appEntity : vector) {
			if (appEntity.getAppId().equals(appInfo.getAppId())
					|| appEntity.getPackageName().equals(appInfo.getPackageName())) {
				LogUtils.i("AppId: " + appInfo.getAppId() + " has exist, delete from db.");
				deleteRegisterInfoById(cursor.getString(cursor
						.getColumnIndex("id")));
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the row at the cursor's current position, so the caller must have moved the cursor
	 * onto a row first.
	 */
	private AppEntity createAppInfo(Cursor cursor) {
		AppEntity appEntity = new AppEntity();

		appEntity.setAppID(cursor.getString(cursor.getColumnIndex("app_id")));
		appEntity.setAppKey(cursor.getString(cursor.getColumnIndex("app_key")));
		appEntity.setPackageName(cursor.getString(cursor.getColumnIndex("pkg")));
		appEntity.setSdkVersion(cursor.getInt(cursor.getColumnIndex("sdk_version")));
		appEntity.setToken(cursor.getString(cursor.getColumnIndex("token")));
		appEntity.setMsgID(cursor.getLong(cursor.getColumnIndex("msg_id")));
		appEntity.setRegId(cursor.getString(cursor.getColumnIndex("reg_id")));
		appEntity.setRegStatus(cursor.getInt(cursor.getColumnIndex("reg_status")));
		appEntity.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
		return appEntity;
	}

	/**
	 * The numeric id is bound as its decimal string, e.g. 42 becomes "42".
	 */
	public void deleteMsg(final long msgId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mDatabase.delete("PushMsg", "msg_id=?",
						new String[] { "" + msgId });
			}
		};
		mDbExecutor.execute(runnable);
	}

	/**
	 * Removes every queued message of the given package.
	 */
	public void deleteMsg(final String pkg) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mDatabase.delete("PushMsg", "pkg=?",
						new String[] { pkg });
			}
		};
		mDbExecutor.execute(runnable);
	}

	/**
	 * Deletes only rows where both the package and the message id match.
	 */
	public void deleteMsg(final String pkg, final long msgId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mDatabase.delete("PushMsg", "pkg=? and "
						+ "msg_id=?", new String[] { pkg, msgId + "" });
			}
		};
		mDbExecutor.execute(runnable);
	}

	public void deleteAllMsg() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// A null where clause deletes every row of PushMsg.
				mDatabase.delete("PushMsg", null, new String[] {});
			}
		};
		mDbExecutor.execute(runnable);
	}

	public void deleteRegisterInfoByAppId(final String appId) {
		// This log line runs at once on the caller's thread, while the delete and the
		// AppInfoManager reload happen later on the worker.
		LogUtils.i("Delete app register info where appid = " + appId);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mDatabase.delete("RegisterInfo",
						"app_id=?", new String[] { appId });
				AppInfoManager.initApps(mContext);
			}
		};
		mDbExecutor.execute(runnable);
	}

	/**
	 * Used only by checkRepeat. Unlike the other RegisterInfo deletes, it does not call
	 * AppInfoManager.initApps afterwards.
	 */
	private void deleteRegisterInfoById(final String id) {
		LogUtils.i("Delete app register info where id = " + id);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mDatabase.delete("RegisterInfo", "id=?", new String[] { id });
			}
		};
		mDbExecutor.execute(runnable);
	}

	public void deleteRegisterInfoByPkg(final String pkg) {
		LogUtils.i("Delete app register info where pkg = " + pkg);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mDatabase.delete("RegisterInfo",
						"pkg=?", new String[] { pkg });
				AppInfoManager.initApps(mContext);
			}
		};
		mDbExecutor.execute(runnable);
	}

	/**
	 * Runs caller-supplied SQL whose result must include every PushMsg column read below. Because
	 * it shares the write queue, it sees every write submitted before it. An empty result still
	 * posts an empty list, but an exception sends no message at all.
	 */
	public void queryMsg(final Handler handler, final String sql, final String[] args) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Cursor cursor = mDatabase.rawQuery(sql, args);

				try {
					List<MsgEntity> msgEntities = new ArrayList<MsgEntity>();
					MsgEntity msgEntity = null;

					while (cursor.moveToNext()) {
						msgEntity = new MsgEntity();
						msgEntity.setDbId(cursor.getInt(cursor.getColumnIndex("id")));
						msgEntity.setMsgId(cursor.getLong(cursor
								.getColumnIndex("msg_id")));
						LogUtils.i("query msgId : "
								+ cursor.getLong(cursor.getColumnIndex("msg_id")));
						msgEntity.setMsgType(cursor.getInt(cursor
								.getColumnIndex("msg_type")));
						msgEntity.setRegId(cursor.getString(cursor
								.getColumnIndex("reg_id")));
						msgEntity.setPackageName(cursor.getString(cursor
								.getColumnIndex("pkg")));
						msgEntity.setContent(cursor.getString(cursor
								.getColumnIndex("content")));
						msgEntity.setTryCount(cursor.getInt(cursor
								.getColumnIndex("try_count")));
						msgEntity.setStatus(cursor.getInt(cursor
								.getColumnIndex("status")));
						msgEntity.setExpire(cursor.getLong(cursor
								.getColumnIndex("expire")));
						msgEntity.setLastSend(cursor.getLong(cursor
								.getColumnIndex("last_send")));
						msgEntity.setTimestamp(cursor.getString(cursor
								.getColumnIndex("timestamp")));

						msgEntities.add(msgEntity);
					}

					// The message is bound to the given handler and is handled on that handler's
					// thread with what set to 1018.
					Message msg = handler.obtainMessage();
					msg.what = 1018;
					msg.obj = msgEntities;
					handler.sendMessage(msg);
				} catch (Exception ex) {
					LogUtils.e("query database fail!");
				} finally {
					cursor.close();
				}
			}
		};
		mDbExecutor.execute(runnable);

	}

	public void updateMsg(final ContentValues values, final String wheres, final String[] args) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				LogUtils.i("update database !");
				mDatabase.update("PushMsg", values, wheres, args);
				// After a PushMsg update, the reload called here is AppInfoManager's, the same one
				// used for register info.
				AppInfoManager.initApps(mContext);
			}
		};
		mDbExecutor.execute(runnable);
	}

	/**
	 * The where clause and args go to SQLiteDatabase.update unchanged; a null where updates every
	 * row.
	 */
	public void updateRegisterInfo(final ContentValues values, final String where, final String[] args) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				LogUtils.i("update registerinfo table!");
				mDatabase.update("RegisterInfo", values, where, args);
				AppInfoManager.initApps(mContext);
			}
		};
		mDbExecutor.execute(runnable);
	}

	/**
	 * Runs at once on the caller's thread, so a queued insertRegisterInfo or delete may not be
	 * visible yet. Returns the first matching row, or null if there is none.
	 */
	public AppEntity getAppById(final String appId) {
		Cursor cursor = mDatabase.query("RegisterInfo", null,
				"app_id=?", new String[] { appId }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return createAppInfo(cursor);
			}
		} finally {
			cursor.close();
		}

		return null;
	}

	/**
	 * Same as getAppById but keyed on package: synchronous, first match or null, and blind to
	 * writes still in the queue.
	 */
	public AppEntity getAppByPkg(final String pkg) {
		Cursor cursor = mDatabase.query("RegisterInfo", null,
				"pkg=?", new String[] { pkg }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return createAppInfo(cursor);
			}
		} finally {
			cursor.close();
		}

		return null;
	}

	/**
	 * A null entity is skipped. There is no duplicate check, unlike RegisterInfo, and
	 * ForwardAppManager.initApps runs even when the insert fails.
	 */
	public void insertForwardAppInfo(final ForwardAppEntity appEntity) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (appEntity != null) {
					ContentValues cv = new ContentValues();
					cv.put("pkg", appEntity.getPackageName());
					cv.put("serviceid", appEntity.getServiceId());
					cv.put("sdk_version", appEntity.getSdkVersion());

					LogUtils.i("Insert forward app info into table!");
					long rowId = mDatabase.insert("ForwardAppInfo", "", cv);
					if (-1 == rowId) {
						LogUtils.e("Insert to forward app table failed ");
					}
					ForwardAppManager.initApps(mContext);
				}
			}
		};
		mDbExecutor.execute(runnable);
	}

	/**
	 * Same pattern as the other updates: the update runs on the worker, then
	 * ForwardAppManager.initApps is called.
	 */
	public void updateForwardAppInfo(final ContentValues values, final String where, final String[] args){
		Runnable runnable = new Runnable(){

			@Override
			public void run() {
				LogUtils.i("update forward app table!");
				mDatabase.update("ForwardAppInfo", values, where, args);
				ForwardAppManager.initApps(mContext);
			}
		};
		mDbExecutor.execute(runnable);
	}

	/**
	 * Returns every ForwardAppInfo row in cursor order, with no filter and no duplicate removal.
	 */
	public Vector<ForwardAppEntity> getForwardAppEntities() {
		Vector<ForwardAppEntity> vector = new Vector<ForwardAppEntity>();
		Cursor cursor = null;

		try {
			cursor = mDatabase.query("ForwardAppInfo", null, null, null, null,
					null, null);
			while (cursor != null && cursor.moveToNext()) {
				ForwardAppEntity appEntity = new ForwardAppEntity();
				appEntity.setPackageName(cursor.getString(cursor
						.getColumnIndex("pkg")));
				appEntity.setServiceId(cursor.getString(cursor
						.getColumnIndex("serviceid")));
				appEntity.setSdkVersion(cursor.getInt(cursor
						.getColumnIndex("sdk_version")));
				vector.add(appEntity);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return vector;
	}


	/**
	 * Unlike the other inserts, the timestamp comes from the entity, not from the current time. A
	 * null entity is skipped, and HbDataManager.initHbData runs even if the insert fails.
	 */
	public void insertHbData(final HbDataEntity hbDataEntity) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (hbDataEntity != null) {
					ContentValues cv = new ContentValues();
					cv.put("network_type", hbDataEntity.getNetworkType());
					cv.put("hb_interval", hbDataEntity.getHbInterval());
					cv.put("timestamp", hbDataEntity.getTimetimeStamp());

					LogUtils.i("Insert heart beat data into table!");
					long rowId = mDatabase.insert("HbData", "", cv);
					if (-1 == rowId) {
						LogUtils.e("Insert to heart beat data table failed ");
					}
					HbDataManager.initHbData(mContext);
				}
			}
		};
		mDbExecutor.execute(runnable);
	}

	/**
	 * Same pattern as the other updates: the update runs on the worker, then
	 * HbDataManager.initHbData is called.
	 */
	public void updateHbData(final ContentValues values, final String where, final String[] args){
		Runnable runnable = new Runnable(){

			@Override
			public void run() {
				LogUtils.i("update heart beat data table!");
				mDatabase.update("HbData", values, where, args);
				HbDataManager.initHbData(mContext);
			}
		};
		mDbExecutor.execute(runnable);
	}

	/**
	 * The result is keyed by network_type, so when two rows share a type the one read later
	 * replaces the earlier. For example, two rows with type "wifi" and intervals 60 and 120 leave
	 * only the second in the map.
	 */
	public Map<String, HbDataEntity> getHbDataEntities() {
		Map<String, HbDataEntity> hbData = new HashMap<String, HbDataEntity>();
		Cursor cursor = null;

		try {
			cursor = mDatabase.query("HbData", null, null, null, null,
					null, null);
			while (cursor != null && cursor.moveToNext()) {
				HbDataEntity hbDataEntity = new HbDataEntity();
				hbDataEntity.setNetworkType(cursor.getString(cursor
						.getColumnIndex("network_type")));
				hbDataEntity.setHbInterval(cursor.getInt(cursor
						.getColumnIndex("hb_interval")));
				hbDataEntity.setTimetimeStamp(cursor.getLong(cursor
						.getColumnIndex("timestamp")));
				hbData.put(hbDataEntity.getNetworkType(), hbDataEntity);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return hbData;
	}
}
