/*
 * Checks the start path against loopback servers created fresh for every test. Launching reaches
 * the login screen, the seed user's login reaches the main screen with a session the server also
 * holds, and a wrong password stays on the login screen and shows an alert. setUp and tearDown
 * pair each test with its own servers so that sessions cannot leak from one test into the next.
 */
package com.dorderio.parent;

import android.app.AlertDialog;
import android.widget.RadioButton;

import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.LoginActivity;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: the launcher's splash, the login screen, logging in to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Servers servers;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    @Test
    public void launcherReachesLoginScreen() {
        LoginActivity login = AppRun.launchToLogin();
        assertNotNull(login);
        assertNotNull(login.findViewById(R.id.btn_login));
    }

    @Test
    public void seedUserLogsInToMainScreenWithTabs() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        assertNotNull(main);
        // The session id is set asynchronously after the main screen appears, so the test polls
        // for it instead of reading it at once.
        assertTrue(AppRun.waitFor(15000, () -> AppRun.app().getSessionId() != null));
        String sessionId = AppRun.app().getSessionId();
        // The server's session list must hold this same id with a connection attached, which
        // proves that both ends agree on the login.
        assertTrue(servers.sessions().stream().anyMatch(s -> s.id.equals(sessionId) && s.conn != null));
        assertEquals("消息", ((RadioButton) main.findViewById(R.id.main_tab_message)).getText().toString());
        assertTrue(main.findViewById(R.id.main_tab_contacts).isShown());
    }

    @Test
    public void wrongPasswordShowsTheAlert() {
        LoginActivity login = AppRun.launchToLogin();
        // login returns null when the main screen is never reached.
        TaskmsgActivity main = AppRun.login(login, "qiaoma", "zhangsan", "wrong");
        assertNull(main);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        // Only the word for password is required in the message, so the wording around it may
        // change.
        assertTrue(shadowText(alert).contains("密码"));
    }

    private static String shadowText(AlertDialog dialog) {
        // String.valueOf turns a null message into the text "null", so the contains check fails as
        // an assertion instead of throwing.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }
}
