/*
 * Exercises the in-app web window against local servers. Most tests log in as one seed user and
 * open a server page through WebRun.open. They then play the page's part by calling the registered
 * JS bridge directly and watching the scripts the window hands back, which the WebView shadow
 * records in full. No real page loads, so WebViewClient and WebChromeClient callbacks are called
 * by hand. Results of started activities are fed back through WebRun, and server state is read
 * from the store's records. Teardown clears the location stub's position and stops the servers.
 */
package com.dorderio.parent.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.plugin.WebInterface;
import com.dorderio.parent.plugin.WebRun;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.util.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static com.dorderio.parent.plugin.WebRun.bridge;
import static com.dorderio.parent.plugin.WebRun.ran;
import static com.dorderio.parent.plugin.WebRun.ranLike;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web window: loading a page, the title bar and back, the error page, the input bar, uploads, downloads, pay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebRun.ScriptShadow.class)
public class BlankActivityTest {
    /**
     * Base of the local HTTP server; remote page paths resolve against it.
     */
    private static final String SRV = "http://127.0.0.1:8180/";
    private static final String ShowImageActivityName = com.dorderio.parent.ui.chat.ShowImageActivity.class.getName();
    private Servers servers;
    /**
     * Set only by tests that log in; the main screen is the parent that web windows are opened
     * from.
     */
    private TaskmsgActivity main;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        // A position a test sets on the location stub is cleared so it cannot carry over into the
        // next test.
        com.baidu.location.LocationClient.clearPosition();
        AppRun.stop(servers);
    }

    /**
     * Logs in and opens the remote lessons page, which most tests work on.
     */
    private BlankActivity lessons() {
        main = AppRun.loginAs("zhangsan");
        return WebRun.open(main, "app/yoyo/lessons.html", "课堂", true);
    }

    private String sid() {
        return AppRun.app().getSessionId();
    }

    @Test
    public void serverPageGetsSessionAndUserValuesLocalPageComesFromAssets() {
        main = AppRun.loginAs("zhangsan");
        // Brace placeholders in the path stand for user name, org code and user id. The window
        // fills them in and appends sessionId last, as the expected URL shows.
        BlankActivity blank = WebRun.open(main, "app/yoyo/lessons.html?u={userName}&o={orgCode}&id={userId}", "一二三四五六七八九十一二三四五六七八", true);
        assertEquals(SRV + "app/yoyo/lessons.html?u=张三&o=qiaoma&id=1&sessionId=" + sid(), shadowOf(blank.webView).getLastLoadedUrl());
        // An 18-character title is cut to its first 15 characters plus an ellipsis.
        assertEquals("一二三四五六七八九十一二三四五…", ((TextView) blank.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("返回", ((Button) blank.findViewById(R.id.btn_back)).getText().toString());
        // The window hands onResume(); to the page when it resumes.
        assertTrue(ran(blank.webView, "onResume();"));

        // A page opened as not remote comes from the assets' www folder.
        BlankActivity local = WebRun.open(main, "form.html?x=1", "表单", false);
        assertEquals("file:///android_asset/www/form.html", shadowOf(local.webView).getLastLoadedUrl());
        // The loaded URL drops the query while getUrl still reports it, so both are checked.
        assertEquals("file:///android_asset/www/form.html?x=1", local.webView.getUrl());
    }

    @Test
    public void mobileLoginPageLogsInThroughTheBridge() {
        LoginActivity login = AppRun.launchToLogin();
        // The login mode switch opens the server's mobile login page in a web window.
        AppRun.tap(login.findViewById(R.id.tv_mode));
        BlankActivity page = (BlankActivity) AppRun.next(login);
        assertEquals(SRV + "app/yoyo/login.html", shadowOf(page.webView).getLastLoadedUrl());
        // The page's login call with lisi's credentials. The window finishes once the login
        // succeeds, and the server session then belongs to user 2.
        bridge(page.webView).qiaomaLogin("{loginName:'lisi',password:'123456'}");
        assertTrue(AppRun.waitFor(20000, page::isFinishing));
        assertEquals(2, servers.sessions().get(0).userId);
        assertEquals("李四", AppRun.app().getCurrentUser(false).getName());
    }

    @Test
    public void backRunsPageListenerOrHistoryOrCloses() {
        BlankActivity blank = lessons();
        WebInterface js = bridge(blank.webView);
        // With history reported, the back button goes back in the WebView instead of closing the
        // window.
        shadowOf(blank.webView).setCanGoBack(true);
        AppRun.tap(blank.findViewById(R.id.btn_back));
        assertEquals(1, shadowOf(blank.webView).getGoBackInvocations());

        js.setBackKeyOnClickCallback("onBack");
        // The listener reaches the activity's field asynchronously, so the test waits for it
        // before pressing back.
        AppRun.waitFor(3000, () -> "onBack".equals(blank.backKeyJsListener));
        blank.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ran(blank.webView, "onBack();"));
        // The listener replaces history: goBack stays at the single earlier invocation.
        assertEquals(1, shadowOf(blank.webView).getGoBackInvocations());

        // Disabling the title button must also stop the back key from closing the window.
        js.disableTitleButton();
        assertTrue(AppRun.waitFor(15000, () -> !blank.findViewById(R.id.btn_back).isEnabled()));
        blank.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(blank.isFinishing());

        js.enableTitleButton();
        // With going back disabled, the tap closes the window even though history is still
        // reported.
        js.disableGoBack();
        assertTrue(AppRun.waitFor(15000, () -> blank.findViewById(R.id.btn_back).isEnabled()));
        AppRun.tap(blank.findViewById(R.id.btn_back));
        assertTrue(blank.isFinishing());
    }

    @Test
    public void loadingBarAndErrorPageFollowThePageLoad() {
        BlankActivity blank = lessons();
        WebView web = blank.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        ProgressBar bar = blank.findViewById(R.id.pb_loading);
        // The page load is simulated: started, 60 percent progress, then finished. The bar must
        // show the progress and then hide.
        client.onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertTrue(AppRun.waitFor(15000, () -> bar.getVisibility() == View.VISIBLE && bar.getProgress() == 60));
        client.onPageFinished(web, web.getUrl());
        assertTrue(AppRun.waitFor(15000, () -> bar.getVisibility() == View.GONE));

        // An error for a request that is not the main frame leaves the page visible. Only a
        // main-frame error swaps the WebView for the error view.
        client.onReceivedError(web, request(false), error());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, web.getVisibility());
        client.onReceivedError(web, request(true), error());
        assertTrue(AppRun.waitFor(15000, () -> web.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, blank.findViewById(R.id.error).getVisibility());
        // findText skips views that are not visible, so finding the error text also proves it is
        // shown.
        assertNotNull(WebRun.findText(blank.findViewById(R.id.error), blank.getString(R.string.web_page_error)));
    }

    @Test
    public void pageSetsTitleAndMoreMenu() {
        BlankActivity blank = lessons();
        WebInterface js = bridge(blank.webView);
        TextView title = blank.findViewById(R.id.txt_title);
        js.setTitle("第二页");
        assertTrue(AppRun.waitFor(15000, () -> "第二页".equals(title.getText().toString())));

        Button more = blank.findViewById(R.id.btn_more);
        // With a single item, the more button runs its statement straight away as a javascript:
        // URL.
        js.setMoreMenu("[{img:'add',text:'新建',jsStatement:'add()'}]");
        assertTrue(AppRun.waitFor(15000, () -> more.getVisibility() == View.VISIBLE));
        AppRun.tap(more);
        assertEquals("javascript:add()", shadowOf(blank.webView).getLastLoadedUrl());

        // With two items, the button opens a popup list instead; choosing row 1 runs del() and
        // dismisses the popup.
        js.setMoreMenu("[{text:'编辑',jsStatement:'edit()'},{text:'删除',jsStatement:'del()'}]");
        assertTrue(AppRun.waitFor(15000, () -> blank.popMoreMenu != null));
        AppRun.tap(more);
        assertTrue(blank.popMoreMenu.isShowing());
        android.widget.ListView items = blank.popMoreMenu.getContentView().findViewById(R.id.list_moremenu);
        assertEquals(2, items.getAdapter().getCount());
        AppRun.tapRow(items, 1);
        assertEquals("javascript:del()", shadowOf(blank.webView).getLastLoadedUrl());
        assertFalse(blank.popMoreMenu.isShowing());

        // Text that cannot be read as a menu array is rejected with a toast.
        js.setMoreMenu("不是菜单");
        assertTrue(AppRun.waitFor(15000, () -> "参数格式不正确".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void openingFromNotificationMarksTheAppMessagesRead() throws Exception {
        main = AppRun.loginAs("zhangsan");
        // Has the store create an app message for user 1 under app code qiaoma, which the client
        // stores and notifies.
        servers.store().appMsg(List.of(1), 2, "qiaoma", "lesson", 7, "明天第三节上课", "巧码课堂");
        NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppRun.waitFor(20000, () -> WebRun.appMsgs("qiaoma").size() == 1 && shadowOf(nm).size() > 0));
        // view_status starts at 0 and must become 1 once the window is opened from the
        // notification.
        assertEquals(0, WebRun.appMsgs("qiaoma").get(0).getView_status().intValue());

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The main screen handles the notification's intent. It opens the lessons page with only
        // sessionId appended, marks the message viewed and clears the notification.
        main.processExtraData(shadowOf(n.contentIntent).getSavedIntent());
        BlankActivity blank = (BlankActivity) AppRun.next(main);
        assertEquals(SRV + "app/yoyo/lessons.html?sessionId=" + sid(), shadowOf(blank.webView).getLastLoadedUrl());
        assertEquals(1, WebRun.appMsgs("qiaoma").get(0).getView_status().intValue());
        assertEquals(0, shadowOf(nm).size());
        assertTrue(shadowOf(AppRun.app()).getBroadcastIntents().stream().anyMatch(i -> "com.dorderio.parent.chatMsgView".equals(i.getAction())));
    }

    @Test
    public void inputBarSendsTextAndRunsTheChosenFunction() {
        BlankActivity blank = lessons();
        bridge(blank.webView).showMultiFuncsInputBar("{onSendText:'onText',canSelectImages:true,onSelectImages:'onImgs',"
                + "canGetLocation:true,onGetLocation:'onPlace',canScanBarCode:true,onScanBarCode:'onScan'}");
        View bar = blank.findViewById(R.id.kv_bar);
        GridView funcs = bar.findViewById(R.id.gv_apps);
        // Three functions are enabled, so the grid holds three entries; tapApp indexes 1 and 2
        // below are location and scan.
        assertTrue(AppRun.waitFor(15000, () -> funcs.getAdapter().getCount() == 3));

        ((TextView) blank.findViewById(R.id.kv_bar).findFocus()).setText("你好'吗");
        AppRun.tap(WebRun.findText(bar, "发送"));
        assertTrue(ran(blank.webView, "onText('你好\\'吗')"));

        com.baidu.location.LocationClient.setPosition(39.9, 116.4, "北京市");
        // The chosen place reaches the page as one script starting onPlace( that contains the
        // stub's latitude and longitude.
        AppRun.tapApp(bar, 1);
        String place = ranLike(blank.webView, "onPlace(");
        assertTrue(place, place.contains("39.9") && place.contains("116.4"));

        AppRun.tapApp(bar, 2);
        // answer returns the scanner request and feeds back value QR-7, which the page receives
        // through onScan.
        Intent scan = WebRun.answer(blank, new Intent().putExtra("value", "QR-7"));
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(ran(blank.webView, "onScan('QR-7');"));
    }

    @Test
    public void uploadsReachTheServerAndThePage() throws Exception {
        BlankActivity blank = lessons();
        WebInterface js = bridge(blank.webView);
        File a = file("a.txt", "第一份"), b = file("b.txt", "第二份");

        // A single upload must record app code, data id and uploader 1 on the server. It then
        // calls back with the record's id and code.
        js.uploadAttach("{filePath:'" + a + "',appCode:'qiaoma',appDataId:7,callback:'onUp'}");
        Store.FileRec rec = stored("a.txt");
        assertEquals("qiaoma", rec.appCode);
        assertEquals(7, rec.appDataId);
        assertEquals(1, rec.uploaderId);
        assertTrue(ran(blank.webView, "onUp(" + rec.id + ",'" + rec.code + "')"));

        // uploadAttachs uploads both files and calls back once, with a script listing each file's
        // code.
        js.uploadAttachs("{isShowProgress:true,callback:'onUps',files:[{filePath:'" + a + "',appCode:'qiaoma'},{filePath:'" + b + "',appCode:'qiaoma'}]}");
        String done = ranLike(blank.webView, "onUps(");
        assertNotNull(done);
        assertEquals(4, servers.store().files.size());  // the seed's banner and three uploads
        assertTrue(done, done.contains("code:'" + stored("b.txt").code + "'"));

        // uploadToUrl posts to the URL the page gives, so the app code comes from that URL's
        // query.
        js.uploadToUrl("{url:'" + SRV + "TaskMsgUpload?sessionId=" + sid() + "&appCode=web',filePath:'" + b + "',callback:'onUrl'}");
        Store.FileRec web = servers.store().files.lastEntry().getValue();
        assertEquals("web", web.appCode);
        assertTrue(ran(blank.webView, "onUrl(" + web.id + ",'" + web.code + "')"));

        // With the server's sessions cleared, the next upload fails and the page gets the retry
        // alert instead of its callback.
        servers.store().sessions.clear();
        js.uploadAttach("{filePath:'" + a + "',appCode:'qiaoma',callback:'onUp'}");
        assertTrue(ran(blank.webView, "alert('上传失败，请重试')"));
    }

    @Test
    public void downloadsSaveFilesAndOpenThem() throws Exception {
        // Seeds a stored file with code code-1 before the page opens.
        servers.store().saveFile("code-1", "说明.txt", "qiaoma", 7, 2, "课堂说明".getBytes(StandardCharsets.UTF_8));
        BlankActivity blank = lessons();
        WebInterface js = bridge(blank.webView);

        js.downAttach("{fileName:'说明.txt',fileCode:'code-1',appCode:'qiaoma',appDataId:7,callback:'onDown'}");
        // downAttach saves under the user's cache in attach/<code>/<name> and passes the path to
        // the callback after a null first argument.
        File attach = new File(AppRun.app().getCurrentUser(false).getCacheDir() + "attach/code-1/说明.txt");
        assertTrue(ran(blank.webView, "onDown(null,'" + attach.getPath() + "');"));
        assertEquals("课堂说明", new String(Files.readAllBytes(attach.toPath()), StandardCharsets.UTF_8));

        js.downFromUrl("{url:'" + SRV + "TaskMsgDownload?fileCode=code-1',fileCode:'code-1',fileName:'b.txt',appCode:'qiaoma',callback:'onUrlDown'}");
        // Without appDataId the file goes under the app's cache by code, and the window then
        // starts an ACTION_VIEW intent to open it.
        File got = new File(FileHelper.getCacheDir("qiaoma/") + "code-1/b.txt");
        assertTrue(ran(blank.webView, "onUrlDown();"));
        assertTrue(got.exists());
        Intent view = shadowOf(blank).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        js.downFromUrl("{url:'" + SRV + "TaskMsgDownload?fileCode=code-1',fileCode:'code-1',fileName:'c.txt',appCode:'qiaoma',appDataId:7,callback:'onIdDown'}");
        assertTrue(ran(blank.webView, "onIdDown();"));
        assertTrue(new File(FileHelper.getCacheDir("qiaoma/") + "7/code-1/c.txt").exists());  // filed under its record
        // Drops the second view intent so the image viewer is the next started activity below.
        shadowOf(blank).getNextStartedActivity();

        js.showImage("{imageCode:'code-1'}");
        final Intent[] image = new Intent[1];
        assertTrue(AppRun.waitFor(20000, () -> (image[0] = shadowOf(blank).getNextStartedActivity()) != null));
        assertEquals(ShowImageActivityName, image[0].getComponent().getClassName());
        File timg = new File(AppRun.app().getCurrentUser(false).getCacheDir() + "attach/code-1/code-1.timg");
        assertEquals(List.of(timg.getPath()), image[0].getSerializableExtra("image"));
        // 12 is the byte length of the seeded UTF-8 text, four characters of three bytes each.
        assertEquals(12, timg.length());

        // A file name that climbs out of the cache folder is refused with the retry alert.
        js.downFromUrl("{url:'" + SRV + "TaskMsgDownload?fileCode=code-1',fileName:'../../../x.txt',appCode:'qiaoma'}");
        assertTrue(ran(blank.webView, "alert('下载失败，请重试')"));
        // An unknown file code ends in the plain download alert, not the callback.
        js.downAttach("{fileName:'无.txt',fileCode:'none',callback:'onDown'}");
        assertTrue(ran(blank.webView, "alert('下载失败');"));
    }

    @Test
    public void wechatPayWithoutWechatLeavesTheOrderUnpaid() {
        BlankActivity blank = lessons();
        // The pay request is sent, then after a second of idling no onPaid script may have run,
        // since payment only completes on a result broadcast.
        bridge(blank.webView).showWxPayByServer("{callback:'onPaid',appid:'wxa',partnerid:'p1',prepayid:'wx123',package:'Sign=WXPay',noncestr:'n',timestamp:'1',sign:'s'}");
        AppRun.idle(1000);
        assertTrue(WebRun.scripts(blank.webView).stream().noneMatch(s -> s.startsWith("onPaid")));

        // Results are matched by prepay id. errCode -2 alerts that the user cancelled, and 0 calls
        // back with the prepay id.
        blank.sendBroadcast(new Intent("com.dorderio.parent.wxresult").putExtra("errCode", "-2").putExtra("prepayId", "wx123"));
        assertTrue(ran(blank.webView, "alert('用户取消了支付');"));
        blank.sendBroadcast(new Intent("com.dorderio.parent.wxresult").putExtra("errCode", "0").putExtra("prepayId", "wx123"));
        assertTrue(ran(blank.webView, "onPaid('wx123');"));
    }

    @Test
    public void longPressedImageIsSaved() throws Throwable {
        Store.FileRec img = servers.store().saveFile("img-1", "图.png", "qiaoma", 7, 2, new byte[]{1, 2, 3});
        BlankActivity blank = lessons();
        // The hit test points at the seeded image on the server; the long press reads it to decide
        // what to offer.
        shadowOf(blank.webView).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(
                WebView.HitTestResult.IMAGE_TYPE, SRV + "TaskMsgDownload?sessionId=" + sid() + "&fileCode=" + img.code));
        // WebView hands a long press to its engine, which runs View's own performLongClick: here the test does its part
        MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup())
                .findSpecial(View.class, "performLongClick", MethodType.methodType(boolean.class), WebView.class).invoke(blank.webView);
        // Tapping the dialog's option saves the image as attach/img-1.png in the user's cache.
        AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.msg_dialog));
        File saved = new File(AppRun.app().getCurrentUser(false).getCacheDir() + "attach/img-1.png");
        // 3 bytes is the seeded image's size. A media scanner broadcast for the saved file's URI
        // must follow.
        assertTrue(AppRun.waitFor(20000, () -> saved.length() == 3));
        assertTrue(AppRun.waitFor(15000, () -> shadowOf(AppRun.app()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(saved).equals(i.getData()))));
    }

    private File file(String name, String text) throws Exception {
        // Writes a UTF-8 text file under the user's cache pick/ folder for the upload tests,
        // making the folder if needed.
        File f = new File(AppRun.app().getCurrentUser(false).getCacheDir() + "pick/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private Store.FileRec stored(String name) {
        final Store.FileRec[] found = new Store.FileRec[1];
        // Polls the store's files under the store's lock; when names repeat, the last one in
        // iteration order wins, and null is returned after 10 s.
        AppRun.waitFor(10000, () -> {
            synchronized (servers.store()) {
                for (Store.FileRec f : servers.store().files.values())
                    if (f.name.equals(name))
                        found[0] = f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // A minimal GET request for the error callback; only isForMainFrame varies.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(SRV); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error() {
        // A connect error that both error callbacks receive.
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "连接失败"; }
        };
    }
}
