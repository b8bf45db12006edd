/*
 * Reads framed packets from a push server socket on its own thread and turns each one into local
 * state changes, replies to the server and broadcasts to client apps. run() reads a 10-byte header
 * and then the body, and dispatches by type. Header-only packets are handled as pings and
 * heartbeats, type 101 bodies as msgpack forward messages, and all other bodies as AES-decrypted
 * JSON routed by decodeReceiveMessage. Most response handlers look up the package name that
 * MessageManager stored under the reply's sequence number, drop that entry and a pending handler
 * message, then broadcast a command or error intent to that package. Replies to the server go to
 * the shared SenderExecutor as MessageSender tasks on the same socket, and each connection failure
 * is reported by posting 1010 to the handler.
 */
package com.quadatec.stvpush.net;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;

import com.quadatec.stvpush.aidl.CtrlCallBack;
import com.quadatec.stvpush.db.AsyncDbOpertor;
import com.quadatec.stvpush.db.ExternalDbHelper;
import com.quadatec.stvpush.manager.AppInfoManager;
import com.quadatec.stvpush.manager.ConnectDelay;
import com.quadatec.stvpush.manager.CtrlManager;
import com.quadatec.stvpush.manager.ForwardAppManager;
import com.quadatec.stvpush.manager.MessageManager;
import com.quadatec.stvpush.manager.NoticeManager;
import com.quadatec.stvpush.model.AppEntity;
import com.quadatec.stvpush.model.ForwardAppEntity;
import com.quadatec.stvpush.model.MsgEntity;
import com.quadatec.stvpush.model.PushStatus;
import com.quadatec.stvpush.serialize.DataPref;
import com.quadatec.stvpush.service.StvPushService;
import com.quadatec.stvpush.socket.ConnectionState;
import com.quadatec.stvpush.util.AesUtils;
import com.quadatec.stvpush.util.GeneralID;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.S3Uploader;
import com.quadatec.stvpush.util.StringUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.annotation.Index;

/**
 * 数据读取和解析服务
 */
public class IOConnect implements Runnable {

    /**
     * Fixed header size in bytes: 1 type byte, 1 version byte, a 4-byte sequence number and a
     * 4-byte body length, read in that order in run().
     */
    private static final int HEAD_LENGTH = 10;

    private Context mContext;

    /**
     * Shared by this reader and every MessageSender it creates, so replies go out on the same
     * connection the packets arrived on.
     */
    private Socket mSocket;

    /**
     * Receives the numeric codes posted here, such as 1010 on connection failure and 1009 after an
     * accepted init reply. It also holds the pending per-package messages that the response
     * handlers remove.
     */
    private Handler mHandler;

    private SenderExecutor mExecutor;

    /**
     * Decrypts packet bodies: decrypt() to a String for JSON packets, decrypt2Array() to bytes for
     * forward-out packets.
     */
    private AesUtils aesHelp;

    /**
     * Used both to cancel the sync timeout alarm and to schedule the repush alarm for each
     * delivered message.
     */
    private AlarmManager mAlarmManager;

    private AsyncDbOpertor mDbOpertor;

    /**
     * Largest body accepted into memory, 32768 bytes. A larger declared length is read and thrown
     * away by discardLargeMsg, which keeps the stream aligned on the next header.
     */
    private static final int MAX_MSG_CONTENT_SIZE = 32 * 1024;

    /**
     * Only stores the socket and handler and fetches the shared singletons; nothing is read until
     * run() is called. The socket may be null, and run() reports that as a failure.
     */
    public IOConnect(Context context, Socket socket, Handler handler) {
        mContext = context;
        mSocket = socket;
        mHandler = handler;
        mDbOpertor = AsyncDbOpertor.getInstance(mContext);
        mExecutor = SenderExecutor.getInstance();
        aesHelp = AesUtils.getInstance();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Reads packets until the stream ends or fails. nread counts the bytes filled so far in either
     * the header or the body, and readhead says which one is being filled; both reset after each
     * complete packet, so a short read just loops to read the rest. The wake lock is held only
     * while a finished header or body is being decoded. It is released before the next wait on the
     * socket, so the device can sleep between packets.
     */
    @Override
    public void run() {
        LogUtils.i("open thread; id:" + Thread.currentThread().getId() + "  name: " + Thread.currentThread().getName());
        BufferedInputStream bis = null;
        PowerManager.WakeLock wl = SystemUtils.getWakeLock(mContext);
        try {
            // A missing socket is reported with 1010, the same way as a dropped connection, but
            // ConnectDelay is not told.
            if (null == mSocket) {
                mHandler.sendEmptyMessage(1010);
                return;
            }
            InputStream in = mSocket.getInputStream();
            bis = new BufferedInputStream(in);
            int n = 0;
            int nread = 0;
            byte[] head = new byte[HEAD_LENGTH];
            byte[] values = null;
            int bodyLength = 0;
            boolean readhead = true;
            byte type = -1;
            byte version = -1;
            int receiveSeq = -1;
            do {

                if (readhead) {
                    // Reads into the unfilled tail of head. A result of -1 (end of stream) or 0 is
                    // treated as the server closing the connection.
                    n = bis.read(head, nread, HEAD_LENGTH - nread);
                    if (n <= 0) {
                        LogUtils.w("Read from socket is null ! n : " + n);
                        LogUtils.i("send restart info");
                        ConnectDelay.getInstance().connectionError();
                        mHandler.sendEmptyMessage(1010);
                        break; // while
                    }
                    nread += n;
                    // Partial header: continue re-enters the do-while because its condition is
                    // always true, and the next read appends at offset nread.
                    if (nread < HEAD_LENGTH)
                        continue; // while
                    nread = 0;
                    readhead = false;
                    if (null != wl && !wl.isHeld()) {
                        wl.acquire();
                        LogUtils.i("++acquire wakelock for header!");
                    }
                    // ByteBuffer reads big-endian by default. Example: header bytes 0A 01 00 00 00
                    // 05 00 00 01 00 give type 10, version 1, sequence 5 and body length 256.
                    ByteBuffer bf = ByteBuffer.wrap(head);
                    type = bf.get();
                    version = bf.get();
                    receiveSeq = bf.getInt();
                    bodyLength = bf.getInt();
                    LogUtils.i("<<========== bodyLength:" + bodyLength + " ==========>>");
                    // A negative length leaves no way to find the next packet boundary, so the
                    // connection is treated as failed instead of trying to resynchronise.
                    if (bodyLength < 0) {
                        LogUtils.w("Invalid body length in header: " + bodyLength);
                        LogUtils.i("send restart info");
                        ConnectDelay.getInstance().connectionError();
                        mHandler.sendEmptyMessage(1010);
                        break; // while
                    }
                    // Example: a declared length of 40000 exceeds 32768, so discardLargeMsg
                    // consumes 32768 and then 7232 bytes. Reading then resumes at the next header
                    // with values left null.
                    if (MAX_MSG_CONTENT_SIZE < bodyLength) {
                    	// 对于过大的消息做丢弃处理
                    	values = null;
                    	discardLargeMsg(type, version, receiveSeq, bodyLength, wl, bis);
                    	readhead = true;
                        continue;
                    } else {
                    	values = new byte[bodyLength];
                    }
                }
                // Every packet with length 0 arrives here whatever its type. The three-argument
                // decodeReceiveMessage acts only on pings and heartbeats and ignores any other
                // header-only packet, including type 101.
                if (bodyLength == 0) {
                    decodeReceiveMessage(type, version, receiveSeq);
                    if (null != wl && wl.isHeld()) {
                        LogUtils.i("--release wakelock of header!");
                        wl.release();
                    }
                    nread = 0;
                    readhead = true;
                } else {
                    // The header wake lock is dropped before the possibly blocking body read. This
                    // check runs on every partial read, but it only releases once.
                    if (null != wl && wl.isHeld()) {
                        LogUtils.i("--release wakelock of header!");
                        wl.release();
                    }

                    // Appends to values at offset nread, so a body split across several reads is
                    // fully reassembled before it is decoded.
                    n = bis.read(values, nread, bodyLength - nread);
                    if (n > 0) {
                        nread += n;
                        if (nread < bodyLength) {
                            continue;
                        } else {
                            if (null != wl && !wl.isHeld()) {
                                wl.acquire();
                                LogUtils.i("++acquire wakelock for body!");
                            }
                            // Type 101 carries a binary msgpack payload rather than JSON text, so
                            // it goes to its own decoder; every other type is decrypted as a JSON
                            // string.
                            switch (type) {
                            case 101:
                                // forward out msg
                                LogUtils.i("recv forward out msg, len:" + bodyLength);
                                decodeForwardOutMessage(receiveSeq, values);
                                break;
                            default:
                                decodeReceiveMessage(type, version, receiveSeq, values);
                                break;
                            }
                            if (null != wl && wl.isHeld()) {
                                LogUtils.i("--release wakelock of body!");
                                wl.release();
                            }
                            nread = 0;
                            readhead = true;
                        }
                    } else {
                        // End of stream in the middle of a body counts as a connection failure,
                        // and the partial body is discarded.
                        LogUtils.i("send restart info");
                        ConnectDelay.getInstance().connectionError();
                        mHandler.sendEmptyMessage(1010);
                        break; // while
                    }
                }
            } while (true);
        } catch (IOException e) {
            // When ConnectionState reports the socket as closing, the exception is treated as
            // expected: nothing is logged as an error and no 1010 is posted.
            if (ConnectionState.isSocketClosing()) {
                return;
            } else {
                LogUtils.e("Socket IOException. " + e.getMessage());
                // Unlike the end-of-stream paths, this passes false to connectionError and sends
                // 1010 as a message whose obj is Boolean false, rather than as an empty message.
                ConnectDelay.getInstance().connectionError(false);
                Message msg = mHandler.obtainMessage();
                msg.what = 1010;
                msg.obj = false;
                mHandler.sendMessage(msg);
            }
        } finally {
            // Covers an exit through break or an exception while the header or body lock is still
            // held, so the lock cannot stay held after the thread ends.
            if (null != wl && wl.isHeld()) {
                LogUtils.i("--release wakelock of socket InputStream!");
                wl.release();
            }
            try {
                if (bis != null)
                    bis.close();
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }

        LogUtils.i("end thread; id: " + Thread.currentThread().getId() + "  name: " + Thread.currentThread().getName());
    }

    /**
     * Answers a server ping (type 7) with a type 8 packet that echoes the ping's sequence number;
     * the send is handed to the executor and is not done inline.
     */
    public void handlePing(int seq) {
        MessageSender sender = new MessageSender(mContext, mSocket, mHandler);
        sender.setType(8);
        sender.setReceiveSeq(seq);
        mExecutor.execute(sender);
    }

    /**
     * Reads and drops bodyLength bytes in chunks of at most 32768 through one buffer, so an
     * oversized packet never needs a buffer of its own size. The header wake lock is released
     * first. A read of -1 ends the loop early without reporting anything, and the next header read
     * in run() then meets the same end of stream.
     */
    private void discardLargeMsg(byte type, byte version, int receiveSeq, int bodyLength, PowerManager.WakeLock wl, BufferedInputStream bis) throws IOException {
    	LogUtils.e("discardLargeMsg type( "+type+" ) version( "+version+" ) receiveSeq( "+receiveSeq+" )");
    	byte[] values = new byte[MAX_MSG_CONTENT_SIZE];
        int nread = 0;
    	int n = 0;
    	int temp_read=0;
    	if (null != wl && wl.isHeld()) {
            LogUtils.i("--release wakelock of header!");
            wl.release();
        }
    	do{
    		temp_read = bodyLength - nread;
    		LogUtils.d("temp_read:"+temp_read+"  MAX_MSG_CONTENT_SIZE:"+MAX_MSG_CONTENT_SIZE);
    		// Example: with 7232 bytes left the chunk is 7232; with 100000 left it is capped at
    		// 32768.
    		if(temp_read > MAX_MSG_CONTENT_SIZE){
    			temp_read = MAX_MSG_CONTENT_SIZE;
    		}
    		LogUtils.d("temp_read:"+temp_read+"  MAX_MSG_CONTENT_SIZE:"+MAX_MSG_CONTENT_SIZE);
    		n = bis.read(values, 0, temp_read);
    		if(n<=0) break;
    		nread += n;
    	}while(nread < bodyLength);
    }

    /**
     * Handles header-only packets. Type 7 is a server ping, answered through handlePing. For type
     * 0 it calls cancelHeartBeatTimeoutAlarm and then handleHeartBeatReply on HeartbeatHelper. The
     * version argument is not used.
     */
    private void decodeReceiveMessage(byte type, byte version, int receiveSeq) {
        if (7 == type) {
            LogUtils.i("Receive ping <<==========================");
            handlePing(receiveSeq);
        } else if (0 == type) {
            LogUtils.i("Receive heartbeat ==========================>>");
            HeartbeatHelper.hbHelper.cancelHeartBeatTimeoutAlarm(mContext);
            HeartbeatHelper.hbHelper.handleHeartBeatReply(mContext);
        }
    }

    /**
     * Decrypts the body to a String and parses it as a single JSON object before dispatch; a body
     * that does not parse is logged and dropped with no reply. Each case passes the parsed object
     * and the raw text to its handler. Type 28 is only logged, and unknown types are ignored.
     */
    private void decodeReceiveMessage(byte type, byte version, int receiveSeq, byte[] values) {
        String message = aesHelp.decrypt(values);
        JSONObject obj = null;
        try {
            obj = new JSONObject(message);
        } catch (JSONException e) {
            LogUtils.e(e);
            return;
        }
        switch (type) {
        case 2:
            // 1023 is posted before the init reply is decoded, whether the reply turns out to
            // succeed, fail or match no request.
            mHandler.sendEmptyMessage(1023);
            decodeInitResult(receiveSeq, message, obj);
            break;
        case 4:
            decodeRegisterResult(receiveSeq, message, obj);
            break;
        case 6:
            decodeUnregisterResult(receiveSeq, message, obj);
            break;
        case 10:
            decodePushMessage(receiveSeq, message, obj);
            break;
        case 51:
            decodeSyncMessage(receiveSeq, message, obj);
            break;
        case 28:
            LogUtils.e("case GeneralID.MSG_ID_RECEIVE_COUNT! (receiveSeq = "+receiveSeq +"\")");
            break;
        case 13:
            decodeSubscribeMessage(receiveSeq, message, obj);
            break;
        case 15:
            decodeUnsubscribeMessage(receiveSeq, message, obj);
            break;
        case 30:
            decodeTimePushMessage(receiveSeq, message, obj);
            break;
        case 24:
            decodeRegisterResult2(receiveSeq, message, obj);
            break;
        case 26:
            decodeUnregisterResult2(receiveSeq, message, obj);
            break;
        case 20:
            decodeCtrlMessage(receiveSeq, message, obj);
            break;
        case 17:
            decodeTopicMessage(receiveSeq, message, obj);
            break;
        case 36:
            decodePauseMessage(receiveSeq, message, obj);
            break;
        case 38:
            decodeResumeMessage(receiveSeq, message, obj);
            break;
        case 32:
            decodeBindMessage(receiveSeq, message, obj);
            break;
        case 34:
            decodeUnbindMessage(receiveSeq, message, obj);
            break;
        default:
            break;
        }
    }

    /**
     * Handles the reply to a resume request. The package comes from MessageManager by sequence
     * number, so a reply with no matching entry is dropped. On success the cached AppEntity and
     * its database row go back to STATE_NORMAL and the package receives EXTRA_VALUE_RESUME. If the
     * package has no cached AppEntity, nothing is written or broadcast.
     */
    private void decodeResumeMessage(int seqId, final String message, JSONObject obj){
        LogUtils.i("Receive RESUME ==========================>>");
        LogUtils.d("seq : " + seqId + "    value : " + message);
        LogUtils.i("Receive RESUME <<==========================");
        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.v("seq not exist , abandon  " + seqId);
            return;
        } else {
            MessageManager.remove(seqId);
            // Handler.removeMessages compares the object by reference, so the interned string only
            // matches a message that was posted with the interned copy of the same package name.
            mHandler.removeMessages(1025, packageName.intern());
        }

        try {
            // optInt gives 0 for a missing or non-numeric result, so a reply without a result
            // field is handled as a success.
            int result = obj.optInt("result");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_RESUME", result, errorInfo, packageName);
                return;
            }

            AppEntity app = AppInfoManager.getAppByPkg(packageName);
            if (null != app) {
                app.setRegStatus(AppEntity.STATE_NORMAL);
                // 数据库更新
                ContentValues cv = new ContentValues();
                cv.put("reg_status", app.getRegStatus());
                mDbOpertor.updateRegisterInfo(cv, "pkg=?", new String[] { packageName });
                handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_RESUME", result, null, packageName);
            }
        } catch (Exception e) {
            // Any unexpected exception still tells the package that the command failed, using the
            // generic error code and text.
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_RESUME", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR, packageName);
            LogUtils.e(e);
        }
    }

    /**
     * Pause counterpart of decodeResumeMessage. It removes handler message 1024 rather than 1025
     * and stores STATE_PAUSE, so the cached entity and its row stay in step.
     */
    private void decodePauseMessage(int seqId, final String message, JSONObject obj){
        LogUtils.i("Receive PAUSE ==========================>>");
        LogUtils.d("seq : " + seqId + "    value : " + message);
        LogUtils.i("Receive PAUSE <<==========================");
        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.v("seq not exist , abandon  " + seqId);
            return;
        } else {
            MessageManager.remove(seqId);
            mHandler.removeMessages(1024, packageName.intern());
        }

        try {
            int result = obj.optInt("result");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_PAUSE", result, errorInfo, packageName);
                return;
            }

            AppEntity app = AppInfoManager.getAppByPkg(packageName);
            if (null != app) {
                app.setRegStatus(AppEntity.STATE_PAUSE);
                // 数据库更新
                ContentValues cv = new ContentValues();
                cv.put("reg_status", app.getRegStatus());
                mDbOpertor.updateRegisterInfo(cv, "pkg=?", new String[] { packageName });
                handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_PAUSE", result, null, packageName);
            }
        } catch (Exception e) {
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_PAUSE", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR, packageName);
            LogUtils.e(e);
        }

    }

    /**
     * A bind reply changes no local state. The handler drops the pending 1011 entry and only
     * forwards success, or the server's errinfo, to the package.
     */
    private void decodeBindMessage(int seqId, final String message, JSONObject obj) {
        LogUtils.i("Receive BIND ==========================>>");
        LogUtils.d("seq : " + seqId + "    value : " + message);
        LogUtils.i("Receive BIND <<==========================");

        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.v("receive bind result , seq not exist , abandon  " + seqId);
            return;
        } else {
            MessageManager.remove(seqId);
            mHandler.removeMessages(1011, packageName.intern());
        }
        try {
            int result = obj.optInt("result");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_BIND_USER", result, errorInfo, packageName);
                return;
            }
            handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_BIND_USER", result, null, packageName);
        } catch (Exception e) {
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_BIND_USER", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR, packageName);
            LogUtils.e(e);
        }
    }


    /**
     * The success broadcast goes to the package of the app found by the reply's appid, together
     * with its regId, not to the package stored for the sequence number. If appid matches no
     * cached app, a success sends nothing, while errors still go to the stored package.
     */
    private void decodeTimePushMessage(int seqId, final String message, JSONObject obj) {
        LogUtils.i("Receive TIMEPUSH ==========================>>");
        LogUtils.d("seq id : " + seqId + "   value: " + message);
        LogUtils.i("Receive TIMEPUSH <<==========================");

        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.v("receive timepush result, seq not exist");
            return;
        } else {
            MessageManager.remove(seqId);
            mHandler.removeMessages(1017, packageName.intern());
        }

        try {
            int result = obj.optInt("result");
            if (result != 0) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_TIMEPUSH", result, errorInfo, packageName);
                return;
            }
            String appId = obj.optString("appid");
            AppEntity app = AppInfoManager.getAppByAppID(appId);
            if (null != app) {
                handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_TIMEPUSH", result, app.getRegId(),
                        app.getPackageName());
            }
        } catch (Exception e) {
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_TIMEPUSH", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR, packageName);
            LogUtils.e(e);
        }
    }

    /**
     * On success the server's topics string is passed through unparsed as the topics extra of a
     * command broadcast. The broadcast is built directly with handleCommon because
     * handleReceiveCommand only carries the command and a regId.
     */
    private void decodeTopicMessage(int msgId, final String message, JSONObject obj){
        LogUtils.i("Receive QUERY_TOPIC ==========================>>");
        LogUtils.d("message id : " + msgId + "    value : " + message);
        LogUtils.i("Receive QUERY_TOPIC <<==========================");

        final String packageName = MessageManager.get(msgId);
        if (null == packageName) {
            LogUtils.v("receive unsubscribe result , seq not exist , abandon  " + msgId);
            return;
        } else {
            MessageManager.remove(msgId);
            mHandler.removeMessages(1015, packageName.intern());
        }
        try {
            int result = obj.optInt("result");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_QUERY_TOPIC", result, errorInfo, packageName);
                return;
            }
            // optString yields an empty string when topics is absent, so a successful reply always
            // gives the package a topics extra.
            String topics = obj.optString("topics");

            Map<String, String> data = new HashMap<String, String>();
            data.put("topics", topics);
            data.put("value_command", "com.quadatec.stvpush.EXTRA_VALUE_QUERY_TOPIC");
            handleCommon(packageName, result, data);

        } catch (Exception e) {
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_QUERY_TOPIC", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR, packageName);
            LogUtils.e(e);
        }
    }

    /**
     * Same shape as decodeBindMessage, keyed on handler message 1012 and answering with
     * EXTRA_VALUE_UNBIND_USER.
     */
    private void decodeUnbindMessage(int seqId, final String message, JSONObject obj) {
        LogUtils.i("Receive UNBIND ==========================>>");
        LogUtils.d("seq : " + seqId + "    value : " + message);
        LogUtils.i("Receive UNBIND <<==========================");

        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.v("receive unbind result , seq not exist , abandon  " + seqId);
            return;
        } else {
            MessageManager.remove(seqId);
            mHandler.removeMessages(1012, packageName.intern());
        }
        try {
            int result = obj.optInt("result");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_UNBIND_USER", result, errorInfo, packageName);
                return;
            }
            handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_UNBIND_USER", result, null, packageName);
        } catch (Exception e) {
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_UNBIND_USER", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR, packageName);
            LogUtils.e(e);
        }
    }

    /**
     * As in decodeTimePushMessage, a success is routed through the app found by appid, so the
     * broadcast carries that app's regId and goes to that app's package.
     */
    private void decodeUnsubscribeMessage(int msgId, final String message, JSONObject obj) {
        LogUtils.i("Receive UNSUBSCRIBE ==========================>>");
        LogUtils.d("message id : " + msgId + "    value : " + message);
        LogUtils.i("Receive UNSUBSCRIBE <<==========================");

        final String packageName = MessageManager.get(msgId);
        if (null == packageName) {
            LogUtils.v("receive unsubscribe result , seq not exist , abandon  " + msgId);
            return;
        } else {
            MessageManager.remove(msgId);
            mHandler.removeMessages(1014, packageName.intern());
        }
        try {
            int result = obj.optInt("result");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_UNSUBSCRIBE", result, errorInfo, packageName);
                return;
            }
            String appID = obj.optString("appid");
            AppEntity app = AppInfoManager.getAppByAppID(appID);
            if (null != app) {
                handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_UNSUBSCRIBE", result, app.getRegId(),
                        app.getPackageName());
            }
        } catch (Exception e) {
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_UNSUBSCRIBE", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR,
                    packageName);
            LogUtils.e(e);
        }
    }

    /**
     * A success is broadcast to the package stored for the sequence number, with no regId, after
     * pending handler message 1013 is removed.
     */
    private void decodeSubscribeMessage(int msgId, final String message, JSONObject obj) {
        LogUtils.i("Receive SUBSCRIBE ==========================>>");
        LogUtils.d("message id : " + msgId + "    value : " + message);
        LogUtils.i("Receive SUBSCRIBE <<==========================");

        final String packageName = MessageManager.get(msgId);
        if (packageName == null) {
            LogUtils.v("receive unsubscribe result , seq not exist , abandon  " + msgId);
            return;
        } else {
            MessageManager.remove(msgId);
            mHandler.removeMessages(1013, packageName.intern());
        }
        try {
            int result = obj.optInt("result");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_SUBSCRIBE", result, errorInfo, packageName);
                return;
            }
            handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_SUBSCRIBE", result, null, packageName);
        } catch (Exception e) {
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_SUBSCRIBE", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR,
                    packageName);
            LogUtils.e(e);
        }
    }

    /**
     * Server control commands are addressed by service name. When the service is this app's own
     * package, the command runs through handlePushCtrl, which sends its own replies. Any other
     * service gets the command through the callback registered in CtrlManager. That result goes
     * back to the server in a type 21 packet carrying the same sequence number.
     */
    private void decodeCtrlMessage(int receiveSeq, final String message, JSONObject obj) {
        LogUtils.i("Receive CTRL ==========================>>");
        LogUtils.d("message id : " + receiveSeq + "    value : " + message);
        LogUtils.i("Receive CTRL <<==========================");

        String service = obj.optString("service");
        String cmd = obj.optString("cmd");

        if (mContext.getPackageName().equals(service)) {
            handlePushCtrl(receiveSeq, cmd);
        } else {
            String ctrlResult = null;
            // Stays CTRL_SUCCESS with a null result when the service is registered but its stored
            // callback is null.
            int status = PushStatus.CTRL_SUCCESS;
            // 处理ctrl数据
            if (CtrlManager.containsKey(service)) {
                CtrlCallBack cb = CtrlManager.get(service);
                LogUtils.v("Call back is null ? " + (cb == null));
                if (cb != null) {
                    try {
                        LogUtils.i("send to client ==> ");
                        // handle returns a value, so it runs on this reader thread and no further
                        // packet is read until it finishes. A RemoteException becomes CTRL_ERROR
                        // with a null result.
                        ctrlResult = cb.handle(cmd);
                    } catch (RemoteException e) {
                        status = PushStatus.CTRL_ERROR;
                        LogUtils.e(e);
                    }
                }
            } else {
                // service is not registed!
                status = PushStatus.CTRL_NOT_FOUND;
                LogUtils.i("service : " + service + " is not found");
            }
            replyCtrl(receiveSeq, status, ctrlResult);
        }
    }

    /**
     * Builds a type 21 control reply that echoes seq with a status and optional result text, and
     * passes it to the executor.
     */
    public void replyCtrl(int seq, int status, String ctrlResult) {
        MessageSender sender = new MessageSender(mContext, mSocket, mHandler);
        sender.setType(21);
        sender.setResult(ctrlResult);
        sender.setStatus(status);
        sender.setReceiveSeq(seq);
        mExecutor.execute(sender);
    }

    /**
     * cmdString is itself JSON, and its name field picks the command. Every path sends exactly one
     * reply except upload_log when uploadFile returns a value other than 0, 1 or 2, which sends
     * none. A parse failure, a missing rm_type or a bad number in a message list lands in the
     * catch and is answered with exec error.
     */
    private void handlePushCtrl(int seq, String cmdString) {
        if (null == cmdString) {
            return;
        }
        try {
            JSONObject cmdObj = new JSONObject(cmdString);
            String name = cmdObj.optString("name");
            if ("upload_log".equals(name)) {
                String date = cmdObj.optString("date");
                // A return of 0 is taken as a date that does not fit yyyyMMdd and is answered with
                // a CTRL_ERROR reply before any upload is tried.
                long parseDate = StringUtils.parseDate(date, "yyyyMMdd");
                if (parseDate == 0) {
                    LogUtils.i("The date is illegal.");
                    replyCtrl(seq, PushStatus.CTRL_ERROR, "The date is illegal.");
                    return;
                }
                // uploadFile is called on this thread, so reading the next packet waits until the
                // upload returns its status code.
                int result = S3Uploader.getInstnce(mContext).uploadFile(date);
                if(result == 0){
                	replyCtrl(seq, PushStatus.CTRL_SUCCESS, "upload success");
                } else if(result == 1){
                	replyCtrl(seq, PushStatus.CTRL_ERROR, "upload error");
                } else if(result == 2){
                    replyCtrl(seq, PushStatus.CTRL_ERROR, "upload file not exist");
                }
            } else if ("rm_msg".equals(name)) {
                handleRmMsg(seq, cmdObj);
            } else if ("rm_notice".equals(name)) {
                AsyncDbOpertor opertor = AsyncDbOpertor.getInstance(mContext);
                String msgArray = cmdObj.optString("msgs");
                // msgs is a comma-separated list of ids: "12,15" deletes messages 12 and 15 and
                // cancels notifications 12 and 15. Each id is parsed as a long for the database
                // and as an int for the notification. An id beyond the int range therefore throws
                // after its row is deleted and ends in the exec error reply.
                if (null != msgArray && msgArray.length() > 0) {
                    String[] msgs = msgArray.split(",");
                    if (null != msgs && !"".equals(msgArray.trim())) {
                        for (String msg : msgs) {
                            opertor.deleteMsg(Long.parseLong(msg));
                            NoticeManager.cancel(mContext, Integer.parseInt(msg));
                        }
                    }
                }
                replyCtrl(seq, PushStatus.CTRL_SUCCESS, "delete success");
            } else {
                 replyCtrl(seq, PushStatus.CTRL_ERROR, "client has no <" + name + "> operation");
            }
        } catch (Exception e) {
            LogUtils.e(e);
            replyCtrl(seq, PushStatus.CTRL_ERROR, "exec error");
        }
    }

    /**
     * rm_type 0 deletes every stored message. rm_type 1 deletes the listed ids of pkg or, when
     * msgs is empty or blank, all of pkg's messages. Any other rm_type deletes nothing but is
     * still answered with delete success. getInt throws JSONException when rm_type is missing or
     * not numeric, and the caller turns that into an exec error reply.
     */
    private void handleRmMsg(int seq, JSONObject cmdObj) throws JSONException {
        AsyncDbOpertor opertor = AsyncDbOpertor.getInstance(mContext);
        int rmType = cmdObj.getInt("rm_type");
        if (0 == rmType) {
            opertor.deleteAllMsg();
        } else if (1 == rmType) {
            String pkg = cmdObj.optString("pkg");
            String msgArray = cmdObj.optString("msgs");
            if (null != msgArray && !"".equals(msgArray.trim())) {
                String[] msgs = msgArray.split(",");
                if (null != msgs && msgs.length > 0) {
                    for (String msg : msgs) {
                        opertor.deleteMsg(pkg, Long.parseLong(msg));
                    }
                }
            } else {
                opertor.deleteMsg(pkg);
            }
        }
        replyCtrl(seq, PushStatus.CTRL_SUCCESS, "delete success");
    }

    /**
     * The acknowledgement (type 11 with appid, msgid and the sequence number) goes to the executor
     * before the duplicate check, so a message that is already stored is still acknowledged. A
     * msg_id already present in PushMsg ends handling. If the lookup itself fails, the message is
     * processed anyway. A missing type or content throws and is only logged, after the
     * acknowledgement has gone out.
     */
    private void decodePushMessage(int receiveSeq, final String message, JSONObject obj) {
        LogUtils.i("Receive PUSH ==========================>>");
        LogUtils.d("seq : " + receiveSeq + "    value : " + message);
        LogUtils.i("Receive PUSH <<==========================");

        try {
            long msgId = obj.optLong("msgid");
            String pkg = obj.optString("pkg");
            String appId = obj.optString("appid");
            long expire = obj.optLong("expire");
            MessageSender sender = new MessageSender(mContext, mSocket, mHandler);
            sender.setType(11);
            sender.setAppId(appId);
            sender.setMsgId(msgId);
            sender.setReceiveSeq(receiveSeq);
            mExecutor.execute(sender);
            Cursor cursor = null;
            try {
                String sql = "select * from PushMsg where msg_id =?";
                SQLiteDatabase database = ExternalDbHelper.getDatabase();
                cursor = database.rawQuery(sql, new String[] { msgId + "" });
                if (cursor.moveToNext()) {
                    LogUtils.i("Msg <" + msgId + "> has been received before, no longer deal with it.");
                    return;
                }
            } catch (Exception e) {
                LogUtils.e(e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }

            int msgType = obj.getInt("type");
            String msgContent = obj.getString("content");

            AppEntity app = AppInfoManager.getAppByAppID(appId);
            if (app != null) {
                // The stored message id only moves forward: an older or equal id is still
                // delivered but does not lower it. Example: stored 120, incoming 118 leaves 120.
                long saveMsgId = app.getMsgID();
                if (saveMsgId < msgId) {
                    app.setMsgID(msgId);
                    updateMsgId(mContext, appId, msgId);
                }

                String packageName = app.getPackageName();
                if (packageName == null || packageName.length() == 0) {
                    LogUtils.v("packagename = null can't send broadcast to app");
                    return;
                }
                handleReceiveMessage(msgId, msgType, msgContent, packageName,appId, expire);
            } else {
                // With no app cached for appid, the message goes to the package named in the pkg
                // field and is handled with a null appId.
                if (pkg != null) {
                    handleReceiveMessage(msgId, msgType, msgContent, pkg, null, expire);
                }
            }
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * On success, the app found by appid gets EXTRA_VALUE_UNREGISTER with its regId. The
     * registration row for that appid is then deleted whether or not the app was cached. The
     * broadcast is built from the cached entity before the delete is requested.
     */
    private void decodeUnregisterResult(int seqId, String values, JSONObject obj) {
        LogUtils.i("Receive UNREGISTER ==========================>>");
        LogUtils.d("seq : " + seqId + "    value : " + values);
        LogUtils.i("Receive UNREGISTER <<==========================");
        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.v("receive regist result , seq not exist , abandon  " + seqId);
            return;
        } else {
            MessageManager.remove(seqId);
            if (null != packageName) {
                mHandler.removeMessages(1006, packageName.intern());
            }
        }
        try {
            int result = obj.optInt("result");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER", result, errorInfo, packageName);
                return;
            }
            String appID = obj.optString("appid");
            AppEntity app = AppInfoManager.getAppByAppID(appID);
            if (null != app) {
                handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER", result, app.getRegId(),
                        app.getPackageName());
            }
            mDbOpertor.deleteRegisterInfoByAppId(appID);
        } catch (Exception e) {
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR,
                    packageName);
            LogUtils.e(e);
        }
    }

    /**
     * Unlike decodeUnregisterResult, the success broadcast always goes to the package stored for
     * the sequence number, with a null regId when appid is not cached. The row is deleted only
     * when sendercnt is 0, and a missing sendercnt also reads as 0.
     */
    private void decodeUnregisterResult2(int seqId, String values, JSONObject obj) {
        LogUtils.i("Receive UNREGISTER2 ==========================>>");
        LogUtils.d("seq : " + seqId + "    value : " + values);
        LogUtils.i("Receive UNREGISTER2 <<==========================");
        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.v("receive regist result , seq not exist , abandon  " + seqId);
            return;
        } else {
            MessageManager.remove(seqId);
            if (null != packageName) {
                mHandler.removeMessages(1007, packageName.intern());
            }
        }
        try {
            int result = obj.optInt("result");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER2", result, errorInfo, packageName);
                return;
            }
            String appID = obj.optString("appid");
            AppEntity app = AppInfoManager.getAppByAppID(appID);
            String regId = null;
            if (null != app) {
                regId = app.getRegId();
            }
            handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER2", result, regId, packageName);
            if (obj.optInt("sendercnt") == 0) {
                mDbOpertor.deleteRegisterInfoByAppId(appID);
            }
        } catch (Exception e) {
            LogUtils.e(e);
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER2", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR,
                    packageName);
        }
    }

    /**
     * A failed or inconsistent register reply deletes the local row of the requesting package
     * before the error is reported, so a half-made registration is not kept. On success the row is
     * created or updated by appid, and the package receives its new regId.
     */
    private void decodeRegisterResult(int seqId, String values, JSONObject obj) {
        LogUtils.i("Receive REGISTER ==========================>>");
        LogUtils.d("seq : " + seqId + "    value : " + values);
        LogUtils.i("Receive REGISTER <<==========================");
        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.w("receive regist result , seq not exist, abandon! Message id is :" + seqId);
            return;
        } else {
            MessageManager.remove(seqId);
            if (null != packageName) {
                mHandler.removeMessages(1004, packageName.intern());
            }
        }
        try {
            int result = obj.optInt("result");
            String appId = obj.optString("appid");
            String regId = obj.optString("regid");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                mDbOpertor.deleteRegisterInfoByPkg(packageName);
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_REGISTER", result, errorInfo, packageName);
                return;
            }
            String servicePackageName = obj.optString("pkg");
            // The server names the package it registered. If that differs from the package stored
            // for this sequence number, the registration is refused locally and reported with the
            // generic error.
            if (!packageName.equals(servicePackageName)) {
                LogUtils.e("Locale register package conflict with service package. Locale package is: "
                        + packageName + "; service package is: " + servicePackageName);
                mDbOpertor.deleteRegisterInfoByPkg(packageName);
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_REGISTER", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR,
                        packageName);
                return;
            }
            updateRegisterResult(mContext, appId, regId, packageName);
            handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_REGISTER", result, regId, packageName);
        } catch (Exception e) {
            mDbOpertor.deleteRegisterInfoByPkg(packageName);
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_REGISTER", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR,
                    packageName);
            LogUtils.e(e);
        }
    }

    /**
     * Same checks as decodeRegisterResult, but the row is keyed by package through
     * updateRegisterResult2, and on failure the local row is left in place rather than deleted.
     */
    private void decodeRegisterResult2(int seqId, String values, JSONObject obj) {
        LogUtils.i("Receive REGISTER2 ==========================>>");
        LogUtils.d("seq : " + seqId + "    value : " + values);
        LogUtils.i("Receive REGISTER2 <<==========================");
        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.w("receive regist result , seq not exist, abandon! Message id is :" + seqId);
            return;
        } else {
            MessageManager.remove(seqId);
            if (null != packageName) {
                mHandler.removeMessages(1005, packageName.intern());
            }
        }
        try {
            int result = obj.optInt("result");
            String appId = obj.optString("appid");
            String servicePackageName = obj.optString("pkg");
            String regId = obj.optString("regid");
            if (0 != result) {
                String errorInfo = obj.optString("errinfo");
                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_REGISTER2", result, errorInfo, packageName);
                return;
            }
            if (!packageName.equals(servicePackageName)) {
                LogUtils.e("Locale register package conflict with service package. Locale package is: "
                        + packageName + " ; Service package is: " + servicePackageName);

                handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_REGISTER2", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR,
                        packageName);
                return;
            }
            updateRegisterResult2(mContext, servicePackageName, appId, regId);
            handleReceiveCommand("com.quadatec.stvpush.EXTRA_VALUE_REGISTER2", result, regId, packageName);
        } catch (Exception e) {
            handleErrorInfo("com.quadatec.stvpush.EXTRA_VALUE_REGISTER2", PushStatus.RESULT_ERROR, PushStatus.INFO_ERROR,
                    packageName);
            LogUtils.e(e);
        }
    }

    /**
     * A matched init reply with result 0 applies the server's timing settings and posts 1009.
     * Anything else counts as a connection error and posts 1010. Unlike the other replies, this
     * uses has(), so a missing result field is a failure here, not a success. An unmatched
     * sequence number returns without posting anything.
     */
    private void decodeInitResult(int seqId, String values, JSONObject obj) {
        LogUtils.i("Receive INIT ==========================>>");
        LogUtils.d("seq : " + seqId + "    value : " + values);
        LogUtils.i("Receive INIT <<==========================");
        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.v("receive init result , reqMessage not exist , abandon  " + seqId);
            return;
        } else {
            MessageManager.remove(seqId);
        }
        if (obj.has("result") && 0 == obj.optInt("result")) {
            if (0 != obj.optInt("hb")) {
                // hb and reconn arrive in seconds and are stored in milliseconds: hb 240 sets
                // sHeartBeat to 240000, while setMaxHbInterval receives the raw 240. A value of 0
                // or a missing field keeps the current setting.
                GeneralID.sHeartBeat = obj.optInt("hb") * 1000;
                HeartbeatHelper.setMaxHbInterval(obj.optInt("hb"));
            }
            if (0 != obj.optInt("reconn")) {
                ConnectDelay.getInstance().setDelayMax(obj.optInt("reconn") * 1000);
            }
            // Posted only after the new heartbeat and reconnect values have been stored.
            mHandler.sendEmptyMessage(1009);
        } else {
            ConnectDelay.getInstance().connectionError(true);
            mHandler.sendEmptyMessage(1010);
        }
    }

    /**
     * The sync timestamp is saved before the sequence check, so even an unmatched sync reply
     * updates it. A matched reply cancels the sync timeout alarm and then reconciles the local
     * registrations against the server's apps list, with the server list taking precedence.
     */
    private void decodeSyncMessage(int seqId, String values, JSONObject obj) {
        LogUtils.i("Receive SYNC ==========================>>");
        LogUtils.d("seq : " + seqId + "    value : " + values);
        LogUtils.i("Receive SYNC <<==========================");

        // 记录SYNC的时间
        DataPref.getInstance(mContext).setSyncTimeStamp(System.currentTimeMillis());
        final String packageName = MessageManager.get(seqId);
        if (null == packageName) {
            LogUtils.v("receive init result , reqMessage not exist , abandon  " + seqId);
            return;
        } else {
            MessageManager.remove(seqId);
        }
        // The PendingIntent matches the one used to schedule the sync timeout (same action, class
        // and request code 0), which is what lets cancel find that alarm.
        Intent intent = new Intent("com.quadatec.stvpush.ACTION_SYNC_TIMEOUT");
        intent.setClass(mContext, StvPushService.class);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pendingIntent);
        LogUtils.i("Cancel sync timeout intent.");

        if (obj.has("apps")) {
            JSONArray array = obj.optJSONArray("apps");

            // An absent or empty apps array skips the whole reconciliation, so in that case no
            // local registration is removed.
            if (null != array && array.length() > 0) {
                JSONObject appObj = null;
                String appId = null;
                String appKey = null;
                String pkg = null;
                String regId = null;
                AppEntity appInfo = null;
                // Collects the packages whose local registrations are kept. It ends up holding
                // every package in the server's list except those that were neither cached nor
                // installed.
                Set<String> remotePkgs = new HashSet<String>();
                for (int i = 0; i < array.length(); i++) {
                    appObj = (JSONObject) array.opt(i);
                    if (appObj != null) {
                        pkg = appObj.optString("pkg");
                        // 以服务器为主
                        remotePkgs.add(pkg);

                        // 本地包不存在吧应用保存到本地
                        if (null == AppInfoManager.getAppByPkg(pkg)) {
                            // Only server apps with no cached entry reach this point; apps already
                            // cached are left as they are. Installed packages are added locally
                            // and the rest are unregistered.
                            if (SystemUtils.packageExist(mContext, pkg)) {
                                LogUtils.v("package exist ! save appinfo");
                                appInfo = new AppEntity();
                                appInfo.setAppID(appObj.optString("appid"));
                                appInfo.setRegId(appObj.optString("regid"));
                                appInfo.setPackageName(appObj.optString("pkg"));
                                // 设定是否禁止
                                if (appObj.optInt("pkg", 0) == 1) {
                                    appInfo.setRegStatus(AppEntity.STATE_PAUSE);
                                } else {
                                    appInfo.setRegStatus(AppEntity.STATE_NORMAL);
                                }
                                appInfo.setMsgID(0);
                                appInfo.setSdkVersion(0);
                                // pushstate is checked after the earlier status assignment, so it
                                // decides the stored status: 1 gives STATE_PAUSE, anything else
                                // STATE_NORMAL.
                                int state = appObj.optInt("pushstate", 0);
                                if (state == 1) {
                                    appInfo.setRegStatus(AppEntity.STATE_PAUSE);
                                } else {
                                    appInfo.setRegStatus(AppEntity.STATE_NORMAL);
                                }
                                insertAppInfo(mContext, appInfo);
                            } else {
                                // The server holds a registration for a package that is not
                                // installed. The local row is removed, and an unregister packet
                                // (type 5) carrying the server's appid, appkey and regid is sent
                                // for it.
                                remotePkgs.remove(pkg);
                                appId = appObj.optString("appid");
                                appKey = appObj.optString("appkey");
                                regId = appObj.optString("regid");
                                // 删除本地,
                                mDbOpertor.deleteRegisterInfoByAppId(appId);
                                // 给服务器发送反注册
                                MessageSender sender = new MessageSender(mContext, mSocket, mHandler);
                                sender.setType(5);
                                sender.setAppId(appId);
                                sender.setAppKey(appKey);
                                sender.setRegId(regId);
                                sender.setPackageName(pkg);
                                mExecutor.execute(sender);
                            }
                        }
                    }
                }

                // 目前所存的包
                boolean isExist = false;
                // Second pass: each cached app whose package name is not in remotePkgs has its
                // registration row deleted. The inner loop is a plain equality scan over
                // remotePkgs.
                for (AppEntity localApp : AppInfoManager.getApps()) {
                    isExist = false;
                    for (String remotePkg : remotePkgs) {
                        if (null != localApp.getPackageName() && null != remotePkg
                                && localApp.getPackageName().equals(remotePkg)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        LogUtils.i("not exist the app");
                        mDbOpertor.deleteRegisterInfoByPkg(localApp.getPackageName());
                    }
                }
            }
        }
    }

    /**
     * Types 1 and 2 are handled the same way apart from the msg_type extra and the log text; any
     * other type is dropped without saving or broadcasting. The message is saved, a repush alarm
     * is set and then the broadcast is sent. Only receivers that hold
     * <package>.permission.PUSH_RECEIVER and match the package category get it.
     */
    private void handleReceiveMessage(long msgId, int type, String msg, String packageName, String appId, long expire) {
        if (type == 1) {
            saveMsg(msgId, type, appId, msg, expire);

            // 保存消息后广播给对应包
            Intent intent = new Intent();
            intent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_MESSAGE");
            intent.addCategory(packageName);
            // From API 12, broadcasts skip apps in the stopped state by default. This flag lets a
            // target app that was never launched or was force-stopped still receive the message.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            intent.putExtra("value_message_id", msgId);
            intent.putExtra("msg_type", 1);
            intent.putExtra("value_message", msg);
            this.setRepush(msgId);
            mContext.sendBroadcast(intent, packageName + ".permission.PUSH_RECEIVER");
            LogUtils.i("Notification <" + msgId + "> push to package <" + packageName + "> 1 times.");
        } else if (type == 2) {
            // 收到信息类消息，保存到数据库并通知应用
            saveMsg(msgId, type, appId, msg, expire);

            Intent intent = new Intent();
            intent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_MESSAGE");
            intent.addCategory(packageName);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            intent.putExtra("value_message_id", msgId);
            intent.putExtra("msg_type", 2);
            intent.putExtra("value_message", msg);
            this.setRepush(msgId);
            mContext.sendBroadcast(intent, packageName + ".permission.PUSH_RECEIVER");
            LogUtils.i("Message <" + msgId + "> push to package <" + packageName + "> 1 times.");
        }
    }

    /**
     * Schedules ACTION_REPUSH 300 * 1000 ms, five minutes, ahead on the elapsed-realtime clock,
     * waking the device. The request code is the message id cast to an int, so msgId 57 uses code
     * 57. FLAG_UPDATE_CURRENT makes a call for the same id reuse the existing PendingIntent, and
     * setting an alarm with an equal PendingIntent replaces the earlier alarm instead of adding a
     * second one.
     */
    public void setRepush(long msgId) {
        Intent alarmIntent = new Intent("com.quadatec.stvpush.ACTION_REPUSH");
        alarmIntent.putExtra("value_message_id", msgId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), (int) msgId,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300 * 1000, pendingIntent);
    }

    /**
     * Stores the message only when appid matches a cached app, taking the regId and package from
     * that app. tryCount starts at 1 and lastSend at the current time because the caller
     * broadcasts the message right after saving it.
     */
    private void saveMsg(long msgId, int type, String appId, String msg, long expire) {
        AppEntity app = AppInfoManager.getAppByAppID(appId);
        if (null != app) {
            MsgEntity msgEntity = new MsgEntity();
            msgEntity.setRegId(app.getRegId());
            msgEntity.setMsgId(msgId);
            msgEntity.setMsgType(type);
            msgEntity.setContent(msg);
            // expire arrives in seconds and is stored in milliseconds; 3600 becomes 3600000.
            msgEntity.setExpire(expire * 1000);
            msgEntity.setPackageName(app.getPackageName());
            msgEntity.setTryCount(1);
            msgEntity.setLastSend(System.currentTimeMillis());
            msgEntity.setStatus(0);
            mDbOpertor.insertMsg(msgEntity);
        }
    }

    /**
     * Shared tail of every command reply to a client app. result goes into value_result as an int,
     * and each map entry becomes a String extra. An empty or null package name sends nothing.
     */
    @SuppressLint("InlinedApi")
	private void handleCommon(String packageName, int result, Map<String, String> data) {
        if (packageName == null || packageName.length() == 0) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND");
        intent.addCategory(packageName);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        intent.putExtra("value_result", result);
        if (null != data && !data.isEmpty()) {
            Set<String> keySet = data.keySet();
            for (String key : keySet) {
                intent.putExtra(key, data.get(key));
            }
        }

        mContext.sendBroadcast(intent, packageName + ".permission.PUSH_RECEIVER");
    }

    /**
     * value_regid is added only when a regId is known, so receivers find no extra rather than a
     * null one.
     */
    private void handleReceiveCommand(String command, int result, String regID, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("value_command", command);
        if (regID != null) {
            data.put("value_regid", regID);
        }
        handleCommon(packageName, result, data);
    }

    /**
     * errorInfo is passed on as given. When it comes from optString it is an empty string, never
     * null, if the server sent no errinfo.
     */
    private void handleErrorInfo(String command, int result, String errorInfo, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("value_command", command);
        data.put("value_error_info", errorInfo);
        handleCommon(packageName, result, data);
    }

    /**
     * Looks the app up by appId. For an existing row, reg_id and reg_status are written only when
     * the server's regId differs, while timestamp is always refreshed, so the update always has at
     * least one column. For a new app, a row is inserted and the same values are then written by
     * app_id. regId comes from optString and is never null here.
     */
    private void updateRegisterResult(Context context, String appId, String regId, String packageName) {
        AppEntity app = mDbOpertor.getAppById(appId);
        ContentValues cv = new ContentValues();
        if (null != app) {
            if (!regId.equals(app.getRegId())) {
                LogUtils.i("regId is diff.");
                app.setRegId(regId);
                app.setRegStatus(AppEntity.STATE_NORMAL);
                LogUtils.i("Receive register reply,update result into db");
                cv.put("reg_status", app.getRegStatus());
                cv.put("reg_id", app.getRegId());
            }
            app.setTimeStamp(System.currentTimeMillis());
            cv.put("timestamp", app.getTimeStamp());
            String wheres = "app_id=?";
            String[] args = { appId };
            mDbOpertor.updateRegisterInfo(cv, wheres, args);
        } else {
            app = new AppEntity();
            app.setAppID(appId);
            app.setRegId(regId);
            app.setRegStatus(AppEntity.STATE_NORMAL);
            app.setPackageName(packageName);
            app.setMsgID(0);
            app.setSdkVersion(0);
            app.setTimeStamp(System.currentTimeMillis());
            mDbOpertor.insertRegisterInfo(app);
            // The request's own row may still be queued ahead of this insert, which then skips the
            // package; the update lands on whichever row was inserted.
            cv.put("reg_status", AppEntity.STATE_NORMAL);
            cv.put("reg_id", regId);
            cv.put("timestamp", app.getTimeStamp());
            mDbOpertor.updateRegisterInfo(cv, "app_id=?", new String[] { appId });
        }
    }

    /**
     * Package-keyed variant. The existing row is found by pkg, and when the regId changed, its
     * app_id is replaced together with reg_id and reg_status, so a package registered again under
     * a new appid keeps a single row.
     */
    private void updateRegisterResult2(Context context, String pkg, String appId, String regId) {
        AppEntity app = mDbOpertor.getAppByPkg(pkg);
        ContentValues cv = new ContentValues();
        if (app != null) {
            if (!regId.equals(app.getRegId())) {
                LogUtils.i("regId is diff.");
                app.setAppID(appId);
                app.setRegId(regId);
                app.setRegStatus(AppEntity.STATE_NORMAL);
                LogUtils.i("Receive register reply2,update result into db");
                cv.put("reg_status", app.getRegStatus());
                cv.put("app_id", app.getAppId());
                cv.put("reg_id", regId);
            }
            app.setTimeStamp(System.currentTimeMillis());
            cv.put("timestamp", app.getTimeStamp());
            String wheres = "pkg=?";
            String[] args = { pkg };
            mDbOpertor.updateRegisterInfo(cv, wheres, args);
        } else {
            app = new AppEntity();
            app.setAppID(appId);
            app.setRegId(regId);
            app.setRegStatus(AppEntity.STATE_NORMAL);
            app.setPackageName(pkg);
            app.setMsgID(0);
            app.setSdkVersion(0);
            app.setTimeStamp(System.currentTimeMillis());
            mDbOpertor.insertRegisterInfo(app);
            // as in updateRegisterResult: the request's queued row may win the insert
            cv.put("reg_status", AppEntity.STATE_NORMAL);
            cv.put("app_id", appId);
            cv.put("reg_id", regId);
            cv.put("timestamp", app.getTimeStamp());
            mDbOpertor.updateRegisterInfo(cv, "pkg=?", new String[] { pkg });
        }
    }

    /**
     * Copies identity, key, token, version, message id, regId and status into a new AppEntity
     * before handing it to insertRegisterInfo. It returns true whatever the insert does.
     */
    private boolean insertAppInfo(Context context, AppEntity appEntity) {
        AppEntity mAppInfo = new AppEntity();
        mAppInfo.setAppID(appEntity.getAppId());
        mAppInfo.setAppKey(appEntity.getAppKey());
        mAppInfo.setToken(appEntity.getToken());
        mAppInfo.setPackageName(appEntity.getPackageName());
        mAppInfo.setSdkVersion(appEntity.getSdkVersion());
        mAppInfo.setMsgID(appEntity.getMsgID());
        mAppInfo.setRegId(appEntity.getRegId());
        mAppInfo.setRegStatus(appEntity.getRegStatus());
        AsyncDbOpertor.getInstance(context).insertRegisterInfo(mAppInfo);
        return true;
    }

    /**
     * Persists the highest message id seen for appId together with a fresh timestamp; the caller
     * has already updated the in-memory AppEntity.
     */
    private void updateMsgId(Context context, String appId, long msgId) {
        LogUtils.i("Receive message ,and update msgId to db");
        ContentValues cv = new ContentValues();
        cv.put("msg_id", msgId);
        cv.put("timestamp", System.currentTimeMillis());
        String wheres = "app_id=?";
        String[] args = { appId };
        mDbOpertor.updateRegisterInfo(cv, wheres, args);
    }

    @org.msgpack.annotation.Message
    static public class MsgForward {
        @Index(0)
        public String service;

        @Index(1)
        public String module;

        @Index(2)
        public byte[] body;
    }


    /**
     * Decrypts the packet to raw bytes, unpacks a MsgForward and broadcasts its body bytes
     * unchanged to the package registered for the service. The service id is the part of service
     * before the first underscore: "abc_2" looks up "abc", and a name with no underscore is used
     * whole. No reply is sent to the server for these packets.
     */
    private void decodeForwardOutMessage(int receiveSeq, byte[] data) {
        final byte[] values = aesHelp.decrypt2Array(data);

        MessagePack msgpack = new MessagePack();
        ByteArrayInputStream in = new ByteArrayInputStream(values);
        MsgForward msg = new MsgForward();
        try {
            msg = msgpack.read(in, MsgForward.class);
            LogUtils.i("unpack, service:" + msg.service + ", module:" + msg.module + ", body len:" + msg.body.length);
        } catch (Throwable e) {
            LogUtils.e("unpack msg failed: " + e.getMessage());
            return;
        }

        LogUtils.i("Receive FORWARD OUT ==========================>>");
        LogUtils.i("seq : " + receiveSeq + "    service : " + msg.service);
        LogUtils.i("Receive FORWARD OUT <<==========================");
        String[] pre = msg.service.split("_");
        ForwardAppEntity entity = ForwardAppManager.getEntityByServiceId(pre[0]);
        if(null != entity && null != entity.getPackageName()){
          //发送广播消息
            Intent intent = new Intent();
            intent.setAction("com.quadatec.stvpush.ACTION_RECEIVE_FORWARD_OUT_MESSAGE");
            intent.addCategory(entity.getPackageName());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            intent.putExtra("value_message", msg.body);
            mContext.sendBroadcast(intent, entity.getPackageName() + ".permission.PUSH_RECEIVER");
            LogUtils.i("Message <" + receiveSeq + "> push to package <" + entity.getPackageName() + "> 1 times.");
        }else{
            LogUtils.v("packagename not found for forward message: " + msg.service);
        }
    }
}
