/*
 * Drives the app's crash handler under Robolectric against the servers from AppRun. Each test logs
 * a user in, then hands CrashHandler's singleton an uncaught exception on a thread that was never
 * started. It then polls for the side effects, because sending and cleanup finish on other
 * threads. The first test plants an earlier report as a .cr Properties file and expects both
 * reports in the server's log table, the files gone, TaskmsgActivity started again and the process
 * killed. The second stops the servers first and expects the report dropped and the restart to
 * happen anyway.
 */
package com.dorderio.parent.common;

import android.content.Intent;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A crash: the report is written, sent to sys/log/add with those left from before, and the app starts again. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private Servers servers;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /**
     * Copies the log table's rows while holding the store's lock, since the server may add rows
     * while a test reads them; the assertions expect the earlier report first and the new one
     * second.
     */
    private List<Map<String, Object>> logs() {
        synchronized (servers.store()) {
            return new ArrayList<>(servers.store().table("log").values());
        }
    }

    @Test
    public void aCrashIsReportedWithEarlierReportsAndTheAppRestarts() throws Exception {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        File filesDir = AppRun.app().getFilesDir();
        Properties earlier = new Properties();
        earlier.put("STACK_TRACE", "java.lang.IllegalStateException: 上次的错误");
        // The leftover report is written with Properties.store under the STACK_TRACE key, and that
        // value is later expected verbatim as the first row's errorInfo.
        try (FileOutputStream out = new FileOutputStream(new File(filesDir, "crash-1000.cr"))) {
            earlier.store(out, "");
        }

        Thread worker = new Thread("worker");
        CrashHandler.getInstance().uncaughtException(worker, new RuntimeException("测试崩溃", new NullPointerException("原因")));

        // Two rows mean the leftover file and the new crash were both sent.
        assertTrue(AppRun.waitFor(20000, () -> logs().size() == 2));
        assertEquals("java.lang.IllegalStateException: 上次的错误", logs().get(0).get("errorInfo"));
        Map<String, Object> report = logs().get(1);
        // The new report holds the exception and its cause, so both messages must appear in
        // errorInfo.
        assertTrue(Store.s(report.get("errorInfo")).contains("RuntimeException: 测试崩溃"));
        assertTrue(Store.s(report.get("errorInfo")).contains("NullPointerException: 原因"));
        // userId "1" and userName 张三 come from the logged-in zhangsan, so the report carries the
        // session's user.
        assertEquals("1", report.get("userId"));
        assertEquals("张三", report.get("userName"));
        assertTrue(Store.s(report.get("deviceInfo")).contains("系统版本："));
        // Every .cr file, the old and the new, must be removed once handled.
        assertTrue(AppRun.waitFor(15000, () -> filesDir.list((d, n) -> n.endsWith(".cr")).length == 0));

        // Drains the started-activity queue and keeps the last intent, because logging in started
        // activities earlier and the restart is the most recent one.
        Intent restart = null;
        for (Intent i; (i = shadowOf(AppRun.app()).getNextStartedActivity()) != null; )
            restart = i;
        assertEquals(TaskmsgActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aReportThatCannotBeSentIsDroppedAndTheAppStillRestarts() {
        AppRun.loginAs("zhangsan");
        servers.stop();
        // Nulling the field hands tearDown null instead of the servers that were already stopped.
        servers = null;
        CrashHandler.getInstance().uncaughtException(new Thread("worker"), new RuntimeException("测试崩溃"));

        File filesDir = AppRun.app().getFilesDir();
        // Even with no server to send to, the report file must be removed rather than kept for a
        // later try.
        assertTrue(AppRun.waitFor(15000, () -> filesDir.list((d, n) -> n.endsWith(".cr")).length == 0));
        Intent restart = null;
        for (Intent i; (i = shadowOf(AppRun.app()).getNextStartedActivity()) != null; )
            restart = i;
        assertEquals(TaskmsgActivity.class.getName(), restart.getComponent().getClassName());
    }
}
