/*
 * Checks what the launch screen does when the local database already holds a user row with status
 * 1. With autologin set and a password the server stub accepts, the tab group of TaskmsgActivity
 * shows and the server holds a session for user id 1. With a refused password, the splash finishes
 * and LoginActivity opens with the login name filled in and a wrong-password alert. With autologin
 * 0, the login screen opens with the org code filled in and no session is created. Each test calls
 * remember before launch, so the row exists before the splash is set up.
 */
package com.dorderio.parent.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's splash with a user remembered from an earlier run: auto-login, a refused one, and none. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Handle from AppRun.servers() in setUp; tearDown passes this same handle to AppRun.stop.
     */
    private Servers servers;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /** The user a former login left in the database, still logged in (status 1). */
    private static void remember(String password, int autologin) {
        // A fresh GUID keys the row; user id 1 is what the first test later matches against the
        // server session's userId.
        Local_user user = new Local_user(Utility.GetGUID());
        user.setUser_id(1);
        user.setOrg_code("qiaoma");
        user.setLoginname("zhangsan");
        user.setPassword(password);
        user.setLoginmode("username");
        user.setStatus(1);
        user.setAutologin(autologin);
        user.setLastlogintime(new Date());
        DBHelper.getSession(AppRun.app(), true).getLocal_userDao().insert(user);
    }

    private static Activity[] launch() {
        TaskmsgActivity splash = Robolectric.buildActivity(TaskmsgActivity.class).setup().get();
        Activity[] next = new Activity[1];
        // The lambda stores the started activity through a one-element array because it cannot
        // assign a local. The wait ends as soon as the splash has started something or its own tab
        // group is showing. Because || short-circuits, isShown is only checked while nothing has
        // been started, so next[0] stays null when the tabs win.
        AppRun.waitFor(20000, () -> (next[0] = AppRun.next(splash)) != null || splash.findViewById(R.id.rg_tab).isShown());
        return new Activity[]{splash, next[0]};
    }

    @Test
    public void aRememberedUserIsLoggedInStraightToTheMainScreen() {
        remember("123456", 1);
        Activity[] shown = launch();
        // A null second entry means the splash started no screen before its tabs appeared.
        assertNull(shown[1]);  // no login screen
        assertTrue(shown[0].findViewById(R.id.rg_tab).isShown());
        // Auto-login must leave the server with a session for user 1 whose id equals the session
        // id the app now holds.
        assertTrue(AppRun.waitFor(15000, () -> servers.sessions().stream().anyMatch(s -> s.userId == 1 && s.id.equals(AppRun.app().getSessionId()))));
    }

    @Test
    public void aRefusedAutoLoginOpensTheLoginScreenWithTheReason() {
        // The first test shows 123456 succeeds; 654321 is the password the server refuses.
        remember("654321", 1);
        Activity[] shown = launch();
        LoginActivity login = (LoginActivity) shown[1];
        assertTrue(shown[0].isFinishing());
        assertEquals("zhangsan", ((EditText) login.findViewById(R.id.edit_username)).getText().toString());
        assertTrue(AppRun.waitFor(15000, () -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into the text "null", so the check returns false
            // and keeps polling instead of throwing.
            return alert != null && String.valueOf(shadowOf(alert).getMessage()).contains("密码错误");
        }));
    }

    @Test
    public void withoutAutoLoginTheSplashPassesToTheLoginScreen() {
        remember("123456", 0);
        Activity[] shown = launch();
        assertTrue(shown[1] instanceof LoginActivity);
        assertEquals("qiaoma", ((EditText) shown[1].findViewById(R.id.edit_orgcode)).getText().toString());
        // With autologin 0 the splash sends no login, so the server holds no sessions.
        assertTrue(servers.sessions().isEmpty());
    }
}
