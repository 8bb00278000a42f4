/*
 * Checks the settings centre as the side menu opens it. open reaches the screen from the main
 * activity, and row climbs from a piece of visible text to the clickable view that handles the
 * tap. The update test edits the seeded clientVersion map between two checks, so the same server
 * first reports no update and then offers 2.0. The flag test hides the about row through the org
 * record before login, and the cache test sets a private service before opening so that its row
 * appears.
 */
package com.dorderio.parent.ui.set;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.LoginActivity;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 设置中心: reached from the side menu; version check, rows by the org's flags, clearing the server cache, logout. */
@RunWith(RobolectricTestRunner.class)
public class SetCenterTest {

    private Servers servers;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /** The settings centre as the side menu's 设置 row opens it. */
    static SetCenterActivity open(TaskmsgActivity main) {
        // The menu must be open before its 设置 row can be tapped; the cast fails if another
        // activity started.
        AppRun.openMenu(main);
        AppRun.tap(main.findViewById(R.id.line_set));
        return (SetCenterActivity) AppRun.next(main);
    }

    /** The clickable row that holds the text. */
    static View row(Activity activity, String text) {
        View view = AppRun.byText(activity.getWindow().getDecorView(), text);
        // byText usually finds the TextView itself, which has no listener. The loop walks parents
        // up to the first clickable ancestor, and assertNotNull names the text when nothing was
        // found.
        while (view != null && !view.isClickable())
            view = (View) view.getParent();
        assertNotNull(text, view);
        return view;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void checkUpdateTellsLatestOrOffersTheNewVersion() {
        SetCenterActivity set = open(AppRun.loginAs("zhangsan"));
        assertEquals("1.0", ((TextView) set.findViewById(R.id.tv_version)).getText().toString());

        AppRun.tap(row(set, "检查更新"));
        // The seeded version matches the app's, so the answer is a toast rather than an update
        // dialog.
        assertTrue(AppRun.waitFor(15000, () -> "您使用的是最新版本，无需升级".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());  // only the loading dialog, dismissed

        // The test changes the seeded map in place and expects the next check to see version 2.0
        // without restarting anything.
        Map<String, Object> version = (Map<String, Object>) servers.store().seed.get("clientVersion");
        version.put("version", "2.0");
        version.put("description", "修复通话");
        AppRun.tap(row(set, "检查更新"));
        // Waiting until the newest alert is no longer a ProgressDialog skips the loading dialog
        // and lands on the update prompt.
        assertTrue(AppRun.waitFor(15000, () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复通话", shadowOf(dialog).getMessage().toString());
        AppRun.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // peek leaves the intent queued while polling, and getNextStartedActivity then takes it.
        assertTrue(AppRun.waitFor(15000, () -> shadowOf(set).peekNextStartedActivity() != null));
        Intent view = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The positive button opens the seeded downAddress with ACTION_VIEW.
        assertEquals(version.get("downAddress"), view.getDataString());

        AppRun.tap(row(set, "关于"));
        assertTrue(AppRun.next(set) instanceof AboutActivity);
        AppRun.tap(row(set, "退出登录"));
        assertNull(AppRun.app().getSessionId());
        // Logout clears the session id, and the next activity started is the login screen.
        assertTrue(AppRun.next(null) instanceof LoginActivity);
    }

    @Test
    public void rowsFollowTheOrgFlagsAndOpenTheirScreens() {
        // The flag is set on org 1 before login, so the settings screen sees it when it opens.
        servers.store().orgs.get(1).put("hide_about", 1);
        SetCenterActivity set = open(AppRun.loginAs("zhangsan"));
        // isShown is false for the about row because of hide_about, and false for the
        // private-service row because no private service is set.
        assertFalse(set.findViewById(R.id.line_set_about).isShown());
        assertTrue(set.findViewById(R.id.line_set_chat).isShown());
        assertFalse(set.findViewById(R.id.line_set_priservice).isShown());

        // Parallel arrays: tapping rows[i] must open screens[i], and the row text is the failure
        // message.
        String[] rows = {"个性签名", "修改密码", "联系方式", "消息通知", "聊天设置", "意见反馈", "权限管理"};
        Class<?>[] screens = {SetMottoActivity.class, ChangePassActivity.class, SetContactActivity.class, SetNotifyActivity.class,
                SetChatActivity.class, SetFeedbackActivity.class, SetPermissionsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            AppRun.tap(row(set, rows[i]));
            Activity screen = AppRun.next(set);
            assertEquals(rows[i], screens[i], screen.getClass());
        }
    }

    @Test
    public void clearingTheServerCacheLogsOutToTheLoginScreen() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        // A private service is set after login but before the screen opens, which is what makes
        // its row visible.
        AppRun.app().setPrivateService("{\"web_addr\":\"127.0.0.1\",\"web_port\":\"8180\"}");
        SetCenterActivity set = open(main);
        assertTrue(set.findViewById(R.id.line_set_priservice).isShown());

        AppRun.tap(set.findViewById(R.id.line_set_priservice));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("清除服务器地址缓存后,将退回到登陆页面", shadowOf(confirm).getTitle().toString());
        AppRun.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // The main activity finishing marks the logout as done before the cleared state is
        // checked.
        assertTrue(AppRun.waitFor(15000, main::isFinishing));
        assertNull(AppRun.app().getSessionId());
        assertNull(AppRun.app().getCurrentUser(false));
        // Confirming clears the session, the current user and the private service flag together.
        assertFalse(AppRun.app().isPrivateService());
        Activity login = AppRun.next(null);
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
    }
}
