/*
 * Keeps one socket connection to a push server for the current user, logging in, retrying and
 * running heartbeats, while other app code talks to it through broadcasts and a binder. login()
 * fills the credential fields, arms the heartbeat alarm, then on a worker thread calls connect(),
 * sends a LoginMsg and starts a PushReader on a read thread. onMessage parses each incoming JSON
 * message and updates status and sessionId from login replies. It then pulls pending messages
 * through getNewMsgFromCache and hands every message to the listener registered under its "type",
 * each on its own thread. HeartReceiver and Receiver react to alarms and app broadcasts by sending
 * heartbeats, logging in again or updating local data, while the Pusher thread rebroadcasts stored
 * messages not yet marked received. The status, session and credential fields are shared by the
 * main thread, worker threads and receivers without locks; only the start of a message fetch is
 * synchronized, in startReceiving.
 */
package com.dorderio.parent.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_setting;
import com.dorderio.parent.db.Local_settingDao;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.im.IMPackage;
import com.dorderio.parent.im.messages.LoginMsg;
import com.dorderio.parent.im.messages.LoginRetMsg;
import com.dorderio.parent.im.messages.RequestMsg;
import com.dorderio.parent.push.db.DaoSession;
import com.dorderio.parent.push.db.Msg;
import com.dorderio.parent.push.db.MsgDao;
import com.dorderio.parent.push.listener.AppMsgListener;
import com.dorderio.parent.push.listener.ChatMsgListener;
import com.dorderio.parent.push.listener.ErrorListener;
import com.dorderio.parent.push.listener.FileMsgListener;
import com.dorderio.parent.push.listener.LoginListener;
import com.dorderio.parent.push.listener.LoginOnOtherListener;
import com.dorderio.parent.push.listener.OrgChangeListener;
import com.dorderio.parent.push.listener.UpdateContactListener;
import com.dorderio.parent.push.listener.UserOnDeleteListener;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DeviceHelper;
import com.dorderio.parent.util.FileCacheHelper;
import com.dorderio.parent.util.SecurityHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CoreService extends Service {

    /**
     * Replaced by connect() on each attempt and set to null by close().
     */
    private Socket socket;
    /**
     * Frames are written here by sendMsgDirect and sendHeartbeat, so both need a prior successful
     * connect(); close() sets it to null.
     */
    public OutputStream os;
    /**
     * One reader object is reused for every login; login() calls init() on it and runs it on a new
     * read thread.
     */
    private PushReader reader;
    private Thread threadRead;
    private Thread threadPush;
    /**
     * Maps a message "type" value to its handler; filled once in onCreate and read by onMessage,
     * processMsg and the login broadcast branch of Receiver.
     */
    private HashMap<String, PushMessageListener> listenerMap;
    /**
     * onError passes every error code and message to this listener on a separate thread.
     */
    public PushErrorListener errorEventListener;

    /**
     * Taken from a successful loginRet and sent in the next LoginMsg when not empty; a failed
     * reply, init() and onPriLogin() clear it.
     */
    private String sessionId;
    /**
     * Set by the login broadcast and read only by onPriLogin.
     */
    private Local_user curUser;

    //all info for connecting to the push server.
    private String serverAddress;
    private int serverPort;
    private String clientVersion;
    private String netType;
    private String loginMode;
    private String mobile;
    /**
     * Set to 1 in onCreate, replaced by the "checkVersion" extra of a login broadcast, and copied
     * into every LoginMsg.
     */
    private int checkVersion;
    /**
     * userId and orgId come from the user and org of the last successful login reply.
     */
    private Integer userId;
    private Integer orgId;
    private String orgCode;
    private String loginName;
    private String password;

    /**
     * Cleared by each connectivity broadcast; the first delayed retry that logs in sets it, so
     * later pending retries return without logging in again.
     */
    private boolean isNetConnected;

    /**
     * Values of status; they are static but not final, so any code can change them.
     */
    public static int STATUS_LOGINING = 0;
    public static int STATUS_ONLINE = 1;
    public static int STATUS_OFFLINE = 2;
    public static int STATUS_NOTLOGIN = -1;
    public static int STATUS_LOGINFAIL = 3;

    //连接超时时间（秒）
    public static int CONN_TIMEOUT_SEC = 10;
    /**
     * RECONNECT_SEC is static and is already 5 when this instance field is set, so back-off starts
     * at 5 seconds even though that field is declared below.
     */
    private int cur_reconnect_sec = RECONNECT_SEC;
    public static int RECONNECT_SEC = 5;
    /**
     * A heartbeat alarm fires 120 seconds after it is armed; a sent heartbeat must be answered
     * within 30 seconds or the timeout alarm triggers a new login.
     */
    public static int HEARTBEAT_SEC = 120;
    public static int HEARTBEAT_TIMEOUT_SEC = 30;

    /**
     * Action strings for the alarm PendingIntents; HeartReceiver tells the alarms apart by
     * comparing these strings.
     */
    public String ACTION_HEARTBEAT = "TASKMSG_HEART";
    public String ACTION_HEARTBEAT_TIMEOUT = "TASKMSG_HEARTBEAT_TIMEOUT";
    public String ACTION_HEARTBEAT_FAIL = "TASKMSG_HEARTBEAT_FAIL";
    private AlarmManager alarm;
    private PendingIntent pj_heartbeat, pj_heartbeatTimeout, pj_heartbeatFail;

    private HeartReceiver heartReceiver = null;
    private Receiver receiver = null;

    /**
     * True while a fetch loop runs; startReceiving tests and sets it under a lock so only one
     * fetch starts, and getNewMsgFromCache clears it in its finally block.
     */
    private volatile boolean msgReceiving = false;
    /**
     * Compared with lastReceiveTime after an empty batch: a notify newer than the last fetch makes
     * the loop fetch again. Both reset to 0 on login, quit, loginOnOther and errors while online.
     */
    private long lastNotifyTime = 0;
    private long lastReceiveTime = 0;

    private int status = STATUS_NOTLOGIN;
    private String loginFailReason = "原因未知";

    /**
     * Cached login reply, replayed to the loginRet listener when a login broadcast repeats the
     * current credentials.
     */
    public LoginRetMsg lastLoginRet;

    /**
     * Created in onCreate, which runs on the main thread, so posted runnables run there.
     */
    private Handler handler;


    private final IBinder binder = new CoreServiceBinder();

    /**
     * Bound clients get the CoreServiceBinder and reach this instance through getService().
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Setup order matters: alarm and listenerMap must exist before initReceiver registers
     * receivers and before delayLogin, because login() uses the alarm and replies are dispatched
     * through listenerMap.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // From API 18 up, the service calls startForeground with id 1 and then starts
        // ClearService, which calls startForeground and stopForeground with the same id and stops
        // itself; this service is stopped again 500 ms later from a separate thread.
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(1, new Notification());
        } else {
            try {
                startForeground(1, new Notification());
                final Intent intent = new Intent(this.getApplicationContext(), ClearService.class);
                this.getApplicationContext().startService(intent);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Utility.DebugError(e);
                        }
                        CoreService.this.getApplicationContext().stopService(intent);
                    }
                }).start();
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
        handler = new Handler();
        checkVersion = 1;

        // The Pusher loop starts here and runs for the life of the process.
        threadPush = new Thread(new Pusher());
        threadPush.setName("PushServicePushThread");
        threadPush.start();

        alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        reader = new PushReader(this);
        errorEventListener = new ErrorListener(this);
        listenerMap = new HashMap<String, PushMessageListener>();
        listenerMap.put("loginRet", new LoginListener(this));
        listenerMap.put("loginOnOther", new LoginOnOtherListener(this));
        listenerMap.put("userOnDelete", new UserOnDeleteListener(this));
        listenerMap.put("updateContact", new UpdateContactListener(this));
        listenerMap.put("orgChange", new OrgChangeListener(this));
        listenerMap.put("appMsg", new AppMsgListener(this));
        listenerMap.put("chatMsg", new ChatMsgListener(this));
        listenerMap.put("fileMsg", new FileMsgListener(this));
        initReceiver();

        // Gives a login broadcast ten seconds to set credentials before falling back to the stored
        // user.
        delayLogin();

    }

    /**
     * After 10 seconds, logs in with the application's current user, but only if no login has
     * filled the credential fields by then.
     */
    private void delayLogin() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Utility.DebugMsg("Delay Login");
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Utility.DebugError(e);
                }
                if (CoreService.this.isInited() == false)
                    CoreService.this.login(false, null);
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not read.
        return START_STICKY;
    }

    /**
     * True only when loginMode, serverAddress and password are non-empty and at least one of
     * mobile or loginName is set; serverPort is not checked.
     */
    private boolean isInited() {
        if (TextUtils.isEmpty(loginMode)
                || TextUtils.isEmpty(serverAddress) || TextUtils.isEmpty(serverAddress)
                || TextUtils.isEmpty(password)
                || (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(loginName)))
            return false;
        else
            return true;
    }

    /**
     * Loads server address, port and client version from the application and credentials from its
     * current user; when there is no user, the credential fields keep their old values. sessionId
     * is cleared so the next login starts a fresh session.
     */
    public void init() {
        MeansApplication application = Utility.GetApplication(this);
        serverAddress = application.getImServerAddr();
        serverPort = application.getImServerPort();
        clientVersion = application.getVersionCode();

        netType = DeviceHelper.GetNetState(this.getApplicationContext());
        Local_user user = application.getCurrentUser(true, false);
        if (user != null) {
            orgCode = user.getOrg_code();
            loginName = user.getLoginname();
            password = user.getEncryptPassword();
            sessionId = null;
            loginMode = user.getLoginmode();
            mobile = user.getMobile();
        }
    }

    /**
     * Same as init() but takes the credentials from curUser, the user last built from a login
     * broadcast.
     */
    public void onPriLogin() {

        MeansApplication application = Utility.GetApplication(this);
        serverAddress = application.getImServerAddr();
        serverPort = application.getImServerPort();
        clientVersion = application.getVersionCode();
        netType = DeviceHelper.GetNetState(this.getApplicationContext());

        if (curUser != null) {
            orgCode = curUser.getOrg_code();
            loginName = curUser.getLoginname();
            password = curUser.getEncryptPassword();
            sessionId = null;
            loginMode = curUser.getLoginmode();
            mobile = curUser.getMobile();
        }
    }

    /**
     * Returns at once; the connection and the login packet are handled on a new thread, and the
     * server's answer arrives later as a loginRet message in onMessage. isReConnect selects
     * whether failures are reported (false) or retried quietly (true).
     */
    public void login(final boolean isReConnect, final Local_user user) {
        Utility.DebugMsg("Login，" + status);

        lastNotifyTime = 0;
        lastReceiveTime = 0;

        // init() runs only when fields are incomplete, so a running session's values are not
        // reloaded on every call.
        if (!this.isInited())
            this.init();

        // A given user overrides the loaded fields; sessionId is left alone, so it is sent again
        // if still set.
        if (user != null) {
            orgCode = user.getOrg_code();
            loginName = user.getLoginname();
            password = user.getEncryptPassword();
            loginMode = user.getLoginmode();
            mobile = user.getMobile();
        }

        // Still incomplete (for example after logout cleared the fields): nothing is sent and no
        // alarm is armed.
        if (isInited() == false)
            return;

        // Armed before connecting, so if this attempt fails silently the heartbeat alarm later
        // finds status NOTLOGIN and calls login again.
        alarmHeartBeat();

        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // connect() blocks this worker thread; false means it gave up and already reported
                // any error.
                if (!CoreService.this.connect(isReConnect)) {
                    return;
                }

                Utility.DebugMsg("CoreService Logining...");
                //登录
                try {
                    LoginMsg loginMsg = new LoginMsg();
                    loginMsg.setApp("sys");
                    loginMsg.setService("login");
                    loginMsg.setPassword(password);
                    // Only mode "mobile" sends the mobile number; any other mode, null included,
                    // sends org code and login name.
                    if (CoreService.this.loginMode != null && CoreService.this.loginMode.equals("mobile")) {
                        loginMsg.setMobile(mobile);
                    } else {
                        loginMsg.setOrgcode(orgCode);
                        loginMsg.setLoginname(loginName);
                    }
                    if (!TextUtils.isEmpty(sessionId)) {
                        Utility.DebugMsg("Has SessionID：" + sessionId);
                        loginMsg.setSessionId(sessionId);
                    }
                    loginMsg.setCheckVersion(checkVersion);
                    loginMsg.setClientType("androidPhone");
                    loginMsg.setClientVersion(clientVersion);
                    loginMsg.setNetType(DeviceHelper.GetNetState(CoreService.this));
                    loginMsg.setClientOSVersion(DeviceHelper.GetSystemVersion());
                    loginMsg.setDeviceId(DeviceHelper.GetDeviceId(CoreService.this));
                    loginMsg.setDeviceManufactor(DeviceHelper.GetDeviceManufacturer());
                    loginMsg.setOperatorName(DeviceHelper.GetOperatorName(CoreService.this));
                    loginMsg.setDeviceModel(DeviceHelper.GetDeviceModel());

                    CoreService.this.sendMsgDirect(loginMsg);
                } catch (Exception exp) {
                    // First attempts report error 102 and stop; reconnect attempts call login
                    // again, which starts another thread after its own 1-second wait.
                    if (isReConnect == false) {
                        status = STATUS_NOTLOGIN;
                        onError(102, "发送登录信息失败，错误描述：" + exp.getMessage());
                        return;
                    }
                    login(isReConnect, user);

                    return;
                }
                // Set only after the packet is written; the loginRet reply later moves it to
                // ONLINE or NOTLOGIN.
                status = STATUS_LOGINING;
                // The reader is started through the main-thread handler. threadRead is replaced by
                // a new Thread over the same reader and the old Thread object is not interrupted
                // here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //开始接收服务端返回消息
                        reader.isReConnect = isReConnect;
                        reader.init();
                        if (threadRead != null) {
                            threadRead = null;
                        }
                        threadRead = new Thread(reader);
                        threadRead.setName("CoreService_ReadThread");
                        threadRead.start();
                    }
                });


            }
        }).start();

    }

    /**
     * Sends a quit request on a new thread when online, drops the application's current user and
     * cancels every heartbeat alarm. It then blocks the caller for 800 ms before close(), giving
     * the quit packet time to be written before the stream closes.
     */
    public void quit() {
        Utility.DebugMsg("Quit，" + status);

        lastReceiveTime = 0;
        lastNotifyTime = 0;

        if (status == STATUS_ONLINE) {
            final RequestMsg quitMsg = new RequestMsg();
            quitMsg.setApp("sys");
            quitMsg.setService("quit");
            quitMsg.setSessionId(sessionId);

            try {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            CoreService.this.sendMsgDirect(quitMsg);
                        } catch (IOException e) {
                            Utility.DebugError(e);
                        }
                    }
                }).start();
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
        Utility.GetApplication(this).setCurrentUser(null);

        // Set before the sleep so a connect() that is retrying sees NOTLOGIN and stops.
        status = STATUS_NOTLOGIN;
        if (alarm != null) {
            if (pj_heartbeat != null)
                alarm.cancel(pj_heartbeat);
            if (pj_heartbeatTimeout != null)
                alarm.cancel(pj_heartbeatTimeout);
            if (pj_heartbeatFail != null)
                alarm.cancel(pj_heartbeatFail);
        }

        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            Utility.DebugError(e);
        }
        close();
    }

    /**
     * quit() runs first, so the old session is closed and the alarms are cancelled before init()
     * and login() start a new one with the given user.
     */
    private void reLogin(Local_user user) {
        Utility.DebugMsg("ReLogin，" + status);
        this.quit();    //先退出登录
        this.init();
        this.login(false, user);
    }

    /**
     * Returns true once a socket and stream are open. close() runs first and sets status to
     * NOTLOGIN, so on failure the back-off sleep and the recursive retry are reached only if
     * another thread moves status off NOTLOGIN after that.
     */
    private boolean connect(boolean isReConnect) {
        Utility.DebugMsg("Connect，" + status);
        close();
        //Connect to push server
        this.socket = new Socket();
        try {
            // Name lookup and connect share one catch; the connect waits at most 10 × 1000 = 10000
            // ms.
            this.socket.connect(new InetSocketAddress(InetAddress.getByName(this.serverAddress), this.serverPort), CONN_TIMEOUT_SEC * 1000);
            this.os = socket.getOutputStream();
        } catch (Exception exp) {
            // Only first attempts set NOTLOGIN and report error 101, which onError turns into a
            // loginError broadcast.
            if (isReConnect == false) {
                status = STATUS_NOTLOGIN;
                Utility.DebugError(exp);
                onError(101, "连接服务器失败，错误描述：" + exp.getMessage());
            }
            if (status == STATUS_NOTLOGIN)
                return false;

            // Back-off grows one second per failure: sleeps of 5, 6, … 60 s; after the sleep of 60
            // the counter is 61, so the next failure resets it and sleeps 5 s again.
            if(cur_reconnect_sec>60){
                cur_reconnect_sec = RECONNECT_SEC;
            }

            try {
                Thread.sleep((cur_reconnect_sec++) * 1000);
            } catch (InterruptedException e) {
                Utility.DebugError(e);
            }

            // Checked again after the sleep because quit() or close() may have run during it.
            if (status == STATUS_NOTLOGIN)
                return false;

            // Each retry adds a stack frame; success resets the back-off to RECONNECT_SEC.
            return connect(true);
        }
        cur_reconnect_sec = RECONNECT_SEC;
        return true;
    }

    /**
     * Sets status to NOTLOGIN, then closes the stream before the socket and ignores close errors.
     * Both fields become null, so a repeated call only writes the status again.
     */
    public void close() {
        Utility.DebugMsg("Close," + status);
        if (status != STATUS_NOTLOGIN)
            status = STATUS_NOTLOGIN;
        if (this.os != null) {
            try {
                this.os.close();
            } catch (Exception exp) {
            }
            this.os = null;
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception exp) {
            }
            this.socket = null;
        }

    }

    /**
     * Reads "type" from a generic map first, then handles loginRet, newMsgNotify and loginOnOther
     * itself before dispatching to a listener. For loginRet, status is set before the listener
     * thread starts.
     */
    public void onMessage(final String msg) {
        Utility.DebugMsg("收到消息 ：" + msg);
        HashMap msgMap = Utility.CreateGson().fromJson(msg, HashMap.class);
        final String type = msgMap.get("type").toString();

        if (type.equals("loginRet")) {

            LoginRetMsg loginRetMsg = Utility.CreateGson().fromJson(msg, LoginRetMsg.class);
            int code = loginRetMsg.getCode();
            // Code 0 means success; any other code keeps the reply and clears sessionId so the
            // next LoginMsg does not resume it.
            if (code != 0) {// 0 = OK
                this.lastLoginRet = loginRetMsg;
                //登录失败
                status = STATUS_NOTLOGIN;
                this.sessionId = null;
            } else {
                //登录成功

                sessionId = loginRetMsg.getSessionId();
                Utility.GetApplication(this).setSessionId(sessionId);
                BroadcastHelper bH = BroadcastHelper.getInstance();
                bH.sendNativeBroadcast(this, "com.dorderio.parent.push.online", sessionId);

                //缓存最后一次登录返回数据
                if (loginRetMsg.getOrg() != null) {
                    // timeDiff is server time minus local time: a server clock 1500 ms ahead gives
                    // +1500.
                    if (loginRetMsg.getCurServerTime() != null)
                        loginRetMsg.setTimeDiff(loginRetMsg.getCurServerTime().getTime() - System.currentTimeMillis());
                    // On success the reply is cached only when the org carries
                    // user_cell_left_info.
                    if (loginRetMsg.getOrg().getUser_cell_left_info() != null) {
                        this.lastLoginRet = loginRetMsg;
                    }
                    this.orgId = loginRetMsg.getOrg().getId();
                    // getUser() is dereferenced whenever getOrg() is non-null.
                    this.userId = loginRetMsg.getUser().getId();

                    //update current user
                    Local_user user = Utility.GetApplication(this).getCurrentUser(true, false);
                    if (user != null) {
                        user.setOrg_code(orgCode);
                        user.setLoginname(loginName);
                        user.setLoginmode(loginMode);
                        user.setUser_id(userId);
                    }
                }

                status = STATUS_ONLINE;
                // Later runs of the reader get isReConnect true, whatever value the first login()
                // passed.
                reader.isReConnect = true;

                //开始接收消息
                try {
                    // Waits 500 ms, then fetches pending messages; startReceiving() stops this
                    // from overlapping a fetch already running.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (CoreService.this.startReceiving())
                                CoreService.this.getNewMsgFromCache();
                        }
                    }).start();

                } catch (Exception exp) {
                    Utility.DebugMsg("发送开始接收消息时发生意外错误：" + exp.getMessage());
                    close();
                }
            }
        } else if (type.equals("error")) {
            // Server error messages are only logged here; the "error" type still goes to a
            // listener if one is registered.
            Utility.DebugMsg("服务端返回错误信息：" + msgMap.get("message").toString());
        } else if (type.equals("newMsgNotify")) {
            // If a fetch is already running, the notify time still counts: the running loop
            // compares it with lastReceiveTime when its batch comes back empty and fetches again.
            if (status == STATUS_ONLINE) {
                lastNotifyTime = System.currentTimeMillis();
                if (startReceiving()) {
                    getNewMsgFromCache();
                }
            }
        } else if (type.equals("loginOnOther")) {
            // Clears both times so a fetch loop that is running will not refetch because of an
            // older notify.
            lastNotifyTime = 0;
            lastReceiveTime = 0;
        }


        // Types without a listener are dropped. Each listener runs on its own thread and its
        // exceptions are swallowed, so one bad handler does not stop onMessage.
        if (listenerMap.containsKey(type)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PushMessageListener listener = listenerMap.get(type);
                        listener.onReceiveMsg(msg);
                    } catch (Exception ex) {
                    }
                }
            });
            thread.setName("IMClientListener_" + type);
            thread.start();
        }
    }

    /**
     * Serializes the map again, including the lastReadId and pcOnline fields added by the fetch
     * loop, and dispatches it like onMessage does, minus the built-in handling.
     */
    private void processMsg(HashMap msgMap) {

        final String type = msgMap.get("type").toString();
        final String msg = Utility.CreateGson().toJson(msgMap);
        Utility.DebugMsg("收到" + type + "消息：" + msg);

        //服务端消息处理
        if (listenerMap.containsKey(type)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PushMessageListener listener = listenerMap.get(type);
                        listener.onReceiveMsg(msg);
                    } catch (Exception ex) {
                    }
                }
            });
            thread.setName("IMClientListener_" + type);
            thread.start();
        }
    }

    /**
     * Returns true to exactly one caller until the flag is cleared; other callers get false.
     */
    private synchronized boolean startReceiving() {
        if (msgReceiving)
            return false;
        msgReceiving = true;
        return true;
    }

    /**
     * Fetches a batch with getNewMsg, dispatches each message and acknowledges them with
     * receiveMsg, then calls itself until a batch has no ids above 0. A missing "msgs" entry or a
     * failed request ends the loop through the outer catch.
     */
    private void getNewMsgFromCache() {
        if (status != STATUS_ONLINE) {
            Utility.DebugMsg("不在线，放弃接收消息");
            msgReceiving = false;
            return;
        }
        // Set again here because callers reach this method only after startReceiving() has set it,
        // and recursive calls rely on it staying true.
        msgReceiving = true;
        try {

            MeansApplication app = Utility.GetApplication(this);
            HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app, true);
            argsMap.put("sessionId", sessionId);
            HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "getNewMsg", argsMap, app);
            // Recorded after the request returns, so only notifies that arrive after this moment
            // cause an extra fetch.
            lastReceiveTime = System.currentTimeMillis();
            Object[] msgs = (Object[]) resMap.get("msgs");

            //上次未读最大编号
            int lastReadId = 0;
            try {
                // Falls back to 0 when the field is missing or not an integer string.
                lastReadId = Integer.parseInt(resMap.get("lastReadId").toString());
            } catch (Exception exp) {
            }

            int msgId = 0;
            ArrayList<Integer> receiveMsgIds = new ArrayList<Integer>();
            for (Object msgObj : msgs) {
                HashMap msgMap = (HashMap) msgObj;
                //添加上次未读最大编号
                msgMap.put("lastReadId", lastReadId);
                //添加当前PC登录状态
                if (resMap.containsKey("pcOnline") && Boolean.parseBoolean(resMap.get("pcOnline").toString())) {
                    msgMap.put("pcOnline", true);
                } else {
                    msgMap.put("pcOnline", false);
                }
                int tempId = 0;
                try {
                    processMsg(msgMap);
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                } finally {
                    // The id is read in finally so a message whose listener dispatch threw is
                    // still acknowledged.
                    tempId = Integer.parseInt(msgMap.get("id").toString());
                    //设置已接收
                    receiveMsgIds.add(tempId);
                }
                // Example: ids 7, 9, 8 give msgId 9 and receiveMsgIds [7, 9, 8] for the
                // acknowledgement.
                if (tempId > msgId) //取最大id
                {
                    msgId = tempId;
                }

            }
            if (msgId > 0) {
                HashMap<String, Object> recArgsMap = ServerHelper.createArgsMap(app, true);
                recArgsMap.put("msgId", msgId);
                recArgsMap.put("sessionId", sessionId);
                recArgsMap.put("msgIds", receiveMsgIds.toArray());
                try {
                    // A failed acknowledgement is logged and the loop still fetches the next
                    // batch.
                    ServerHelper.RequestService("sys", "receiveMsg", recArgsMap, app);
                } catch (Exception exp) {
                    Utility.DebugError(exp);
                }

                // The innermost call's finally clears msgReceiving, and each outer frame clears it
                // again as the calls return.
                getNewMsgFromCache();
            } else {
                // Empty batch: refetch only if a newMsgNotify arrived after the last fetch
                // returned. For example, a notify at 160 ms after a fetch that returned at 150 ms
                // fetches again.
                if (lastNotifyTime > lastReceiveTime)
                    getNewMsgFromCache();
            }

        } catch (Exception exp) {
            Utility.DebugError(exp);
        } finally {
            msgReceiving = false;
        }
    }

    /**
     * Closes the connection if online, then acts by code: 101 and 102 broadcast a user-facing
     * loginError; 202 schedules a check 30 seconds later that broadcasts "offline" and logs in
     * again if still not online. Every code is also passed to errorEventListener on its own
     * thread.
     */
    public void onError(final int code, final String message) {
        Utility.DebugMsg("错误：[" + code + "] " + message);
        if (status == STATUS_ONLINE) {
            lastNotifyTime = 0;
            lastReceiveTime = 0;
            this.close();
        }
        if (code == 101 || code == 102) {

            String errMsg = code == 101 ? "连接服务器失败，请检查网络设置" : "登录失败，请检查网络设置";
            BroadcastHelper bH = BroadcastHelper.getInstance();
            bH.sendNativeBroadcast(this, "com.dorderio.parent.push.loginError", errMsg);

        } else if (code == 202) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CoreService.this.status != CoreService.STATUS_ONLINE) {
                        BroadcastHelper helper = BroadcastHelper.getInstance();
                        helper.sendNativeBroadcast(CoreService.this, "com.dorderio.parent.push.offline", "");

                        if (!isInited() || !DeviceHelper.isNetworkOk(CoreService.this)) {
                            return;
                        } else {
                            // Set so a connectivity retry that is still pending skips its own
                            // login.
                            isNetConnected = true;
                            CoreService.this.login(false, null);
                        }
                    }
                }
            }, HEARTBEAT_TIMEOUT_SEC * 1000);
        }
        if (this.errorEventListener != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CoreService.this.errorEventListener.onError(code, message);
                    } catch (Exception exp) {
                        Utility.DebugMsg("错误监听器处理消息[" + code + ":" + message + "]时发生意外错误："
                                + exp.getMessage());
                    }
                }
            });
            thread.setName("IMClientErrorEventListener");
            thread.start();
        }
    }

    /**
     * Strings are sent as their bytes in the platform default charset; other objects are turned
     * into JSON by a plain Gson instance. IMPackage frames the bytes with type 1 before the flush.
     */
    public void sendMsgDirect(Object msg) throws IOException {
        byte[] buff;
        if (msg instanceof String)
            buff = ((String) msg).getBytes();
        else {
            Gson gson = new Gson();
            buff = gson.toJson(msg).getBytes();
        }
        this.os.write(IMPackage.encode(1, buff));
        this.os.flush();
    }

    /**
     * Type 2 frame with no payload.
     */
    private void sendHeartbeat() throws IOException {
        Utility.DebugMsg("发送心跳包，status：" + status);
        this.os.write(IMPackage.encode(2, null));
        this.os.flush();
    }

    /**
     * Cancels all three alarms and arms a single heartbeat alarm that wakes the device in 120 s.
     * The alarm fires once; nothing in HeartReceiver's ONLINE branch arms the next one.
     */
    public void alarmHeartBeat() {
        Utility.DebugMsg("启动心跳alarm");
        if (pj_heartbeatFail != null)
            alarm.cancel(pj_heartbeatFail);
        if (pj_heartbeatTimeout != null)
            alarm.cancel(pj_heartbeatTimeout);
        if (pj_heartbeat != null)
            alarm.cancel(pj_heartbeat);

        // Request code 0 is shared with the other alarm PendingIntents; they stay separate because
        // their intent actions differ, and FLAG_UPDATE_CURRENT reuses the same one on each call.
        pj_heartbeat = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_HEARTBEAT), PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HEARTBEAT_SEC * 1000, pj_heartbeat);
    }

    /**
     * Handles the alarm broadcasts: a heartbeat alarm sends a heartbeat or recovers the login,
     * depending on status; a timeout alarm logs in again; a fail alarm shows a notification and
     * repeats.
     */
    class HeartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Utility.DebugMsg("Action:" + action);

            if (ACTION_HEARTBEAT.equals(action)) {
                //发心跳包
                Utility.DebugMsg("心跳...");
                Utility.DebugMsg("status：" + status);

                try {
                    if (status == STATUS_ONLINE) {
                        // The timeout is armed before the heartbeat goes out, so that a quick reply cancels it.
                        pj_heartbeatTimeout = PendingIntent.getBroadcast(CoreService.this, 0, new Intent(ACTION_HEARTBEAT_TIMEOUT), PendingIntent.FLAG_UPDATE_CURRENT);
                        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HEARTBEAT_TIMEOUT_SEC * 1000, pj_heartbeatTimeout);
                        sendHeartbeat();
                    }
                    else if (status == STATUS_LOGINING) {
                        alarmHeartBeat();
                    }
                    else if (status == STATUS_NOTLOGIN) {
                        login(false, null);
                    }
                    else if (status == STATUS_LOGINFAIL) {
                        showNotification("登录到消息服务器失败，" + loginFailReason + "，请重新登录。");
                    }
                    else if (status != STATUS_OFFLINE) {
                        pj_heartbeatTimeout = PendingIntent.getBroadcast(CoreService.this, 0,
                                new Intent(ACTION_HEARTBEAT_TIMEOUT),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HEARTBEAT_TIMEOUT_SEC * 1000, pj_heartbeatTimeout);
                        sendHeartbeat();
                    }

                } catch (Exception e) {
                    Utility.DebugMsg("心跳包发送失败：" + e.getMessage());
                    login(false, null);
                }
            }

            //心跳超时
            else if (ACTION_HEARTBEAT_TIMEOUT.equals(action)) {
                Utility.DebugMsg("心跳超时！");
                // No reply within 30 s: login() reconnects, and connect() closes the old socket
                // first.
                login(false, null);
            } else if (ACTION_HEARTBEAT_FAIL.equals(action)) {
                Utility.DebugMsg("登录失败alarm！");
                showNotification("登录到推送服务器失败，" + loginFailReason + "，请重新登录。");

                // Re-arms itself every 120 s, so the notification repeats until the alarm is
                // cancelled.
                pj_heartbeatFail = PendingIntent.getBroadcast(CoreService.this, 0, new Intent(ACTION_HEARTBEAT_FAIL), PendingIntent.FLAG_UPDATE_CURRENT);
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HEARTBEAT_SEC * 1000, pj_heartbeatFail);
            }
        }
    }

    /**
     * Hands the service instance itself to clients bound through onBind.
     */
    public class CoreServiceBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }


    /**
     * Both receivers are registered through BroadcastHelper; the alarm PendingIntents are implicit
     * intents matched only by action against the heartbeat filter.
     */
    private void initReceiver() {

        heartReceiver = new HeartReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(ACTION_HEARTBEAT);
        filter2.addAction(ACTION_HEARTBEAT_TIMEOUT);
        BroadcastHelper.registerAppReceiver(this, heartReceiver, filter2);


        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorderio.parent.login");
        filter.addAction("com.dorderio.parent.logout");
        filter.addAction("com.dorderio.parent.changePassword");
        filter.addAction("com.dorderio.parent.localSettingChange");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.dorderio.parent.push.msgReceive");
        filter.addAction("com.dorderio.parent.chatMsgView");
        filter.addAction("com.dorderio.parent.clearPrivateCache");
        BroadcastHelper.registerAppReceiver(this, receiver, filter);
    }

    /**
     * Uses tag "app" and id 3, so each call replaces the previous notice; tapping it opens
     * TaskmsgActivity and the notice is removed.
     */
    private void showNotification(String info) {
        Intent resultIntent = new Intent(this, TaskmsgActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(info)
                .setAutoCancel(true)
                .setTicker(getResources().getString(R.string.app_name))
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(false)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pi);

        Notification baseNF = builder.build();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify("app", 3, baseNF);
    }


    /**
     * On each start it enters the foreground with id 1, leaves it at once and stops itself.
     */
    public static class ClearService extends Service {
        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(1, new Notification());
            stopForeground(true);
            stopSelf();

            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }
    }

    /**
     * Handles app broadcasts for login, logout, password and setting changes, network changes,
     * message state updates and cache clearing. Any exception, for example from a missing extra,
     * is logged and ends handling of that broadcast.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Utility.DebugMsg("push service onReceive: " + action);
                MeansApplication app = Utility.GetApplication(CoreService.this);
                if (action.equals("com.dorderio.parent.login")) {
                    String _orgcode = intent.getStringExtra("orgcode");
                    String _loginname = intent.getStringExtra("loginname");
                    String _mode = intent.getStringExtra("mode");
                    String _mobile = intent.getStringExtra("mobile");
                    String _password = intent.getStringExtra("password");

                    // Builds the user from the extras and hashes the plain password with
                    // SecurityHelper.EncryptMD5_L32, the form compared with the password field.
                    Local_user user = new Local_user();
                    user.setLoginmode(_mode);
                    user.setOrg_code(_orgcode);
                    user.setLoginname(_loginname);
                    user.setMobile(_mobile);
                    user.setPassword(_password);
                    user.setEncryptPassword(SecurityHelper.EncryptMD5_L32(_password));

                    curUser = user;

                    // A missing or non-numeric checkVersion extra throws here, before any login,
                    // and lands in the outer catch.
                    checkVersion = Integer.parseInt(intent
                            .getStringExtra("checkVersion"));

                    // No current user means a fresh login. A different mode, a different mobile in
                    // mobile mode, a different org or name in username mode, or a different
                    // password hash means quit and log in again. Identical credentials replay the
                    // cached reply, or log in again when none is cached.
                    if (app.getCurrentUser(false, false) == null) {
                        //未登录
                        status = STATUS_NOTLOGIN;

                        login(false, user);
                    } else if (!_mode.equals(loginMode)) {
                        reLogin(user);
                    } else if (_mode.equals("mobile") && !_mobile.equals(mobile)) {
                        reLogin(user);
                    } else if (_mode.equals("username") && (!_orgcode.equals(orgCode)
                            || !_loginname.equals(loginName))) {
                        reLogin(user);
                    } else if (!user.getEncryptPassword().equals(password))
                        reLogin(user);
                    //mode  name password not equals,reLogin.
                    else {
                        if (lastLoginRet != null) {
                            if (listenerMap.containsKey("loginRet")) {
                                try {
                                    // The cached reply is flagged as last login and handed to the
                                    // loginRet listener on this receiver's thread.
                                    lastLoginRet.setLastLogin(true);
                                    listenerMap.get("loginRet").onReceiveMsg(Utility.CreateGson().toJson(lastLoginRet));
                                } catch (Exception exp) {
                                    Utility.DebugError(exp);
                                }
                            }
                        } else
                            reLogin(user);
                    }
                } else if (action.equals("com.dorderio.parent.logout")) {
                    //注销
                    quit();
                    loginName = null;
                    password = null;
                    loginMode = null;
                    mobile = null;
                    orgCode = null;
                    status = STATUS_OFFLINE;
                } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    //网络连接状态变化
                    isNetConnected = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isNetConnected) return;
                            if (status == STATUS_ONLINE)
                                return;
                            if (!isInited() || !DeviceHelper.isNetworkOk(CoreService.this))
                                return;
                            isNetConnected = true;
                            CoreService.this.login(false, null);
                        }
                    }, 10000);
                } else if (action.equals("com.dorderio.parent.changePassword")) {
                    //更改密码
                    String pwd = intent.getStringExtra("password");
                    password = SecurityHelper.EncryptMD5_L32(pwd);

                } else if (action.equals("com.dorderio.parent.localSettingChange")) {
                    //更改配置
                    String code = intent.getStringExtra("args");
                    try {
                        Local_user cu = app.getCurrentUser(false);
                        if (cu != null) {
                            QueryBuilder<Local_setting> queryBuilder = DBHelper.getSession(CoreService.this, false).getLocal_settingDao().queryBuilder();
                            Local_setting setting = queryBuilder.where(Local_settingDao.Properties.Code.eq(code), Local_settingDao.Properties.User_id.eq(cu.getUser_id())).limit(1).unique();
                            cu.settings.put(code, setting);
                        }
                    } catch (Exception exp) {
                        Utility.DebugError(exp);
                    }
                } else if (action.equals("com.dorderio.parent.push.msgReceive")) {
                    //设置该消息已接收
                    String msgId = intent.getStringExtra("msgId");
                    MsgDao msgDao = DBHelper.getPushSession(CoreService.this, true).getMsgDao();
                    Msg dbMsg = msgDao.queryBuilder().where(MsgDao.Properties.Id.eq(msgId)).unique();
                    if (dbMsg != null) {
                        dbMsg.setReceive_status(1);
                        msgDao.update(dbMsg);
                    }
                } else if (action.equals("com.dorderio.parent.chatMsgView")) {
                    //聊天消息查阅，批量设置消息已查阅
                    if (intent.hasExtra("groupType") || intent.hasExtra("otherId")) {
                        String groupType = intent.getStringExtra("groupType");
                        String groupId = intent.getStringExtra("groupId");
                        String otherId = intent.getStringExtra("otherId");
                        String userId = intent.getStringExtra("userId");

                        DaoSession session = DBHelper.getPushSession(CoreService.this, true);
                        String where = " where user_id=?";
                        String[] whereArgs;
                        if (TextUtils.isEmpty(groupType)) {
                            where += " and group_type is null and sender_id=?";
                            whereArgs = new String[]{userId, otherId};
                        } else {
                            where += " and group_type=? and group_id=?";
                            whereArgs = new String[]{userId, groupType, groupId};
                        }
                        String updateSql = "update msg set view_status=1 " + where;
                        session.getDatabase().execSQL(updateSql, whereArgs);
                    }
                } else if (action.equals("com.dorderio.parent.clearPrivateCache")) {
                    //清除私有云配置缓存
                    FileCacheHelper helper = new FileCacheHelper(context);
                    helper.delete("service", "private");
                    app.privateService = null;
                    Utility.DebugMsg("---------->私有云缓存地址已清空 "+app.getImServerAddr());
                }

            } catch (Exception ex) {
                Utility.DebugError(ex);
            }

        }
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }


    public String getNetType() {
        return netType;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public String getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getCheckVersion() {
        return checkVersion;
    }

    public void setCheckVersion(int checkVersion) {
        this.checkVersion = checkVersion;
    }


    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }


    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getOrgId() {
        return orgId;
    }

    public void setOrgId(Integer orgId) {
        this.orgId = orgId;
    }

    /**
     * The id from the last successful login reply, null before one.
     */
    public Integer getLoginUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * HeartReceiver decides what to do from this value, so values outside the defined constants
     * fall into its last branch.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getCur_reconnect_sec() {
        return cur_reconnect_sec;
    }

    /**
     * Sets the delay, in seconds, that the next connect() retry sleeps before growing.
     */
    public void setCur_reconnect_sec(int cur_reconnect_sec) {
        this.cur_reconnect_sec = cur_reconnect_sec;
    }

    public String getLoginFailReason() {
        return loginFailReason;
    }

    public void setLoginFailReason(String loginFailReason) {
        this.loginFailReason = loginFailReason;
    }


    /**
     * Returns the same binder instance that onBind hands to clients.
     */
    public IBinder getBinder() {
        return binder;
    }

    /**
     * About once a second, while the application has a current user, broadcasts every stored push
     * message of that user whose receive_status is 0, ordered by send time, create time and server
     * id. A message is broadcast again on each pass until a msgReceive broadcast marks it.
     */
    class Pusher implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {

                    MeansApplication application = Utility.GetApplication(CoreService.this);
                    if (application != null && application.getCurrentUser(false, true) != null) {
                        Local_user user = application.getCurrentUser(false, false);
                        DaoSession session = DBHelper.getPushSession(CoreService.this, true);
                        MsgDao msgDao = session.getMsgDao();
                        List<Msg> msgList = msgDao.queryBuilder()
                                .where(MsgDao.Properties.User_id.eq(user.getUser_id()), MsgDao.Properties.Receive_status.eq(0))
                                .orderAsc(MsgDao.Properties.Sendtime, MsgDao.Properties.Createtime, MsgDao.Properties.Server_id).list();
                        for (Msg m : msgList) {
                            // Each broadcast carries the extras msgId, userId, content and type,
                            // in matching order in the two arrays.
                            String[] names = {"msgId", "userId", "content", "type"};
                            String[] values = {m.getId(), user.getUser_id().toString(), m.getContent(), m.getType()};
                            BroadcastHelper.getInstance().sendNativeBroadcast(CoreService.this, "com.dorderio.parent.push.msg", names, values);
                        }
                    }
                    // Only InterruptedException is caught, so an interrupt just skips the sleep,
                    // while any other exception escaping the body ends this thread.
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException ie) {
                    Utility.DebugError(ie);
                }
            }
        }

    }
}
