/*
 * Exercises the JS bridge's native screens after the seed user logs in. The attachment screen
 * lists only one record's files, downloads a tapped file into the user's cache, opens it with a
 * view intent and refuses path-like names. The signature screen refuses an empty pad, saves a
 * drawn signature into the cache's image folder, and can route the signature through the clipping
 * activity. Attachment tests reach the list by opening a web page and calling showAttachList on
 * its bridge. Signature tests build the activity directly, with no page involved.
 */
package com.dorderio.parent.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.BlankActivity;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bridge's own screens: the attachments of an app record, and the hand-written signature. */
@RunWith(RobolectricTestRunner.class)
public class PluginScreensTest {
    private Servers servers;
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

    /**
     * Builds a JS object literal for the bridge; for example, 7 gives
     * {appCode:'qiaoma',appDataId:7}. AppRun.next returns the activity that the page started in
     * response.
     */
    private Activity attachments(int appDataId) {
        BlankActivity page = WebRun.open(main, "app/yoyo/lessons.html", "课堂", true);
        WebRun.bridge(page.webView).showAttachList("{appCode:'qiaoma',appDataId:" + appDataId + "}");
        return AppRun.next(page);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recordAttachmentsAreListedAndOpenAfterDownload() {
        // The two files belong to different records, 7 and 8, so a single row for record 7 proves
        // that the list is filtered by record.
        servers.store().saveFile("att-1", "教案.txt", "qiaoma", 7, 2, "第一课".getBytes(StandardCharsets.UTF_8));
        servers.store().saveFile("att-2", "别的.txt", "qiaoma", 8, 2, "别的记录".getBytes(StandardCharsets.UTF_8));
        Activity list = attachments(7);
        assertTrue(list instanceof AttachmentListActivity);
        ListView lv = list.findViewById(R.id.lv_attachment);
        // The list fills after an asynchronous fetch, so the test waits up to 20 seconds for the
        // row.
        assertTrue(AppRun.waitFor(20000, () -> lv.getAdapter().getCount() == 1));
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("李四", text(row, R.id.text_title));
        assertEquals("教案.txt", text(row, R.id.text_content));
        assertEquals("未下载", text(row, R.id.text_status));

        AppRun.tapRow(lv, 0);
        File file = new File(AppRun.app().getCurrentUser(false).getCacheDir() + "attach/att-1/教案.txt");
        final Intent[] view = new Intent[1];
        // The download runs in the background; a lambda cannot assign a local, so the started
        // intent is captured in a one-element array.
        assertTrue(AppRun.waitFor(20000, () -> (view[0] = shadowOf(list).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals(file.getPath(), view[0].getData().getPath());
        // Rendering the row again shows that the adapter's own state now marks the file as
        // downloaded.
        assertEquals("已下载", text(lv.getAdapter().getView(0, null, lv), R.id.text_status));
    }

    @Test
    public void badNameAndFailedLoadAreRefused() {
        // attach/att-3/../../x.txt would resolve to x.txt at the cache root, which is exactly the
        // file later checked to be absent.
        servers.store().saveFile("att-3", "../../x.txt", "qiaoma", 9, 2, new byte[]{1});
        Activity list = attachments(9);
        ListView lv = list.findViewById(R.id.lv_attachment);
        assertTrue(AppRun.waitFor(20000, () -> lv.getAdapter().getCount() == 1));
        AppRun.tapRow(lv, 0);
        assertEquals("附件名称无效", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(AppRun.app().getCurrentUser(false).getCacheDir() + "x.txt").exists());

        // Emptying the store's sessions makes the server stop recognising the app's session, so
        // the next list request fails and the failure toast appears.
        servers.store().sessions.clear();
        attachments(9);
        assertTrue(AppRun.waitFor(20000, () -> "加载数据失败".equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Sends a down, move and up stroke from (10,10) to (80,40) over 100 ms, which is enough to
     * leave ink on the pad.
     */
    private static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 80, 40, 0));
    }

    @Test
    public void signatureIsSavedAndReturned() {
        // setup() runs the activity through create, start and resume with an empty intent.
        HandWriteSignActivity sign = Robolectric.buildActivity(HandWriteSignActivity.class).setup().get();
        View ok = sign.findViewById(R.id.btn_ok);
        AppRun.tap(ok);
        assertEquals("您还没有设置签名!", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());

        draw(sign.findViewById(R.id.lpv));
        // The clear button is found by its resource string, so it follows the current locale;
        // after clearing, the pad counts as empty again.
        AppRun.tap(WebRun.findText(sign.getWindow().getDecorView(), sign.getString(R.string.web_sign_clear)));
        // The expected toast text is the same as before, so resetting ensures the next assertion
        // sees a new toast and not the old one.
        ShadowToast.reset();
        AppRun.tap(ok);
        assertEquals("您还没有设置签名!", ShadowToast.getTextOfLatestToast());

        draw(sign.findViewById(R.id.lpv));
        AppRun.tap(ok);
        assertTrue(sign.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        File saved = new File(shadowOf(sign).getResultIntent().getStringExtra("path"));
        // A confirmed signature is written to the image folder in the user's cache with a .timg
        // suffix and non-empty content.
        assertEquals(new File(AppRun.app().getCurrentUser(false).getCacheDir() + "image"), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".timg") && saved.length() > 0);
    }

    @Test
    public void clippedSignatureReturnsTheClippedFile() {
        HandWriteSignActivity sign = Robolectric.buildActivity(HandWriteSignActivity.class).setup().get();
        draw(sign.findViewById(R.id.lpv));
        AppRun.tap(WebRun.findText(sign.getWindow().getDecorView(), sign.getString(R.string.web_sign_clip)));
        // WebRun.answer returns the intent the activity started and feeds back a result carrying
        // the given path; the clipper must receive a path to a file that exists.
        Intent clip = WebRun.answer(sign, new Intent().putExtra("path", "/clipped/sign.timg"));
        assertEquals(com.welroza.clippic.MainActivity.class.getName(), clip.getComponent().getClassName());
        assertTrue(new File(clip.getStringExtra("path")).exists());
        // Finishing follows the result handling and may be asynchronous, so the test polls for it.
        assertTrue(AppRun.waitFor(15000, sign::isFinishing));
        // The path returned is the clipper's path, not the signature's own saved file.
        assertEquals("/clipped/sign.timg", shadowOf(sign).getResultIntent().getStringExtra("path"));
    }
}
