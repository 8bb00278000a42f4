package com.dorderio.parent.ui.qiaoma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.QiaomaBox;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.ScanActivity;
import com.dorderio.parent.util.ShareUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 巧码 lesson remote: a lesson from the web page, binding the box by its QR code, then driving it over TCP 5008. */
@RunWith(RobolectricTestRunner.class)
public class QiaomaTest {

    private Servers servers;
    private QiaomaBox box;
    private QmDetailActivity detail;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        box = servers.qiaomaBox();
        // Logging in before the screen is built gives it a current user.
        AppRun.loginAs("zhangsan");
        // the box's Wi-Fi hands out its own address as the DHCP server: here, this machine
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f;
        shadowOf((WifiManager) AppRun.app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // the web page's qiaomaLesson call hands over one lesson of the org's list
        Map<?, ?> lesson = (Map<?, ?>) Store.list(servers.store().seed.get("lessons")).get(0);
        Intent intent = new Intent(AppRun.app(), QmDetailActivity.class).putExtra("qm", Store.GSON.toJson(lesson));
        detail = Robolectric.buildActivity(QmDetailActivity.class, intent).setup().get();
        // The steps list fills asynchronously; without the wait the step taps below find no child
        // view.
        assertTrue(AppRun.waitFor(15000, () -> ((ListView) detail.findViewById(R.id.listview_lesson)).getChildCount() > 0));  // the steps show
    }

    @After
    public void tearDown() {
        // QIAOMA_TOKEN and SSID live on the application object beyond the activity, so clearing
        // them keeps one test's binding out of the next.
        AppRun.app().QIAOMA_TOKEN = null;
        AppRun.app().SSID = null;
        AppRun.stop(servers);
    }

    /**
     * The newest command's value for key, or "" when none; read under the box's lock like all box
     * state here.
     */
    private String last(String key) {
        synchronized (box) {
            return box.commands.isEmpty() ? "" : String.valueOf(box.commands.get(box.commands.size() - 1).get(key));
        }
    }

    /**
     * Compared as strings so boolean, number and string state values match their text.
     */
    private boolean boxHas(String key, Object value) {
        synchronized (box) {
            return String.valueOf(value).equals(String.valueOf(box.state.get(key)));
        }
    }

    /** Runs the QmConnetActivity the screen started: its scanner reads the given code, and the result goes back to the screen. */
    private void scanCode(String value) {
        // Robolectric does not run the started QmConnetActivity, so it is built from the recorded
        // intent and its result delivered by hand.
        ShadowActivity.IntentForResult connect = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(QmConnetActivity.class.getName(), connect.intent.getComponent().getClassName());
        QmConnetActivity scan = Robolectric.buildActivity(QmConnetActivity.class, connect.intent).setup().get();
        ShadowActivity.IntentForResult scanner = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(scan).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("value", value));
        // The scan screen finishes as soon as it has a value; its result code and intent then go
        // to the lesson screen.
        assertTrue(scan.isFinishing());
        shadowOf(detail).receiveResult(connect.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    private void tapFirstStep() {
        ListView steps = detail.findViewById(R.id.listview_lesson);
        AppRun.tap(steps.getChildAt(0).findViewById(R.id.btn_play));
    }

    /** Taps the first step with no token: scans the box's code through QmConnetActivity, then the box plays the step. */
    private void bindAndPlayFirstStep() {
        tapFirstStep();
        // The scanned code is the token and the SSID joined by &.
        scanCode(box.token + "&" + box.ssid);
        // control_bg shows only once the box accepts the token and plays the step.
        assertTrue(AppRun.waitFor(20000, () -> detail.findViewById(R.id.control_bg).getVisibility() == View.VISIBLE));
    }

    @Test
    public void lessonIsShownAndTheFirstTapBindsTheBoxAndPlaysTheStep() {
        assertEquals("认识数字", ((TextView) detail.findViewById(R.id.txt_title)).getText().toString());
        String blocks = AppRun.describe(detail.findViewById(R.id.ll_lesson));
        assertTrue(blocks, blocks.contains("简介") && blocks.contains("认识1到10") && blocks.contains("课前准备"));
        ListView steps = detail.findViewById(R.id.listview_lesson);
        // Four steps, one with no video, which next and previous skip.
        assertEquals(4, steps.getAdapter().getCount());

        // a wrong code is refused: the box's reason shows and no control bar opens
        tapFirstStep();
        // QMBOX9999 is not the box's token, so the box answers with its refusal.
        scanCode("QMBOX9999&" + box.ssid);
        assertTrue(AppRun.waitFor(20000, () -> "令牌无效，请重新扫码绑定".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, detail.findViewById(R.id.control_bg).getVisibility());
        // scanning the right code on the same screen binds the box with it
        AppRun.tap(detail.findViewById(R.id.btn_more));
        scanCode(box.token + "&" + box.ssid);
        assertTrue(AppRun.waitFor(20000, () -> detail.findViewById(R.id.control_bg).getVisibility() == View.VISIBLE));
        assertEquals(box.token, AppRun.app().QIAOMA_TOKEN);
        // The whole scanned code is kept under QIAOMA_KEY.
        assertEquals(box.token + "&" + box.ssid, ShareUtil.getString(detail, "QIAOMA_KEY"));
        assertTrue(boxHas("registered", true));
        assertTrue(boxHas("className", "小一班"));
        assertTrue(boxHas("url", "lesson1/intro.mp4"));
        assertTrue(boxHas("status", "Play"));
    }

    /** Twenty rescans in a row, refused and right codes in turn: each new connection's replies are read. */
    @Test
    public void everyRescanIsAnswered() {
        bindAndPlayFirstStep();
        for (int k = 0; k < 20; k++) {
            // Odd rounds use the right token and even ones a wrong one, so the first rescan after
            // binding is refused.
            boolean right = k % 2 == 1;
            // Counts taken before this round's rescan, so only replies to it satisfy the waits.
            int toasts = ShadowToast.shownToastCount();
            int sent;
            synchronized (box) {
                sent = box.commands.size();
            }
            AppRun.tap(detail.findViewById(R.id.btn_more));
            String code = (right ? box.token : "QMBOX9999") + "&" + box.ssid;
            // One round in three.
            if (k % 3 == 2) {
                // the old connection's reader is slow to end: it is held where it prints why its read stopped
                synchronized (System.err) {
                    scanCode(code);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));  // the screen's pause for the Wi-Fi
                    // A further half second for the new connection.
                    AppRun.idle(500);
                }
            } else {
                scanCode(code);
            }
            if (right) {
                // Only a Play with the right token after this round's command count passes, so an
                // earlier Play does not.
                assertTrue("rescan " + k, AppRun.waitFor(20000, () -> playedSince(sent) && boxHas("status", "Play")));
            } else {
                // The toast count must rise, so a refusal toast left from an earlier round does
                // not pass.
                assertTrue("rescan " + k, AppRun.waitFor(20000, () -> ShadowToast.shownToastCount() > toasts
                        && "令牌无效，请重新扫码绑定".equals(ShadowToast.getTextOfLatestToast())));
            }
        }
    }

    private boolean playedSince(int index) {
        synchronized (box) {
            return box.commands.subList(index, box.commands.size()).stream()
                    .anyMatch(c -> "Play".equals(c.get("methodName")) && box.token.equals(c.get("token")));
        }
    }

    @Test
    public void controlPanelDrivesTheBoxAndLeavingLogsOut() {
        bindAndPlayFirstStep();
        AppRun.tap(detail.findViewById(R.id.control_bg));
        // The control panel is a popup window, read as the application's latest one.
        View panel = shadowOf(AppRun.app()).getLatestPopupWindow().getContentView();
        AppRun.tap(panel.findViewById(R.id.qm_btn_play));
        // The play button toggles and is selected while paused.
        assertTrue(AppRun.waitFor(15000, () -> boxHas("status", "Pause") && panel.findViewById(R.id.qm_btn_play).isSelected()));
        AppRun.tap(panel.findViewById(R.id.qm_btn_play));
        assertTrue(AppRun.waitFor(15000, () -> boxHas("status", "Play") && !panel.findViewById(R.id.qm_btn_play).isSelected()));
        AppRun.tap(panel.findViewById(R.id.qm_btn_loop));
        assertTrue(AppRun.waitFor(15000, () -> boxHas("loop", true) && panel.findViewById(R.id.qm_btn_loop).isSelected()));
        AppRun.tap(panel.findViewById(R.id.qm_btn_add));
        // One tap of add leaves the box at volume 6.
        assertTrue(AppRun.waitFor(15000, () -> boxHas("volume", 6)));
        // next skips the step with no video
        AppRun.tap(panel.findViewById(R.id.qm_btn_next));
        assertTrue(AppRun.waitFor(15000, () -> boxHas("url", "lesson1/main.mp4")));
        AppRun.tap(panel.findViewById(R.id.qm_btn_next));
        assertTrue(AppRun.waitFor(15000, () -> boxHas("url", "lesson1/end.mp4")));
        // previous from the last step passes back over the step with no video
        AppRun.tap(panel.findViewById(R.id.qm_btn_pre));
        assertTrue(AppRun.waitFor(15000, () -> boxHas("url", "lesson1/main.mp4")));
        // the panel on screen still shows the box's state after the new videos, and stop closes it
        AppRun.tap(panel.findViewById(R.id.qm_btn_play));
        assertTrue(AppRun.waitFor(15000, () -> boxHas("status", "Pause") && panel.findViewById(R.id.qm_btn_play).isSelected()));
        AppRun.tap(panel.findViewById(R.id.qm_btn_stop));
        assertTrue(AppRun.waitFor(15000, () -> boxHas("status", "Stop") && detail.findViewById(R.id.control_bg).getVisibility() == View.GONE
                && !panel.isShown()));

        // Leaving once stopped asks nothing: the screen logs out and finishes with RESULT_OK.
        AppRun.tap(detail.findViewById(R.id.btn_back));
        assertTrue(AppRun.waitFor(15000, () -> boxHas("registered", false) && detail.isFinishing()));
        // LogOut is the last command the box received.
        assertEquals("LogOut", last("methodName"));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void leavingWhilePlayingAsksFirstThenStopsTheVideo() {
        bindAndPlayFirstStep();
        // While a step plays, back asks first and the box keeps playing until ok.
        AppRun.tap(detail.findViewById(R.id.btn_back));
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("视频将停止播放,确定要退出吗?", ((TextView) confirm.findViewById(R.id.msg_text)).getText().toString());
        assertTrue(boxHas("status", "Play"));
        AppRun.tap(confirm.findViewById(R.id.ok));
        assertTrue(AppRun.waitFor(15000, () -> boxHas("registered", false) && detail.isFinishing()));
        synchronized (box) {
            // The stop is found by the command's type field.
            assertTrue(box.commands.stream().anyMatch(c -> "Stop".equals(c.get("type"))));
        }
    }
}
