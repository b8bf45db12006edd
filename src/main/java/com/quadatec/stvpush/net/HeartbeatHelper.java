/*
 * Learns, per network type, the longest heartbeat gap that still gets replies. A single shared
 * instance, hbHelper, moves from IDLE to UNSTABLE (180 s beats until three replies in a row), then
 * STABLE (reuse a known good gap or probe), then PROBE (gaps grow by 20 s from 210 s), then ACTIVE
 * (the learned gap). setHeartBeat arms an ACTION_HEART_BEAT alarm for each next beat, and
 * sendHeartbeat sends a type-0 message, arms a 20 s ACTION_HEART_BEAT_TIMEOUT alarm and picks the
 * next gap. handleHeartBeatReply and handleHeartBeatTimeout feed results back into the counters.
 * startHeartBeat must run before sendHeartbeat, since it stores the context, socket and handler
 * used there, and stopHeartBeat saves an ACTIVE gap for the network type.
 */
package com.quadatec.stvpush.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.quadatec.stvpush.db.AsyncDbOpertor;
import com.quadatec.stvpush.manager.ConnectDelay;
import com.quadatec.stvpush.manager.HbDataManager;
import com.quadatec.stvpush.model.HbDataEntity;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.net.Socket;

public class HeartbeatHelper {
	public static final int  STATE_IDLE=0;			//  空闲
	public static final int  STATE_UNSTABLE=1;		//  网络ready 但是长连接的心跳还未稳定
	public static final int  STATE_STABLE=2;	 	//  心跳稳定
	public static final int  STATE_PROBE=3;			//  正在探测最优心跳
	public static final int  STATE_ACTIVE=4; 		//  使用已确定的心跳间隔
	
	public static final int CAUSE_NETWORK=1;		//  网络改变
	public static final int CAUSE_HBTIMEOUT=2;		//  心跳超时
	/**
	 * Defaults in seconds are 180 for UNSTABLE beats, 210 as the first probe gap and 900 as the
	 * probe cap; setMaxHbInterval can lower all three.
	 */
	private static int sShortHbInterval = 180;
	private static int sMinHbInterval = 210;
	private static int sMaxHbInterval = 900; //in second

	public static final int PROBE_STEP = 20;		//  心跳探测步长，单位:秒，可调整
	public static final int HB_TIMEOUT = 20;		//  心跳超时时间，单位:秒，可调整
	public static final int EN_STABLE_CNT = 3;		//  从unstable到stable的校验次数，可调整
	public static final int EN_TIMEOUT_CNT = 2;		//  连续2次心跳超时，可调整

	/**
	 * The constructor is package-private, so code outside this package reaches the helper through
	 * this instance.
	 */
	public static HeartbeatHelper hbHelper = new HeartbeatHelper();
	private PendingIntent heartbeatIntent,heartbeatTimeoutIntent;
	private SenderExecutor mExecutor =SenderExecutor.getInstance();
	private Context mContext;
	private Socket mSocket;
	private Handler mHandler;
	private int state = STATE_IDLE;
	private int stableCnt;			//稳定前心跳成功数
	private int stableTimeoutCnt; 	//稳定阶段连续心跳超时
	/**
	 * Last gap in seconds known to get a reply; 0 means none is known, which makes STABLE start a
	 * fresh probe.
	 */
	private int successInterval;    //成功阶段心跳间隔
	private int currentInterval;    //心跳间隔
	private int probeSuccessCnt; 	//心跳成功计数
	private int probeTimeoutCnt; 	//心跳超时计数
	private long lastHbTime;      	//上一次心跳时间
	/**
	 * Within this class this is written only by stopHeartBeat and by the network-change branch of
	 * handleHeartBeatReply; enterState reads it to choose between reuse and probing.
	 */
	private int preState = STATE_IDLE;		// 上一次进入的状态
	private String preNetworkType = "NONE";  // 上一次的网络类型
	private String curNetworkType;  
	HeartbeatHelper(){
		
		
	}
	
	private int probeHb;
	
	
	
	
	public int getPreState() {
		return preState;
	}
	public void setPreState(int preState) {
		this.preState = preState;
	}
	public String getPreNetworkType() {
		return preNetworkType;
	}
	public void setPreNetworkType(String preNetworkType) {
		this.preNetworkType = preNetworkType;
	}
	/**
	 * Also pulls the minimum and short intervals down so neither exceeds the new cap. For example,
	 * 150 sets all three to 150, while 1000 leaves 180 and 210 unchanged.
	 */
	public static void setMaxHbInterval(int regularHeartbeat){
		sMaxHbInterval=regularHeartbeat;
		if(sMinHbInterval>regularHeartbeat)
			sMinHbInterval=regularHeartbeat;
		if(sShortHbInterval>regularHeartbeat)
			sShortHbInterval=regularHeartbeat;
	}
	
	
	
	public void startHeartBeat(Context ctx,Socket sk,Handler handler){
		curNetworkType = SystemUtils.getNetworkType(ctx);
		mContext=ctx;
		mSocket=sk;
		mHandler=handler;
		LogUtils.i("[hbHelper]start heart beat, current network type " + curNetworkType
				+ ", previous network type " + preNetworkType);
		enterState(ctx, STATE_UNSTABLE);
	}
	
	public void stopHeartBeat(Context ctx){	
		LogUtils.i("[hbHelper]stop heart beat, current state " + stateString(state));
		// Both alarms are cancelled even when already IDLE, so no beat or timeout alarm stays
		// armed after a stop.
		cancelHeartBeatAlarm(ctx);
		cancelHeartBeatTimeoutAlarm(ctx);
		//已处于初始状态，无须处理
		if (STATE_IDLE == state)
			return;
		// Only an ACTIVE gap is saved: a new network type gets a new row, and a known one has its
		// hb_interval and timestamp updated.
		if (HeartbeatHelper.STATE_ACTIVE == state) {
			LogUtils.i("[hbHelper]save heart beat " + successInterval + ", network type " + curNetworkType);
			//保存本次心跳间隔到数据库
			AsyncDbOpertor dbOperator = AsyncDbOpertor
					.getInstance(ctx);
			HbDataEntity entity = HbDataManager
					.getEntityByNetworkType(curNetworkType);
			if (entity == null) {
				entity = new HbDataEntity();
				entity.setNetworkType(curNetworkType);
				entity.setHbInterval(successInterval);
				entity.setTimetimeStamp(System.currentTimeMillis());
				dbOperator.insertHbData(entity);
			} else {
				ContentValues cv = new ContentValues();
				cv.put("hb_interval", successInterval);
				cv.put("timestamp", System.currentTimeMillis());
				String where = "network_type=?";
				String[] whereArgs = { curNetworkType };
				dbOperator.updateHbData(cv, where, whereArgs);
			}
		}

		//距上次心跳已超过成功心跳间隔时才累加超时计数
		if (System.currentTimeMillis() - lastHbTime >= successInterval * 1000) {
			LogUtils.i("[hbHelper]increase timeout counter");
			if (HeartbeatHelper.STATE_PROBE == state && probeSuccessCnt > 0)// 探测中的超时
				probeTimeoutCnt++;
			else if (HeartbeatHelper.STATE_STABLE == state)// 稳定期中的超时
				stableTimeoutCnt++;
		}
		// The current network and state become the previous ones that the next start checks when
		// it reaches STABLE.
		setPreNetworkType(curNetworkType);
		setPreState(state);
		enterState(ctx, STATE_IDLE);
	}
	
	
	public void enterState(Context ctx,int stateValue){
		LogUtils.i("[hbHelper]current state " + stateString(state) + ", enter state "
				+ stateString(stateValue) + ", previous state " + stateString(preState));
		// preState is left unchanged here, so nested moves such as STABLE into PROBE still see the
		// state saved at the last stop.
		state = stateValue;
		switch (state) {
		case HeartbeatHelper.STATE_IDLE:
			break;
		case HeartbeatHelper.STATE_UNSTABLE:
			currentInterval = sShortHbInterval;
			stableCnt = 0;
			setHeartBeat(ctx, currentInterval);
			break;
		case HeartbeatHelper.STATE_STABLE:
			//心跳稳定后，重置连接延时
			ConnectDelay.getInstance().resetConnectDelay();
			if(0==successInterval){//无心跳记录，从头开始探测
				enterState(ctx, STATE_PROBE);
			}
			else{
				// Reuse needs the last stop to have been in ACTIVE or STABLE with fewer than 2
				// stable timeouts. For example, a network change with a stored record sets
				// preState to ACTIVE and stableTimeoutCnt to 1, so the stored gap is tried.
				if ((HeartbeatHelper.STATE_ACTIVE == preState || HeartbeatHelper.STATE_STABLE == preState)
						&& stableTimeoutCnt < HeartbeatHelper.EN_TIMEOUT_CNT) {//上次处于激活或稳定期且超时未达两次，沿用成功心跳间隔
					currentInterval = successInterval;
					setHeartBeat(ctx, currentInterval);
				}
				//否则重新进行心跳探测
				else{
					enterState(ctx, STATE_PROBE);
				}			
			}			
			break;
		case HeartbeatHelper.STATE_PROBE:
			stableTimeoutCnt = 0;
			stableCnt = 0;
			// Resuming a probe that had succeeded continues one step above the last good gap, so
			// 250 becomes 270. After 2 probe timeouts it locks ACTIVE at the last good gap
			// instead.
			if (HeartbeatHelper.STATE_PROBE == preState && probeSuccessCnt > 0) {// 上一次为探测期，并曾经成功过,继续探测
				if (probeTimeoutCnt >= HeartbeatHelper.EN_TIMEOUT_CNT) {// 探测连续超时两次，停止探测锁定心跳
					enterState(ctx, HeartbeatHelper.STATE_ACTIVE);
				} else {
					currentInterval = successInterval + PROBE_STEP;
					setHeartBeat(ctx, currentInterval);
				}
			} else {// 上一次不是探测期，或探测期从未成功过，开始重新探测
				currentInterval = sMinHbInterval;
				probeTimeoutCnt = 0;
				probeSuccessCnt = 0;
				setHeartBeat(ctx, currentInterval);
			}
			break;
		case HeartbeatHelper.STATE_ACTIVE:
			stableTimeoutCnt = 0;
			probeSuccessCnt = 0;
			probeTimeoutCnt = 0;
			setHeartBeat(ctx, successInterval);
			break;
		default:
			break;
		}
		
	}
	
	public  void handleHeartBeatReply(Context ctx){
		LogUtils.i("[hbHelper]handle heart beat reply, current state " + stateString(state));
		switch (state) {
		case HeartbeatHelper.STATE_UNSTABLE:
			stableCnt++;
			// Three replies are needed in a row, because a timeout in UNSTABLE sets stableCnt back
			// to 0.
			if (stableCnt >= HeartbeatHelper.EN_STABLE_CNT) {
				cancelHeartBeatAlarm(ctx);
				// 网络类型改变，按已记录的心跳重新确定状态
				if (!curNetworkType.equalsIgnoreCase(preNetworkType)) {
					HbDataEntity entity = HbDataManager
							.getEntityByNetworkType(curNetworkType);
					if (entity != null) {// 有相应的心跳记录，直接尝试进入稳定期
						successInterval = entity.getHbInterval();
						stableTimeoutCnt = 1;
						probeSuccessCnt = 0;
						probeTimeoutCnt = 0;
						preState = HeartbeatHelper.STATE_ACTIVE;
						LogUtils.i("[hbHelper]current network type " + curNetworkType
								+ ", previous network type " + preNetworkType
								+ ", try heart beat found " + successInterval);
					} else {
						successInterval = 0;
						preState = HeartbeatHelper.STATE_IDLE;
						LogUtils.i("[hbHelper]current network type " + curNetworkType
								+ ", previous network type " + preNetworkType
								+ ", no heart beat found and start probe");
					}
				}
				enterState(ctx, HeartbeatHelper.STATE_STABLE);
			}

			break;
		case HeartbeatHelper.STATE_STABLE:
			stableTimeoutCnt = 0;
			cancelHeartBeatAlarm(ctx);
			enterState(ctx, HeartbeatHelper.STATE_ACTIVE);
			break;
		case HeartbeatHelper.STATE_PROBE:
			// sendHeartbeat has already raised currentInterval by PROBE_STEP for the next beat, so
			// subtracting it gives the gap that just got a reply. For example, a send after a 230
			// s gap sets 250, and its reply records 230.
			successInterval = (currentInterval - HeartbeatHelper.PROBE_STEP);
			probeTimeoutCnt = 0;
			probeSuccessCnt++;
			// With the defaults the gaps run 210, 230, and so on up to 890. The send after the 890
			// s gap raises currentInterval to 910, so its reply records 890 and locks ACTIVE.
			if (currentInterval > sMaxHbInterval) {// 探测期找到最大心跳间隔,退出探测
				cancelHeartBeatAlarm(ctx);
				enterState(ctx, HeartbeatHelper.STATE_ACTIVE);
			}
			break;
		default:
			break;
		}
	
	}
	
	
	
	/**
	 * Returns false only in IDLE; every other state bumps its counter and returns true. ACTIVE
	 * timeouts add to stableTimeoutCnt, which a later STABLE entry checks against EN_TIMEOUT_CNT.
	 */
	public boolean  handleHeartBeatTimeout(){
		LogUtils.i("[hbHelper]handle heart beat timeout, current state " + stateString(state));
		switch (state) {
		case HeartbeatHelper.STATE_IDLE:
			return false;
		case HeartbeatHelper.STATE_UNSTABLE:
			// 重置心跳稳定次数
			stableCnt = 0;
			break;
		case HeartbeatHelper.STATE_STABLE:
			stableTimeoutCnt++;
			break;
		case HeartbeatHelper.STATE_PROBE:
			probeTimeoutCnt++;
			break;
		case HeartbeatHelper.STATE_ACTIVE:
			stableTimeoutCnt++;
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Every beat uses request code 0 and one action, so each call replaces the previously
	 * scheduled beat instead of adding another.
	 */
	private void setHeartBeat(Context context,int time){
		LogUtils.i("State: " + stateString(state)+"; "+"Send next heartbeat " + time + "s later.");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intentAlarm = new Intent("com.quadatec.stvpush.ACTION_HEART_BEAT");
		heartbeatIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time * 1000, heartbeatIntent);
	}
	
	public void cancelHeartBeatAlarm(Context context){
		if(null!=heartbeatIntent){
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(heartbeatIntent);
		}	
	}
	public void cancelHeartBeatTimeoutAlarm(Context context){
		if(null!=heartbeatTimeoutIntent){
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(heartbeatTimeoutIntent);
		}	
	}
	/**
	 * Does nothing while IDLE, so an alarm arriving after stopHeartBeat sends nothing.
	 */
	public void sendHeartbeat(){
		if(state==STATE_IDLE)
			return;
		MessageSender sender = new MessageSender(mContext, mSocket, mHandler);
		sender.setType(0);
		// stopHeartBeat reads lastHbTime to decide whether a stop counts as a timeout.
		lastHbTime = System.currentTimeMillis();

		Intent intentAlarm = new Intent("com.quadatec.stvpush.ACTION_HEART_BEAT_TIMEOUT");
		heartbeatTimeoutIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HB_TIMEOUT * 1000L, heartbeatTimeoutIntent);
		// sent after the timeout alarm is armed, so a quick reply finds it to cancel
		mExecutor.execute(sender);
		
		// The next gap is set here: PROBE widens by 20 s per beat, and the other states use their
		// fixed interval.
		switch (state) {
		case HeartbeatHelper.STATE_UNSTABLE:
			currentInterval = sShortHbInterval;
			break;
		case HeartbeatHelper.STATE_STABLE:
			currentInterval = successInterval;
			break;
		case HeartbeatHelper.STATE_PROBE:
			currentInterval += HeartbeatHelper.PROBE_STEP;
			break;
		case HeartbeatHelper.STATE_ACTIVE:
			currentInterval = successInterval;
			break;
		default:
			break;
		}
		setHeartBeat(mContext, currentInterval);
	}
	/**
	 * After 100 calls, an ACTIVE helper switches to PROBE without rescheduling, so the next
	 * sendHeartbeat widens the gap by 20 s from successInterval. probeHb resets only on that
	 * switch, so once the count is past 100, any call made while ACTIVE switches at once.
	 */
	public void reProbe(){
		probeHb++;
		if (probeHb >= 100) {// 累计100次后重新探测
			LogUtils.i("[hbHelper]reprobe, current state " + stateString(state));
			if (HeartbeatHelper.STATE_ACTIVE == state) {//激活期重新探测
				probeSuccessCnt = 1;
				currentInterval = successInterval;
				state = HeartbeatHelper.STATE_PROBE;
				probeHb = 0;
			}
			else if (HeartbeatHelper.STATE_STABLE == state) {
				//稳定期不做处理
			}			
		}
	}
	
	public static String stateString(int state) {
		switch (state) {
		case HeartbeatHelper.STATE_IDLE:
			return "IDLE";
		case HeartbeatHelper.STATE_UNSTABLE:
			return "UNSTABLE";
		case HeartbeatHelper.STATE_STABLE:
			return "STABLE";
		case HeartbeatHelper.STATE_PROBE:
			return "PROBE";
		case HeartbeatHelper.STATE_ACTIVE:
			return "ACTIVE";
		default:
			return "UNKNOWN";
		}
	}
}
