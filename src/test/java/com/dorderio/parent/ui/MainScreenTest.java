/*
 * Exercises the main screen after logging in as zhangsan against stub servers that are set up and
 * stopped for each test. It checks tab switching and the broadcast that returns to the message
 * tab. It checks how createMoreMenu makes one item the button's own label and action and several
 * items a popup list. It checks app-list changes sent as addApp and deleteApp messages, and the
 * userOnDelete and orgChange pushes sent through the IM stub. It also checks showImage downloading
 * a stored file before opening the image viewer, or alerting when the code is unknown.
 */
package com.dorderio.parent.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.chat.ShowImageActivity;
import com.dorderio.parent.ui.contact.ContactsNewTabFragment;
import com.dorderio.parent.ui.message.MessageTabFragment;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its tabs, the more menu it builds for them, and the broadcasts it handles. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Stub servers from setUp; tests push messages and seed users and files through them.
     */
    private Servers servers;
    /**
     * Main screen after login; tabs, the more button and showImage are driven through it.
     */
    private TaskmsgActivity main;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        main = AppRun.loginAs("zhangsan");
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    @Test
    public void tabsSwitchTheirFragmentsAndRebackReturnsToMessages() {
        // The message tab's fragment is current right after login.
        assertTrue(main.getCurrentFragment(true) instanceof MessageTabFragment);
        AppRun.tap(main.findViewById(R.id.main_tab_contacts));
        assertTrue(main.getCurrentFragment(true) instanceof ContactsNewTabFragment);
        assertTrue(main.findViewById(R.id.txt_title).isShown());  // the title bar, with the tab's menu
        // On the contacts tab the more button opens a popup, and the tab's fragment stays visible
        // under it.
        AppRun.tap(main.findViewById(R.id.btn_more));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertTrue(main.getCurrentFragment(true).isVisible());

        BroadcastHelper.getInstance().sendNativeBroadcast(main, "com.dorderio.parent.rebackMessageTab", "");
        // The return to the message tab is awaited by polling its radio button rather than checked
        // at once.
        assertTrue(AppRun.waitFor(15000, () -> ((RadioButton) main.findViewById(R.id.main_tab_message)).isChecked()));
        assertTrue(main.getCurrentFragment(true) instanceof MessageTabFragment);
        assertTrue(main.getCurrentFragment(true).isVisible());
    }

    /**
     * Builds one more-menu entry in the shape passed to createMoreMenu: the label under text and
     * the listener under onClick.
     */
    private static Map<String, Object> item(String text, View.OnClickListener onClick) {
        Map<String, Object> m = new HashMap<>();
        m.put("text", text);
        m.put("onClick", onClick);
        return m;
    }

    @Test
    public void theMoreMenuIsAButtonForOneItemAndAPopupForSeveral() {
        // Records the listeners that ran, in order, so both menu forms are checked on one list.
        List<String> clicked = new ArrayList<>();
        Button more = main.findViewById(R.id.btn_more);
        List<Map<String, Object>> one = new ArrayList<>();
        one.add(item("新建", v -> clicked.add("新建")));
        main.createMoreMenu(one);
        // With one item, the button itself takes that item's label, and tapping it runs the
        // listener with no popup.
        assertEquals("新建", more.getText().toString());
        AppRun.tap(more);
        assertEquals(List.of("新建"), clicked);

        List<Map<String, Object>> two = new ArrayList<>();
        two.add(item("刷新", v -> clicked.add("刷新")));
        two.add(item("设置", v -> clicked.add("设置")));
        // With two items, tapping the button shows a popup instead. Tapping row 1 runs the second
        // listener, so clicked becomes 新建 then 设置, and the popup closes.
        main.createMoreMenu(two);
        AppRun.tap(more);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView menu = popup.getContentView().findViewById(R.id.list_moremenu);
        AppRun.tapRow(menu, 1);
        assertEquals(List.of("新建", "设置"), clicked);
        assertFalse(popup.isShowing());
    }

    @Test
    public void appsAddedOrRemovedByTheServerChangeTheAppList() {
        // An addApp message for user 1 carries the app's fields. Its url_phone /app/vote.html is
        // read back from the app list as app/vote.html, without the leading slash.
        servers.store().appMsg(List.of(1), 0, "sys", "addApp", 99, "",
                Store.map("app_id", 99, "app_code", "vote", "app_name", "投票", "deploy", "客户端", "url_phone", "/app/vote.html"));
        assertTrue(AppRun.waitFor(15000, () -> app("vote") != null));
        assertEquals("投票", app("vote").getApp_name());
        assertEquals("app/vote.html", app("vote").getUrl());

        // deleteApp with the same id 99 removes the app from the list.
        servers.store().appMsg(List.of(1), 0, "sys", "deleteApp", 99, "", "");
        assertTrue(AppRun.waitFor(15000, () -> app("vote") == null));
    }

    /**
     * Scans a copy of appDatas, so changes to the list during the scan do not affect it, and
     * returns null when no app has the code.
     */
    private static App app(String code) {
        for (App a : new ArrayList<>(AppRun.app().appDatas))
            if (code.equals(a.getApp_code()))
                return a;
        return null;
    }

    @Test
    public void aDeletedUserIsLoggedOutAndNotLoggedInAgain() {
        // A userOnDelete push to user 1 sends the app to the login screen, where the
        // deleted-account alert is awaited.
        servers.im().pushTo(1, Store.map("type", "userOnDelete"));
        Activity[] login = new Activity[1];
        assertTrue(AppRun.waitFor(20000, () -> (login[0] = AppRun.next(null)) != null));
        assertTrue(login[0] instanceof LoginActivity);
        assertTrue(AppRun.waitFor(15000, () -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && "您的账号已经被删除".equals(String.valueOf(shadowOf(alert).getMessage()));
        }));
        // Afterwards the one stored local user has autologin and status both 0.
        Local_user stored = DBHelper.getSession(AppRun.app(), true).getLocal_userDao().queryBuilder().unique();
        assertEquals(0, stored.getAutologin().intValue());
        assertEquals(0, stored.getStatus().intValue());
    }

    @Test
    public void anOrgChangeReloadsTheOrgStructure() {
        // User 7, in department 3, is added only on the server. The org reloaded after the
        // orgChange push must then key this user by the string "7".
        Map<String, Object> user = Store.map("id", 7, "org_id", 1, "loginname", "qianjiu", "password", "123456", "name", "钱九",
                "code", "Q007", "sex", 0, "mobile", "13800000007", "deps", List.of(3));
        synchronized (servers.store()) {
            servers.store().users.put(7, user);
        }
        servers.im().pushTo(1, Store.map("type", "orgChange"));
        assertTrue(AppRun.waitFor(15000, () -> ((Map<?, ?>) AppRun.app().getOrg().get("users")).containsKey("7")));
    }

    @Test
    public void showImageDownloadsAnAttachedImageThenOpensIt() {
        // A 2048-byte file is stored under code img-1, so a successful download can be checked by
        // its length.
        servers.store().saveFile("img-1", "合影.jpg", "workcircle", 1, 2, new byte[2048]);
        // showImage takes a JSON string carrying imageCode, and a dialog is showing while the
        // image is fetched.
        main.showImage("{\"imageCode\":\"img-1\"}");
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        Intent[] opened = new Intent[1];
        assertTrue(AppRun.waitFor(20000, () -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(ShowImageActivity.class.getName(), opened[0].getComponent().getClassName());
        // The image extra is a serializable list whose first entry is the downloaded path. Its
        // length of 2048 matches the stored bytes, and by then the dialog has closed.
        String path = ((List<?>) opened[0].getSerializableExtra("image")).get(0).toString();
        assertEquals(2048, new java.io.File(path).length());
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        // An unknown code ends in the download-failed alert instead of opening the viewer.
        main.showImage("{\"imageCode\":\"no-such-image\"}");
        assertTrue(AppRun.waitFor(15000, () -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && "下载失败".equals(String.valueOf(shadowOf(alert).getMessage()));
        }));
    }
}
