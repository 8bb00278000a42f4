/*
 * Tests the app centre tab, which loads the org's apps from the server into a GridView behind a
 * loading dialog. openTab logs in, switches to the tab, and waits until the adapter has items and
 * the latest dialog is no longer showing. Most tests start there and tap tiles by name through
 * click, which maps an app name to its grid position and returns the activity AppRun starts next.
 * Tests change the server's store either before login, to shape the first load, or after it, to
 * drive badges and refreshes. WebRun.ScriptShadow is installed for every test, and the org-page
 * test reads through WebRun what ran on the page.
 */
package com.dorderio.parent.ui.more;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.plugin.WebRun;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.BlankActivity;
import com.dorderio.parent.ui.ScanActivity;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.album.AlbumActivity;
import com.dorderio.parent.ui.netdisc.NetdiskActivity;
import com.dorderio.parent.ui.task.TaskHomeActivity;
import com.dorderio.parent.ui.workReport.MyReport;
import com.dorderio.parent.ui.workcircle.WorkCircleActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app centre tab: the org's apps from the server, categories, badges, opening an app, the org's own page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebRun.ScriptShadow.class)
public class MoreTabFragmentTest {
    /**
     * Base from which the expected web URLs are built, followed by the app page's path.
     */
    private static final String SRV = "http://127.0.0.1:8180/";
    private Servers servers;
    private TaskmsgActivity main;

    @Before
    public void setUp() {
        // Only the servers start here. Login happens in openTab or in the test itself, so a test
        // can change the store first and have the first load see it.
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    private GridView openTab() {
        main = AppRun.loginAs("zhangsan");
        AppRun.tap(main.findViewById(R.id.main_tab_more));
        GridView grid = main.findViewById(R.id.grid_more);
        // The wait's result is not asserted. If the grid does not fill within 10 s, the grid is
        // returned as is and the following asserts report it.
        AppRun.waitFor(10000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && !loading());
        return grid;
    }

    private static boolean loading() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked. An older dialog still showing is not seen here.
        return d != null && d.isShowing();
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((App) grid.getAdapter().getItem(i)).getApp_name());
        return names;
    }

    /** Taps the tile the grid shows for the app. */
    private Activity click(GridView grid, String name) {
        int pos = names(grid).indexOf(name);
        AppRun.tapRow(grid, pos);
        return AppRun.next(main);
    }

    @Test
    public void appCentreListsTheAppsAndOpensThem() {
        GridView grid = openTab();
        // The order is the grid's display order, 13 apps in all.
        // refreshThatFailsOrFindsNothingClosesTheLoadingDialog relies on that count.
        assertEquals(List.of("任务安排", "公告通知", "日程安排", "任信", "云盘共享", "巧码课堂", "工作汇报", "网盘", "相册", "群发短信", "工作圈",
                "好友申请", "入群申请"), names(grid));
        assertEquals("应用中心", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());

        BlankActivity web = (BlankActivity) click(grid, "巧码课堂");
        // A web app opens in BlankActivity, with the current session id appended to the page path
        // as a sessionId query value.
        assertEquals(SRV + "app/yoyo/lessons.html?sessionId=" + AppRun.app().getSessionId(), shadowOf(web.webView).getLastLoadedUrl());
        assertEquals("巧码课堂", ((TextView) web.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(click(grid, "任务安排") instanceof TaskHomeActivity);
        assertTrue(click(grid, "工作汇报") instanceof MyReport);
        assertTrue(click(grid, "网盘") instanceof NetdiskActivity);
        assertTrue(click(grid, "相册") instanceof AlbumActivity);
        assertTrue(click(grid, "工作圈") instanceof WorkCircleActivity);
    }

    @Test
    public void bannerFromTheLoginOpensItsPage() {
        openTab();
        View image = ((ViewPager) main.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.image);
        // Waits up to 20 s for a click listener to be set on the banner image before tapping it.
        assertTrue(AppRun.waitFor(20000, image::hasOnClickListeners));  // its picture has loaded
        assertTrue(image.isShown());
        AppRun.tap(image);
        BlankActivity web = (BlankActivity) AppRun.next(main);
        assertTrue(shadowOf(web.webView).getLastLoadedUrl().startsWith(SRV + "app/yoyo/lessons.html"));
    }

    @Test
    public void taskBadgeFollowsTheServer() {
        GridView grid = openTab();
        int task = names(grid).indexOf("任务安排");
        // Before any task exists, the freshly built tile's badge view is GONE.
        assertEquals(View.GONE, grid.getAdapter().getView(task, null, grid).findViewById(R.id.txt_badge).getVisibility());

        servers.store().insert("task", Store.map("name", "交教案", "receivers", List.of(1), "sender_id", 2, "finished", new ArrayList<>()));
        // Inserts a task for user 1, then pushes an app message about it. The test polls the App
        // item's unread count for up to 20 s.
        servers.store().appMsg(List.of(1), 2, "task", "send", 1, "交教案", "");
        assertTrue(AppRun.waitFor(20000, () -> ((App) grid.getAdapter().getItem(task)).getUnreadCount() == 1));
        // getView with null builds a new tile from the updated App item, so its badge shows the
        // new count.
        TextView badge = grid.getAdapter().getView(task, null, grid).findViewById(R.id.txt_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void overlappingBadgeRefreshesPostTheTrueCount() throws InterruptedException {
        openTab();
        Store store = servers.store();
        // Two tasks, each with its own push, are sent back to back so that their badge refreshes
        // overlap.
        for (int k = 1; k <= 2; k++) {
            store.insert("task", Store.map("name", "任务" + k, "receivers", List.of(1), "sender_id", 2, "finished", new ArrayList<>()));
            store.appMsg(List.of(1), 2, "task", "send", k, "任务" + k, "");
        }
        // the push service hands both on before the main thread takes them; the server answers no badge request
        // until the main thread has taken both, and each has started a refresh
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s until both pushes have been broadcast, without idling
        // the main looper.
        while (handedOn() < 2 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(2, handedOn());
        // Idling the main looper runs both pending push handlers while the store's monitor is
        // held. This is the window the comment above describes.
        synchronized (store) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        BadgeView badge = main.badgeMore;
        assertTrue(AppRun.waitFor(20000, badge::isShown));
        // assertFalse on a wait for any other text means the badge must keep showing "2" for the
        // whole 3 s. A later refresh that posted a stale count would fail here.
        assertFalse(AppRun.waitFor(3000, () -> !"2".equals(badge.getText().toString())));
    }

    private static long handedOn() {
        // Counts distinct msgId values among push broadcasts whose content contains the task
        // names' prefix, so a push broadcast twice counts once.
        return shadowOf(AppRun.app()).getBroadcastIntents().stream()
                .filter(i -> "com.dorderio.parent.push.msg".equals(i.getAction()) && i.getStringExtra("content").contains("任务"))
                .map(i -> i.getStringExtra("msgId")).distinct().count();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void groupedCategoryOpensItsOwnApps() {
        ((Map<String, Object>) ((List<Object>) servers.store().seed.get("categorys")).get(1)).put("group_apps", "1");
        ((Map<String, Object>) ((List<Object>) servers.store().seed.get("categorys")).get(1)).put("icon_code", "");
        // The second seed category is marked grouped with an empty icon code before login. The
        // first load therefore shows it as one tile instead of listing its apps.
        GridView grid = openTab();
        assertTrue(names(grid).contains("教学"));
        assertFalse(names(grid).contains("巧码课堂"));

        Activity category = click(grid, "教学");
        assertEquals("教学", ((TextView) category.findViewById(R.id.txt_title)).getText().toString());
        GridView apps = category.findViewById(R.id.grid_apps);
        // The grouped category here holds a single app, the lessons page opened below.
        assertEquals(1, apps.getAdapter().getCount());
        AppRun.tapRow(apps, 0);
        BlankActivity web = (BlankActivity) AppRun.next(category);
        assertTrue(shadowOf(web.webView).getLastLoadedUrl().startsWith(SRV + "app/yoyo/lessons.html?sessionId="));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void refreshThatFailsOrFindsNothingClosesTheLoadingDialog() {
        GridView grid = openTab();
        String sid = AppRun.app().getSessionId();
        // Removing the session makes the refresh's request fail. The grid keeps its 13 apps from
        // before, and the dialog still closes.
        Store.Session session = servers.store().sessions.remove(sid);
        refresh();
        assertEquals(13, grid.getAdapter().getCount());

        servers.store().sessions.put(sid, session);
        ((List<Object>) servers.store().seed.get("apps")).clear();
        refresh();
        assertEquals(0, grid.getAdapter().getCount());
    }

    /** The tab's 刷新 menu: a new loading dialog shows and is closed again. */
    private void refresh() {
        // Compares dialog identity, so the wait ends only after a new dialog has appeared and
        // closed, not on the dialog left from openTab.
        Dialog before = ShadowDialog.getLatestDialog();
        AppRun.tap(main.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(20000, () -> ShadowDialog.getLatestDialog() != before && !loading()));
    }

    @Test
    public void orgPageReplacesTheGridWithSessionAndUserValues() {
        // Setting app_center_url on org 1 before login makes the tab show a WebView in place of
        // the grid. {userName} is filled with the user's name, and sessionId is appended after it.
        servers.store().orgs.get(1).put("app_center_url", "app/yoyo/lessons.html?u={userName}");
        main = AppRun.loginAs("zhangsan");
        AppRun.tap(main.findViewById(R.id.main_tab_more));
        WebView page = main.findViewById(R.id.wv_more);
        assertTrue(AppRun.waitFor(20000, () -> page.getVisibility() == View.VISIBLE && shadowOf(page).getLastLoadedUrl() != null));
        assertEquals(View.GONE, main.findViewById(R.id.scrollview).getVisibility());
        assertEquals(SRV + "app/yoyo/lessons.html?u=张三&sessionId=" + AppRun.app().getSessionId(), shadowOf(page).getLastLoadedUrl());

        // Calls the page's bridge as a page script would. The JSON names the callback that
        // receives the scan value.
        WebRun.bridge(page).showBarcodeScanner("{callback:'onScan'}");
        // answer supplies the result for the activity the bridge started, a ScanActivity returning
        // value A1. The page's callback then runs with that value.
        Intent scan = WebRun.answer(main, new Intent().putExtra("value", "A1"));
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(WebRun.ran(page, "onScan('A1');"));
        AppRun.tap(main.findViewById(R.id.btn_more));
        // On this layout, btn_more reloads the page once instead of requesting the app list again.
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void massSmsGoesToTheSmsApp() {
        GridView grid = openTab();
        Activity sms = click(grid, "群发短信");
        AppRun.tap(WebRun.findText(sms.getWindow().getDecorView(), "发送"));
        // With the phone field empty, the send stops with this toast.
        assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) sms.findViewById(R.id.et_phones)).setText("13800000002，13800000004");
        ((EditText) sms.findViewById(R.id.et_content)).setText("明天开会");
        AppRun.tap(WebRun.findText(sms.getWindow().getDecorView(), "发送"));
        Intent send = shadowOf(sms).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        // The phones are typed with a full-width comma between them. The intent joins them with
        // semicolons after smsto:, and the content goes in the sms_body extra.
        assertEquals("smsto:13800000002;13800000004", send.getDataString());
        assertEquals("明天开会", send.getStringExtra("sms_body"));
    }
}
