/*
 * Keeps a TCP connection to port 5008 at a given address, sends QmBean commands over it as JSON,
 * and passes the replies to a ResultListener. start runs connect on a new thread. connect closes
 * any old socket, waits for the old reader thread to end, and then connects with a
 * CONN_TIMEOUT_SEC timeout. If that fails, it sleeps RECONNECT_SEC and asks isRecon for another
 * attempt. isReconnecting, set under the object's lock, keeps a second reconnect thread from
 * starting while one is pending, and isExit stops further attempts. Each send writes on its own
 * thread, labels the expected reply in the shared QmReader, and starts a reader thread when none
 * is alive.
 */
package com.dorderio.parent.ui.qiaoma;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.util.Utility;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class QmClient implements Runnable {
    /**
     * Because this field is static, every QmClient uses whichever address was last set by any
     * constructor or scanConnect.
     */
    private static String address;
    private static final int port = 5008;

    /**
     * This value is in seconds and is multiplied by 1000 for Socket.connect's millisecond timeout.
     * It is public and not final, so callers can change it before a connection attempt.
     */
    public static int CONN_TIMEOUT_SEC = 10; // 连接超时（秒）
    public static int RECONNECT_SEC = 6; // 重新连接时间间隔（秒）

    private Socket socket;// 连接服务端口的 socket
    private OutputStream os = null;// 发送数据输出流对象
    private boolean isReQm; // 启动时是否按重新连接处理
    private boolean isExit; // 是否已退出，退出后不再连接
    private String token;// 令牌
    private ResultListener lister;// 结果监听器
    private QmReader reader;// 每次发送后监听服务器返回的数据
    private String status; // 连接状态
    private Thread threadMain;// 建立连接的主线程
    private Thread threadRead;// 读取服务器数据的线程
    /**
     * This flag is set to true only inside isRecon's synchronized block. connect clears it on
     * success, on failure and on exit, and volatile makes that clearing visible to the next
     * isRecon call.
     */
    private volatile boolean isReconnecting; // 是否已有重新连接线程在运行

    public QmClient() {

    }

    public QmClient(String address, String token, ResultListener lister) {
        this.address = address;
        this.token = token;
        this.lister = lister;
        // The reader gets this client so that it can deliver replies through onReceive.
        this.reader = new QmReader(this);
    }

    /**
     * When isReQm is true, the first attempt also reports onReconnect(0) before it connects.
     */
    public void start(boolean isReQm) {
        this.isReQm = isReQm;
        threadMain = new Thread(this);
        threadMain.start();
    }

    @Override
    public void run() {
        if (isReQm) {
            connect(true);
        } else {
            connect(false);
        }
    }

    // 建立连接
    private void connect(final boolean isReconnect) {
        // Clearing the flag on exit means that a later isRecon, after setExit(false), is not
        // blocked by a stale pending state.
        if (isExit) {
            isReconnecting = false;
            return;
        }

        // 重新连接时通知监听器当前未连接
        if (isReconnect && lister != null)
            lister.onReconnect(0);

        // 关闭连接
        close();
        // 等旧连接的读取线程结束，新连接的回复由新的读取线程读取
        if (threadRead != null) {
            try {
                threadRead.join();
            } catch (InterruptedException e) {
                Utility.DebugError(e);
            }
        }

        // A new Socket is needed for every attempt, because close() has discarded the old one and
        // a closed Java socket cannot connect again.
        socket = new Socket();
        try {
            // 向服务器发起连接
            socket.connect(
                    new InetSocketAddress(InetAddress.getByName(address),
                            port), CONN_TIMEOUT_SEC * 1000);
            os = socket.getOutputStream();
            // The flag is cleared before the listener runs, so a send or isRecon triggered from
            // onReconnect(1) is not blocked.
            isReconnecting = false;

            // 连接成功时通知监听器已连接
            if (lister != null)
                lister.onReconnect(1);

            Utility.DebugMsg("-------socket连接成功-----------");

        } catch (Exception exp) {
            Utility.DebugMsg("-------socket连接失败-----------");
            exp.printStackTrace();
            // 连接失败，线程休眠到下次开始连接
            try {
                // This sleep runs on the failed thread. isRecon then starts a fresh thread that
                // calls connect again, so with the defaults an unreachable host is retried at
                // least every 6 seconds, plus up to 10 seconds of connect timeout, until it
                // connects or setExit(true) is called.
                Thread.sleep(RECONNECT_SEC * 1000);
            } catch (InterruptedException e) {
                Utility.DebugError(e);
            }
            // The flag is reset first, otherwise isRecon would see a pending reconnect and return
            // without retrying.
            isReconnecting = false;
            isRecon();
        }
    }

    // 按指定地址连接，使用新扫到的令牌
    public void scanConnect(String address, String token) {
        // The new address and token take effect on the next connect. This connect runs on its own
        // thread, does not report onReconnect(0), and does not go through the isReconnecting
        // guard.
        this.address = address;
        this.token = token;
        new Thread(new Runnable() {

            @Override
            public void run() {
                connect(false);
            }
        }).start();
    }

    // 重新连接
    public void isRecon() {
        // The lock covers only the check and set, so two concurrent callers cannot both start a
        // reconnect thread; the thread itself starts outside the lock.
        synchronized (this) {
            if (isReconnecting)
                return;
            isReconnecting = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(true);
            }
        }).start();
    }

    // 登记
    public void register(String name, String className, String kinder,
                         String percen) {
        QmBean bean = new QmBean();
        bean.setMethodName("RegSN");
        bean.setResult("0");
        bean.setContent("注册成功");
        bean.setToken(token);
        bean.setName(name);
        bean.setClassName(className);
        bean.setKinder(kinder);
        bean.setPercen(percen);
        send(bean);
    }

    // 注销
    public void logout() {
        // Unlike the other commands, logout sends no token.
        QmBean bean = new QmBean();
        bean.setMethodName("LogOut");
        send(bean);
    }

    // 播放
    public void play(String name, String url) {
        QmBean bean = new QmBean();
        bean.setToken(token);
        bean.setMethodName("Play");
        bean.setName(name);
        bean.setUrl(url);
        send(bean);
    }

    // 发送控制指令
    public void control(String type) {
        QmBean bean = new QmBean();
        bean.setToken(token);
        bean.setMethodName("Control");
        bean.setType(type);
        send(bean);
    }

    // 发送数据，未连接时重新连接
    public void send(final QmBean bean) {
        // The bean is written only when a socket exists and has connected. Otherwise it is not
        // kept for later, and a reconnect is requested instead.
        if (socket != null && socket.isConnected()) {
            Utility.DebugMsg(bean.getMethodName() + "-----------------------"
                    + Utility.CreateGson().toJson(bean));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The reply is labelled with this request before it can arrive.
                        reader.init(bean.getMethodName(), bean.getType());
                        // 发送数据
                        os.write(new Gson().toJson(bean).getBytes());
                        os.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // After a failed write no reader is started, and the reconnect replaces
                        // the socket.
                        isRecon();
                        return;
                    }
                    // 仍处于连接状态
                    Socket s = socket;
                    if (s != null && s.isConnected()) {
                        // 读取数据
                        // One reader thread at a time reads the shared stream; connect() waits for the
                        // last connection's reader to end, so every connection gets one.
                        if (threadRead == null || !threadRead.isAlive()) {
                            threadRead = new Thread(reader);
                            threadRead.start();
                        }
                    }
                }
            }).start();
        } else {
            isRecon();
        }
    }

    // 关闭连接
    public void close() {
        if (os != null) {
            try {
                os.close();
            } catch (Exception exp) {
            }
            os = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (Exception exp) {
            }
            socket = null;
        }
    }

    // 设置连接状态
    public void setStatus(String status) {
        this.status = status;
    }

    // 获取连接状态
    public String getStatus() {
        return status;
    }

    // 设置是否退出连接
    public void setExit(boolean isExit) {
        this.isExit = isExit;
    }

    /**
     * Null or empty messages are dropped, so the listener only ever receives non-empty replies.
     */
    public void onReceive(String methodName, String type, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Utility.DebugMsg(methodName + "-----------" + msg);
            if (lister != null) {
                lister.onResult(methodName, type, msg);
            }
        }
    }

    public interface ResultListener {
        /**
         * 连接状态变化
         *
         * @param status 当前连接状态(0:未连接 1:已连接)
         */
        public void onReconnect(int status);

        /**
         * 结果返回
         *
         * @param methodName 方法名
         * @param type       类型，可为null
         * @param msg        返回内容
         */
        public void onResult(String methodName, String type, String msg);
    }

    /**
     * This returns null between close() and a successful reconnect.
     */
    public Socket getSocket() {
        return socket;
    }
}
