/*
 * Tests the login screen's branches, each test reaching LoginActivity against fresh stub servers
 * and stopping them after. They cover the order of field checks, and that refused input opens no
 * server session. They cover the mode, register and settings links, and a remembered mobile-mode
 * user, inserted into the local database, logging in by phone number. They cover the two forms of
 * the new-version notice, chosen by a seeded clientVersion record, and a stopped IM server leaving
 * the user on the login screen.
 */
package com.dorderio.parent.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.set.SetLoginActivity;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's branches: its checks, the mobile mode, the new-version dialog and a failed connection. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Stub servers from setUp; tests seed records into them and read sessions back.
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

    /**
     * The generic findViewById infers EditText; an id of another view type fails with
     * ClassCastException where the result is used.
     */
    private static EditText edit(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * Gives the latest alert's message, or an empty string when no alert has been shown, so
     * polling lambdas can compare it without a null check.
     */
    private static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? "" : String.valueOf(shadowOf(alert).getMessage());
    }

    @Test
    public void emptyOrMalformedFieldsAreRefusedBeforeAnyLogin() {
        LoginActivity login = AppRun.launchToLogin();
        View button = login.findViewById(R.id.btn_login);
        // Fields are filled one per tap so each tap reaches the next check: org code, then
        // username, then the username's character rule, then password.
        edit(login, R.id.edit_orgcode).setText("");
        AppRun.tap(button);
        assertEquals("请输入组织代码", String.valueOf(edit(login, R.id.edit_orgcode).getError()));

        edit(login, R.id.edit_orgcode).setText("qiaoma");
        AppRun.tap(button);
        assertEquals("请输入用户名", String.valueOf(edit(login, R.id.edit_username).getError()));

        edit(login, R.id.edit_username).setText("zhang san");
        AppRun.tap(button);
        // The space is not an allowed character, so the username now gets the pattern error
        // instead of the empty-field error.
        assertEquals("只能包含中文、英文字符、数字和下划线", String.valueOf(edit(login, R.id.edit_username).getError()));

        edit(login, R.id.edit_username).setText("zhangsan");
        AppRun.tap(button);
        assertEquals("请输入密码", String.valueOf(edit(login, R.id.edit_password).getError()));

        // After idling, the server has no session and the button is still enabled, so none of the
        // refused taps began a login.
        AppRun.idle(3000);
        assertTrue(servers.sessions().isEmpty());
        assertTrue(button.isEnabled());
    }

    @Test
    public void theScreensLinksOpenTheirPages() {
        LoginActivity login = AppRun.launchToLogin();
        // The mode link starts a page whose url extra ends in the login page path.
        AppRun.tap(login.findViewById(R.id.tv_mode));
        Intent page = shadowOf(login).getNextStartedActivity();
        assertTrue(page.getStringExtra("url").endsWith("app/yoyo/login.html"));
        // The register link is found by its label. It opens a BlankActivity whose web view loads
        // the register page under the app's server URL and whose title is that label.
        AppRun.tap(AppRun.byText(login.getWindow().getDecorView(), "用户注册"));
        BlankActivity reg = (BlankActivity) AppRun.next(login);
        assertEquals(AppRun.app().getServerUrl() + "app/yoyo/m_register/add.html", shadowOf(reg.webView).getLastLoadedUrl());
        assertEquals("用户注册", ((TextView) reg.findViewById(R.id.txt_title)).getText().toString());
        AppRun.tap(login.findViewById(R.id.tv_set));  // a first start: no org is remembered yet
        SetLoginActivity set = (SetLoginActivity) AppRun.next(login);
        // Confirming with an empty org code is refused with the same error text the login screen
        // uses.
        AppRun.tap(set.findViewById(R.id.btn_ok));
        assertEquals("请输入组织代码", String.valueOf(edit(set, R.id.edit_orgcode).getError()));
        edit(set, R.id.edit_orgcode).setText("hezuo");
        AppRun.tap(set.findViewById(R.id.btn_ok));
        // A valid org code is written back into the login screen's org field, and the settings
        // screen finishes.
        assertTrue(AppRun.waitFor(15000, () -> "hezuo".equals(edit(login, R.id.edit_orgcode).getText().toString())));
        assertTrue(set.isFinishing());
    }

    @Test
    public void aRememberedMobileUserLogsInByPhoneNumber() {
        // A local user with mobile login mode, status 0, autologin 0 and a last-login time is
        // inserted before launch. The login screen therefore opens in mobile mode, with the mode
        // link offering username login.
        Local_user user = new Local_user(Utility.GetGUID());
        user.setUser_id(2);
        user.setMobile("13800000002");
        user.setLoginmode("mobile");
        user.setStatus(0);
        user.setAutologin(0);
        user.setLastlogintime(new Date());
        DBHelper.getSession(AppRun.app(), true).getLocal_userDao().insert(user);

        LoginActivity login = AppRun.launchToLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.line_mobile).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.line_username).getVisibility());
        assertEquals("用户名登录", ((TextView) login.findViewById(R.id.tv_mode)).getText().toString());

        AppRun.tap(login.findViewById(R.id.tv_set));  // the remembered user's login settings
        SetLoginActivity set = (SetLoginActivity) AppRun.next(login);
        edit(set, R.id.edit_orgcode).setText("qiaoma");
        // Tapping the auto row turns autologin on. Saving writes the org code and autologin 1 back
        // to the one stored user, and unique() would throw if there were more than one row.
        AppRun.tap(set.findViewById(R.id.line_auto));
        AppRun.tap(set.findViewById(R.id.btn_ok));
        Local_user saved = DBHelper.getSession(AppRun.app(), true).getLocal_userDao().queryBuilder().unique();
        assertEquals("qiaoma", saved.getOrg_code());
        assertEquals(1, saved.getAutologin().intValue());

        // An empty phone number is refused with its own error before any login starts.
        edit(login, R.id.edit_mobile).setText("");
        AppRun.tap(login.findViewById(R.id.btn_login));
        assertEquals("请输入手机号", String.valueOf(edit(login, R.id.edit_mobile).getError()));

        edit(login, R.id.edit_mobile).setText("13800000002");
        edit(login, R.id.edit_password).setText("123456");
        AppRun.tap(login.findViewById(R.id.btn_login));
        // The array holder lets the polling lambda keep the main screen it finds.
        final TaskmsgActivity[] main = new TaskmsgActivity[1];
        assertTrue(AppRun.waitFor(20000, () -> (main[0] = (TaskmsgActivity) AppRun.next(login)) != null));
        // After a phone login the current user is the one named 李四, and that user's login mode
        // stays mobile.
        assertEquals("李四", AppRun.app().getCurrentUser(false).getName());
        assertEquals("mobile", AppRun.app().getCurrentUser(false).getLoginmode());
    }

    @Test
    public void aNewerVersionAsksToUpgradeAndLaterLogsIn() {
        // Seeding clientVersion 2.0 with a download address and a description makes login stop at
        // an upgrade dialog. No main screen appears, so AppRun.login returns null.
        servers.store().seed.put("clientVersion", Store.map("version", "2.0", "downAddress", "http://127.0.0.1:8180/app/dorderio/parent.apk",
                "description", "修复若干问题"));
        LoginActivity login = AppRun.launchToLogin();
        assertEquals(null, AppRun.login(login, "qiaoma", "zhangsan", "123456"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本(2.0)", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("修复若干问题", String.valueOf(shadowOf(dialog).getMessage()));

        AppRun.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));  // 暂不升级: logs in without the version check
        final TaskmsgActivity[] main = new TaskmsgActivity[1];
        // The login goes on after the negative button closes the dialog, so the main screen and a
        // session id are awaited.
        assertTrue(AppRun.waitFor(20000, () -> (main[0] = (TaskmsgActivity) AppRun.next(login)) != null));
        assertNotNull(AppRun.app().getSessionId());
    }

    @Test
    public void aNewerVersionWithoutADownloadAddressIsOnlyTold() {
        // With no downAddress, the version record leads only to an alert with the upgrade message,
        // which is polled for.
        servers.store().seed.put("clientVersion", Store.map("version", "2.0"));
        LoginActivity login = AppRun.launchToLogin();
        assertEquals(null, AppRun.login(login, "qiaoma", "zhangsan", "123456"));
        assertTrue(AppRun.waitFor(20000, () -> alertText().equals("请升级到新版本")));
    }

    @Test
    public void anUnreachableImServerShowsTheConnectionError() {
        LoginActivity login = AppRun.launchToLogin();
        // The IM server is stopped after the login screen is up and before the login is attempted.
        servers.im().stop();
        AppRun.login(login, "qiaoma", "zhangsan", "123456");
        assertTrue(AppRun.waitFor(20000, () -> alertText().contains("连接服务器失败")));
        // After the connection error the button is enabled again and the app still needs login, so
        // the user can retry.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertTrue(AppRun.app().isNeedLogin());
    }
}
