/*
 * Installs itself as the default uncaught-exception handler and turns a crash into a properties
 * report. On a crash it collects device and user fields into the shared mDeviceCrashInfo map, adds
 * the stack trace and time, and writes the map to a private crash-<millis>.cr file. A background
 * thread then posts every .cr file in the files directory to the server and deletes it, while the
 * crashing thread waits three seconds, relaunches the app and kills the process. init must run
 * before any crash so mContext, app and the previous handler are set.
 */
package com.dorderio.parent.common;

import android.content.Context;
import android.content.Intent;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.util.DeviceHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;

/**
 * 捕获运行时异常 日志记录文件： 设备信息 异常栈信息 网络类型 错误发生时间 错误信息
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // CrashHandler实例
    private static CrashHandler INSTANCE;

    // 程序的Context对象
    private Context mContext;

    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    // 用来存储设备信息和异常信息
    private Properties mDeviceCrashInfo = new Properties();

    /**
     * Keys shared by saveCrashInfoToFile, which writes them, and postReport, which reads them back
     * from disk; renaming one breaks reports already saved under the old key.
     */
    private static final String STACK_TRACE = "STACK_TRACE";
    private static final String ERROR_TIME = "ERROR_TIME";
    private static final String SYSTEM_VERSION = "SYSTEM_VERSION";
    private static final String DEVICE_MANUFACTURER = "DEVICE_MANUFACTURER";
    private static final String DEVICE_MODEL = "DEVICE_MODEL";
    private static final String ORG_ID = "ORG_ID";
    private static final String USER_ID = "USER_ID";
    private static final String USER_NAME = "USER_NAME";
    private static final String NET_STATE = "NET_STATE";

    // 用于格式化错误发生时间
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private MeansApplication app;

    /** 保证只有一个CrashHandler实例 */
    private CrashHandler() {
    }

    /** 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CrashHandler();
        }
        return INSTANCE;
    }

    /**
     * 初始化
     */
    public void init(Context context, MeansApplication app) {
        mContext = context;
        this.app = app;
        // The previous handler is captured before being replaced, so uncaughtException can still
        // hand off to it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        // handleException returns true for every input, including null, so this call leads into
        // the sleep-and-restart branch.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // Sleep一会后重启程序
            try {
                // The pause gives the upload thread started by sendCrashReportsToServer time to
                // run before restartApplication kills the process.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                restartApplication();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     *
     * @return 始终返回true
     */
    private boolean handleException(Throwable ex) {
        // A null throwable skips collection and file writing but still reports handled, so the
        // caller restarts the app.
        if (ex == null) {
            return true;
        }
        // 收集设备信息
        collectCrashDeviceInfo(mContext);
        // 收集用户信息
        collectCrashUserInfo(mContext);
        // 保存错误报告文件
        saveCrashInfoToFile(ex);
        // 发送错误报告到服务器
        sendCrashReportsToServer(mContext);
        return true;
    }

    /**
     * 收集程序崩溃的设备信息
     */
    public void collectCrashDeviceInfo(Context ctx) {
        try {
            // Properties rejects null values, so a helper returning null throws here and the catch
            // drops the remaining device fields.
            mDeviceCrashInfo.put(SYSTEM_VERSION, DeviceHelper.GetSystemVersion());
            mDeviceCrashInfo.put(DEVICE_MANUFACTURER, DeviceHelper.GetDeviceManufacturer());
            mDeviceCrashInfo.put(DEVICE_MODEL, DeviceHelper.GetDeviceModel());
            mDeviceCrashInfo.put(NET_STATE, DeviceHelper.GetNetState(ctx));
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    //收集用户信息
    public void collectCrashUserInfo(Context ctx) {
        try {
            // When getCurrentUser(false) yields null the three user keys are not set in this call,
            // and postReport later sends null for them.
            Local_user crt_user = app.getCurrentUser(false);
            if (crt_user != null) {
                mDeviceCrashInfo.put(ORG_ID, crt_user.getOrg_id().toString());
                mDeviceCrashInfo.put(USER_ID, crt_user.getUser_id().toString());
                mDeviceCrashInfo.put(USER_NAME, crt_user.getName());
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    /**
     * 保存错误信息到文件中
     *
     * @return 返回文件名称,便于将文件传送到服务器
     */
    private String saveCrashInfoToFile(Throwable ex) {
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        // Writes the top-level trace, then walks getCause() to print each nested cause into the
        // same buffer.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String result = info.toString();
        printWriter.close();
        mDeviceCrashInfo.put(ERROR_TIME, formatter.format(new Date()));
        mDeviceCrashInfo.put(STACK_TRACE, result);
        try {
            long timestamp = System.currentTimeMillis();
            // Names look like crash-1234567890123.cr; the millisecond stamp separates crashes and
            // lets the TreeSet in sendCrashReportsToServer order them oldest first while the
            // stamps have equal digit counts.
            String fileName = "crash-" + timestamp + CRASH_REPORTER_EXTENSION;
            // MODE_PRIVATE writes into the app's files directory, the same directory
            // getCrashReportFiles scans.
            FileOutputStream trace = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            // store escapes the multi-line stack trace so Properties.load in postReport restores
            // it intact.
            mDeviceCrashInfo.store(trace, "");
            trace.flush();
            trace.close();
            return fileName;
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        return null;
    }

    private static final String CRASH_REPORTER_EXTENSION = ".cr";

    /**
     * 把错误报告发送给服务器,包含新产生的和以前没发送的.
     */
    private void sendCrashReportsToServer(final Context ctx) {
        // The upload runs on a new thread, so it competes with restartApplication, which kills the
        // process after the three-second sleep; files not yet deleted stay for a later
        // sendPreviousReportsToServer.
        new Thread(new Runnable() {
            public void run() {
                String[] crFiles = getCrashReportFiles(ctx);
                // File.list returns null when the directory cannot be read, hence the null check.
                if (crFiles != null && crFiles.length > 0) {
                    // TreeSet sorts names lexicographically, e.g. crash-1000.cr before
                    // crash-2000.cr, so older reports post first.
                    TreeSet<String> sortedFiles = new TreeSet<String>();
                    sortedFiles.addAll(Arrays.asList(crFiles));
                    for (String fileName : sortedFiles) {
                        File cr = new File(ctx.getFilesDir(), fileName);
                        postReport(cr);
                        // postReport catches its own failures, so the file is deleted whether or
                        // not its upload succeeded.
                        cr.delete();// 删除已发送的报告
                    }
                }
            }
        }).start();
    }

    private String[] getCrashReportFiles(Context ctx) {
        File filesDir = ctx.getFilesDir();
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(CRASH_REPORTER_EXTENSION);
            }
        };
        // Only names ending in .cr are picked up; other files in the directory are left alone.
        return filesDir.list(filter);
    }

    private void postReport(File file) {
        try {
            Properties lProperties = new Properties();
            lProperties.load(new FileInputStream(file));
            HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app, false);
            argsMap.put("orgId", lProperties.getProperty(ORG_ID));
            argsMap.put("userId", lProperties.getProperty(USER_ID));
            argsMap.put("userName", lProperties.getProperty(USER_NAME));
            argsMap.put("errorInfo", lProperties.getProperty(STACK_TRACE));
            // Device fields are joined into one labelled, newline-separated text; a missing key
            // appears as the text null.
            String deviceInfo = "";
            deviceInfo += "网络类型：" + lProperties.getProperty(NET_STATE) + "\n";
            deviceInfo += "系统版本：" + lProperties.getProperty(SYSTEM_VERSION) + "\n";
            deviceInfo += "设备厂商：" + lProperties.getProperty(DEVICE_MANUFACTURER) + "\n";
            deviceInfo += "设备型号：" + lProperties.getProperty(DEVICE_MODEL) + "\n";
            argsMap.put("deviceInfo", deviceInfo);
            ServerHelper.RequestService("sys", "log/add", Utility.CreateGson().toJson(argsMap), app);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Runs the upload path without a new crash, picking up .cr files left when an earlier process
     * was killed first; needs init to have set mContext.
     */
    public void sendPreviousReportsToServer() {
        sendCrashReportsToServer(mContext);
    }

    /**
     * 重新启动程序
     */
    private void restartApplication() {
        //重启应用
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // NEW_TASK allows starting an activity from the application context; CLEAR_TOP removes
        // activities above the launch activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        app.startActivity(intent);
        //应用关闭处理
        try {
            // Failures in quit are ignored because the process is killed on the next step
            // regardless.
            app.quit();
        } catch (Exception e) {

        }
        //杀死当前进程
        android.os.Process.killProcess(android.os.Process.myPid());

    }
}
