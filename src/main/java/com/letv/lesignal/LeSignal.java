/*
 * LeSignal is a process-wide client for a signalling server. It logs in through LeNet, sends
 * one-to-one call, group conference, device binding and chat messages, and passes incoming
 * messages to registered listeners. login() checks and stores a LoginParam, then runs login_thread
 * on the caller's thread or on a new one. That loop opens a LeNet connection and blocks on the
 * statusChanged monitor until the MyLeNetEvent callbacks report opened, logined, loginerr or
 * closed, retrying up to param.retry times. Every send method builds a LeProtoSignal object and a
 * header and passes them to net.in under one of three app ids (signal, group or IM), but only
 * while the status is logined; otherwise the message is logged and dropped. State shared across
 * threads is held in fields: bBye, bLoginThreadRunning, net, param, eventList and the idle and
 * retry counters.
 */
package com.letv.lesignal;

import android.text.TextUtils;

import com.letv.lenet.LeNet;
import com.letv.lenet.LeNetEvent;
import com.letv.lesignal.LeProtoSignal.*;
import com.letv.lesignal.event.LeGroupSignalEvent;
import com.letv.lesignal.event.LeImSignalEvent;
import com.letv.lesignal.event.LeSignalEvent;
import com.letv.lesignal.event.LeSingleSignalEvent;
import com.letv.leutil.LeUtils;
import com.letv.logutil.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.unpacker.Unpacker;

/**
 * A singleton that holds one current LeNet connection and one LoginParam. Login, reconnect and
 * idle auto-logout all act on these fields through the nested MyLeNetEvent callbacks.
 */
public class LeSignal {
    /**
     * Returned by login when param is null or its url is null or empty.
     */
    public static final int ERR_PARAM = -1; // Bad parameter
    /**
     * Returned by login when a login loop is already running; the new param still replaces the
     * stored one before this is returned.
     */
    public static final int ERR_OPERATOR = -2; //Operation failed, the system is processing last request
    /**
     * Returned by login when isLogin() is true, which includes the logining state; errorReport
     * also passes this code to listeners with "network error".
     */
    public static final int ERR_LOGINED = -3; //Operation failed, you have already logged in

    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "LeSignal");
    /**
     * App id that group-conference sends are routed under; setAppId sets it to the given id with
     * "_group" appended.
     */
    private String GROUP_APPID = "YOUR_APP_ID_group";
    /**
     * App id that one-to-one call signals are routed under; setAppId sets it to the given id
     * unchanged.
     */
    private String SIGNAL_APPID = "YOUR_APP_ID";
    /**
     * App id for IM chat sends, including the hand-built sync request; setAppId sets it to the
     * given id with "_im" appended.
     */
    private String IM_APPID = "YOUR_APP_ID_im";
    /**
     * Built from the initial field values and rebuilt by setAppId.
     */
    private String CHILD_APP_LIST = SIGNAL_APPID + "," + GROUP_APPID;//实时通信+群组通信 的appid
    /**
     * Set by logout and cleared by login. While it is true, waitStatus returns at once, the login
     * loop stops at its next check, login_thread refuses to start, and needReconnect returns
     * false.
     */
    private boolean bBye = false;
    /**
     * True while a login_thread loop is active. A concurrent login() then returns ERR_OPERATOR,
     * and onClose does not start a second reconnect thread.
     */
    private boolean bLoginThreadRunning;
    /**
     * Static monitor that every status waiter blocks on. onOpen, onClose, onLogin and logout call
     * notifyAll on it after the connection status may have changed.
     */
    private static final Object statusChanged = new Object();

    /**
     * The comet URL of the last successful login, returned by getServer. The first attempt of the
     * next login_thread run reuses it without asking LeCometSvr, which makes reconnects after
     * onClose go back to the same server. login() resets it to empty.
     */
    String urlCometBak = "";
    /**
     * Number of consecutive heartbeats that saw a total listener reference count of zero. It is
     * reset by onOpen, by login(), and by any heartbeat with a positive count.
     */
    private long nIdleTimes;
    /**
     * Attempts made in the current login loop, compared against param.retry. It is reset to zero
     * when a loop starts and when it ends.
     */
    private long nRetryTimes;
    private boolean bErrorReported; // Report error just once !

    /**
     * Listeners in the order they were added. Every dispatch loop walks the whole list, so adding
     * the same listener twice makes it receive each callback twice.
     */
    private List<LeSignalEvent> eventList = null;
    /**
     * The current connection. It is null until the first login attempt, and login_thread replaces
     * it with a new LeNet on every attempt, so isLogin and the send methods always look at the
     * newest one.
     */
    private LeNet net = null;
    /**
     * The parameters of the last login() call, including a call rejected with ERR_OPERATOR. The
     * send methods read User and Devid from it, so most of them need a login() first.
     */
    private LoginParam param = null;
    private static LeSignal self = null;

    /**
     * Synchronized on the instance, the same lock that errorReport and the start guard of
     * login_thread use. The listener is added to the end of the list and gets all later callbacks.
     */
    public synchronized void addEvent(LeSignalEvent event) {
        logUtils.d("addEvent");
        if (eventList != null) {
            eventList.add(event);
        }
        logUtils.d("==eventList size==" + eventList.size());
    }

    /**
     * Private so that only getInstance creates the object; the listener list exists from
     * construction, so addEvent appends to it.
     */
    private LeSignal() {
        eventList = new ArrayList<LeSignalEvent>();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LeSignal getInstance() {
        if (null == self) {
            self = new LeSignal();
        }
        return self;
    }

    /**
     * A null or empty appId leaves all four values unchanged. For example, "demo" gives
     * SIGNAL_APPID "demo", GROUP_APPID "demo_group", IM_APPID "demo_im" and CHILD_APP_LIST
     * "demo,demo_group". Sends read these fields when they run, and login_thread reads
     * CHILD_APP_LIST on each attempt, so a change takes effect from the next send or login
     * attempt.
     */
    public void setAppId(String appId) {
        logUtils.d("==appId==" + appId);
        if (!TextUtils.isEmpty(appId)) {
            SIGNAL_APPID = appId;
            GROUP_APPID = appId.concat("_group");
            IM_APPID = appId.concat("_im");
            CHILD_APP_LIST = SIGNAL_APPID + "," + GROUP_APPID;
            logUtils.d("SIGNAL_APPID:" + SIGNAL_APPID + ";GROUP_APPID:" + GROUP_APPID +";IM_APPID:" + IM_APPID);
        }
    }

    /**
     * Empty until a login succeeds and again after each login() call, which clears it before the
     * new loop starts.
     */
    public String getServer() {
        return urlCometBak;
    }


    /**
     * Adds an IllegalSession field, taken from the single-call listener, to the JSON user data
     * sent at login. With no listeners the data is passed through as is. No user data (null, the
     * InitParams default) counts as an empty object.
     */
    public String getNewUserData(String strUserData) {
        try {
            // A string that is not valid JSON throws JSONException, which is caught below, so the
            // caller gets the original string back unchanged.
            JSONObject jo = strUserData == null ? new JSONObject() : new JSONObject(strUserData);
            if (eventList != null && eventList.size() != 0) {
                String illegalSession = null;
                // Only the first LeSingleSignalEvent in the list is asked. The loop breaks right
                // after it even if it returns an empty session, so later single-call listeners are
                // never consulted.
                for (LeSignalEvent event:eventList){
                    if (!TextUtils.isEmpty(illegalSession) || !(event instanceof LeSingleSignalEvent)) {
                        continue;
                    }
                    illegalSession = ((LeSingleSignalEvent) event).getMistrustCallSession();
                    break;
                }
                // If no session is found, strUserData is returned as passed in, which may still be
                // null.
                if (!TextUtils.isEmpty(illegalSession)) {
                    jo.put("IllegalSession", illegalSession);
                    // The returned string is the re-serialized JSON object, so it can differ in
                    // formatting and key order from the input.
                    strUserData = jo.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logUtils.d("getNewUserData strUserData=" + strUserData);
        return strUserData;
    }

    /**
     * Login parameter
     */
    static public class LoginParam {
        /**
         * URL, Comet ip address and port
         */
        public String url;
        /**
         * Application Id
         */
        public String Appid;
        /**
         * Equipment Id
         */
        public String Devid;
        /**
         * Token
         */
        public String Token;
        /**
         * Account's ID
         */
        public String User;
        /**
         * User token
         */
        public String UToken;
        /**
         * Equipment related user data
         */
        public String UserData;
        /**
         * Used to set listening event, passed by LoginParam directly
         */
        public LeSignalEvent event;
        /**
         * Heartbeat interval(s)
         */
        public int hbElapse;
        /**
         * How many times shall the SDK try to log in, -1 for no limit
         */
        public int retry;
        /**
         * True means synchronous login
         */
        public boolean bSync;

        /**
         * Auto logoff function
         */
        public boolean bAutoLogout;

        /**
         * Like the other fields, this is copied from the caller's object and read through the
         * stored param.
         */
        public String sdkVersion;

        /**
         * Time of max idle
         */
        public int nIdleTimesMax;

        /**
         * Regions for device
         */
        public String devRegions;
        /**
         * Type of Device
         */
        public String devPlatform;

        /**
         * update bind flag
         */
        public boolean isUpdateBind;

        /**
         * Used by the login and login_thread log lines. It leaves out Token, UToken and
         * isUpdateBind.
         */
        @Override
        public String toString() {
            return " url=" + url +
                    " Appid=" + Appid +
                    " Devid=" + Devid +
                    " User=" + User +
                    " UserData=" + UserData +
                    " event=" + event +
                    " hbElapse=" + hbElapse +
                    " retry=" + retry +
                    " bSync=" + bSync +
                    " bAutoLogout=" + bAutoLogout +
                    " sdkVersion=" + sdkVersion +
                    " nIdleTimesMax=" + nIdleTimesMax +
                    " devRegions=" + devRegions +
                    " devPlatform=" + devPlatform;
        }
    }

    /**
     * Check login status
     *
     * @return true: logged in or logging in;
     * false: not logged in
     */
    public boolean isLogin() {
        // The logining state counts as logged in. Because of this, login() returns ERR_LOGINED
        // during a handshake in progress, and the dead timer does not report while the server is
        // still answering.
        return net != null && net.getStatus() == LeNet.NetStatus.logined
                || net != null && net.getStatus() == LeNet.NetStatus.logining;
    }

    /**
     * Login server
     *
     * @param param Login parameters, read LoginParam description document
     * @return 0: If bSync is false in LoginParam, you need to call IsLogin after login, check if login successfully.
     * Negative: Login failed, view error description:
     * ERR_PARAM = -1 : Bad parameter
     * ERR_OPERATOR = -2 : Operation failed, the system is processing last request
     * ERR_LOGINED = -3 : Already logged in
     */
    public int login(LoginParam param) {
        logUtils.d("LeSignal.login: param=" + (param == null ? "" : param.toString()) + " bLoginThreadRunning=" + bLoginThreadRunning);
        // Checked before the running check, so a bad param never replaces the stored one.
        if (param == null || TextUtils.isEmpty(param.url)) {
            return ERR_PARAM;
        }
        // The stored param is replaced even though the call is refused. The running loop reads
        // this.param on every attempt, so its url, retry limit and credentials take effect from
        // the next iteration.
        if (bLoginThreadRunning) {
            this.param = param;
            return ERR_OPERATOR;
        }
        // Checked only when no loop is running. A connection that is logined or logining makes a
        // second login a no-op that returns an error.
        if (isLogin()) {
            return ERR_LOGINED;
        }
        // The new param is stored and the loop state reset. Clearing urlCometBak makes the first
        // attempt query LeCometSvr for a fresh URL rather than reuse the last server.
        this.param = param;
        bBye = false;
        urlCometBak = "";
        nIdleTimes = 0;

        // With bSync the whole retry loop runs on the caller's thread and blocks until login
        // succeeds, retries run out or logout is called. onLogin also skips listener onLeLogin
        // callbacks in this mode, so the caller checks isLogin() after the return.
        if (param.bSync) {
            login_thread();
        } else {
            // Asynchronous mode returns at once; the result reaches listeners through onLeLogin,
            // or through onLeError if every attempt fails.
            new Thread(new Runnable() {
                public void run() {
                    login_thread();
                }
            }).start();
        }
        // Zero means only that a login loop was started or has run; it does not mean the login
        // succeeded.
        return 0;
    }

    /**
     * Logoff
     */
    public void logout() {
        // bBye is set before the connection is touched, so a waiting loop that wakes from the
        // close callback already sees it and exits instead of retrying.
        logUtils.d("LeSignal.logout");
        bBye = true;

        // A server logout is sent only from the logined state; close runs for any existing
        // connection.
        if (net != null && net.getStatus() == LeNet.NetStatus.logined)
            net.logout();
        if (net != null)
            net.close();
        // The explicit notifyAll wakes a thread in waitStatus even if closing produces no onClose
        // callback.
        synchronized (statusChanged) {
            statusChanged.notifyAll();
        }
    }


    /**
     * Delay and then execute
     */
    void sleep(int second) {
        try {
            // The argument is in seconds and multiplied by 1000, so sleep(1) pauses 1000 ms. An
            // interrupt is printed and ends the pause early.
            Thread.sleep(second * 1000, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check network status
     */
    boolean findStatus(LeNet.NetStatus[] ns, LeNet.NetStatus s) {
        // Linear scan by identity, which is enough for enum constants; an empty array always gives
        // false.
        for (LeNet.NetStatus n : ns)
            if (s == n)
                return true;
        return false;
    }

    /**
     * The caller must pass statusChanged as lock, because lock.wait() is called while holding only
     * the statusChanged monitor and Java requires the waiting thread to own lock's monitor. Returns
     * once bBye is set or the status is one of the given values; onOpen, onClose, onLogin and
     * logout all call notifyAll on statusChanged to wake it.
     */
    void waitStatus(Object lock, LeNet.NetStatus[] status) {
        // The outer while(true) runs only once, because the break after the inner loop leaves it
        // on the first pass.
        while (true) {
            synchronized (statusChanged) {
                // The condition is checked again after each wake, so a notifyAll for an unrelated
                // status, or a spurious wakeup, goes back to waiting. net is read on every check
                // and so must be non-null.
                while (!bBye && !findStatus(status, net.getStatus())) {
                    try {
                        // wait releases the statusChanged monitor while blocked, which lets the
                        // callbacks enter their synchronized blocks and call notifyAll.
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }


    /**
     * Synchronized, so the dead timer thread and the login thread cannot both pass the flag check.
     * Only the first call per login_thread run reaches the listeners, and every listener gets
     * onLeError, not only one subtype.
     */
    synchronized void errorReport(int code, String error) {
        logUtils.d("errorReport: code=" + code + " error=" + error + " bErrorReported=" + bErrorReported);
        if (bErrorReported) {
            return;
        }
        bErrorReported = true;
        if ((eventList != null) && (eventList.size() > 0)) {
            for (LeSignalEvent event : eventList) {
                event.onLeError(code, error);
            }
        }
    }

    private void login_thread() {
        // Checked and set under one lock, so a reconnect thread and a login() never both run a loop.
        synchronized (this) {
            // A pending reconnect thread started by onClose does nothing once logout has set bBye
            // or another loop is already running.
            if (bLoginThreadRunning || bBye) {
                return;
            }
            if (param == null) {
                return;
            }
            bLoginThreadRunning = true;
        }

        // Only the first attempt may reuse urlCometBak; each later attempt sleeps one second and
        // asks LeCometSvr.
        boolean bFirstTime = true;
        long tid = Thread.currentThread().getId();
        long nDeadCountdown = 0;
        // The dead timer's delay comes from the existing connection if there is one, and otherwise
        // from three heartbeat intervals in milliseconds. For example, hbElapse 30 gives 30 * 3 *
        // 1000 = 90000 ms.
        if (net != null) {
            nDeadCountdown = net.getDeadCountdown();
        } else {
            nDeadCountdown = param.hbElapse * 3 * 1000;
        }

        logUtils.d("login_thread(" + tid + ")  enter urlCometBak=" + urlCometBak + " param=" + (param == null ? "" : param.toString()) +
                " nDeadCountdown=" + nDeadCountdown);

        // bLoginThreadRunning, set above, makes a concurrent login() return ERR_OPERATOR and keeps
        // onClose from starting a second reconnect thread. Clearing bErrorReported allows exactly
        // one error report per run of this thread.
        nRetryTimes = 0;
        bErrorReported = false;
        // A final copy is needed because the anonymous TimerTask can only capture final or
        // effectively final locals.
        final long finalNDeadCountdown = nDeadCountdown;
        // A one-shot watchdog. If the client is not logined or logining when it fires, it reports
        // an error to listeners, while the loop itself keeps retrying.
        Timer deadTimer = new Timer();
        deadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logUtils.d("login_thread(" + tid + ") deadTimer running:  isLogin=" + isLogin() + " nDeadCountdown=" + finalNDeadCountdown);
                if (isLogin()) {
                    return;
                }
                errorReport(ERR_LOGINED, "network error");
            }
        }, nDeadCountdown > 0 ? nDeadCountdown : 0);

        LeCometSvr comet = null;
        // retry -1 means no limit. With retry 3 the loop makes attempts 1, 2 and 3. With retry 0
        // it makes none and goes straight to the error report below.
        while (param.retry == -1 || (nRetryTimes < param.retry)) {
            // nRetryTimes is incremented inside this log call, so removing or changing the log
            // line would stop the counter and make the retry limit unreachable.
            logUtils.d("login_thread(" + tid + ")  try " + (++nRetryTimes) + " times");

            // A new LeCometSvr is built when there is none yet or when param.url has changed. A
            // login() that replaces param during the loop therefore switches servers on the next
            // attempt.
            if (comet == null ||
                    (TextUtils.isEmpty(comet.getBaseUrl())) ||
                            (!comet.getBaseUrl().equals(param.url))) {
                comet = new LeCometSvr(param.url);
                logUtils.d("login_thread(" + tid + ")  url=" + param.url);
            }

            String urlComet;
            // On the first pass the last working URL is tried without a delay; this is the path a
            // reconnect started by onClose takes.
            if (bFirstTime) {
                bFirstTime = false;
                if (!TextUtils.isEmpty(urlCometBak)) {
                    urlComet = urlCometBak;
                } else {
                    urlComet = comet.getUrl();
                }
            } else {
                // Later attempts wait one second. bBye is checked after the pause, so a logout
                // during the sleep ends the loop before a new connection is opened.
                sleep(1);
                if (bBye) {
                    break;
                }
                // Each retry asks LeCometSvr again; the URL it returns may differ between calls.
                urlComet = comet.getUrl();
            }

            // An empty URL counts as a used attempt; the next pass sleeps one second and asks
            // again.
            if (TextUtils.isEmpty(urlComet)) {
                continue;
            }

            logUtils.d("login_thread(" + tid + ")  connecting to " + urlComet);
            // A fresh connection object per attempt. Assigning it to the field makes isLogin, the
            // send methods and waitStatus all follow the new connection.
            net = new LeNet();
            // The heartbeat interval goes to LeNet, and each connection gets its own MyLeNetEvent,
            // through which heartbeats, status changes and messages come back.
            net.open(urlComet, param.hbElapse, new MyLeNetEvent());

            logUtils.d("login_thread(" + tid + ")  wait for opened");
            // Blocks until the connection is open, has closed, or logout is called.
            waitStatus(statusChanged, new LeNet.NetStatus[]{LeNet.NetStatus.closed,
                    LeNet.NetStatus.opened});
            logUtils.d("login_thread(" + tid + ")  status=" + net.getStatus() + " bBye=" + bBye);
            // A closed connection counts as a failed attempt and goes to the next pass; an opened
            // one falls through to the login request.
            if (bBye) {
                break;
            } else if (net.getStatus() == LeNet.NetStatus.closed) {
                continue;
            } else if (net.getStatus() == LeNet.NetStatus.opened) {
            }

            // Called on every attempt, so the IllegalSession value reflects the listener's current
            // answer.
            String strUserData = getNewUserData(param.UserData);


            // CHILD_APP_LIST is sent along with the login; it follows the app id of setAppId.
            if (net.login(param.Appid, param.Devid, param.Token, param.User,
                    param.UToken, strUserData, param.devRegions,
                    param.devPlatform,CHILD_APP_LIST) != 0) {
                logUtils.d("login_thread(" + tid + ")  login error");
                continue;
            }

            logUtils.d("login_thread(" + tid + ")  wait for logined");
            // loginerr and closed both lead to another attempt; logined proceeds to the success
            // check.
            waitStatus(statusChanged, new LeNet.NetStatus[]{LeNet.NetStatus.closed,
                    LeNet.NetStatus.loginerr,
                    LeNet.NetStatus.logined});
            logUtils.d("login_thread(" + tid + ")  status=" + net.getStatus() + " bBye=" + bBye);
            if (bBye) {
                break;
            } else if (net.getStatus() == LeNet.NetStatus.closed ||
                    net.getStatus() == LeNet.NetStatus.loginerr) {
                continue;
            } else if (net.getStatus() == LeNet.NetStatus.logined) {
            }

            // Checked again because the status may have changed after the wait returned. Only on
            // success is the URL saved as urlCometBak for later reconnects.
            if (isLogin()) {
                urlCometBak = urlComet;
                break;
            }
        }

        // Stops the watchdog so that it cannot report after the loop has ended.
        deadTimer.cancel();
        // Runs whether the loop ran out of retries or stopped on logout, so a logout during login
        // also produces an onLeError, unless the watchdog already reported.
        if (!isLogin()) {
            errorReport(ERR_LOGINED, "network error");
        }

        // Cleared outside the lock. From here on, login() and onClose can start a new loop.
        bLoginThreadRunning = false;
        nRetryTimes = 0;
        logUtils.d("login_thread(" + tid + ")  leave status=" + (net != null ? net.getStatus() : "null") + " bBye=" + bBye);
    }

    /**
     * Callbacks for tracing sent signals
     */
    public interface TraceData {
        /**
         * Called by sendStop, which always passes false for both flags.
         */
        void onStop(Stop stop, boolean local, boolean remote);

        /**
         * Called by sendCallResponse with the message object it built.
         */
        void onCallResponse(CallResponse callRes);

        /**
         * Called by sendEcho with the message object it built.
         */
        void onEcho(Echo echo);

        /**
         * Called by sendCall after the Call has been handed to send.
         */
        void onCall(Call call);

    }

    /**
     * Send Call Request
     *
     * @param SessionId     Session Id
     * @param Callee        Callee Id
     * @param SdpOffer      Caller's SDP
     * @param CalleeDevices IDs of devices which will receive Call
     * @param tag           Tag visible throughout the session
     * @param callerVersion sdk version
     * @param trace         Trace data
     */
    public void sendCall(String SessionId, String Callee, String SdpOffer,
                         String[] CalleeDevices, String tag, String callerVersion, TraceData trace) {
        // param is used here without a null check, so a login() call must come first.
        logUtils.d("sendCall: Caller=" + param.User + " CallerDevId=" + param.Devid +
                " Callee=" + Callee + " CalleeDevices=" + LeUtils.arrayToString(CalleeDevices) +
                " tag=" + tag + " callerVersion=" + callerVersion + " Session=" + SessionId + " SdpOffer=" + SdpOffer);

        Call cl = new Call();
        cl.SessionId = SessionId;
        cl.Callee = Callee;
        cl.CalleeDevices = CalleeDevices;
        cl.SdpOffer = SdpOffer;
        cl.Tag = tag;
        cl.CallerVersion = callerVersion;
        // Caller identity always comes from the login parameters, not from the arguments.
        cl.Caller = param.User;
        cl.CallerDevId = param.Devid;

        // The five-argument send routes the message under SIGNAL_APPID with the caller and callee
        // in the header. Here the header caller and callee are this user and the Callee argument.
        send(CMD_ID.CALL.get(), cl, SessionId, cl.Caller, cl.Callee);

        // The trace callback runs even when send dropped the message because the client was not
        // logged in.
        if (trace != null) {
            trace.onCall(cl);
        }
    }

    /**
     * Callee send response after receiving Call msg
     *
     * @param SessionId   Session Id
     * @param Error       Error Code
     * @param Response    Response Code
     * @param SdpAnswer   SDP response
     * @param tag         Tag visible throughout the session
     * @param calleeVersion sdk version
     * @param callerVersion caller version
     * @param trace       Trace data
     * @param callerUsrId
     * @param calleeUsrId
     */
    public void sendCallResponse(String SessionId, CallResponseError Error,
                                 CallResponseType Response, String SdpAnswer, String tag, String calleeVersion, String callerVersion, TraceData trace, String callerUsrId, String calleeUsrId) {
        logUtils.d("sendCallResponse: Callee=" + param.User + " CalleeDevId=" + param.Devid + " Error=" + Error +
                " Response=" + Response + " tag=" + tag + " CalleeVersion=" + calleeVersion + " callerVersion=" + callerVersion + " Session=" + SessionId
                + " callerUsrId=" + callerUsrId + " calleeUsrId=" + calleeUsrId + " sdpAnswer=" + SdpAnswer);

        CallResponse cr = new CallResponse();
        cr.SessionId = SessionId;
        // The enums are turned into their wire values; Callee and CalleeDevId below come from the
        // login parameters.
        cr.Error = Error.get();
        cr.Response = Response.get();
        // A null SDP answer is sent as an empty string.
        cr.SdpAnswer = SdpAnswer == null ? "" : SdpAnswer;
        cr.Callee = param.User;
        cr.CalleeDevId = param.Devid;
        cr.Tag = tag;
        cr.CalleeVersion = calleeVersion;
        cr.CallerVersion = callerVersion;


        // Unlike sendCall, the routing ids in the header come from the arguments, not from the
        // login parameters.
        send(CMD_ID.CALL_RESPONSE.get(), cr, SessionId, callerUsrId, calleeUsrId);

        if (trace != null) {
            trace.onCallResponse(cr);
        }
    }


    /**
     * Send STOP command
     *
     * @param stopType      Reason of stopping
     * @param ssn           Session Id
     * @param trace         Trace data
     * @param callerUsrId
     * @param calleeUsrId
     */
    public void sendStop(CallStopType stopType, String ssn, TraceData trace, String callerUsrId, String calleeUsrId) {
        logUtils.d("sendStop: CallStopType=" + stopType + " Session=" + ssn + " callerUsrId=" +
                callerUsrId + " calleeUsrId=" + calleeUsrId);

        Stop stop = new Stop();
        stop.SessionId = ssn;
        // Only the session id and the reason code are in the body; the routing ids go into the
        // header inside send.
        stop.Reason = stopType.get();

        send(CMD_ID.STOP.get(), stop, ssn, callerUsrId, calleeUsrId);

        if (trace != null) {
            // Both trace flags are fixed at false for a stop sent from here.
            trace.onStop(stop, false, false);
        }
    }

    /**
     * Judges whether both sides has finished their hand shake by sending Echo
     *
     * @param Status     Current Status
     * @param User       receipt ID
     * @param DeviceId   Device ID
     * @param ssn        Session ID
     * @param trace      recall data
     * @param callerUsrId
     * @param calleeUsrId
     * @param version
     * @param tag
     */
    public void sendEcho(EchoStatus Status, String User, String DeviceId,
                         String ssn, TraceData trace, String callerUsrId, String calleeUsrId, String version, String tag) {
        logUtils.d("sendEcho: Status=" + Status + " User=" + User + " DeviceId=" + DeviceId + " Session=" + ssn +
                " callerUsrId=" + callerUsrId + " version=" + version + " tag=" + tag);

        Echo echo = new Echo();
        echo.SessionId = ssn;
        echo.DeviceId = DeviceId;
        // The enum is turned into its wire value; User and DeviceId are taken from the arguments,
        // not from param.
        echo.Status = Status.get();
        echo.User = User;
        echo.Version = version;
        echo.Tag = tag;

        send(CMD_ID.ECHO.get(), echo, ssn, callerUsrId, calleeUsrId);

        if (trace != null) {
            trace.onEcho(echo);
        }
    }


    /**
     * Send Candidate
     *
     * @param SessionId     Session Id
     * @param SdpMid        media stream id
     * @param SdpMlineIndex media stream index
     * @param Sdp           String format of candidate object
     * @param callerUsrId
     * @param calleeUsrId
     */
    public void sendCandidate(String SessionId, String SdpMid,
                              int SdpMlineIndex, String Sdp, String callerUsrId, String calleeUsrId) {
        logUtils.d("sendCandidate: " + SdpMid + ":" + SdpMlineIndex + ":" + Sdp + " Session=" + SessionId
                + " callerUsrId=" + callerUsrId + " calleeUsrId=" + calleeUsrId);

        // The candidate fields are copied as given; the SDP string is not checked.
        Candidate cnd = new Candidate();
        cnd.SessionId = SessionId;
        cnd.Sdp = Sdp;
        cnd.SdpMid = SdpMid;
        cnd.SdpMlineIndex = SdpMlineIndex;

        send(CMD_ID.CANDIDATE.get(), cnd, SessionId, callerUsrId, calleeUsrId);
    }

    /**
     * Send AudioVideo Signal, between caller and callee
     *
     * @param SessionId Session Id
     * @param avSignal  Signal
     * @param avControl Control command
     * @param callerUsrId
     * @param calleeUsrId
     */
    public void sendAvSig(String SessionId, AVSignalType avSignal, AVControlCmd avControl, String callerUsrId, String calleeUsrId) {
        logUtils.d("sendAvSig: avSignal=" + avSignal + " avControl=" + avControl + " Session=" + SessionId +
                " callerUsrId=" + callerUsrId + " calleeUsrId=" + calleeUsrId);

        VideoAudioSignal av = new VideoAudioSignal();
        av.SessionId = SessionId;
        // Both enums are turned into their wire values before sending.
        av.AVSignal = avSignal.get();
        av.AVControl = avControl.get();

        send(CMD_ID.VIDEO_AUDIO_SIGNAL.get(), av, SessionId, callerUsrId, calleeUsrId);
    }


    /**
     * Send App Customized Commands
     * App defined commands
     *
     * @param sessionId  Session Id
     * @param data       command info
     * @param callerUsrId
     * @param calleeUsrId
     * @param messageId  message ID
     */
    public void sendAppCustom(String sessionId, String callerUsrId, String calleeUsrId, String data, String messageId) {
        logUtils.d("sendAppCustom: Session=" + sessionId + " callerUsrId=" + callerUsrId + " calleeUsrId=" + calleeUsrId + " messageId=" + messageId);

        // data is sent verbatim as the Custom string, and messageId lets the peer match replies.
        EndpointCustom endpointCustom = new EndpointCustom();
        endpointCustom.SessionId = sessionId;
        endpointCustom.Custom = data;
        endpointCustom.MessageId = messageId;

        send(CMD_ID.ENDPOINT_CUSTOM.get(), endpointCustom, sessionId, callerUsrId, calleeUsrId);
    }


    /**
     * Send CallType Change Command
     *
     * @param version      sdk version
     * @param SessionId   Session Id
     * @param callerUsrId
     * @param calleeUsrId
     * @param type
     * @param isController Remote controller
     */
    public void sendCallTypeChange(final String version, String SessionId, final String callerUsrId, final String calleeUsrId, final String type, final boolean isController) {
        logUtils.d("sendCallTypeChange: version=" + version + " Session=" + SessionId + " callerUsrId=" + callerUsrId + " calleeUsrId=" + calleeUsrId + " callType=" + type + " isController=" + isController);
        EndpointCustom endpointCustom = new EndpointCustom();
        endpointCustom.SessionId = SessionId;
        // The payload is nested JSON. For example, version "2", type "audio" and isController true
        // give
        // {"version":"2","action":"call_type_change","data":{"call_type":"audio","remote_control_isController":true}}.
        JSONObject obj = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            obj.put("version", version);
            obj.put("action", "call_type_change");
            data.put("call_type", type);
            data.put("remote_control_isController", isController);
            obj.put("data", data);
            endpointCustom.Custom = obj.toString();
            logUtils.d("sendCallTypeChange json string: " + endpointCustom.Custom);
            // The send sits inside the try, so a JSON failure sends nothing and is only logged.
            send(CMD_ID.ENDPOINT_CUSTOM.get(), endpointCustom, SessionId, callerUsrId, calleeUsrId);
        } catch (JSONException e) {
            logUtils.e(e.toString());
        }
    }


    /**
     * Send Plug Event (Remote Camera)
     *
     * @param version     sdk version
     * @param SessionId  Session Id
     * @param callerUsrId
     * @param calleeUsrId
     * @param status     camera status
     * @param messageId message ID
     */
    public void sendPlugEvent(final String version, String SessionId, final String callerUsrId, final String calleeUsrId,
                              final int status, final String messageId) {
        logUtils.d("sendPlugEvent: version=" + version + " Session=" + SessionId + " callerUsrId=" + callerUsrId + " calleeUsrId=" + calleeUsrId
                + " status=" + status + " messageId=" + messageId);
        EndpointCustom endpointCustom = new EndpointCustom();
        endpointCustom.SessionId = SessionId;
        // Unlike sendCallTypeChange, this message carries a MessageId.
        endpointCustom.MessageId = messageId;
        JSONObject obj = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            obj.put("version", version);
            // For example, status 1 gives
            // {"version":...,"action":"camera_plugin","data":{"camera_status":1}} in the Custom
            // field.
            obj.put("action", "camera_plugin");
            data.put("camera_status", status);
            obj.put("data", data);
            endpointCustom.Custom = obj.toString();
            send(CMD_ID.ENDPOINT_CUSTOM.get(), endpointCustom, SessionId, callerUsrId, calleeUsrId);
        } catch (JSONException e) {
            logUtils.e(e.toString());
        }
    }
    /**
     * Set Video Resolution
     *
     * @param SessionId Session Id
     * @param callerUsrId
     * @param calleeUsrId
     * @param type      video resolution
     */
    public void sendSetVideoResolution(String SessionId, String callerUsrId,
									String calleeUsrId, VideoResolutionType type){
		logUtils.d("sendSetVideoResolution: VideoResolutionType=" + type + " Session=" + SessionId + " callerUsrId=" + callerUsrId + " calleeUsrId=" + calleeUsrId);

		VideoResolution vr = new VideoResolution();
		vr.SessionId = SessionId;
		// The enum value is stored in the lower-case type field of the message.
		vr.type = type.get();
		
		send(CMD_ID.VIDEO_RESOLUTION.get(), vr, SessionId, callerUsrId, calleeUsrId);
		
	}
    /**
     * Return the result of Set Video Resolution
     *
     * @param SessionId Session Id
     * @param type
     * @param success   result
     * @param callerUsrId
     * @param calleeUsrId
     */
    public void sendSetVideoResolutionRes(String SessionId, VideoResolutionType type, boolean success,
								String callerUsrId, String calleeUsrId){
		logUtils.d("sendSetVideoResolutionRes: Session=" + SessionId + " success=" + success + " callerUsrId="+callerUsrId+" calleeUsrId="+calleeUsrId);

		VideoResolutionRes vrr = new VideoResolutionRes();
		vrr.SessionId = SessionId;
		// The boolean goes on the wire as an integer: 1 for success, 0 for failure.
		if(success){
			vrr.success = 1;
		}else{
			vrr.success = 0;
		}
	
		send(CMD_ID.VIDEO_RESOLUTION_RES.get(), vrr, SessionId, callerUsrId, calleeUsrId);
		
	}

    /**
     * Send Dev Bind Request
     *
     * @param devBindType device type (TV/MOBILE/...)
     */
    public void sendDevBindReq(final UidDevBindType devBindType) {

        // Returns quietly without a login param, because every field of the bind request comes
        // from it.
        if (null == param) {
            logUtils.d("sendGroupCall param is null");
            return;
        }
        logUtils.d("sendDevBindReq: isUpdateBind=" + param.isUpdateBind + " devBindType=" + devBindType +
                " uid=" + param.User +" devId=" + param.Devid);

        UidDevBindReq bindReq = new UidDevBindReq();
        bindReq.DevId = param.Devid;
        bindReq.DevType = devBindType.get();
        bindReq.Token = param.UToken;
        bindReq.Uid = param.User;
        // isUpdateBind is cleared when a DEV_BIND_RESP arrives, so later bind requests send
        // UpdateFlag false until the flag is set again.
        bindReq.UpdateFlag = param.isUpdateBind;

        // The user id takes the session argument, and the caller and callee header ids are empty
        // strings.
        send(CMD_ID.DEV_BIND_REQ.get(), bindReq, param.User,"","");
    }

    /**
     * Send Dev UNBind Request
     *
     * @param uid    account
     * @param devId  device id
     * @param uToken
     */
    public void sendDevUnBindReq(String uid, String devId, String uToken) {
        logUtils.d("sendDevUnBindReq: Uid="+uid+ " DevId=" + devId);

        // Unlike sendDevBindReq, every field comes from the arguments, so this method does not
        // read param.
        UidDevUnBindReq unBindReq = new UidDevUnBindReq();
        unBindReq.Token = uToken;
        unBindReq.DevId = devId;
        unBindReq.Uid = uid;

        // As in the bind request, the session argument is the user id and the routing ids are
        // empty.
        send(CMD_ID.UID_DEV_UNBIND_REQ.get(), unBindReq, uid,"","");
    }

    /**
     * Send Group Candidate
     *
     * @param sessionId       Session Id
     * @param token           empty
     * @param streamId        media stream id
     * @param sdpMid          SdpMid
     * @param sdpMlineIndex   SdpMlineIndex
     * @param sdp             SDP
     * @param status          Candidate Type(local or remote)
     */
    public void sendGroupCandidate(String sessionId, String token, String streamId, String sdpMid, int sdpMlineIndex, String sdp, GroupCandidateStatus status) {
        logUtils.d("sendGroupCandidate: StreamId=" + streamId + " " + sdpMid + ":" + sdpMlineIndex + ":" + sdp + " Session=" + sessionId
                +" CandidateType=" + status);
        // The three-argument send routes group messages under GROUP_APPID with a header holding
        // only the command id and the version.
        GroupCandidate cnd = new GroupCandidate();
        cnd.SessionId = sessionId;
        cnd.Token = token;
        cnd.StreamId = streamId;
        cnd.Sdp = sdp;
        cnd.SdpMid = sdpMid;
        cnd.SdpMlineIndex = sdpMlineIndex;
        // The enum says whether the candidate is local or remote and is sent as its wire value.
        cnd.CandidateType = status.get();
        send(CMD_GROUP_ID.CANDIDATE.get(), cnd, sessionId);
    }

    /**
     * Send Group Call
     *
     * @param sessionId          this Session Id
     * @param sessionName        Session Name
     * @param inviterVersion     caller version
     * @param inviteeUids         Accounts of invited people
     * @param inviteeDevIds      Device ID of the invited people
     * @param isSecondCall       switch video-chat to video conference (False video-chat, True video conference)
     */
    public void sendGroupCall(String sessionId, String sessionName, String inviterVersion, String[] inviteeUids, String[] inviteeDevIds, boolean isSecondCall) {
        // Returns quietly without a login param, because the inviter identity comes from it.
        if (null == param){
            logUtils.d("sendGroupCall param is null");
            return;
        }
        logUtils.d("sendGroupCall: SessionName=" + sessionName + " InviterUId=" + param.User + " InviterDevId=" + param.Devid+
                " InviteeUIds=" + LeUtils.arrayToString(inviteeUids) + " InviteeDevIds=" + LeUtils.arrayToString(inviteeDevIds)+
                " InviterVersion=" + inviterVersion + " SessionId=" + sessionId + " isSecondCall=" + isSecondCall);

        GroupCall cs = new GroupCall();
        cs.SessionId = sessionId;
        cs.SessionName = sessionName;
        cs.InviterVersion = inviterVersion;
        cs.InviterUId = param.User;
        cs.InviterDevId = param.Devid;
        cs.InviteeUIds = inviteeUids;
        cs.InviteeDevIds = inviteeDevIds;
        // false selects a plain group video call and true the SessionType for turning a running
        // call into a conference.
        cs.SessionType = isSecondCall ? SessionType.GROUP_SECOND_CALL.get() : SessionType.GROUP_VIDEO_CALL.get();
        send(CMD_GROUP_ID.GROUP_CALL.get(), cs, sessionId);
    }

    /**
     * Invitee's response to Group Call
     *
     * @param sessionId       this Session Id
     * @param token           empty
     * @param error           error code
     * @param answer          response
     */
    public void sendAccept(String sessionId, String token, AcceptError error, AcceptType answer) {
        if (null == param){
            logUtils.d("sendAccept param is null");
            return;
        }
        logUtils.d("sendAccept: InviteeUId=" + param.User + " InviteeDevId=" + param.Devid + " SessionId=" +sessionId + " Response=" + answer + " Error=" + error);
        // The invitee identity is this client's login user and device.
        Accept gca = new Accept();
        gca.SessionId = sessionId;
        gca.InviteeDevId = param.Devid;
        gca.InviteeUId = param.User;
        gca.Error = error.get();
        gca.Response = answer.get();
        gca.Token = token;
        send(CMD_GROUP_ID.ACCEPT.get(), gca, sessionId);
    }

    /**
     * Send Group Echo
     *
     * @param status       Hand shake Status
     * @param uId          Account Id
     * @param devId        device ID
     * @param sessionId    this Session Id
     * @param token        empty
     */
    public void sendGroupEcho(GroupEchoStatus status, String uId, String devId, String sessionId, String token) {
        logUtils.d("sendGroupEcho: Status=" + status + " InviteeUId=" + uId + " InviteeDevId=" +devId + " Session=" + sessionId);
        // Identity comes from the arguments, not from param, so this works without a null check on
        // param.
        GroupEcho echo = new GroupEcho();
        echo.SessionId = sessionId;
        echo.InviteeDevId = devId;
        echo.Status = status.get();
        echo.InviteeUId = uId;
        echo.Token = token;
        send(CMD_GROUP_ID.ECHO.get(), echo, sessionId);
    }

    /**
     * Synchronize Conference Information
     *
     * @param uId           account
     * @param devId        device ID
     * @param sessionId     this Session Id
     * @param token         empty
     */
    public void sendSync(String uId, String devId, String sessionId, String token) {
        logUtils.d("sendSync: InviteeUId=" + uId + " InviteeDevId=" +devId + " Session=" + sessionId);
        // Like sendGroupEcho, this takes identity from the arguments and does not read param.
        SessionSync sessionSync = new SessionSync();
        sessionSync.SessionId = sessionId;
        sessionSync.DevId = devId;
        sessionSync.UId = uId;
        sessionSync.Token = token;
        send(CMD_GROUP_ID.SYNC.get(), sessionSync, sessionId);
    }

    /**
     * Join Conference
     *
     * @param sessionId       this Session Id
     * @param sessionName     Session Name
     * @param joinerVersion   SDK version
     */
    public void sendJoin(String sessionId, String sessionName, String joinerVersion) {
        if (null == param){
            logUtils.d("sendJoin param is null");
            return;
        }
        logUtils.d("sendJoin: SessionName=" + sessionName + " InviteeUId=" + param.User + " InviteeDevId=" +param.Devid+
                " JoinerVersion=" + joinerVersion + " SessionId=" +sessionId);
        // The joiner identity comes from the login parameters, which is why param is checked
        // above.
        Join join = new Join();
        join.SessionId = sessionId;
        join.SessionName = sessionName;
        join.JoinerVersion = joinerVersion;
        join.UId = param.User;
        join.DevId = param.Devid;

        send(CMD_GROUP_ID.JOIN.get(), join, sessionId);
    }

    /**
     * QUIT
     *
     * @param sessionId       this Session Id
     * @param sessionName     Session Name
     * @param token           empty
     */
    public void sendQuit(String sessionId, String sessionName, String token) {
        if (null == param){
            logUtils.d("sendQuit param is null");
            return;
        }
        logUtils.d("sendQuit: SessionName=" + sessionName + " UId=" + param.User + " DevId=" +param.Devid+
                " SessionId=" +sessionId);
        // The leave message carries both session id and name along with this client's identity.
        LeaveRoom quit = new LeaveRoom();
        quit.DevId = param.Devid;
        quit.SessionId = sessionId;
        quit.SessionName = sessionName;
        quit.UId = param.User;
        quit.Token = token;
        send(CMD_GROUP_ID.LEAVE_ROOM.get(), quit, sessionId);
    }

    /**
     * Publish Stream
     *
     * @param sessionId    sessionId this Session Id
     * @param token        token empty
     * @param streamId     streamId
     * @param isAudio      True:audio stream, false
     * @param isVideo      True:video stream, false
     * @param isData       True:Data stream, false
     * @param sdpOffer     SDP
     * @param isPhone      publisher is phone or not(TV)
     */
    public void sendPublish(String sessionId, String token, String streamId, boolean isAudio, boolean isVideo, boolean isData, String sdpOffer, boolean isPhone) {
        logUtils.d("sendPublish: StreamId=" + streamId + " Audio=" + isAudio + " DataChannel=" + isData + " Video=" + isVideo + " SessionId=" +sessionId
                + " SdpOffer=" + sdpOffer +" isPhone=" +isPhone);
        PublishStream pl = new PublishStream();
        pl.SessionId = sessionId;
        pl.Audio = isAudio;
        pl.DataChannel = isData;
        pl.Video = isVideo;
        pl.SdpOffer = sdpOffer;
        pl.Token = token;
        pl.StreamId = streamId;
        // isPhone selects the PHONE device type and false selects TV.
        pl.DevType = isPhone ? DevType.PHONE.get() : DevType.TV.get();
        send(CMD_GROUP_ID.STREAM_PUBLISH.get(), pl, sessionId);
    }

    /**
     * Unpublish Stream
     *
     * @param sessionId    this Session Id
     * @param token        empty
     * @param streamId      media stream id
     */
    public void sendUnPublish(String sessionId, String token, String streamId) {
        logUtils.d("sendUnPublish: StreamId=" + streamId + " SessionId=" +sessionId);
        // Only the session, the stream and the token identify the stream being withdrawn.
        UnPublishStream unPublish = new UnPublishStream();
        unPublish.SessionId = sessionId;
        unPublish.StreamId = streamId;
        unPublish.Token = token;
        send(CMD_GROUP_ID.STREAM_UNPUBILSH.get(), unPublish, sessionId);
    }

    /**
     * Subscribe Stream
     *
     * @param sessionId    this Session Id
     * @param token        empty
     * @param streamId     media stream id
     * @param isAudio      True:audio stream, false
     * @param isVideo      True:video stream, false
     * @param isData       True:data stream, false
     * @param sdpOffer     SDP
     */
    public void sendSubscribe(String sessionId, String token, String streamId, boolean isAudio, boolean isVideo, boolean isData, String sdpOffer) {
        logUtils.d("sendSubscribe: StreamId=" + streamId + " Audio=" + isAudio + " DataChannel=" + isData + " Video=" + isVideo + " SessionId=" +sessionId
                + " SdpOffer=" + sdpOffer);
        // Same stream flags as sendPublish but without a device type.
        SubscribeStream sbc = new SubscribeStream();
        sbc.SessionId = sessionId;
        sbc.Audio = isAudio;
        sbc.DataChannel = isData;
        sbc.Video = isVideo;
        sbc.SdpOffer = sdpOffer;
        sbc.Token = token;
        sbc.StreamId = streamId;
        send(CMD_GROUP_ID.STREAM_SUBSCIRBE.get(), sbc, sessionId);
    }

    /**
     * Unsubscribe
     *
     * @param sessionId    this Session Id
     * @param token        empty
     * @param streamId       media stream id
     */
    public void sendUnsubscribe(String sessionId, String token, String streamId) {
        logUtils.d("sendUnSubscribe: StreamId=" + streamId +  " SessionId=" +sessionId);
        // The stream is identified only by session, stream id and token.
        UnSubscribeStream unSubscribeStream = new UnSubscribeStream();
        unSubscribeStream.SessionId = sessionId;
        unSubscribeStream.StreamId = streamId;
        unSubscribeStream.Token = token;
        send(CMD_GROUP_ID.STREAM_UNSUBSCRIBE.get(), unSubscribeStream, sessionId);
    }

    /**
     * AV remote control signal
     *
     * @param sessionId    this Session Id
     * @param token        empty
     * @param avSignal     AV Signal
     * @param avControl    AV Control
     * @param uid          Invitee account ID
     * @param devId        Invitee Device ID
     * @param streamId       media stream id
     */
    public void sendGroupAvSig(String sessionId, String token, AVSignalType avSignal, AVControlCmd avControl, String uid, String devId, String streamId) {
        logUtils.d("sendGroupAvSig: avSignal=" + avSignal + " avControl=" + avControl + " Session=" + sessionId +
                " uid=" + uid+ " devId=" + devId + " streamId=" + streamId);

        // Unlike the one-to-one sendAvSig, the target user, device and stream are in the body.
        GroupVideoAudioSignal av = new GroupVideoAudioSignal();
        av.SessionId = sessionId;
        av.Token = token;
        av.Uid = uid;
        av.DevId = devId;
        av.AVSignal = avSignal.get();
        av.AVControl = avControl.get();
        av.StreamId = streamId;

        send(CMD_GROUP_ID.VIDEO_AUDIO_SIGNAL.get(), av, sessionId);
    }

    /**
     * Chat Message Transmit
     *
     * @param conversationId     Conversation Id
     * @param messageId                  Message Id
     * @param fromNickName           Speaker's NickName
     * @param msgContentType type
     * @param msgPicHeight           pic height
     * @param msgPicWidth            pic width
     * @param messageContent         message content
     * @param transmitJson           app defined data
     */
    public void sendCMTransmitReq(String conversationId,String messageId,String fromNickName,
                                  MessageContentType msgContentType,int msgPicHeight,int msgPicWidth,String messageContent,String transmitJson) {
        logUtils.d("sendCMTransmitReq: conversationId=" + conversationId + " msgType=" + MessageType.MSG_TYPE_SINGLE_CHAT + " messageId=" + messageId +
                " fromNickName=" + fromNickName + " msgContentType=" + msgContentType + " msgPicHeight=" + msgPicHeight + " msgPicWidth=" + msgPicWidth +
                " messageContent=" + messageContent + " toUserId=" + "" + " transmitJson=" + transmitJson);
        ChatMessageTransmitRequest cmtr = new ChatMessageTransmitRequest();
        cmtr.ConversationId = conversationId;
        // Always sent as a single chat with an empty ToUserId; the conversation id identifies the
        // target.
        cmtr.MsgType = MessageType.MSG_TYPE_SINGLE_CHAT.get();
        cmtr.MessageId = messageId;
        cmtr.FromNickName = fromNickName;
        cmtr.MsgContentType = msgContentType.get();
        cmtr.MsgPicHeight = msgPicHeight;
        cmtr.MsgPicWidth = msgPicWidth;
        cmtr.MessageContent = messageContent;
        cmtr.ToUserId = "";
        cmtr.TransmitJson = transmitJson;

        // The four-argument send builds a HeaderRequest and routes the request under IM_APPID,
        // with the conversation id in the session slot.
        send(CMD_IM_ID.MESSAGE_TRANSMIT_REQ.get(), cmtr, conversationId, IM_APPID);
    }

    /**
     * Chat Message Request
     *
     * @param syncFlag        Sync Message Id
     * @param arrayNum            Sync Message count from server
     * @param conversationId      Sync Message Id
     * @param clientMsgVersion    channel message start version(timestamp)
     */
    public void sendCMSyncReq(String syncFlag, int arrayNum, String conversationId, long clientMsgVersion) {
        logUtils.d("sendCMSyncReq: syncFlag=" + syncFlag + " selfSync=" + SyncSelfMessage.ENABLE_SYNC_SELF_MSG +
                " unSyncMsg=" + UnSyncMessageMethod.METHOD_SYNC_NULL + " arrayNum=" + arrayNum + " conversationId=" + conversationId + " clientMsgVersion=" + clientMsgVersion);
        ChatMessageSyncRequest cmsr = new ChatMessageSyncRequest();
        cmsr.SyncFlag = syncFlag;
        cmsr.SelfSync = SyncSelfMessage.ENABLE_SYNC_SELF_MSG.get();
        cmsr.UnSyncMsg = UnSyncMessageMethod.METHOD_SYNC_NULL.get();
        cmsr.ArrayNum=arrayNum;
        // The request always carries exactly one SyncMod, for the given conversation, asking for
        // messages from clientMsgVersion onward in continuity mode.
        SyncMod[] syncModArray = new SyncMod[1];
        SyncMod syncMod = new SyncMod();
        syncMod.ConversationId = conversationId;
        syncMod.ClientMsgVersion = clientMsgVersion;
        syncMod.SyncMsgType = SyncType.MSG_SYNC_TYPE_CONTINUITY.get();
        syncModArray[0] = syncMod;
        cmsr.SyncModArray = syncModArray;
        // The login check comes after the request is built, so a logged-out call still builds the
        // object but sends nothing.
        if (net == null || net.getStatus() != LeNet.NetStatus.logined) {
            logUtils.d("send error: not opened or logined");
            return;
        }
        // net.in is not given a header and an object here. The header and the body fields are
        // written into one byte array in a fixed order and passed as raw bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        composeSyncRequestHeader(out);
        composeSyncRequestBody(out, cmsr);
        net.in(conversationId, IM_APPID, out.toByteArray());
    }

    /**
     * The body is written as five separate MessagePack values in order: SyncFlag, SelfSync,
     * UnSyncMsg, ArrayNum, SyncModArray. An IOException is printed and the partly written stream
     * is still returned.
     */
    private ByteArrayOutputStream composeSyncRequestBody(ByteArrayOutputStream os, ChatMessageSyncRequest cmsr) {
        try {
            MessagePack msgpack = new MessagePack();

            msgpack.write(os, cmsr.SyncFlag);
            msgpack.write(os, cmsr.SelfSync);
            msgpack.write(os, cmsr.UnSyncMsg);
            msgpack.write(os, cmsr.ArrayNum);
            msgpack.write(os, cmsr.SyncModArray);
        } catch (IOException e) {
            e.printStackTrace();
        }
        logUtils.i("makeChatMessageSyncRequest success! num query = " + cmsr.ArrayNum);
        return os;
    }

    /**
     * Writes the HeaderRequest first, with the same fixed field values as the four-argument send.
     * It reads param.User, so a prior login() is needed.
     */
    private ByteArrayOutputStream composeSyncRequestHeader(ByteArrayOutputStream os) {
        int cmd = CMD_IM_ID.MESSAGE_SYNC_REQ.get();

        logUtils.d("composeSyncRequestHeader: cmd=" + cmd + " UserId=" + param.User + " FromUsrId=" + param.User +
                " NoNeedResponse4API=" + false);
        HeaderRequest hdr = new HeaderRequest();

        hdr.ID = cmd;
        hdr.Version = LeProtoSignal.PROTOCOL_VERSION;
        hdr.UserId = param.User;
        hdr.Seq = "";
        hdr.FromAPI = "";
        hdr.UserToken = "";
        hdr.NoNeedResponse4API = false;

        try {
            MessagePack msgpack = new MessagePack();
            msgpack.write(os, hdr);
        } catch (IOException e) {
            e.printStackTrace();
        }
        logUtils.i("makeChatMessage SyncRequestHeader success!");
        return os;
    }

    /**
     * Picked for IM commands because the command id is an int. Every IM send goes through here
     * except the sync request, which builds its own bytes.
     */
    private void send(int cmd, Object obj, String Session, String appId) {
        if (net == null || net.getStatus() != LeNet.NetStatus.logined) {
            logUtils.d("send error: not opened or logined");
            return;
        }

        logUtils.d("send: cmd=" + cmd + " obj=" + obj.getClass().toString() + " FromUsrId=" + param.User + " Session=" + Session);
        HeaderRequest hdr = new HeaderRequest();

        hdr.ID = cmd;
        hdr.Version = LeProtoSignal.PROTOCOL_VERSION;
        hdr.UserId = param.User;
        hdr.Seq = "";
        hdr.FromAPI = "";
        hdr.UserToken = "";
        hdr.NoNeedResponse4API = false;

        net.in(Session, appId, hdr, obj);
    }

    /**
     * Send Real Time Message
     *
     * @param cmd          msg command
     * @param obj          msg object
     * @param Session      Session Id
     * @param callerUsrId
     * @param calleeUsrId
     */
    private void send(byte cmd, Object obj, String Session, String callerUsrId, String calleeUsrId) {
        // Picked for one-to-one call commands: byte command id plus caller and callee, routed
        // under SIGNAL_APPID. The header also carries this client's user as FromUsrId.
        if (net == null || net.getStatus() != LeNet.NetStatus.logined) {
            logUtils.d("send error: not opened or logined");
            return;
        }

        logUtils.d("send: cmd=" + cmd + " obj=" + obj.getClass().toString() + " FromUsrId=" + param.User +
                " CallerUsrId=" + callerUsrId + " CalleeUsrId=" + calleeUsrId + " Session=" + Session);
        Header hdr = new Header();

        hdr.ID = cmd;
        hdr.Vesion = LeProtoSignal.PROTOCOL_VERSION;
        hdr.FromUsrId = param.User;
        hdr.CallerUsrId = callerUsrId;
        hdr.CalleeUsrId = calleeUsrId;

        net.in(Session, SIGNAL_APPID, hdr, obj);
    }

    /**
     * Send group signal message  API,
     *
     * @param cmd          msg command
     * @param obj          msg object
     * @param Session      Session Id
     */
    private void send(byte cmd, Object obj, String Session) {
        // Picked for group commands: byte command id with no routing ids, sent under GROUP_APPID.
        // The header carries only the id and the version.
        if (net == null || net.getStatus() != LeNet.NetStatus.logined) {
            logUtils.d("send error: not opened or logined");
            return;
        }

        logUtils.d("send: cmd=" + cmd + " obj=" + obj.getClass().toString() + " FromUsrId=" + param.User +
                " Session=" + Session);
        Header hdr = new Header();

        hdr.ID = cmd;
        hdr.Vesion = LeProtoSignal.PROTOCOL_VERSION;
        net.in(Session, GROUP_APPID, hdr, obj);
    }

    /**
     * A call to this method returns whether the Login thread is runing.
     *
     * @return Running or not
     */
    public boolean getLoginThreadRuning() {
        // Reads the flag without locking; it can change right after this returns.
        return bLoginThreadRunning;
    }

    /**
     * DevIds to string
     * @param devIdMemberResults
     */
    private  String DevIdMemberResultsToString( DevIdMemberResult[] devIdMemberResults) {
        // For example, two results give " result.DevId:d1 result.Result:0 result.DevId:d2
        // result.Result:1". A null or empty array gives "".
        String str = "";
        if (devIdMemberResults == null || devIdMemberResults.length == 0) {
            return str;
        }
        for (DevIdMemberResult result : devIdMemberResults) {
            str += " ";
            str += "result.DevId:" + result.DevId;
            str += " result.Result:" + result.Result;
        }
        return str;
    }

    /**
     * Uids to string
     * @param uIdMemberResults
     */
    private  String UIdMemberResultsToString( UIdMemberResult[] uIdMemberResults) {
        // Same format as the device version but with UId; a null or empty array gives "".
        String str = "";
        if (uIdMemberResults == null || uIdMemberResults.length == 0) {
            return str;
        }
        for (UIdMemberResult result : uIdMemberResults) {
            str += " ";
            str += "result.UId:" + result.UId;
            str +=  " result.Result:" + result.Result;
        }
        return str;
    }

    /**
     * Members to string
     * @param members
     */
    private String membersToString(Member[] members) {
        // Each member adds its ids followed by its published and subscribed streams, each
        // formatted by streamInfosToString.
        String str = "";
        if (members == null || members.length == 0) {
            return str;
        }
        for (Member member : members) {
            str += " ";
            str += "member.UId:" + member.UId;
            str += " member.DevId:" + member.DevId;
            str += " member.PublishStream:"+ streamInfosToString(member.PublishStream);
            str += " member.SubscribeStream:" + streamInfosToString(member.SubscribeStream);
        }
        return str;
    }

    /**
     * StreamInfos to string
     * @param streamInfos
     */
    private String streamInfosToString(StreamInfo[] streamInfos) {
        // Null or empty gives "", so a member without streams prints an empty list after its
        // label.
        String str = "";
        if (streamInfos == null || streamInfos.length == 0) {
            return str;
        }
        for (StreamInfo info : streamInfos) {
            str += " ";
            str += "info.UId:" + info.UId;
            str += " info.DevId:"+ info.DevId;
            str += " info.StreamId:" + info.StreamId;
            str += " info.Audio:" + info.Audio;
            str += " info.Video:" + info.Video;
            str += " info.DataChannel:" + info.DataChannel;
        }
        return str;
    }

    /**
     * StreamInfo to string
     * @param info
     */
    private  String streamInfoToString(StreamInfo info) {
        // Formats one stream in the same field order as streamInfosToString. Unlike the array
        // helpers, it does not check for null.
        String str = "";
        str += " ";
        str += "info.UId:" + info.UId;
        str += " info.DevId:" + info.DevId;
        str += " info.StreamId:" + info.StreamId;
        str += " info.Audio:" + info.Audio;
        str += " info.Video:" + info.Video;
        str += " info.DataChannel:" + info.DataChannel;
        return str;
    }

    /**
     * Receives LeNet's callbacks for one connection. It reads and changes the outer instance's
     * fields, waking waiters, counting idle heartbeats, starting reconnects and dispatching
     * messages.
     */
    class MyLeNetEvent implements LeNetEvent {
        /**
         * With auto-logout off, or with no listeners at all, heartbeats never count as idle, so
         * the connection is never dropped for idleness.
         */
        @Override
        public void onHeartBeat() {
            //Not auto logoff, go back
            if (!param.bAutoLogout) {
                return;
            }

            if (eventList == null || eventList.size() == 0) {
                return;
            }

            // Listeners report through getRefCount how much they are using the connection. Any
            // positive total resets the idle count.
            int refCount = 0;
            for (LeSignalEvent event : eventList) {
                refCount += event.getRefCount();
            }

            if (refCount > 0) {
                nIdleTimes = 0;
            } else {
                // For example, with nIdleTimesMax 3, idle heartbeats bring the count to 1, 2 and 3
                // and the fourth makes 4 > 3. Logout therefore happens after nIdleTimesMax + 1
                // idle heartbeats in a row.
                ++nIdleTimes;

                //overtimes logoff
                if (nIdleTimes > param.nIdleTimesMax) {
                    onIdleTimeout();
                }
            }
        }

        /**
         * Returns true only when it logged out. Its only caller here has already checked
         * bAutoLogout and ignores the result.
         */
        public boolean onIdleTimeout() {
            logUtils.d("MyLeNetEvent.onIdleTimeout" +
                    "  retry=" + param.retry +
                    " param.bSync=" + param.bSync +
                    " param.bAutoLogout=" + param.bAutoLogout +
                    " nIdleTime=" + nIdleTimes +
                    " param.nIdleTimesMax=" + param.nIdleTimesMax);

            if (param.bAutoLogout) {
                logout();
                return true;
            }

            return false;
        }

        /**
         * false after logout, and false while a login loop is running, because that loop retries
         * by itself. With auto-logout on and a zero total reference count, including an empty
         * list, a dropped connection stays down.
         */
        boolean needReconnect() {
            if (bBye) {
                return false;
            }
            if (bLoginThreadRunning) {
                return false;
            }
            if (param.bAutoLogout) {
                int refCount = 0;
                for (LeSignalEvent event : eventList) {
                    refCount += event.getRefCount();
                }
                if (refCount == 0) {
                    return false;
                }
            }
            return true;
        }

        public void onOpen() {
            logUtils.d("onOpen");
            // A new connection starts with no idle count.
            nIdleTimes = 0;
            // Wakes a login loop waiting for the opened status.
            synchronized (statusChanged) {
                statusChanged.notifyAll();
            }
        }

        public void onClose(int code, String reason) {
            logUtils.d("onClose code=" + code +
                    " reason=" + reason +
                    " bBye=" + bBye +
                    " bLoginThreadRunning=" + bLoginThreadRunning +
                    " nRetryTimes=" + nRetryTimes);
            // Notifies before deciding on a reconnect, so a login loop waiting on this connection
            // wakes, sees closed and runs its own retry; needReconnect then returns false because
            // that loop is running.
            synchronized (statusChanged) {
                statusChanged.notifyAll();
            }
            if (needReconnect()) {
                // Group listeners hear about the drop before the reconnect starts.
                for (LeSignalEvent event : eventList) {
                    if (event instanceof LeGroupSignalEvent) {
                        ((LeGroupSignalEvent) event).onLeNetClose();
                    }
                }

                // The reconnect runs on a new thread after one second. login_thread's own guard
                // under the instance lock stops it if a loop started or logout happened in the
                // meantime.
                new Thread(new Runnable() {
                    public void run() {
                        sleep(1);
                        login_thread();
                    }
                }).start();
            }
        }

        public void onLogin(int error, String reason) {
            logUtils.d("onLogin: " +
                    " error=" + error +
                    " reason=" + reason);
            // Listeners are told only in asynchronous mode; a synchronous caller learns the result
            // from login's return and isLogin.
            if (!param.bSync) {
                if ((eventList != null) && (eventList.size() > 0)) {
                    for (LeSignalEvent event : eventList) {
                        event.onLeLogin(error, reason);
                    }
                }
            }
            // Wakes the login loop waiting for logined or loginerr.
            synchronized (statusChanged) {
                statusChanged.notifyAll();
            }
        }
        /**
         * on Real Time Message Callback
         */
        public void onMsg(ByteArrayInputStream in) {
            // The header and the body come from the same stream, so the header must be read first
            // and the body type chosen from its command id.
            logUtils.d("onMsg: in.available=" + in.available());
            try {
                MessagePack mpk = new MessagePack();

                Header hdr = mpk.read(in, Header.class);
                // Both lookups run. If an id is known as a one-to-one command, that branch wins
                // and the group branch is not tried.
                CMD_GROUP_ID cmdGroupId = CMD_GROUP_ID.generate(hdr.ID);
                CMD_ID cmdId=CMD_ID.generate(hdr.ID);
                if(cmdId != null){
                    switch (cmdId) {
                        case CALL: {
                            // Every case below follows the same pattern: read the body type that
                            // matches the command, log it, then call every listener of the
                            // matching subtype in list order.
                            Call call = mpk.read(in, Call.class);
                            logUtils.d("onLeCall: " +
                                    " Caller=" + call.Caller +
                                    " CallerDevId=" + call.CallerDevId +
                                    " Callee=" + call.Callee +
                                    " CalleeDevices=" + LeUtils.arrayToString(call.CalleeDevices) +
                                    " Session=" + call.SessionId +
                                    " Tag=" + call.Tag +
                                    " CallerVersion=" + call.CallerVersion +
                                    " SdpOffer=" + call.SdpOffer);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if (event instanceof LeSingleSignalEvent) {
                                        ((LeSingleSignalEvent) event).onLeCall(call);
                                    }
                                }
                            }
                        }
                        break;
                        case CALL_RESPONSE: {
                            CallResponse callRes = mpk.read(in, CallResponse.class);
                            logUtils.d("onLeCallResponse: " +
                                    " Callee=" + callRes.Callee +
                                    " CalleeDevId=" + callRes.CalleeDevId +
                                    " Error=" + callRes.Error +
                                    " Response=" + callRes.Response +
                                    " Session=" + callRes.SessionId +
                                    " calleeVersion=" + callRes.CalleeVersion +
                                    " SdpAnswer=" + callRes.SdpAnswer +
                                    " Tag=" + callRes.Tag);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if (event instanceof LeSingleSignalEvent) {
                                        ((LeSingleSignalEvent) event).onLeCallResponse(callRes);
                                    }
                                }
                            }
                        }
                        break;
                        case CANDIDATE: {
                            Candidate cnd = mpk.read(in, Candidate.class);
                            logUtils.d("onLeCandidate: " +
                                    " cnd=" + cnd.SdpMid + ":" + cnd.SdpMlineIndex + ":" + cnd.Sdp +
                                    " Session=" + cnd.SessionId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeSingleSignalEvent)
                                    ((LeSingleSignalEvent) event).onLeCandidate(cnd);
                                }
                            }
                        }
                        break;
                        case VIDEO_AUDIO_SIGNAL: {
                            VideoAudioSignal av = mpk.read(in, VideoAudioSignal.class);
                            logUtils.d("onLeAvSig: " +
                                    " avSignal=" + av.AVSignal +
                                    " avControl=" + av.AVControl +
                                    " Session=" + av.SessionId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeSingleSignalEvent)
                                    ((LeSingleSignalEvent) event).onLeAvSig(av);
                                }
                            }
                        }
                        break;
                        case STOP: {
                            Stop stop = mpk.read(in, Stop.class);
                            logUtils.d("onLeStop: " + " Reason=" + stop.Reason + " Session=" + stop.SessionId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeSingleSignalEvent)
                                    ((LeSingleSignalEvent) event).onLeStop(stop);
                                }
                            }
                        }
                        break;
                        case ECHO: {
                            Echo echo = mpk.read(in, Echo.class);
                            logUtils.d("onLeEcho: " +
                                    " Status=" + echo.Status +
                                    " User=" + echo.User +
                                    " DeviceId=" + echo.DeviceId +
                                    " Session=" + echo.SessionId +
                                    " Tag=" + echo.Tag);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeSingleSignalEvent)
                                    ((LeSingleSignalEvent) event).onLeEcho(echo);
                                }
                            }
                        }
                        break;
                        case ECHO_CONFIRM: {
                            EchoConfirm ec = mpk.read(in, EchoConfirm.class);
                            logUtils.d("onLeEchoConfirm: FromDevice=" + ec.FromDevice + " Session=" + ec.SessionId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeSingleSignalEvent)
                                    ((LeSingleSignalEvent) event).onLeEchoConfirm(ec);
                                }
                            }
                        }
                        break;

                        // Delivered to every listener, not only single-call ones.
                        case DEV_BIND_RESP: {
                            UidDevBindResp bindResp = mpk.read(in, UidDevBindResp.class);
                            logUtils.d("DEV_BIND_RESP: Result=" + bindResp.Result + " DevType=" +bindResp.DevType
                                    + " Uid=" +bindResp.Uid + " Dev=" +bindResp.DevId + " Time="+bindResp.Time);
                            // Clearing the flag here makes later sendDevBindReq calls send
                            // UpdateFlag false.
                            param.isUpdateBind = false;
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    event.onLeDevBindResp(bindResp);
                                }
                            }
                        }
                        break;

                        case VIDEO_RESOLUTION: {
                            VideoResolution vr = mpk.read(in, VideoResolution.class);
                            logUtils.d("VIDEO_RESOLUTION: type: " + vr.type + " SessionId: " + vr.SessionId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeSingleSignalEvent)
                                    ((LeSingleSignalEvent) event).onLeVideoResolution(vr);
                                }
                            }
                        }
                        break;
                        case VIDEO_RESOLUTION_RES: {
                            VideoResolutionRes vrr = mpk.read(in,VideoResolutionRes.class);
                            logUtils.d("VideoResolutionRes: success: "+vrr.success+" SessionId: "+vrr.SessionId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeSingleSignalEvent)
                                    	((LeSingleSignalEvent) event).onLeVideoResolutionRes(vrr);
                                }
                            }
                        }
                        break;
                        case UID_DEV_UNBIND_RESP: {
                            UidDevUnBindResp udur = mpk.read(in,UidDevUnBindResp.class);
                            logUtils.d("UID_DEV_UNBIND_RESP: Result: "+udur.Result);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeSingleSignalEvent)
                                    	((LeSingleSignalEvent) event).onLeUidDevUnBindResp(udur);
                                }
                            }
                        }
                        break;
                        case ENDPOINT_CUSTOM: {
                            EndpointCustom endpointCustom = mpk.read(in, EndpointCustom.class);
                            logUtils.d("EndpointCustom: SessionId: " + endpointCustom.SessionId
                                    + " Custom: " + endpointCustom.Custom
                                    + " MessageId"+endpointCustom.MessageId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeSingleSignalEvent)
                                    ((LeSingleSignalEvent) event).onLeEndPointCustom(endpointCustom);
                                }
                            }
                        }
                        break;
                        // A command known to CMD_ID but not handled here is only logged.
                        default:
                            logUtils.e("onMsg: error message cmd=" + hdr.ID);
                            break;
                    }
                }else if(cmdGroupId != null) {
                    logUtils.d("cmdGroupId:"+cmdGroupId);
                    switch (cmdGroupId) {
                        case CANDIDATE: {
                            GroupCandidate cnd = mpk.read(in, GroupCandidate.class);
                            logUtils.d("onLeGroupCandidate: "
                                    + " cnd=" + cnd.SdpMid + ":" + cnd.SdpMlineIndex + ":" + cnd.Sdp
                                    + " StreamId=" + cnd.StreamId + " Session=" + cnd.SessionId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                        ((LeGroupSignalEvent) event).onLeGroupCandidate(cnd);
                                }
                            }
                        }
                        break;
                        case GROUP_CALL_RESPONSE: {
                            GroupCallResponse gcr = mpk.read(in, GroupCallResponse.class);
                            logUtils.d("onGroupCallResponse: " +
                                    " SessionId=" + gcr.SessionId +
                                    " SessionName=" + gcr.SessionName +
                                    " Result=" + gcr.Result +
                                    " DevIdMemberResults=" + DevIdMemberResultsToString(gcr.DevIdMemberResults)+
                                    " UIdMemberResults=" + UIdMemberResultsToString(gcr.UIdMemberResults));
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                        ((LeGroupSignalEvent) event).onLeGroupCallResponse(gcr);
                                }
                            }
                        }
                        break;
                        case JOIN_RESPONSE: {
                            JoinResponse jr = mpk.read(in, JoinResponse.class);
                            logUtils.d("onLeJoinResponse: " +
                                    " SessionId=" + jr.SessionId +
                                    " SessionName=" + jr.SessionName +
                                    " Result=" + jr.JoinResp);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLeJoinResponse(jr);
                                }
                            }
                        }
                        break;
                        case STREAM_PUBLISH_RESPONSE: {
                            PublishStreamResponse pr = mpk.read(in, PublishStreamResponse.class);
                            logUtils.d("onLePublishResponse: " +
                                    " SessionId=" + pr.SessionId +
                                    " StreamId=" + pr.StreamId +
                                    " Result=" + pr.Result +
                                    " SdpAnswer=" + pr.SdpAnswer);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLePublishResponse(pr);
                                }
                            }
                        }
                        break;
                        case STREAM_SUBSCRIBE_RESPONSE: {
                            SubscribeStreamResponse sr = mpk.read(in, SubscribeStreamResponse.class);
                            logUtils.d("onLeSubscribeResponse: " +
                                    " SessionId=" + sr.SessionId +
                                    " StreamId=" + sr.StreamId +
                                    " Result=" + sr.Result +
                                    " SdpAnswer=" + sr.SdpAnswer +
                                    " DevType=" + sr.DevType);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLeSubscribeResponse(sr);
                                }
                            }
                        }
                        break;
                        case MEMBER_CHANGE_EVENT: {
                            MemberChangeEvent mc = mpk.read(in, MemberChangeEvent.class);
                            logUtils.d(" onLeMemberChange: " +
                                    " SessionId=" + mc.SessionId +
                                    " DevId=" + mc.DevId +
                                    " UId=" + mc.UId +
                                    " ChangMode=" + mc.ChangMode +
                                    " Reason=" + mc.Reason);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLeMemberChange(mc);
                                }
                            }
                        }
                        break;
                        case STREAM_CHANGE_EVENT: {
                            StreamChangeEvent sc = mpk.read(in, StreamChangeEvent.class);
                            logUtils.d("onLeStreamChange: " +
                                    " SessionId=" + sc.SessionId +
                                    " StreamDetail=" + streamInfoToString(sc.StreamDetail) +
                                    " ChangMode=" + sc.ChangMode +
                                    " InviteeUId=" +sc.UId +
                                    " InviteeDevId=" +sc.DevId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLeStreamChange(sc);
                                }
                            }
                        }
                        break;
                        case GROUP_CALL: {
                            GroupCall gc = mpk.read(in, GroupCall.class);
                            logUtils.d("onLeGroupCall: " +
                                    " SessionId=" + gc.SessionId +
                                    " SessionName=" + gc.SessionName +
                                    " InviterDevId=" + gc.InviterDevId +
                                    " InviterUId=" + gc.InviterUId +
                                    " InviterVersion=" + gc.InviterVersion +
                                    " SessionType=" + gc.SessionType);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLeGroupCall(gc);
                                }
                            }
                        }
                        break;

                        case ECHO: {
                            GroupEcho echo = mpk.read(in, GroupEcho.class);
                            logUtils.d("onLeGroupEcho: " +
                                    " SessionId=" + echo.SessionId +
                                    " InviteeUId=" + echo.InviteeUId +
                                    " Status=" + echo.Status +
                                    " InviteeDevId=" + echo.InviteeDevId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLeGroupEcho(echo);
                                }
                            }
                        }
                        break;
                        case ECHO_CONFIRM: {
                            GroupEchoConfirm ec = mpk.read(in, GroupEchoConfirm.class);
                            // A confirm without a member list is logged and not delivered to any
                            // listener.
                            if (ec.Members == null) {
                                logUtils.e("Members is null");
                                break;
                            }
                            logUtils.d("onLeGroupEchoConfirm: " +
                                    " SessionId=" + ec.SessionId +
                                    " Members=" + membersToString(ec.Members));
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLeGroupEchoConfirm(ec);
                                }
                            }
                        }
                        break;
                        // The member list is logged through membersToString, which prints streams
                        // too.
                        case SYNC_RESPONSE: {
                            SessionSyncResponse sessionSyncResponse = mpk.read(in, SessionSyncResponse.class);
                            logUtils.d("onLeSyncResponse: " +
                                    " SessionId=" + sessionSyncResponse.SessionId +
                                    " Result=" + sessionSyncResponse.Result +
                                    " Members=" + membersToString(sessionSyncResponse.Members));
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLeSyncResponse(sessionSyncResponse);
                                }
                            }
                        }
                        break;
                        case STOP_EVENT: {
                            StopEvent se = mpk.read(in, StopEvent.class);
                            logUtils.d("onLeStopEvent: " +
                                    " SessionId=" + se.SessionId +
                                    " Reason=" + se.Reason);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLeStopEvent(se);
                                }
                            }
                        }
                        break;
                        case VIDEO_AUDIO_SIGNAL: {
                            GroupVideoAudioSignal av = mpk.read(in, GroupVideoAudioSignal.class);
                            logUtils.d("onLeGroupAvSig: " +
                                    " avSignal=" + av.AVSignal +
                                    " avControl=" + av.AVControl +
                                    " Session=" + av.SessionId +
                                    " uid=" + av.Uid +
                                    " StreamId=" + av.StreamId);
                            if ((eventList != null) && (eventList.size() > 0)) {
                                for (LeSignalEvent event : eventList) {
                                    if(event instanceof LeGroupSignalEvent)
                                    ((LeGroupSignalEvent) event).onLeGroupAvSig(av);
                                }
                            }
                        }
                        break;
                        default:
                            logUtils.e("onMsg: error message cmd=" + hdr.ID);
                            break;
                    }
                }else {
                    logUtils.e("onMsg: error message cmd="+hdr.ID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * on IM Message Callback
         */
        public void onImMsg(ByteArrayInputStream in) {
            // IM messages use HeaderResponse instead of the signalling Header, so they arrive on
            // this separate callback with their own command set.
            logUtils.d("onImMsg: in.available=" + in.available());
            try {
                MessagePack mpk = new MessagePack();

                HeaderResponse hdr = mpk.read(in, HeaderResponse.class);
                CMD_IM_ID cmdImId = CMD_IM_ID.generate(hdr.ID);
                logUtils.d("cmdImId:"+cmdImId);
                switch (cmdImId){
                    case MESSAGE_TRANSMIT_RES: {
                        ChatMessageTransmitResponse cmtr = mpk.read(in, ChatMessageTransmitResponse.class);
                        logUtils.d("onLeCMTransmitResponse: " +
                                " ErrorNo=" + cmtr.ErrorNo +
                                " ErrorMsg=" + cmtr.ErrorMsg +
                                " ConversationId=" + cmtr.ConversationId +
                                " MessageId=" + cmtr.MessageId +
                                " SmallPicUrl=" + cmtr.SmallPicUrl +
                                " MessageVersion=" + cmtr.MessageVersion);
                        if ((eventList != null) && (eventList.size() > 0)) {
                            for (LeSignalEvent event : eventList) {
                                if(event instanceof LeImSignalEvent)
                                    ((LeImSignalEvent) event).onLeCMTransmitResponse(cmtr);
                            }
                        }
                    }
                    break;
                    // Push messages go to every LeImSignalEvent in list order, like the transmit
                    // responses above.
                    case MESSAGE_PUSH: {
                        ChatMessagePush cmp = mpk.read(in, ChatMessagePush.class);
                        logUtils.d("onLeCMPush: " +
                                " ConversationId=" + cmp.ConversationId +
                                " MessageId=" + cmp.MessageId +
                                " MessageVersion=" + cmp.MessageVersion +
                                " MsgType=" + cmp.MsgType +
                                " FromDevId=" + cmp.FromDevId +
                                " FromUserId=" + cmp.FromUserId +
                                " FromNickName=" + cmp.FromNickName +
                                " MessageContentType=" + cmp.MessageContentType +
                                " MessageContent=" + cmp.MessageContent +
                                " SmallPicUrl=" + cmp.SmallPicUrl +
                                " Date=" + cmp.Date +
                                " TransmitJson=" + cmp.TransmitJson +
                                " BusinessJson=" + cmp.BusinessJson +
                                " TimeStamp=" + cmp.TimeStamp);
                        if ((eventList != null) && (eventList.size() > 0)) {
                            for (LeSignalEvent event : eventList) {
                                if(event instanceof LeImSignalEvent)
                                    ((LeImSignalEvent) event).onLeCMPush(cmp);
                            }
                        }
                    }
                    break;
                    // Sync responses are not read as one object but field by field through
                    // parseResponse, matching the way the request body is written.
                    case MESSAGE_SYNC_RES: {
                        ChatMessageSyncResponse cmsr = parseResponse(in);
                        logUtils.d("onLeCMSyncResponse: " +
                                " ErrorNo=" + cmsr.ErrorNo +
                                " ErrorMsg=" + cmsr.ErrorMsg +
                                " SyncFlag=" + cmsr.SyncFlag +
                                " SyncOver=" + cmsr.SyncIsOver +
                                " ArrayNum=" + cmsr.ArrayNum +
                                " SyncResultModArray=" + cmsr.SyncResultModArray);
                        if ((eventList != null) && (eventList.size() > 0)) {
                            for (LeSignalEvent event : eventList) {
                                if(event instanceof LeImSignalEvent)
                                    ((LeImSignalEvent) event).onLeCMSyncResponse(cmsr);
                            }
                        }
                    }
                    break;
                    default:
                        logUtils.e("onMsg: error message cmd=" + hdr.ID);
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Reads ErrorNo as an int, ErrorMsg and SyncFlag as strings, SyncIsOver as a byte and
         * ArrayNum as a long, in that order. The result array is read only when ArrayNum is
         * positive. A failure part way through returns the object with the fields read so far and
         * defaults for the rest.
         */
        public ChatMessageSyncResponse parseResponse(ByteArrayInputStream is){
            ChatMessageSyncResponse cmsr = new ChatMessageSyncResponse();

            try{
                MessagePack msgpack = new MessagePack();
                Unpacker unpacker=msgpack.createUnpacker(is);
                cmsr.ErrorNo = unpacker.readInt();
                cmsr.ErrorMsg = unpacker.readString();
                cmsr.SyncFlag = unpacker.readString();
                cmsr.SyncIsOver = unpacker.readByte();
                cmsr.ArrayNum = unpacker.readLong();
                if(cmsr.ArrayNum > 0){
                    cmsr.SyncResultModArray = unpacker.read(SyncResultMod[].class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cmsr;
        }
    }
}
