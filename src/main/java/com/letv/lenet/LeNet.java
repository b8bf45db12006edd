/*
 * Keeps one WebSocket connection to a server and exchanges MessagePack frames over it, tracking
 * progress in status. open connects; once MyWebSocketHandler reports onOpen, login may be sent,
 * and a successful login response sets logined and starts TaskHeartBeat on a Timer. Every outgoing
 * frame goes through send, which prepends a Header record with the command byte, while in() puts
 * an In record carrying the routing key before the caller's payload. The static lock guards ws,
 * status and timer across open, close, login, send and the handler callbacks, and, being static,
 * is shared by every LeNet instance.
 */
package com.letv.lenet;

import com.letv.logutil.LogUtils;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.msgpack.MessagePack;

public class LeNet {

    /**
     * open moves the status through opening to opened, login moves it through logining to logined
     * or loginerr, close sets closing, and the handler's onClose sets closed.
     */
    public enum NetStatus {
        idle, error, opening, opened, logining, logined, loginerr, closing, closed
    }

    /**
     * Written under lock by open, close, login and the handler, but read without the lock by
     * getStatus and TaskHeartBeat.
     */
    NetStatus status = NetStatus.idle;

    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "LeNet");
    int seq = 0;

    private WebSocketConnection ws;
    private LeNetEvent event;
    private Timer timer;
    /**
     * Set by onBinaryMessage for every frame, whether or not it decodes. It stays 0 until the
     * first frame arrives.
     */
    private long last_recv_time; // timestamp(ms) of last msg received
    /**
     * Starts as the value passed to open and is replaced by the interval from a successful login
     * response.
     */
    private int hbElapse; // HeartBeat interval(second)
    private String url;
    
    private static final Object lock = new Object();

    /**
     * Negative return codes of login, logout, in, send and sendHeartBeat; 0 means the frame was
     * handed to the socket.
     */
    public final int ERROR_MSGPACK = -1;
    public final int ERROR_NOT_CONNECTED = -2;
    public final int ERROR_STATUS = -3;
    

    public NetStatus getStatus() {
        return status;
    }

    /**
     * Reopening first closes a connected socket. A connect exception closes the connection as
     * onClose does.
     */
    public void open(String url, int hbElapse, LeNetEvent event) {
        synchronized (lock) {
            // The lock is reentrant, so close() can take it again inside this block.
            if (ws != null && ws.isConnected()) {
                close();
            }
    
            logUtils.d("LeNet.open: " + url);
        
            this.event = event;
            this.hbElapse = hbElapse;
            this.url = url;
            
            status = NetStatus.opening;
            // A new connection object is made on each open, so the handler created on the next
            // line captures this socket as its conn.
            ws = new WebSocketConnection();
            try {
                ws.connect(url, new MyWebSocketHandler());
            } catch (WebSocketException e) {
                e.printStackTrace();
                status = NetStatus.closed;
                if (event != null) {
                    // Reports code 0 with the exception text, after status is already closed, the
                    // same way a close from the server is reported.
                    event.onClose(0, e.getMessage());
                }
            }
        }
    }

    public void close() {
        synchronized (lock) {
            logUtils.d("LeNet.close");
            // Status stays closing until the handler's onClose sets closed. Cancelling the timer
            // stops TaskHeartBeat from firing on a socket that is being torn down.
            status = NetStatus.closing;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (ws != null) {
                ws.disconnect();
                ws = null;
            }
        }
    }
	
    /**
     * Returns the milliseconds left before four heart-beat intervals pass without a received
     * frame. Example: hbElapse 30 gives a maximum of 120000, and with the last frame 50000 ms ago
     * the result is 70000. A countdown that has already run out (≤0) and a last_recv_time in the
     * future both return the full maximum rather than 0.
     */
    public long getDeadCountdown() {
        long nCountDownMax = 2 * 2 * hbElapse * 1000; 
    	
		long nCountDown = nCountDownMax - (System.currentTimeMillis() - last_recv_time);
		long ret = 0;
		
		if (nCountDown <= 0) {
		    ret = nCountDownMax;
		}
		else if (nCountDown > nCountDownMax) {
			ret = nCountDownMax;
		} else {
		    ret = nCountDown;
		}
		
        logUtils.d("getDeadCountdown: hbElapse=" + hbElapse + " last_recv_time=" + last_recv_time + " currentTimeMillis=" + System.currentTimeMillis() + " nCountDownMax=" + nCountDownMax + " nCountDown=" + nCountDown + " ret=" + ret);

        return ret;
    }

    /**
     * triggerHeartBeat makes a new instance on each call, so last_heart_beat restarts at 0 every
     * time a login succeeds.
     */
    class TaskHeartBeat extends TimerTask {
        /**
         * Starting at 0 makes the first run always send, because last_recv_time is never below 0.
         */
        long last_heart_beat = 0;

        /**
         * Stops when not logged in, closes the connection when nothing was
         * received since the last heart beat, otherwise sends a heart beat.
         */
        @Override
        public void run() {
            long tid = Thread.currentThread().getId();
            
            logUtils.d("TaskHeartBeat(" + tid + ")  hbElapse=" + hbElapse + " status=" + status
                    + " elapse_last_heart_beat=" + (System.currentTimeMillis() - last_heart_beat)
                    + " elapse_last_recv=" + (System.currentTimeMillis() - last_recv_time)
                    + " elapse_recv_heart_beat=" + (last_recv_time - last_heart_beat));
            // Cancels only this task; the Timer itself lives on until close or the next
            // triggerHeartBeat cancels it.
            if (status != NetStatus.logined) {
                cancel();
                logUtils.d("TaskHeartBeat(" + tid + ") break hbElapse=" + hbElapse + " status=" + status);
                return;
            }
            // No frame arrived after the previous beat was sent, so the connection counts as dead.
            // Example: a beat sent at t=1000 with the last frame at t=900 gives 900 < 1000, and
            // the connection is closed.
            if (last_recv_time < last_heart_beat) {
            	LeNet.this.close();
            	cancel();
                logUtils.d("TaskHeartBeat(" + tid + ") break hbElapse=" + hbElapse + " status=" + status);
            } else {
                // Stamped before sending, so an echo that arrives quickly still gets a later
                // last_recv_time than this stamp.
                last_heart_beat = System.currentTimeMillis();
                sendHeartBeat();
                if(event != null)
                	event.onHeartBeat();
            }
            
        }
    }

    /**
     * Login is allowed only from opened or loginerr, so a failed login can be retried on the same
     * socket. Any other status returns ERROR_STATUS without sending.
     */
    public int login(String Appid, String Devid, String Token, String user, String UToken,
            String UserData, String DevRegions, String DevPlatform, String childAppList) {
        synchronized (lock) {
            logUtils.d("LeNet.login " + "Appid=" + Appid + " Devid=" + Devid + " user=" + user
                + " UserData=" + UserData + " DevRegions=" + DevRegions + " DevPlatform=" + DevPlatform
                    +  " status=" + status +" childAppList=" + childAppList);
    
            if(status != NetStatus.opened && status != NetStatus.loginerr){
            	return ERROR_STATUS;
            }
            
            // Set before encoding, so a second call serialized behind this one fails the status
            // check.
            status = NetStatus.logining;
          
            LeProto.Login lgn = new LeProto.Login();
            lgn.Appid = Appid;
            lgn.Devid = Devid;
            lgn.Token = Token;
            lgn.User = user;
            lgn.UToken = UToken;
            lgn.UserData = UserData;
            lgn.DevRegions = DevRegions;
            lgn.DevPlatform = DevPlatform;
            lgn.ChildAppList = childAppList;
    
            ByteArrayOutputStream out = new ByteArrayOutputStream();
    
            try {
    
                MessagePack msgpack = new MessagePack();
    
                msgpack.write(out, lgn);
    
            } catch (IOException e) {
                e.printStackTrace();
                return ERROR_MSGPACK;
            }
    
            // Returns send's code. Success only means the frame went out; the login result arrives
            // later through onLoginResp and LeNetEvent.onLogin.
            return send(LeProto.CMD_TYPE.MSG_LOGIN.get(), out.toByteArray());
        }
    }

    /**
     * Runs without the lock and leaves status unchanged; only the handler can show any reply.
     */
    public int logout() {
        logUtils.d("LeNet.logout");
        LeProto.Logout lgt = new LeProto.Logout();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MessagePack msgpack = new MessagePack();
            msgpack.write(out, lgt);
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_MSGPACK;
        }

        return send(LeProto.CMD_TYPE.MSG_LOGOUT.get(), out.toByteArray());
    }
    
    /**
     * Encodes hdr and then obj back to back into one payload. The byte-array overload then puts
     * the In record naming rkey and childApp in front of it.
     */
    public int in(String rkey, String childApp, Object hdr, Object obj) {
        
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MessagePack msgpack = new MessagePack();
            msgpack.write(out, hdr);
            msgpack.write(out, obj);
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_MSGPACK;
        }
        
        return in(rkey, childApp, out.toByteArray());
    }
    
    public int in(String rkey, String childApp, byte[] msg) {
        logUtils.d("LeNet.in rkey=" + rkey + " childApp=" + childApp + ", length=" + msg.length);
        LeProto.In in = new LeProto.In();
        in.Rkey = rkey;
        in.ChildApp = childApp;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MessagePack msgpack = new MessagePack();
            msgpack.write(out, in);
            // The payload bytes follow the In record raw, so the frame is Header, then In, then
            // payload.
            out.write(msg);
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_MSGPACK;
        }

        return send(LeProto.CMD_TYPE.MSG_IN.get(), out.toByteArray());
    }

    public int in(String rkey, Object hdr, Object obj) {
        
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MessagePack msgpack = new MessagePack();
            msgpack.write(out, hdr);
            msgpack.write(out, obj);
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_MSGPACK;
        }
        
        return in(rkey, out.toByteArray());
    }

    /**
     * Package-private variant that leaves ChildApp at LeProto.In's default.
     */
    int in(String rkey, byte[] msg) {
        logUtils.d("LeNet.in rkey=" + rkey + ", length=" + msg.length);
        LeProto.In in = new LeProto.In();
        in.Rkey = rkey;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MessagePack msgpack = new MessagePack();
            msgpack.write(out, in);
            out.write(msg);
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_MSGPACK;
        }

        return send(LeProto.CMD_TYPE.MSG_IN.get(), out.toByteArray());
    }

    
    /**
     * Every frame is a Header followed by msg. Returns ERROR_NOT_CONNECTED before encoding when no
     * socket is connected, and ERROR_STATUS when the socket's send throws.
     */
    private int send(byte cmd, byte[] msg) {
        synchronized (lock) {
            if (ws == null || !ws.isConnected()) {
                logUtils.d("LeNet.send error: ERROR_NOT_CONNECTED");
                return ERROR_NOT_CONNECTED;
            }
    
            LeProto.Header hdr = new LeProto.Header();
            // Keeps bits 32–47 of a random UUID's high half, giving a sequence number in 0..65535;
            // for example, 0x1234 in those bits yields 4660.
            hdr.Seq = (int) ((UUID.randomUUID().getMostSignificantBits() & 0xffff00000000L) >>> 32);
            hdr.Version = LeProto.PROTOCOL_VERSION;
            hdr.Cmd = cmd;
    
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                MessagePack msgpack = new MessagePack();
                msgpack.write(out, hdr);
                out.write(msg);
            } catch (IOException e) {
                e.printStackTrace();
                return ERROR_MSGPACK;
            }
            logUtils.d("LeNet.send  cmd=" + cmd + " length=" + out.toByteArray().length);
            try{
                ws.sendBinaryMessage(out.toByteArray());
            }
            catch(Exception e)
            {
                // The exception is dropped, so only the return code reports the failure.
                return ERROR_STATUS;
            }
    
            return 0;
        }
    }

    /**
     * Public, so callers can send a beat on demand; TaskHeartBeat also calls it once per interval.
     */
    public int sendHeartBeat() {
        logUtils.d("LeNet.sendHeartBeat");

        LeProto.HeartBeat hb = new LeProto.HeartBeat();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MessagePack msgpack = new MessagePack();
            msgpack.write(out, hb);
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_MSGPACK;
        }

        return send(LeProto.CMD_TYPE.MSG_HEARTBEAT.get(), out.toByteArray());
    }

    /**
     * Any earlier timer is cancelled, so only one heart-beat schedule runs at a time. A delay of 0
     * sends the first beat at once, and the period hbElapse*1000 must be positive or
     * Timer.schedule throws IllegalArgumentException.
     */
    private void triggerHeartBeat() {

        logUtils.d("LeNet.triggerHeartBeat");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TaskHeartBeat(), 0, hbElapse * 1000);

    }

    /**
     * open creates one handler per socket; its callbacks update the owning LeNet's status and
     * forward events to the listener.
     */
    private class MyWebSocketHandler implements
            WebSocket.ConnectionHandler {
        /** the socket this handler was made for; open() makes it right after the socket */
        private final WebSocketConnection conn = ws;

        @Override
        public void onOpen() {
            synchronized (lock) {
                logUtils.d("LeNet.onOpen");
                status = NetStatus.opened;
        
                if (event != null) {
                    event.onOpen();
                }
            }
        }
        
        @Override
        public void onClose(int code, String reason) {
            synchronized (lock) {
                logUtils.d("LeNet.onClose: code=" + code + " reason=" + reason);
                // ws is null after close(), so an explicit close still reaches closed and notifies
                // the listener.
                if (ws != null && ws != conn) {
                    return; // a socket that a reopen replaced; the new one keeps its status
                }
                status = NetStatus.closed;
        
                if (event != null) {
                    event.onClose(code, reason);
                }
            }
        }

        public void onLoginResp(LeProto.LoginResponse lgRes) {
            synchronized(lock) {
            	// Status is set before event.onLogin, so the listener already sees logined or
            	// loginerr.
            	if (lgRes.Errno == 0) {
            		status = NetStatus.logined;
            	} else {
            		status = NetStatus.loginerr;
            	}
            	if (event != null) {
            		event.onLogin(lgRes.Errno, lgRes.ErrMsg);
            	}
            	if (lgRes.Errno == 0) {
            		// The server's interval replaces the one passed to open, and the heart-beat
            		// timer starts only after the listener returns.
            		hbElapse = lgRes.HeartBeatInterval;
            		triggerHeartBeat();
            	}
            }
        }
        
        @Override
        public void onBinaryMessage(byte[] payload) {
            logUtils.d("onBinaryMessage: payload.length=" + payload.length);
            // Stamped before decoding, so even a frame that fails to parse keeps TaskHeartBeat
            // from closing the connection.
            last_recv_time = System.currentTimeMillis();
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(payload);
                MessagePack msgpack = new MessagePack();
                LeProto.Header hdr = msgpack.read(in, LeProto.Header.class);
                // The Header's command tells which record follows; each case reads that record,
                // leaving the stream positioned just past it.
                switch (LeProto.CMD_TYPE.generate(hdr.Cmd)) {
                    case MSG_LOGIN_RESP:
                    {
                        LeProto.LoginResponse lgRes = msgpack.read(in, LeProto.LoginResponse.class);
                        logUtils.d("onBinaryMessage: MSG_LOGIN_RESP: Errno=" + lgRes.Errno
                                + " ErrMsg=" + lgRes.ErrMsg + " HeartBeatInterval=" + lgRes.HeartBeatInterval);
                        onLoginResp(lgRes);

                    }
                    break;
                    case MSG_IN_RESP:
                    {
                        LeProto.InResponse inRes = msgpack.read(in, LeProto.InResponse.class);
                        logUtils.d("onBinaryMessage: MSG_IN_RESP: Errno=" + inRes.Errno + " ErrMsg"
                                + inRes.ErrMsg);
                    }
                    break;
                    case MSG_OUT:
                    {
                        // The Out record is decoded and discarded, so the listener gets the stream
                        // positioned at the payload that follows.
                        msgpack.read(in, LeProto.Out.class);
                        logUtils.d("onBinaryMessage: MSG_OUT: in.available="	+ in.available());
                        if (event != null) {
                            event.onMsg(in);
                        }
                    }
                    break;
                    case MSG_HEARTBEAT_ECHO:
                    {
                        // The echo's content is unused, since receiving it already refreshed
                        // last_recv_time.
                        msgpack.read(in, LeProto.HeartBeatEcho.class);
                        logUtils.d("onBinaryMessage: MSG_HEARTBEAT_ECHO:");
                    }
                    break;
                    case MSG_IM_OUT:
                        msgpack.read(in, LeProto.ImOut.class);
                        logUtils.d("onBinaryMessage: MSG_IM_OUT: in.available="	+ in.available());
                        if (event != null) {
                            event.onImMsg(in);
                        }
                        // falls through to the error log
                    default:
                        logUtils.e("onBinaryMessage: error message cmd=" + hdr.Cmd);
                }
            } catch (Exception e) {
                // Any decoding or listener exception is printed and the frame is dropped, but
                // last_recv_time has already been updated.
                e.printStackTrace();
            }
        }

        /**
         * Text frames are ignored; only binary frames are decoded.
         */
        @Override
        public void onTextMessage(String payload) {
            
        }

        @Override
        public void onRawTextMessage(byte[] payload) {
            
        }
    }

}
