/*
 * Drives the app's IM session against local servers. Each test starts the servers, logs in as one
 * seed user and waits until the server holds a connection for the app's session id; teardown stops
 * the servers. Tests fire the service's alarm intents or broadcasts directly, or close the
 * server's side of the connection. They then poll with AppRun.waitFor for the effect on server
 * sessions, scheduled alarms, dialogs or the main screen's error bar.
 */
package com.dorderio.parent.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.ImServer;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.LoginActivity;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The IM session CoreService keeps: heartbeats, a reconnect, a login elsewhere, and the lost-connection bar. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    private Servers servers;
    private TaskmsgActivity main;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        main = AppRun.loginAs("zhangsan");
        // Without this wait, conn() could still be null when a test starts. The test holds the
        // login for up to 5 s until the server lists a session with the app's id.
        AppRun.waitFor(5000, () -> conn() != null);
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /** The server's connection of the app's session. */
    private ImServer.Conn conn() {
        // Matching is by session id, not by user. After a relogin on the same session, the new
        // connection is found; when no server session has that id, the result is null.
        String id = AppRun.app().getSessionId();
        return servers.sessions().stream().filter(s -> s.id.equals(id)).map(s -> s.conn).findFirst().orElse(null);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(AppRun.app().getSystemService(AlarmManager.class));
    }

    /** The pending alarm of the given action, or null. */
    private static PendingIntent alarm(String action) {
        // Compares the action of the intent saved in each scheduled alarm's PendingIntent and
        // returns the first match. Two alarms with one action yield the one listed first.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                return a.operation;
        return null;
    }

    @Test
    public void theServiceStartsAgainWhenTheDeviceHasBooted() {
        AppRun.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast reaches the receiver only once the main looper runs, so the started
        // service can be checked only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CoreService.class.getName(), shadowOf(AppRun.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theHeartbeatAlarmSendsAHeartbeatAndTheReplyRearmsIt() throws Exception {
        ImServer.Conn conn = conn();
        // Zero means the server has seen no heartbeat on this connection yet, so a later positive
        // value proves the alarm caused one.
        assertEquals(0, conn.lastHeartbeat());
        // send() fires the PendingIntent as AlarmManager would when it comes due, without moving
        // the clock.
        alarm("TASKMSG_HEART").send();
        assertTrue(AppRun.waitFor(15000, () -> conn.lastHeartbeat() > 0));
        // the server's heartbeat reply cancels the timeout and sets the next heartbeat
        assertTrue(AppRun.waitFor(15000, () -> alarm("TASKMSG_HEARTBEAT_TIMEOUT") == null && alarm("TASKMSG_HEART") != null));
        assertTrue(conn.isOpen());
    }

    @Test
    public void aHeartbeatTimeoutLogsInAgainOnTheSameSession() throws Exception {
        ImServer.Conn before = conn();
        String sessionId = AppRun.app().getSessionId();
        // Broadcasting the timeout action stands for the timeout alarm firing.
        AppRun.app().sendBroadcast(new android.content.Intent("TASKMSG_HEARTBEAT_TIMEOUT"));
        // The connection must be a new object and open, which rules out the old socket simply
        // staying up.
        assertTrue(AppRun.waitFor(20000, () -> conn() != null && conn() != before && conn().isOpen()));
        assertEquals(sessionId, AppRun.app().getSessionId());
        assertTrue(AppRun.waitFor(15000, () -> !before.isOpen()));
    }

    @Test
    public void aReconnectThatMeetsANewVersionAsksToUpgradeOnTheMainScreen() {
        // The store's clientVersion entry is set to version 2.0 with a download address before the
        // reconnect, so the login it makes meets that version.
        servers.store().seed.put("clientVersion", Store.map("version", "2.0", "downAddress", "http://127.0.0.1:8180/app/dorderio/parent.apk"));
        AppRun.app().sendBroadcast(new android.content.Intent("TASKMSG_HEARTBEAT_TIMEOUT"));
        assertTrue(AppRun.waitFor(20000, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && "发现新版本".equals(String.valueOf(shadowOf(dialog).getTitle()));
        }));
    }

    @Test
    public void aSecondLoginOfTheSameUserLogsThisOneOut() throws Exception {
        // The peer logs in as the same user with client type androidPhone. Closing it at the end
        // of the try block drops that peer's socket.
        try (ImPeer other = new ImPeer("zhangsan", "androidPhone")) {
            Activity[] login = new Activity[1];
            // next(null) is polled until some activity has been started; the array carries it out
            // of the lambda.
            assertTrue(AppRun.waitFor(20000, () -> (login[0] = AppRun.next(null)) != null));
            assertTrue(login[0] instanceof LoginActivity);
            assertTrue(main.isFinishing());
            assertNull(AppRun.app().getCurrentUser(false));
            assertTrue(AppRun.waitFor(15000, () -> {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && String.valueOf(shadowOf(alert).getMessage()).equals("您的账号已在别处登录");
            }));
            // the other device keeps its session
            assertEquals(1, servers.sessions().size());
            assertEquals(other.sessionId, servers.sessions().get(0).id);
        }
    }

    @Test
    public void aLostConnectionShowsTheErrorBarUntilTheLoginIsBack() {
        View bar = main.findViewById(R.id.errorbar);
        ImServer.Conn before = conn();
        // Closing the server's side of the connection makes the app see a dropped link.
        before.close();
        AppRun.idle(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));  // the service waits before it reports and retries
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("与服务器连接断开，请检查网络设置", ((TextView) main.findViewById(R.id.errorbar_text)).getText().toString());
        // The bar hides again only after the service has logged back in, and the differing
        // connection object then confirms a new socket.
        assertTrue(AppRun.waitFor(20000, () -> bar.getVisibility() == View.GONE));
        assertNotSame(before, conn());
    }
}
