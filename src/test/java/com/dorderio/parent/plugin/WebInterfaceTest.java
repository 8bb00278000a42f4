/*
 * Calls each WebInterface bridge method from Java the way page script would, on a lessons page
 * opened in the web window after the seed user logs in. Outcomes are read from the scripts the
 * bridge runs on the WebView, which are captured through the configured ScriptShadow and checked
 * with ran and ranLike. Other outcomes are checked through started intents, toasts, dialogs,
 * broadcasts and server records. setUp opens the page and takes its bridge; tearDown clears any
 * fixed location and stops the servers, so each test starts from the same seed state.
 */
package com.dorderio.parent.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.BlankActivity;
import com.dorderio.parent.ui.LoginActivity;
import com.dorderio.parent.ui.ScanActivity;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.contact.SelectUserActivity;
import com.dorderio.parent.ui.map.ActivityLocationMap;
import com.dorderio.parent.ui.map.MapActivity;
import com.dorderio.parent.ui.set.ChangePassActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.dorderio.parent.plugin.WebRun.ran;
import static com.dorderio.parent.plugin.WebRun.ranLike;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JS bridge "application" as a page of the web window calls it, grouped by job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebRun.ScriptShadow.class)
public class WebInterfaceTest {
    /**
     * The app's default web base; relative page paths are expected to come back prefixed with it.
     */
    private static final String SRV = "http://127.0.0.1:8180/";
    private Servers servers;
    private TaskmsgActivity main;
    private BlankActivity page;
    private WebInterface js;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        main = AppRun.loginAs("zhangsan");
        page = WebRun.open(main, "app/yoyo/lessons.html", "课堂", true);
        js = WebRun.bridge(page.webView);
    }

    @After
    public void tearDown() {
        LocationClient.clearPosition();
        AppRun.stop(servers);
    }

    /**
     * Polls the application's sent broadcasts for up to 15 seconds for one with this action; a
     * null args matches any extra, otherwise the "args" string extra must be equal.
     */
    private boolean broadcast(String action, String args) {
        return AppRun.waitFor(15000, () -> shadowOf(AppRun.app()).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction()) && (args == null || args.equals(i.getStringExtra("args")))));
    }

    @Test
    public void userAndDeviceInfoReachThePage() {
        assertEquals(AppRun.app().getSessionId(), js.getSessionId());
        js.getCurUserInfo("onUser");
        // The exact script is compared, so the field order and the quoting of the user literal
        // both matter.
        assertTrue(ran(page.webView, "onUser({id:1,name:\"张三\",code:\"Q001\",sex:0});"));
        js.getOrgInfo("onOrg");
        // ranLike returns a script that starts with the prefix, which lets the organisation
        // content be checked loosely.
        String org = ranLike(page.webView, "onOrg(");
        assertTrue(org, org.contains("李四") && org.contains("教学部"));
        String id = js.getDeviceId("onDev");
        // getDeviceId both returns the id and passes it to the callback as a quoted string.
        assertTrue(ran(page.webView, "onDev(\"" + id + "\");"));
        js.copyToClipBoard("复制的字");
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制的字", cm.getPrimaryClip().getItemAt(0).getText().toString());
        js.showToast("页面提示");
        assertTrue(AppRun.waitFor(15000, () -> "页面提示".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void openedWindowAnswersItsOpener() {
        // The relative url is resolved against the base, and the session id is appended as a query
        // parameter.
        js.openWebPage("{url:'app/yoyo/login.html',title:'子窗口',callback:'onChild'}");
        BlankActivity child = (BlankActivity) AppRun.next(page);
        assertEquals(SRV + "app/yoyo/login.html?sessionId=" + AppRun.app().getSessionId(), shadowOf(child.webView).getLastLoadedUrl());
        WebInterface childJs = WebRun.bridge(child.webView);
        childJs.evalOpenerScript("hello('来自子窗口')");
        assertTrue(ran(page.webView, "hello('来自子窗口')"));
        // This finishes the child; giveResult then delivers the child's result to the page, which
        // calls its callback with the argument text unchanged.
        childJs.invokeOpenerCallbackFunc("{ok:1}");
        assertTrue(child.isFinishing());
        WebRun.giveResult(page, child);
        assertTrue(ran(page.webView, "onChild({ok:1})"));

        // With openBySysBrowser the URL goes to an ACTION_VIEW intent as given, without a session
        // id.
        js.openWebPage("{url:'http://127.0.0.1:8180/app/yoyo/login.html',openBySysBrowser:true}");
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SRV + "app/yoyo/login.html", browser.getDataString());
        js.close();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pickersHandTheChoiceToThePage() {
        // The users with ids 2 and 4 are preselected; confirming must return them and must not
        // include the current user.
        js.showUserPicker("{defaultValue:'2,4',isMutiSelect:true,callback:'onUsers'}");
        Activity users = AppRun.next(page);
        assertTrue(users instanceof SelectUserActivity);
        AppRun.tap(users.findViewById(R.id.btn_more));
        WebRun.giveResult(page, users);
        String picked = ranLike(page.webView, "onUsers([");
        assertTrue(picked, picked.contains("李四") && picked.contains("赵六") && !picked.contains("张三"));

        // The tree flattens into three rows, with children indented by full-width spaces. Tapping
        // row 1 adds the first class to the default third id, so both classes come back and the
        // grade itself does not.
        js.showTreePicker("{dep:[{id:1,name:'一年级',children:[{id:2,name:'一班'},{id:3,name:'二班'}]}],defaultValue:'3',isMutiSelect:true,title:'选班级',callback:'onTree'}");
        Activity tree = AppRun.next(page);
        ListView list = tree.findViewById(R.id.lv_tree);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("　　一班", list.getAdapter().getItem(1));
        AppRun.tapRow(list, 1);
        AppRun.tap(tree.findViewById(R.id.btn_more));
        WebRun.giveResult(page, tree);
        String chosen = ranLike(page.webView, "onTree([");
        assertTrue(chosen, chosen.contains("一班") && chosen.contains("二班") && !chosen.contains("一年级"));

        // Confirming without changes hands back the default value in the same format; cancelling
        // the time picker gives an empty string.
        js.showDateTimePicker("{dateType:'date',defaultValue:'2024-03-05',callback:'onDate'}");
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        AppRun.tap(date.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(ran(page.webView, "onDate('2024-03-05')"));
        js.showDateTimePicker("{dateType:'time',defaultValue:'08:30',callback:'onTime'}");
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.tap(time.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(ran(page.webView, "onTime('08:30')"));
        js.showDateTimePicker("{dateType:'time',callback:'onTime'}");
        AppRun.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(ran(page.webView, "onTime('')"));
    }

    @Test
    public void locationReachesThePageAndMapsOpen() {
        // A fixed position for the location client makes getLocation answer with its latitude and
        // longitude; after clearing it, the page gets an alert script instead of the callback.
        LocationClient.setPosition(39.9, 116.4, "北京市");
        js.getLocation("{callback:'onLoc'}");
        String loc = ranLike(page.webView, "onLoc(");
        assertTrue(loc, loc.contains("39.9") && loc.contains("116.4"));

        LocationClient.clearPosition();
        js.getLocation("{callback:'onLoc2'}");
        assertTrue(ran(page.webView, "alert('获取位置失败，请检查定位设置');"));

        // The numeric overload opens the map; an object without coordinates only shows a toast;
        // with a callback, the pick map gets the tolerance as its radius extra and the chosen
        // location is passed through unchanged.
        js.showLocation(116.4, 39.9);
        assertEquals(MapActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        js.showLocation("{}");
        assertTrue(AppRun.waitFor(15000, () -> "请提供经纬度".equals(ShadowToast.getTextOfLatestToast())));
        js.showLocation("{callback:'onPick',tolerance:500}");
        Intent map = WebRun.answer(page, new Intent().putExtra("location", "{name:'学校'}"));
        assertEquals(ActivityLocationMap.class.getName(), map.getComponent().getClassName());
        assertEquals(500, map.getIntExtra("radius", 0));
        assertTrue(ran(page.webView, "onPick({name:'学校'});"));
    }

    @Test
    public void scanResultGoesToTheCallbackThatAskedForIt() {
        // The input bar registers a separate scan callback, and it must not receive a scan that
        // showBarcodeScanner asked for; codeType is forwarded to the scanner.
        js.showMultiFuncsInputBar("{canScanBarCode:true,onScanBarCode:'onBarScan'}");
        js.showBarcodeScanner("{callback:'onScan',codeType:1}");
        Intent scan = WebRun.answer(page, new Intent().putExtra("value", "6901234567892"));
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1, scan.getIntExtra("codeType", 0));
        assertTrue(ran(page.webView, "onScan('6901234567892');"));
        assertFalse(WebRun.scripts(page.webView).contains("onBarScan('6901234567892');"));
        js.showBarcodeScanner("{callback:'onScan'}");
        // Single quotes in the value are escaped, so ISBN 'A' arrives as 'ISBN \'A\'' and the
        // string literal stays intact.
        WebRun.answer(page, new Intent().putExtra("value", "ISBN 'A'"));
        assertTrue(ran(page.webView, "onScan('ISBN \\'A\\'');"));
    }

    @Test
    public void filesAndVideosOpenInViewers() throws Exception {
        // An empty PDF in the user's cache is enough, because openFile chooses the MIME type from
        // the extension.
        java.io.File pdf = new java.io.File(AppRun.app().getCurrentUser(false).getCacheDir() + "doc/a.pdf");
        pdf.getParentFile().mkdirs();
        pdf.createNewFile();
        js.openFile("{filePath:'" + pdf + "'}");
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // A remote URL is passed unchanged with a video type, while a local path is wrapped as a
        // content URI under the app's file provider authority.
        js.playVideo(SRV + "v.mp4");
        view = shadowOf(page).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        assertEquals(SRV + "v.mp4", view.getDataString());
        js.playVideo(pdf.getPath());
        view = shadowOf(page).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.dorderio.parent.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void appMessagesAreStoredReadAndSent() {
        // A message added by the page is stored already marked as read (view status 1) and
        // announced with the appMsg broadcast.
        js.addAppMsg("{appCode:'qiaoma',appDataId:9,title:'课堂',detail:'网页加的提醒',receiversId:'1'}");
        List<Msg> added = WebRun.appMsgs("qiaoma");
        assertEquals(1, added.size());
        assertEquals("网页加的提醒", added.get(0).getContent());
        assertEquals(1, added.get(0).getView_status().intValue());
        assertTrue(broadcast("com.dorderio.parent.appMsg", null));

        // The server pushes a message for user 1 about record 10, and it is stored locally;
        // marking record 10 read leaves every stored message read and broadcasts the args "more".
        servers.store().appMsg(List.of(1), 2, "qiaoma", "lesson", 10, "新课提醒", "巧码课堂");
        assertTrue(AppRun.waitFor(20000, () -> WebRun.appMsgs("qiaoma").size() == 2));
        js.setMsgHaveRead("{appCode:'qiaoma',appDataId:10}");
        assertTrue(WebRun.appMsgs("qiaoma").stream().allMatch(m -> m.getView_status() == 1));
        assertTrue(broadcast("com.dorderio.parent.appUnreadCountChange", "more"));
        // A badge refresh broadcasts the app code itself as args.
        js.refreshAppBadge("{appCode:'task'}");
        assertTrue(broadcast("com.dorderio.parent.appUnreadCountChange", "task"));

        // The text must reach the server for group 2 with sender id 1.
        js.sendTextChatMsg("{msgGroupId:'2',content:'网页发来的消息'}");
        assertTrue(AppRun.waitFor(20000, () -> servers.messages().stream()
                .anyMatch(m -> "网页发来的消息".equals(m.get("content")) && ((Number) m.get("senderId")).intValue() == 1)));
    }

    @Test
    public void settingsChangePasswordAndLogout() {
        // updatePassword starts the password screen for a result.
        js.openSetting("{type:'updatePassword',callback:'onPw'}");
        Intent pw = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(ChangePassActivity.class.getName(), pw.getComponent().getClassName());

        js.openSetting("{type:'exit'}");
        // exit clears the session id at once, the server then drops the session, and the login
        // screen is started from the application context.
        assertNull(AppRun.app().getSessionId());
        assertTrue(AppRun.waitFor(20000, () -> servers.sessions().isEmpty()));
        Intent login = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void localSourceIsKeptPerUser() {
        // The value comes back as a JSON string literal with its quotes escaped; an unknown key
        // gives an empty string.
        js.setLocalSource("yellowPages", "[{\"name\":\"门卫\"}]");
        js.getLocalSource("yellowPages", "onSrc");
        assertTrue(ran(page.webView, "onSrc(\"[{\\\"name\\\":\\\"门卫\\\"}]\");"));
        js.getLocalSource("none", "onNone");
        assertTrue(ran(page.webView, "onNone(\"\");"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void versionCheckComparesWithTheServer() {
        // The app's version is compared with the server's clientVersion seed; when they are equal,
        // the dialog says no upgrade is needed.
        js.onCheckUpdateClick("onVer");
        assertTrue(AppRun.waitFor(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "您使用的是最新版本，无需升级".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));

        ((Map<String, Object>) servers.store().seed.get("clientVersion")).put("version", "2.0");
        // After the seed version is raised, the dialog title names the new version, and confirming
        // opens the package download URL.
        js.onCheckUpdateClick("onVer");
        assertTrue(AppRun.waitFor(20000, () -> "发现新版本2.0".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        AppRun.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(AppRun.waitFor(15000, () -> shadowOf(page).peekNextStartedActivity() != null));
        assertEquals(SRV + "app/dorderio/parent.apk", shadowOf(page).getNextStartedActivity().getDataString());

        // The settings route shows a different prompt message for the same newer version.
        js.openSetting("{type:'updateVersion'}");
        assertTrue(AppRun.waitFor(20000, () -> "发现新版本,是否进行更新?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
    }
}
