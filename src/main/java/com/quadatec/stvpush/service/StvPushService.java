/*
 * Keeps one TCP connection open from the device to a push server and relays commands between
 * client apps and that server. onCreate enters foreground mode, loads the server address list and
 * queues connectTask on the shared SenderExecutor. Connection progress then moves through the
 * shared ConnectionState, through alarms handled by AlarmReceiver, and through messages posted to
 * DefaultHandler, which calls onHandleMessage. Client apps send start intents whose "extra_push"
 * extra names a command; most commands queue a MessageSender over the current mSocket and post a
 * 30-second timeout message. Answers go back as ACTION_RECEIVE_PUSH_COMMAND broadcasts,
 * categorised by the caller's package and limited to holders of that package's PUSH_RECEIVER
 * permission.
 */
package com.quadatec.stvpush.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;

import com.quadatec.stvpush.R;
import com.quadatec.stvpush.aidl.CtrlCallBack;
import com.quadatec.stvpush.aidl.CtrlService;
import com.quadatec.stvpush.db.AsyncDbOpertor;
import com.quadatec.stvpush.manager.AppInfoManager;
import com.quadatec.stvpush.manager.ConnectDelay;
import com.quadatec.stvpush.manager.CtrlManager;
import com.quadatec.stvpush.manager.ForwardAppManager;
import com.quadatec.stvpush.manager.RepushHandler;
import com.quadatec.stvpush.model.AppEntity;
import com.quadatec.stvpush.model.ForwardAppEntity;
import com.quadatec.stvpush.model.PushStatus;
import com.quadatec.stvpush.net.HeartbeatHelper;
import com.quadatec.stvpush.net.IOConnect;
import com.quadatec.stvpush.net.MessageSender;
import com.quadatec.stvpush.net.RequestIpTask;
import com.quadatec.stvpush.net.SenderExecutor;
import com.quadatec.stvpush.receiver.AlarmReceiver;
import com.quadatec.stvpush.receiver.ClickNoticeReceiver;
import com.quadatec.stvpush.receiver.StvPushReceiver;
import com.quadatec.stvpush.serialize.DataPref;
import com.quadatec.stvpush.socket.ConnectionState;
import com.quadatec.stvpush.util.FileUtils;
import com.quadatec.stvpush.util.ForegroundServiceUtils;
import com.quadatec.stvpush.util.GeneralID;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.msgpack.MessagePack;

public class StvPushService extends Service {

	/**
	 * Registered twice in onCreate, once for package removal and once for power-save changes, and
	 * unregistered once in onDestroy.
	 */
	private StvPushReceiver mPushReceiver = new StvPushReceiver();
	private AlarmReceiver mAlarmReceiver = new AlarmReceiver();
	private ClickNoticeReceiver mNoticeReceiver = new ClickNoticeReceiver();
	
	/**
	 * Singletons fetched in onCreate; every method below assumes onCreate has already set them.
	 */
	private AsyncDbOpertor mDbOpertor;
	private Handler mHandler;
	private AlarmManager mAlarm;
	private ConnectDelay mConnectDelay;
	private RepushHandler mRepushHandler;
	private SenderExecutor mExecutor;
	/**
	 * Replaced by each successful connectWithAddress and set to null by stopConnect; each
	 * MessageSender captures the value current when it is built, which may be null.
	 */
	private Socket mSocket;
	/**
	 * Entries are "host" or "host:port" strings; index 0 is the address currently in use, and
	 * removing it moves the next connect to the following entry.
	 */
	private List<String> mSocketIps;
	private DataPref mDataPref;
	/**
	 * Set by sendInit and cancelled by handler message 1023.
	 */
	private PendingIntent initTimeoutIntent;
	
	/**
	 * Delay in milliseconds before a per-command timeout message reaches onHandleMessage.
	 */
	private static final int EXPIRATION = 30000;
	
	/**
	 * Each bind gets a fresh ServiceImpl, but every instance writes to the same CtrlManager map,
	 * so callbacks outlive the binder object that registered them.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceImpl();
	}

	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * The handler is built before checkUnreplyMsg because RepushHandler takes it. mSocketIps is
	 * loaded before connectTask is queued because getSocketAddress reads it. The socket connect
	 * runs on the executor thread, never on the main thread.
	 */
	@Override
	public void onCreate() {
		LogUtils.i("PushService Created ...");
		persistentService();
		mHandler =  new DefaultHandler(this);
		mConnectDelay = ConnectDelay.getInstance();
		mDbOpertor = AsyncDbOpertor.getInstance(this);
		mExecutor = SenderExecutor.getInstance();
		mDataPref = DataPref.getInstance(this);
		
		checkUnreplyMsg();

		mAlarm = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
		mSocketIps = FileUtils.getIpAddress(this);
		mExecutor.execute(connectTask);
		
		sendStartBroadcast();
		registerAlarmReceiver();
		registerNoticeReceiver();
		registerPackageReceiver();
		registerPowerSaveReceiver();
	}

	/**
	 * Dynamically registered, so notification clicks are received only while this service exists.
	 */
	private void registerNoticeReceiver() {
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.quadatec.stvpush.ACTION_CLICK_NOTIFICATION");
        filter.addCategory("com.quadatec.stvpush");
        registerReceiver(mNoticeReceiver, filter);
	}
	
	/**
	 * Receives the heart-beat, reconnect and repush alarms scheduled by setHeartBeat,
	 * sendConnectAlarm and the repush logic.
	 */
	private void registerAlarmReceiver() {
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.quadatec.stvpush.ACTION_HEART_BEAT");
        filter.addAction("com.quadatec.stvpush.ACTION_RECONNECT");
        filter.addAction("com.quadatec.stvpush.ACTION_REPUSH");
        registerReceiver(mAlarmReceiver, filter);
	}


	/**
	 * No socket exists yet, so this RepushHandler is built without one; case 1009 later hands it
	 * the live socket through setSocket.
	 */
	private void checkUnreplyMsg() {
		LogUtils.i("Send unreply message !");
		mRepushHandler = new RepushHandler(this, mHandler);
		mRepushHandler.checkUnreplyMsg();
	}

	/**
	 * FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 (HONEYCOMB_MR1), so older releases send
	 * without it and stopped apps there will not receive the broadcast.
	 */
	@SuppressLint("InlinedApi")
	private void sendStartBroadcast() {
		Intent intent = new Intent("com.quadatec.stvpush.ACTION_SERVICE_STARTED");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		sendBroadcast(intent);
	}
	
	@SuppressLint("InlinedApi")
	private void sendConnectedBroadcast() {
		Intent intent = new Intent("com.quadatec.stvpush.ACTION_CONNECTED_PUSH");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * A null intent arrives when the system restarts this sticky service, and the service returns
	 * at once. Every path returns START_STICKY, unknown actions included. Actions tested before
	 * the ConnectionState gate run whatever the connection state; those after it need
	 * STATE_CONNECTED.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( null == intent) {
			return Service.START_STICKY;
		}
		
		// handle the intent
		String action = intent.getStringExtra("extra_push");
		String packageName = intent.getStringExtra("pkg");
		LogUtils.i("Service receive " + (null == packageName ? "" : "from " + packageName)  + " intent, action: " + action);
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_HB_TIMEOUT".equals(action)) {
			restartConnect(true);
			return START_STICKY;
		} 
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_REMOVE_PKG".equals(action)) {
			removePackage(intent);
			return START_STICKY;
		} 
		
		// connectTask ignores this request unless the state is unconnected or waiting to
		// reconnect, so repeated CONNECT intents do not open parallel sockets.
		if ("com.quadatec.stvpush.EXTRA_VALUE_CONNECT".equals(action)) {
			mExecutor.execute(connectTask);
			return START_STICKY;
		}

		// -1 is the default when the extra is missing. A new RepushHandler bound to the current
		// socket replaces the stored one.
		if ("com.quadatec.stvpush.EXTRA_VALUE_REPUSH".equals(action)) {
			long msgId = intent.getLongExtra("value_message_id", -1);
			if (-1 != msgId) {
				mRepushHandler = new RepushHandler(this, mSocket, mHandler);
				mRepushHandler.repushMsg(msgId);
			}
			return START_STICKY;
		}
		
		// Delivered by the service alarm set in syncApps when no sync answer cancelled it within
		// 20 seconds; the retry waits the delay that ConnectDelay reports after reqSyncError.
		if ("com.quadatec.stvpush.ACTION_SYNC_TIMEOUT".equals(action)) {
			ConnectDelay.getInstance().reqSyncError();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkSyncApps();
				}
			}, ConnectDelay.getInstance().getSyncDelay());
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.ACTION_SYNC".equals(action)) {
			syncApps();
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_NET_CHANGED".equals(action)) {
			netChanged();
			return START_STICKY;
		}
		
		if("com.quadatec.stvpush.EXTRA_VALUE_CLICKNOTICE".equals(action)) {
			sendClickNotice(intent);
			return START_STICKY;
		}
		
		if("com.quadatec.stvpush.EXTRA_VALUE_COUNTMESSAGE".equals(action)) {
			countMessage(intent);
			return START_STICKY;
		}
		
		// Only a connected or initialising link is torn down. The head address is dropped so that
		// the reconnect scheduled by restartConnection tries the next entry.
		if ("com.quadatec.stvpush.EXTRA_VALUE_RECONNECT".equals(action)) {
			if (ConnectionState.getState() == ConnectionState.STATE_CONNECTED
					|| ConnectionState.getState() == ConnectionState.STATE_INITING) {
				mSocketIps.remove(0);
				mExecutor.execute(restartConnection);
			}
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_GET_APP_STATE".equals(action)) {
			getAppState(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_REQ_IP".equals(action)) {
			RequestIpTask task = new RequestIpTask(this, mHandler);
			mExecutor.execute(task);
			return START_STICKY;
		}
		
		// onCreate always sets mRepushHandler, so this check only matters if that ever changes.
		if ("com.quadatec.stvpush.EXTRA_VALUE_CHECK_MSGDB".equals(action)) {
			if(null != mRepushHandler) {
				mRepushHandler.checkSuccessMsg();
				mRepushHandler.checkUnreplyMsg();
			}
			return START_STICKY;
		}
		
		// Any remaining action without a live connection is answered with RESULT_PUSH_UNREADY,
		// provided the caller named its package; otherwise it is dropped silently.
		if (ConnectionState.getState() != ConnectionState.STATE_CONNECTED) {
			if (null != packageName) {
				Intent reIntent = new Intent();
				reIntent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND");
				reIntent.addCategory(packageName);
				reIntent.putExtra("value_command", action);
				reIntent.putExtra("value_result", PushStatus.RESULT_PUSH_UNREADY);
				reIntent.putExtra("value_error_info", PushStatus.INFO_PUSH_UNREADY);
				sendBroadcast(reIntent,  packageName + ".permission.PUSH_RECEIVER");
				LogUtils.w("Push service has not connect push server, please try later. refuse package: " + packageName);
			}
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_REGISTER".equals(action)) {
			register(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_REGISTER2".equals(action)) {
			register2(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER".equals(action)) {
			unregister(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER2".equals(action)) {
			unregister2(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_SUBSCRIBE".equals(action)) {
			subscribe(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_UNSUBSCRIBE".equals(action)) {
			unsubscribe(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_QUERY_TOPIC".equals(action)) {
			queryTopic(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_BIND_USER".equals(action)) {
			bindUser(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_UNBIND_USER".equals(action)) {
			unbindUser(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_TIMEPUSH".equals(action)) {
			timePush(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_PAUSE".equals(action)) {
			pause(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_RESUME".equals(action)) {
			resume(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_FORWARD_REGISTER".equals(action)) {
			forwardRegister(intent);
			return START_STICKY;
		}
		
		if ("com.quadatec.stvpush.EXTRA_VALUE_FORWARD_IN".equals(action)) {
			forwardIn(intent);
			return START_STICKY;
		}
		
		return START_STICKY;
	}
	
	/**
	 * Runs before the connection gate and always replies with result 0, even for unknown apps. A
	 * status other than NONE, NORMAL or PAUSE keeps the initial "NONE".
	 */
	private void getAppState(Intent intent) {
		String appId = intent.getStringExtra("app_id");
		String appPkg = intent.getStringExtra("pkg");
		AppEntity appEntity = AppInfoManager.getAppByAppID(appId);
		String state = "NONE";
		// register status: 0 none, 1 normal, 2 paused
		if (null == appEntity || appEntity.getRegStatus() == AppEntity.STATE_NONE) {
			state = "NONE";
		} else if (appEntity.getRegStatus() == AppEntity.STATE_NORMAL) {
			state = "NORMAL";
		} else if (appEntity.getRegStatus() == AppEntity.STATE_PAUSE) {
			state = "PAUSE";
		}
		LogUtils.i(appPkg + " register state: " + state);
		Intent replyIntent = new Intent();
		replyIntent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND");
		replyIntent.addCategory(appPkg);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			replyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		replyIntent.putExtra("value_command", "com.quadatec.stvpush.EXTRA_VALUE_GET_APP_STATE");
		replyIntent.putExtra("value_result", 0);
		replyIntent.putExtra("app_state", state);
		sendBroadcast(replyIntent, appPkg + ".permission.PUSH_RECEIVER");
	}
	
	/**
	 * Both checks run in turn, so when package and service id are both blank, errInfo ends as
	 * "service id is null" with RESULT_INVALID_PARAM. An error reply is still broadcast. A valid
	 * request inserts a row when no entity exists or the entity has no service id, and otherwise
	 * updates serviceid and sdk_version by pkg.
	 */
	public void forwardRegister(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		String serviceID = intent.getStringExtra("service_id");
		int sdkVersion = intent.getIntExtra("sdk_version", 0);
		int result = 0;
		String errInfo = null;
		
		if (null == pkg || "".equals(pkg.trim())) {
			LogUtils.e("The register package name is null !");
			result = PushStatus.RESULT_INVALID_PARAM;
			errInfo = "package is null";
		}
		
		if (null == serviceID || "".equals(serviceID.trim())) {
			LogUtils.e("The register service id is null !");
			result = PushStatus.RESULT_INVALID_PARAM;
			errInfo = "service id is null";
		}
		
		if (result == 0) {
			ForwardAppEntity entity = ForwardAppManager.getEntityByPkg(pkg);
			if (null == entity || null == entity.getServiceId()) {
				ForwardAppEntity appEntity = new ForwardAppEntity();
				appEntity.setPackageName(pkg);
				appEntity.setServiceId(serviceID);
				appEntity.setSdkVersion(sdkVersion);
				mDbOpertor.insertForwardAppInfo(appEntity);
			} else {
				ContentValues values = new ContentValues();
				values.put("serviceid", serviceID);
				values.put("sdk_version", sdkVersion);
				mDbOpertor.updateForwardAppInfo(values, "pkg=?", new String[]{ pkg });
			}
		}
		
		Intent replyIntent = new Intent();
		replyIntent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND");
		replyIntent.addCategory(pkg);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			replyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		replyIntent.putExtra("value_command", "com.quadatec.stvpush.EXTRA_VALUE_FORWARD_REGISTER");
		replyIntent.putExtra("value_result", result);
		replyIntent.putExtra("value_error_info", errInfo);
		sendBroadcast(replyIntent, pkg + ".permission.PUSH_RECEIVER");
	}
	
	/**
	 * The registered entity only gates the send; the service id packed is the one from the intent.
	 * The MsgForward is serialised with MessagePack, and any Throwable while packing drops the
	 * message after a log line. The bytes travel as MessageSender type 100.
	 */
	private void forwardIn(Intent intent) {
		byte[] msg = intent.getByteArrayExtra("value_message");
		String pkg = intent.getStringExtra("pkg");
		String serviceID = intent.getStringExtra("service_id");
		String module = intent.getStringExtra("module");
		ForwardAppEntity entity = ForwardAppManager.getEntityByPkg(pkg);
		
		if (null != entity && null != entity.getServiceId()) {
			IOConnect.MsgForward msgforward = new IOConnect.MsgForward();
			msgforward.service = serviceID;
			msgforward.module = module;
			msgforward.body = msg;
			MessagePack pack = new MessagePack();
			byte[] packBytes;
			
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				pack.write(out, msgforward);
				packBytes = out.toByteArray();
			} catch (Throwable e) {
				LogUtils.e("pack msg failed: " + e.getMessage());
				return;
			}

			LogUtils.i("forward in msg, packlen:" + packBytes.length + ", pkg:" + pkg);
			MessageSender sender = new MessageSender(this, mSocket, mHandler);
			sender.setData(packBytes);
			sender.setType(100);
			sender.setPackageName(pkg);
			mExecutor.execute(sender);
		} else {
			LogUtils.w("forward app info is null: " + pkg);
			if (null != pkg && !"".equals(pkg.trim())) {
				handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_FORWARD_IN", pkg);
			}
		}
	}

	/**
	 * An app already in NORMAL state gets an immediate success with no server traffic. Otherwise a
	 * type 37 request carries the stored regId, and message 1025 times it out.
	 */
	private void resume(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		String appId = intent.getStringExtra("app_id");
		AppEntity appEntity = AppInfoManager.getAppByAppID(appId);
		if (null == appEntity || appEntity.getRegStatus() == AppEntity.STATE_NONE) {
			LogUtils.w("Register app info is null !");
			if (null != pkg && !"".endsWith(pkg.trim())) {
				handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_RESUME", pkg);
			}
			return;
		}
		
		if (appEntity.getRegStatus() == AppEntity.STATE_NORMAL) {
			Intent replyIntent = new Intent();
			replyIntent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND");
			replyIntent.addCategory(pkg);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				replyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			replyIntent.putExtra("value_command", "com.quadatec.stvpush.EXTRA_VALUE_RESUME");
			replyIntent.putExtra("value_result", 0);
			sendBroadcast(replyIntent, pkg + ".permission.PUSH_RECEIVER");
			return;
		}
		
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setPackageName(pkg);
		sender.setType(37);
		sender.setAppId(appId);
		sender.setRegId(appEntity.getRegId());
		mExecutor.execute(sender);
		
		// The package is interned because Handler.removeMessages(what, object) matches obj by
		// identity; any other interned copy of the same name can then cancel this timeout.
		Message msg = mHandler.obtainMessage(1025, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
	}

	/**
	 * Mirrors resume: an app already paused is answered locally with success; otherwise a type 35
	 * request goes out with timeout message 1024.
	 */
	private void pause(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		String appId = intent.getStringExtra("app_id");
		AppEntity appEntity = AppInfoManager.getAppByAppID(appId);
		if (null == appEntity || appEntity.getRegStatus() == AppEntity.STATE_NONE) {
			LogUtils.w("Register app info is null !");
			if (null != pkg && !"".endsWith(pkg.trim())) {
				handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_PAUSE", pkg);
			}
			return;
		}
		
		if (appEntity.getRegStatus() == AppEntity.STATE_PAUSE) {
			Intent replyIntent = new Intent();
			replyIntent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND");
			replyIntent.addCategory(pkg);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				replyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			replyIntent.putExtra("value_command", "com.quadatec.stvpush.EXTRA_VALUE_PAUSE");
			replyIntent.putExtra("value_result", 0);
			sendBroadcast(replyIntent, pkg + ".permission.PUSH_RECEIVER");
			return;
		}
		
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setPackageName(pkg);
		sender.setType(35);
		sender.setAppId(appId);
		sender.setRegId(appEntity.getRegId());
		mExecutor.execute(sender);
		
		Message msg = mHandler.obtainMessage(1024, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
	}


	/**
	 * Either no network or power-save mode closes the socket. When the network is usable,
	 * ConnectDelay is told the network type, and the address list is reloaded when the vendor
	 * changed. A reconnect alarm is then requested; sendConnectAlarm acts only from
	 * STATE_UNCONNECT, so a live connection stays as it is.
	 */
	public void netChanged() {
		if (!SystemUtils.isNetworkAvailable(this) || SystemUtils.isPowerSaveMode(this)) {
			if (!SystemUtils.isNetworkAvailable(this)) {
				LogUtils.i("network is unavilable.");
			}
			
			if (SystemUtils.isPowerSaveMode(this)) {
				LogUtils.i("The power save is opened.");
			}
			mExecutor.execute(closeConnection);
		} else {
			LogUtils.i("network is avilable.");
			mConnectDelay.changeNetwork(SystemUtils.getNetworkType(this));
			if (mConnectDelay.isNetworkVendorChanged(SystemUtils.getNetworkVendor(this))) {
				mSocketIps = FileUtils.getIpAddress(this);
				LogUtils.i("network vendor changed.");
			}
			
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					sendConnectAlarm();
				}
			});
		}
	}

	/**
	 * Identifiers come from the intent, not from local records. Because this action is handled
	 * before the connection gate, the sender may get a null mSocket. The local row is deleted by
	 * app id right after queuing the send, without waiting for a server reply.
	 */
	private void removePackage(Intent intent) {
		String packageName = intent.getStringExtra("pkg");
	
		String appID = intent.getStringExtra("app_id");
		String appKey = intent.getStringExtra("app_key");
		String regId = intent.getStringExtra("value_regid");
		
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setPackageName(packageName);
		sender.setType(5);
		sender.setAppId(appID);
		sender.setAppKey(appKey);
		sender.setRegId(regId);
		mExecutor.execute(sender);
		
		mDbOpertor.deleteRegisterInfoByAppId(appID);
	}
	
	/**
	 * The type 33 request carries the stored appId and regId; message 1012 answers a timeout.
	 */
	private void unbindUser(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		if (null == pkg || "".equals(pkg.trim())) {
			LogUtils.e("The package name is null !");
			return;
		}
		
		AppEntity entity = AppInfoManager.getAppByPkg(pkg);
		if (entity == null) {
			LogUtils.e("The app is not registered.");
			handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_UNBIND_USER", pkg);
			return;
		}

		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setPackageName(pkg);
		sender.setType(33);
		sender.setPackageName(pkg);
		sender.setAppId(entity.getAppId());
		sender.setRegId(entity.getRegId());
		mExecutor.execute(sender);
		
		Message msg = mHandler.obtainMessage(1012, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
	}
	
	/**
	 * Handled before the connection gate. The repush alarm is cancelled and the message row is
	 * marked before the app lookup, so even an unregistered caller stops retries. The stored sdk
	 * version follows the intent in either direction here, whereas register only raises it. The
	 * report goes out only when a socket exists.
	 */
	private void countMessage(Intent intent) {
		String packageName = intent.getStringExtra("pkg");
		long msgId = intent.getLongExtra("msg_id", 0);
		cancelRepush(msgId);
		updateMsgStatus(msgId);
		
		AppEntity appEntity = AppInfoManager.getAppByPkg(packageName);
		if (null == appEntity) {
			LogUtils.w("Register app info is null !");
			if (null != packageName && !"".endsWith(packageName.trim())) {
				handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_COUNTMESSAGE", packageName);
			}
			return;
		}
		int sdkVersion = intent.getIntExtra("sdk_version", 0);
		
		if (appEntity.getSdkVersion() != sdkVersion) {
			appEntity.setSdkVersion(sdkVersion);
			updateSdkVersion(appEntity, sdkVersion);
		}
	
		if (null != mSocket) {
			MessageSender sender = new MessageSender(this, mSocket, mHandler);
			sender.setType(27);
			sender.setAppId(appEntity.getAppId());
			sender.setPackageName(packageName);
			sender.setMsgId(msgId);
			sender.setNotice(false);
			mExecutor.execute(sender);
		}
	}
	
	/**
	 * The long id is narrowed to int for the request code, keeping its low 32 bits; for example
	 * 4294967297 becomes 1. cancel only hits an alarm whose PendingIntent has the same action and
	 * the same narrowed request code.
	 */
	private void cancelRepush(long msgId) {
		Intent intent = new Intent("com.quadatec.stvpush.ACTION_REPUSH");
		PendingIntent operation = PendingIntent.getBroadcast(getApplicationContext(),
        		(int) msgId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarm.cancel(operation);
	}

	/**
	 * Sets status to 1 on every row whose msg_id matches; the id is bound as its decimal string.
	 */
	public void updateMsgStatus(long msgId) {
		ContentValues values = new ContentValues();
		values.put("status", 1);
		String wheres = "msg_id=?";
		String[] args = new String[]{ String.valueOf(msgId) };
		mDbOpertor.updateMsg(values, wheres, args);
	}
	
	/**
	 * Missing extras default to a window of 0:00 to 23:59. The type 29 request is timed out by
	 * message 1017.
	 */
	private void timePush(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		int startHour = intent.getIntExtra("start_hour", 0);
		int startMin = intent.getIntExtra("start_min", 0);
		int endHour = intent.getIntExtra("end_hour", 23);
		int endMin = intent.getIntExtra("end_min", 59);
		
		AppEntity entity = AppInfoManager.getAppByPkg(pkg);
		if (null == entity) {
			LogUtils.w("Register app info is null !");
			if (null != pkg && !"".endsWith(pkg.trim())) {
				handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_TIMEPUSH", pkg);
			}
			return;
		} 
		
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setType(29);
		sender.setAppId(entity.getAppId());
		sender.setPackageName(pkg);
		sender.setStartHour(startHour);
		sender.setStartMin(startMin);
		sender.setEndHour(endHour);
		sender.setEndMin(endMin);
		mExecutor.execute(sender);
		
		Message msg = mHandler.obtainMessage(1017, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
	}

	/**
	 * Same type 27 as countMessage but with notice set to true. No registration check is made, and
	 * this runs before the connection gate.
	 */
	private void sendClickNotice(Intent intent) {
		String appId = intent.getStringExtra("app_id");
		long msg_id = intent.getLongExtra("msg_id", 0);
		String packageName = intent.getStringExtra("pkg");
		
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setType(27);
		sender.setAppId(appId);
		sender.setMsgId(msg_id);
		sender.setNotice(true);
		sender.setPackageName(packageName);
		mExecutor.execute(sender);
	}
	
	/**
	 * The type 31 request carries appId and the intent's token but no regId; message 1011 answers
	 * a timeout.
	 */
	private void bindUser(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		if (null == pkg || "".equals(pkg.trim())) {
			LogUtils.e("The package name is null !");
			return;
		}
		AppEntity entity = AppInfoManager.getAppByPkg(pkg);
		if (entity == null) {
			LogUtils.e("The app is not registered.");
			handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_BIND_USER", pkg);
			return;
		}

		String token = intent.getStringExtra("token");
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setPackageName(pkg);
		sender.setType(31);
		sender.setPackageName(pkg);
		sender.setAppId(entity.getAppId());
		sender.setToken(token);
		mExecutor.execute(sender);
		
		Message msg = mHandler.obtainMessage(1011, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
		
	}
	
	/**
	 * The app is looked up by app_id, while the reply category and the timeout key use pkg.
	 * Message 1015 answers a timeout.
	 */
	private void queryTopic(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		String  appId = intent.getStringExtra("app_id");
		AppEntity appEntity = AppInfoManager.getAppByAppID(appId);
		
		if (null == appEntity) {
			LogUtils.w("Register app info is null !");
			if (null != pkg && !"".endsWith(pkg.trim())) {
				handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_QUERY_TOPIC", pkg);
			}
			return;
		}
		
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setType(16);
		sender.setAppId(appId);
		sender.setRegId(appEntity.getRegId());
		sender.setPackageName(pkg);
		mExecutor.execute(sender);
		
		Message msg = mHandler.obtainMessage(1015, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
	}
	
	/**
	 * The type 14 request carries regId and topic; message 1014 answers a timeout.
	 */
	private void unsubscribe(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		String  appId = intent.getStringExtra("app_id");
		String topic = intent.getStringExtra("topic");
		
		AppEntity appEntity = AppInfoManager.getAppByAppID(appId);
		
		if (null == appEntity) {
			LogUtils.w("Register app info is null !");
			if (null != pkg && !"".endsWith(pkg.trim())) {
				handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_UNSUBSCRIBE", pkg);
			}
			return;
		}
		
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setType(14);
		sender.setAppId(appId);
		sender.setRegId(appEntity.getRegId());
		sender.setTopic(topic);
		sender.setPackageName(pkg);
		mExecutor.execute(sender);
		
		Message msg = mHandler.obtainMessage(1014, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
	}
	
	/**
	 * The type 12 request carries regId and topic; message 1013 answers a timeout.
	 */
	private void subscribe(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		String  appId = intent.getStringExtra("app_id");
		String topic = intent.getStringExtra("topic");
		
		AppEntity appEntity = AppInfoManager.getAppByAppID(appId);
		
		if (null == appEntity) {
			LogUtils.w("Register app info is null !");
			if (null != pkg && !"".endsWith(pkg.trim())) {
				handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_SUBSCRIBE", pkg);
			}
			return;
		}
		
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setType(12);
		sender.setAppId(appId);
		sender.setRegId(appEntity.getRegId());
		sender.setTopic(topic);
		sender.setPackageName(pkg);
		mExecutor.execute(sender);
		
		Message msg = mHandler.obtainMessage(1013, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
		
	}
	
	/**
	 * The regId comes from the stored record and appKey from the intent. Unlike removePackage, the
	 * local row is kept here. Message 1006 answers a timeout.
	 */
	public void unregister(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		String appID = intent.getStringExtra("app_id");
		String appKey = intent.getStringExtra("app_key");
		
		AppEntity appEntity = AppInfoManager.getAppByAppID(appID);
		if (null == appEntity) {
			LogUtils.w("Register app info is null !");
			if (null != pkg && !"".endsWith(pkg.trim())) {
				handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER", pkg);
			}
			return;
		}
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setPackageName(pkg);
		sender.setType(5);
		sender.setAppId(appID);
		sender.setAppKey(appKey);
		sender.setRegId(appEntity.getRegId());
		mExecutor.execute(sender);
		
		Message msg = mHandler.obtainMessage(1006, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
	}
	
	/**
	 * Answers a command for an app with no local registration using RESULT_APP_NOT_EXIST; a null
	 * package yields no broadcast.
	 */
	private void handleNullApp(String command, String pkg) {
		if (null == pkg) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND");
		intent.addCategory(pkg);
		intent.putExtra("value_command", command);
		intent.putExtra("value_result", PushStatus.RESULT_APP_NOT_EXIST);
		intent.putExtra("value_error_info", PushStatus.INFO_APP_NOT_EXIST);
		sendBroadcast(intent, pkg + ".permission.PUSH_RECEIVER");
	}

	/**
	 * The app is looked up by package. The type 25 request carries the stored regId and the
	 * intent's sendid; message 1007 answers a timeout.
	 */
	public void unregister2(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		if (null == pkg || "".equals(pkg.trim())) {
			LogUtils.e("The register2 package name is null !");
			return;
		}
		String sendId = intent.getStringExtra("sendid");
		AppEntity entity = AppInfoManager.getAppByPkg(pkg);
		if (null == entity) {
			LogUtils.w("The reg app info is null !");
			handleNullApp("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER2", pkg);
			return;
		}
		
		String regId = entity.getRegId();
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setType(25);
		sender.setPackageName(pkg);
		sender.setRegId(regId);
		sender.setSendId(sendId);
		mExecutor.execute(sender);
		
		Message msg = mHandler.obtainMessage(1007, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
		
	}
	
	/**
	 * A new app id gets a row inserted before the type 3 request, and timeout 1004 deletes rows
	 * for that package again, so an unanswered first registration leaves no record. For a known
	 * app the sdk version is only ever raised.
	 */
	public void register(Intent intent) {	
		String appID = intent.getStringExtra("app_id");
		String appKey = intent.getStringExtra("app_key");
		String token = intent.getStringExtra("token");
		String pkg = intent.getStringExtra("pkg");
		int sdkVersion = intent.getIntExtra("sdk_version", 0);
		
		if (null == pkg || "".equals(pkg.trim())) {
			LogUtils.e("The register package name is null !");
			return;
		}
		
		AppEntity appEntity = AppInfoManager.getAppByAppID(appID);
		if (appEntity == null) {
			appEntity = wrapAppInfo(appID, appKey, token, pkg, sdkVersion);
			mDbOpertor.insertRegisterInfo(appEntity);
			MessageSender sender = new MessageSender(this, mSocket, mHandler);
			sender.setType(3);
			sender.setAppId(appID);
			sender.setAppKey(appKey);
			sender.setToken(token);
			sender.setPackageName(pkg);
			// the timeout is queued before the send, so a quick reply finds it to remove
			Message msg = mHandler.obtainMessage(1004, 
					pkg.intern());
			mHandler.sendMessageDelayed(msg, EXPIRATION);
			mExecutor.execute(sender);
		} else {
			LogUtils.i("app sdk:" + appEntity.getSdkVersion() + "   new sdk:" + sdkVersion);
			if (appEntity.getSdkVersion() < sdkVersion) {
				appEntity.setSdkVersion(sdkVersion);
				ContentValues values = new ContentValues();
				values.put("sdk_version", sdkVersion);
				mDbOpertor.updateRegisterInfo(values, "app_id=?", new String[]{ appID });
			}

			// a registration younger than one day is answered locally
			if (appEntity != null 
					&& appEntity.getRegStatus() >= AppEntity.STATE_NORMAL
							&& (System.currentTimeMillis() - appEntity.getTimeStamp()) < 24*60*60*1000) {
				Intent replyIntent = new Intent();
				replyIntent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND");
				replyIntent.addCategory(pkg);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					replyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				replyIntent.putExtra("value_command", "com.quadatec.stvpush.EXTRA_VALUE_REGISTER");
				replyIntent.putExtra("value_regid", appEntity.getRegId());
				replyIntent.putExtra("value_result", 0);
				sendBroadcast(replyIntent, pkg + ".permission.PUSH_RECEIVER");
			} else {
				MessageSender sender = new MessageSender(this, mSocket, mHandler);
				sender.setType(3);
				sender.setAppId(appID);
				sender.setAppKey(appKey);
				sender.setToken(token);
				sender.setPackageName(pkg);
				Message msg = mHandler.obtainMessage(1004, 
						pkg.intern());
				mHandler.sendMessageDelayed(msg, EXPIRATION);
				mExecutor.execute(sender);
			}
		}
	}
	

	/**
	 * Keyed by package rather than app id. A first call inserts a row holding package, sdk version
	 * and token; later calls only raise the sdk version. Timeout 1005 deletes rows for that
	 * package.
	 */
	private void register2(Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		int sdkVersion = intent.getIntExtra("sdk_version", 0);
		if (null == pkg || "".equals(pkg.trim())) {
			LogUtils.e("The register2 package name is null !");
			return;
		}
		
		String token = intent.getStringExtra("token");
		String sendIds = intent.getStringExtra("sendids");
		
		AppEntity entity = AppInfoManager.getAppByPkg(pkg);
		if (null == entity) {
			entity = new AppEntity();
			entity.setPackageName(pkg);
			entity.setSdkVersion(sdkVersion);
			entity.setToken(token);
			mDbOpertor.insertRegisterInfo(entity);
		} else {
			if (entity.getSdkVersion() < sdkVersion) {
				entity.setSdkVersion(sdkVersion);
				ContentValues values = new ContentValues();
				values.put("sdk_version", sdkVersion);
				mDbOpertor.updateRegisterInfo(values, "pkg=?", new String[]{ pkg });
			}
		}

		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setType(23);
		sender.setPackageName(pkg);
		
		if (null != token) {
			sender.setToken(token);
		}
		
		sender.setSendIds(sendIds);
		mExecutor.execute(sender);
		
		Message msg = mHandler.obtainMessage(1005, 
				pkg.intern());
		mHandler.sendMessageDelayed(msg, EXPIRATION);
	}
	
	/**
	 * PACKAGE_REMOVED intents carry a package: data URI, and a filter without the "package" scheme
	 * would not match them.
	 */
	private void registerPackageReceiver() {
		IntentFilter filter = new IntentFilter();  
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);  
        filter.addDataScheme("package");
        registerReceiver(mPushReceiver, filter);  
	}
	
	/**
	 * Uses the same receiver object as registerPackageReceiver, so that one receiver handles both
	 * kinds of broadcast.
	 */
	private void registerPowerSaveReceiver() {
		IntentFilter filter = new IntentFilter();  
        filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");  
        registerReceiver(mPushReceiver, filter);
	}
	
	/**
	 * Clears the closing flag first. Proceeds only from closed or connect-delay states. With no
	 * usable address it starts an IP request, whose result comes back as message 1001 or 1002. On
	 * success the state becomes INITING, an IOConnect thread reads the socket, and sendInit
	 * follows. On failure the delay is recorded and message 1008, with a null obj, triggers
	 * restartConnect(true).
	 */
	private Runnable connectTask = new Runnable() {
		public void run() {
			ConnectionState.setSocketClosing(false);
			// only connect from state 0 (closed) or 4 (waiting to reconnect)
			if (ConnectionState.getState() != ConnectionState.STATE_UNCONNECT
					&& ConnectionState.getState() != ConnectionState.STATE_CONNECT_DELAY) {
				
				LogUtils.i("The connection state is : " 
						+ ConnectionState.getStateDes() + ", end connect.");
				
				return;
			}

			if (checkEnvironment()) {
				InetSocketAddress address = getSocketAddress();
				if (null == address) {
					RequestIpTask task = new RequestIpTask(StvPushService.this, mHandler);
					mExecutor.execute(task);
				} else {
					ConnectionState.setState(ConnectionState.STATE_CONNECTING);
					if (connectWithAddress(address)) {
						ConnectionState.setState(ConnectionState.STATE_INITING);
						Thread receiveThread = new Thread(new IOConnect(StvPushService.this, 
								mSocket, mHandler));
						receiveThread.start();
						sendInit();
					} else {
						ConnectionState.setState(ConnectionState.STATE_UNCONNECT);
						mConnectDelay.connectionError(0, true);
						mHandler.sendEmptyMessage(1008);
					}
				}
			} else {
				ConnectionState.setState(ConnectionState.STATE_UNCONNECT);
				LogUtils.i("check environment failed, end connect.");
			}
		}
	};
	
	/**
	 * Sends the type 1 request, then arms a 20-second wake-up alarm. Request code 1 and the
	 * ACTION_RECEIVE_TIMEOUT action must stay equal to those in cancelTimeout, or that cancel will
	 * miss the alarm.
	 */
	public void sendInit() {
		MessageSender sender = new MessageSender(StvPushService.this, mSocket, mHandler);
		sender.setType(1);
		mExecutor.execute(sender);
		
		Intent intent = new Intent("com.quadatec.stvpush.ACTION_RECEIVE_TIMEOUT");
		initTimeoutIntent = PendingIntent.getBroadcast(getApplicationContext(),
				1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() + 20000L,
				initTimeoutIntent);
	}

	private InetSocketAddress getSocketAddress() {
		InetSocketAddress address = null;
		int PORT = 20000;  // default
		if (null != mSocketIps && mSocketIps.size() > 0) {
			String ip = mSocketIps.get(0);
			if (null == ip || "".equals(ip.trim())) {
				mSocketIps.remove(0);
				address = getSocketAddress();
			} else {
				if (ip.contains(":")) {
					String host = ip.substring(0, ip.indexOf(":"));
					try {
						int port = Integer.parseInt(ip.substring(ip.indexOf(":") + 1, ip.length()));
						address = new InetSocketAddress(host, port);
					} catch(Exception e) {
						mSocketIps.remove(0);
						address = getSocketAddress();
					}
				} else {
					address = new InetSocketAddress(ip, PORT);
				}
			}
		}
		return address;
	}
	
	/**
	 * stopConnect leaves the state at STATE_UNCONNECT, which is the only state in which
	 * sendConnectAlarm schedules the reconnect.
	 */
	private Runnable restartConnection = new Runnable() {
		public void run() {
			stopConnect();
			sendConnectAlarm();
		}
	};
	
	private Runnable closeConnection = new Runnable() {
		public void run() {
			stopConnect();
		}
	};

	/**
	 * Holds a wake lock only while connecting and releases it in finally on both outcomes. The
	 * connect waits up to 5000 ms. Read timeout 0 lets the reader thread block indefinitely. An
	 * unresolved address only skips the log line.
	 */
	private boolean connectWithAddress(InetSocketAddress address) {
		PowerManager.WakeLock wakeLock = SystemUtils.getWakeLock(this);
		try {
			if (null != wakeLock && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			if (null != address.getAddress()) {
				LogUtils.i("**************************");
				LogUtils.i("start connect " + address.getAddress().getHostAddress() + ":" + address.getPort());
				LogUtils.i("**************************");
			}
			mSocket = new Socket();
			mSocket.connect(address, 5000);
			mSocket.setSoTimeout(0);
		} catch (Exception e) {
			LogUtils.e(null == e.getMessage() ? "" : e.getMessage());
			LogUtils.i("Will try connect later !");
			return false;
		} finally {
			if(null != wakeLock && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		
		return true;
	}
	
	/**
	 * Both conditions are evaluated again on every connect attempt; failing either leaves the
	 * state at STATE_UNCONNECT.
	 */
	public boolean checkEnvironment() {
		if (!SystemUtils.isNetworkAvailable(this)) {
			LogUtils.i("The network is unavailable!");
			return false;
		}
		
		if (SystemUtils.isPowerSaveMode(this)) {
			LogUtils.i("The power save mode opened!");
			return false;
		}
		return true;
	}
	
	/**
	 * The next heart-beat alarm fires GeneralID.sHeartBeat ms after now. Request code 0 with
	 * FLAG_UPDATE_CURRENT means a new call replaces the pending heart-beat alarm.
	 */
	public void setHeartBeat() {
		Intent intent = new Intent("com.quadatec.stvpush.ACTION_HEART_BEAT");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
				+ GeneralID.sHeartBeat, pendingIntent);
	}

	/**
	 * The closing flag and STATE_UNCONNECT are set before the socket is closed. The heart beat and
	 * the init-timeout and IP-request alarms are stopped. IOException during close is only logged,
	 * and mSocket becomes null in every case.
	 */
	private void stopConnect() {
		LogUtils.i("close socket.");
		ConnectionState.setSocketClosing(true);
		ConnectionState.setState(ConnectionState.STATE_UNCONNECT);
		HeartbeatHelper.hbHelper.stopHeartBeat(this);
		cancelTimeout();
		cancelReqIp();
		if (mSocket != null) {
			try {
				mSocket.getInputStream().close();
				mSocket.getOutputStream().close();
				mSocket.close();
			} catch (IOException e) {
				LogUtils.e(e.getMessage());
			} finally {
				mSocket = null;
			}
			
		}
	}
	
	/**
	 * Action and request code 0 match the alarm set in case 1002, so that pending IP request is
	 * cancelled.
	 */
	private void cancelReqIp() {
		Intent intent = new Intent("com.quadatec.stvpush.ACTION_REQ_IP");
		PendingIntent operation = PendingIntent.getBroadcast(getApplicationContext(), 
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarm.cancel(operation);
	}

	private void cancelTimeout() {
		Intent intent = new Intent("com.quadatec.stvpush.ACTION_RECEIVE_TIMEOUT");
		PendingIntent operation = PendingIntent.getBroadcast(getApplicationContext(), 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarm.cancel(operation);
	}
	
	/**
	 * Acts only from STATE_UNCONNECT and moves to STATE_CONNECT_DELAY, the other state connectTask
	 * accepts. The log divides milliseconds by 1000 with integer division, so 4500 ms prints "4s".
	 * Setting an alarm with the same PendingIntent replaces any pending reconnect.
	 */
	private void sendConnectAlarm() {
		
		if (ConnectionState.STATE_UNCONNECT != ConnectionState.getState()) {
			LogUtils.i("The connection state : " + ConnectionState.getStateDes() + " , abandon.");
			return;
		}
		ConnectionState.setState(ConnectionState.STATE_CONNECT_DELAY);
		LogUtils.i("Reconnect " + mConnectDelay.getConnectDelay()/1000 + "s later.");
		Intent intent = new Intent("com.quadatec.stvpush.ACTION_RECONNECT");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() 
				+ mConnectDelay.getConnectDelay(), pendingIntent);
	}
	
	/**
	 * The close is only queued on the executor, so it may run after the receivers below are
	 * unregistered.
	 */
	@Override
	public void onDestroy() {
		LogUtils.e("service destory...");
		mExecutor.execute(closeConnection);
		unregisterReceiver(mPushReceiver);
		unregisterReceiver(mAlarmReceiver);
		unregisterReceiver(mNoticeReceiver);
		super.onDestroy();
	}

	/**
	 * Lets bound clients register a named CtrlCallBack in CtrlManager; a repeated name replaces
	 * the earlier callback, and register always returns RESULT_REGISTER_SUCCESS.
	 */
	public class ServiceImpl extends CtrlService.Stub {

		private static final int RESULT_REGISTER_SUCCESS = 0;
		private static final int RESULT_REGISTER_REPEAT  = 1;

		@Override
		public int register(String name, CtrlCallBack cb)
				throws RemoteException {
			if (CtrlManager.containsKey(name)) {
				LogUtils.v("Has exist the service, unregister it");
				CtrlManager.remove(name);
			}
			LogUtils.i("Regist callback service name = " + name);
			CtrlManager.put(name, cb);
			return RESULT_REGISTER_SUCCESS;
		}

		@Override
		public void unregister(String name) throws RemoteException {
			LogUtils.i("unregist callback service name= " + name);
			if (CtrlManager.containsKey(name)) {
				CtrlManager.remove(name);
			}
		}	
	}
	
	/**
	 * Runs on the main looper, because DefaultHandler is built in onCreate with the default
	 * constructor. The 10xx codes are the timeout keys and connection events posted above and by
	 * the network helpers.
	 */
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 1001:
			LogUtils.i("Request ip address success!");
			mConnectDelay.reqIpSuccess();
			// msg.obj must be a List<String>; it replaces the address list before connecting
			// again.
			mSocketIps = (List<String>) msg.obj;
			mExecutor.execute(connectTask);
			break;
				
		// Retries the IP request after ConnectDelay's backoff, using an alarm that cancelReqIp
		// cancels.
		case 1002:
			mConnectDelay.reqIpError();
			LogUtils.i("Request ip address fail! Will request again after "
					+ mConnectDelay.getReqIpDelay()/1000 + "s later.");
			Intent intent = new Intent("com.quadatec.stvpush.ACTION_REQ_IP");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, 
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mAlarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() 
					+ mConnectDelay.getReqIpDelay(), pendingIntent);
			break;
			
		case 1003:
			RequestIpTask task = new RequestIpTask(this, mHandler);
			mExecutor.execute(task);
			break;
			
		// A registration that timed out loses its local row before the caller is told, matching
		// the insert done in register.
		case 1004:
			String pkg = (String) msg.obj;
			mDbOpertor.deleteRegisterInfoByPkg(pkg);
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_REGISTER");
			break;
			
		case 1005:
			pkg = (String) msg.obj;
			mDbOpertor.deleteRegisterInfoByPkg(pkg);
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_REGISTER2");
			break;
			
		case 1006:
			LogUtils.i("unregister is timeout .");
			pkg = (String) msg.obj;
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER");
			break;
			
		case 1007:
			pkg = (String) msg.obj;
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER2");
			break;
			
		case 1011:
			pkg = (String) msg.obj;
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_BIND_USER");
			break;
			
		case 1012:
			pkg = (String) msg.obj;
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_UNBIND_USER");
			break;
			
		case 1013:
			pkg = (String) msg.obj;
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_SUBSCRIBE");
			break;
			
		case 1014:
			pkg = (String) msg.obj;
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_UNSUBSCRIBE");
			break;
			
		case 1015:
			pkg = (String) msg.obj;
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_QUERY_TOPIC");
			break;
			
		case 1024:
			pkg = (String) msg.obj;
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_PAUSE");
			break;
			
		case 1025:
			pkg = (String) msg.obj;
			handleTimeout(pkg, "com.quadatec.stvpush.EXTRA_VALUE_RESUME");
			break;
			
		// Only logged; no caller is notified.
		case 1016:
			LogUtils.e("count message upload timeout");
			break;
			
		case 1017:
			LogUtils.e("timepush timeout");
			String packageName = (String) msg.obj;
			handleTimeout(packageName, "com.quadatec.stvpush.EXTRA_VALUE_TIMEPUSH");
			break;
			
		case 1010:
			restartConnect(false);
			break;
			
		// A null obj counts as true, as in connectTask's failure path.
		case 1008:
			boolean skip = true;
			if (null != msg.obj) {
				skip = (Boolean) msg.obj;
			}
			restartConnect(skip);
			break;
			
		case 1022:
			LogUtils.i("heart beat time out, reconnect server.");
			restartConnect(true);
			break;
			
		// The link is initialised. State, broadcast, heart beat and repush setup run on the
		// executor thread; the sync check runs here on the main thread. An existing RepushHandler
		// is kept and given the new socket.
		case 1009:
			mExecutor.execute(new Runnable() {
				public void run() {
					ConnectionState.setState(ConnectionState.STATE_CONNECTED);
					sendConnectedBroadcast();

					HeartbeatHelper.hbHelper.startHeartBeat(StvPushService.this, mSocket, mHandler);
					
					if (null == mRepushHandler) {
						mRepushHandler = new RepushHandler(StvPushService.this, mSocket, mHandler);
					} else {
						mRepushHandler.setSocket(mSocket);
					}
					mRepushHandler.checkSuccessMsg();
				}
			});
			
			checkSyncApps();
			break;
			
		// Cancels the 20-second init timeout armed by sendInit.
		case 1023:
			mAlarm.cancel(initTimeoutIntent);
			break;
		}
	}
	
	/**
	 * Syncs when no apps are known or when the last sync stamp is more than 86,400,000 ms old; for
	 * example, a stamp 2 hours old with apps present skips the sync.
	 */
	private void checkSyncApps() {
		if (AppInfoManager.getApps() == null
				|| AppInfoManager.getApps().size() == 0
				|| (System.currentTimeMillis() - mDataPref.getSyncTimeStamp()) > 24*60*60*1000) {
			syncApps();
		}
	}
	
	/**
	 * Holds the service weakly so that delayed messages, queued for up to 30 s, do not keep a
	 * destroyed service alive; messages arriving after collection are dropped.
	 */
	private static class DefaultHandler extends Handler {
		private final WeakReference<StvPushService> mOuterClassRef;
		
		public DefaultHandler(StvPushService outerClass) {
			mOuterClassRef = new WeakReference<StvPushService>(outerClass);
		}
		
		public void handleMessage(Message msg) {
			StvPushService outerClass = mOuterClassRef.get();
			if (outerClass != null) {
				outerClass.onHandleMessage(msg);
			}
		}
		
	}
	
	/**
	 * The head address is dropped whenever mConnectDelay.isChangeIp() says so; the restart itself
	 * is queued on the executor.
	 */
	public void restartConnect(boolean isChangeIp) {
		if (mConnectDelay.isChangeIp()) {
			LogUtils.i("skip to next ip");
			mSocketIps.remove(0);
		} 
		mExecutor.execute(restartConnection);
	}
	
	/**
	 * Sends the type 50 request and arms a 20-second service alarm that comes back through
	 * onStartCommand as ACTION_SYNC_TIMEOUT.
	 */
	public void syncApps() {
		MessageSender sender = new MessageSender(this, mSocket, mHandler);
		sender.setType(50);
		mExecutor.execute(sender);
		
		// set receive time out alarm 
		Intent intent = new Intent("com.quadatec.stvpush.ACTION_SYNC_TIMEOUT");
		intent.setClass(this, StvPushService.class);
		intent.putExtra("extra_push", "com.quadatec.stvpush.ACTION_SYNC_TIMEOUT");
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
        		0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() + 20000L, pendingIntent);
	}
	
	/**
	 * Tells the package that its command got no server answer in time, using RESULT_TIMEOUT.
	 */
	private void handleTimeout(String packageName, String command) {
		Intent intent = new Intent();
		intent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND");
		intent.addCategory(packageName);
		intent.putExtra("value_command", command);
		intent.putExtra("value_result", PushStatus.RESULT_TIMEOUT);
		intent.putExtra("value_error_info", PushStatus.INFO_TIMEOUT);
		sendBroadcast(intent, packageName + ".permission.PUSH_RECEIVER");
	}
	
	/**
	 * Leaves registration status and timestamp at the AppEntity defaults; the values passed in are
	 * copied as given, nulls included.
	 */
	private AppEntity wrapAppInfo(String appID, String appKey, String token, String packageName, int sdkVersion) {
		
		AppEntity appEntity = new AppEntity();
		appEntity.setAppID(appID);
		appEntity.setAppKey(appKey);
		appEntity.setToken(token);
		appEntity.setPackageName(packageName);
		appEntity.setSdkVersion(sdkVersion);
		return appEntity;
	}
	
	/**
	 * Concatenating with "" turns a null app id into the literal string "null" in the where
	 * argument.
	 */
	private void updateSdkVersion(AppEntity appEntity, int sdkVersion) {
		LogUtils.i("updateSdkVersion");
		ContentValues values = new ContentValues();
		values.put("sdk_version", sdkVersion);
		String wheres = "app_id=?";
		String[] args = new String[] { appEntity.getAppId() + "" };
		mDbOpertor.updateRegisterInfo(values, wheres, args);
	}

	
    /**
     * Called first in onCreate; uses the channel id getPackageName() + ".channel" and notification
     * id 1.
     */
    private void persistentService() {
        ForegroundServiceUtils.setForegroundService(this, getPackageName() + ".channel", "commonservice",
                R.drawable.ic_launcher, "commonservice", "commonservice service", "commonservice service", false, true,
                1);
    }
}
