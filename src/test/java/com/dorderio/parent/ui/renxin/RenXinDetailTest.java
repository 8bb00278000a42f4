/*
 * Robolectric tests that drive the message detail screen against stub servers started fresh for
 * each test. Each test seeds a message through Rx as zhangsan, logs a user in and opens the screen
 * with open(). It then acts through the menu, dialogs or the discussion bar and checks both the
 * views and the record the server stored. The detail field holds the screen last built, and the
 * helpers text, menuBecomes, discuss, status and alert read from it or from servers. open reads
 * the current user, so it must follow AppRun.loginAs.
 */
package com.dorderio.parent.ui.renxin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.audio.RecordButton;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.keyboard.XhsEmoticonsKeyBoardBar;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a plain 任信 (RenXinDetailActivity): what it shows, the discussion, the workflow and its rules, tags and folders. */
@RunWith(RobolectricTestRunner.class)
public class RenXinDetailTest {

    /**
     * Stub server set started in setUp and stopped in tearDown, so no stored message, session or
     * file carries over between tests.
     */
    private Servers servers;
    /**
     * Screen most recently built by open() or by the deletion test; each reopen replaces it, so
     * the helpers always look at the newest instance.
     */
    private RenXinDetailActivity detail;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /** Opens the message as a row of the list does, once loaded; first the app takes in the pushes about it (each reloads the screen). */
    private RenXinDetailActivity open(int id, String title) {
        // Counts the pushes the server sent for this message that include the current user among
        // their receivers.
        int uid = AppRun.app().getCurrentUser(false).getUser_id();
        long pushed = servers.messages().stream().filter(m -> "taskmsg".equals(m.get("appCode")) && Store.i(m.get("appDataId")) == id
                && Store.ids(m.get("receiversId")).contains(uid)).count();
        // Waits until the local Msg table holds at least that many taskmsg rows for this user and
        // record, so no push lands after the screen is built and reloads it mid-test; with no
        // pushes the count is 0 and the wait passes at once.
        assertTrue(AppRun.waitFor(20000, () -> DBHelper.getSession(AppRun.app(), false).getMsgDao().queryBuilder().where(MsgDao.Properties.User_id.eq(uid),
                MsgDao.Properties.App_code.eq("taskmsg"), MsgDao.Properties.Record_id.eq(id)).count() >= pushed));
        // setup() runs the activity through create, start and resume with the same msgId and title
        // extras a list row passes.
        detail = Robolectric.buildActivity(RenXinDetailActivity.class, new Intent(AppRun.app(), RenXinDetailActivity.class)
                .putExtra("msgId", id).putExtra("title", title)).setup().get();
        // A matching title and a non-empty menu are the sign that the message has been fetched and
        // drawn.
        assertTrue(AppRun.waitFor(15000, () -> title.equals(text(R.id.tv_title)) && !Rx.menuTexts(detail).isEmpty()));
        // the discussion loads next (its loading dialog closes then): a line posted before would be cleared by it
        assertTrue(AppRun.waitFor(15000, () -> !((android.app.ProgressDialog) Rx.field(detail, "pd")).isShowing()));
        return detail;
    }

    /**
     * Reads a view of the current detail screen as a string; the id must belong to a TextView or
     * the cast fails.
     */
    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Exact match against the comma-joined menu labels, so both the entries and their order count;
     * polls for up to 15 seconds because each action reloads the menu after the server answers.
     */
    private boolean menuBecomes(String entries) {
        return AppRun.waitFor(15000, () -> entries.equals(Rx.menuTexts(detail)));
    }

    /**
     * Discussion rows as the stub server stores them; the tests read them in posting order, so
     * index 0 is the first entry.
     */
    private List<Map<String, Object>> discuss() {
        return Rx.rows(servers, "taskmsgDiscuss");
    }

    /**
     * Message-level status; these tests expect 0 while open, 1 once finished, 2 while paused and 3
     * once cancelled.
     */
    private int status(int id) {
        return Store.i(Rx.msg(servers, id).get("status"));
    }

    /**
     * Returns null when no AlertDialog has been shown yet; otherwise the latest dialog's message
     * as text.
     */
    private String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void theMainReceiverReadsPausesRestoresAndMarksItDone() {
        // The required finish time is sent with seconds, and the screen shows it to the minute.
        int id = Rx.sendAsZhangsan(servers, "周五开会", "require_finish_time", "2030-01-01 10:00:00");
        AppRun.loginAs("lisi");
        open(id, "周五开会");
        assertEquals("张三", text(R.id.sender_name));
        assertEquals("未完成", text(R.id.sender_status));
        assertEquals("周五开会的内容", text(R.id.tv_content));
        assertEquals("李四", text(R.id.tv_to));
        assertEquals("王五", text(R.id.tv_cc));
        assertEquals("2030-01-01 10:00", text(R.id.tv_requireFinishTime));
        // Receiver status of user 2, the main receiver shown as 李四, moves 2 on reading, 5 when
        // paused, back to 2 when restored, and 4 once done.
        assertEquals(2, Rx.receiverStatus(servers, id, 2));  // read
        assertEquals("标记,归档,传阅,交办,转发,已办,搁置", Rx.menuTexts(detail));

        Rx.menu(detail, "搁置");
        // Pausing drops 交办, 已办 and 搁置 from the receiver's menu and adds 启用; restoring brings back
        // the full set.
        assertTrue(menuBecomes("标记,归档,传阅,转发,启用"));
        assertEquals(5, Rx.receiverStatus(servers, id, 2));
        Rx.menu(detail, "启用");
        assertTrue(menuBecomes("标记,归档,传阅,交办,转发,已办,搁置"));
        assertEquals(2, Rx.receiverStatus(servers, id, 2));
        Rx.menu(detail, "已办");
        // After 已办 only the four actions that never change the workflow remain.
        assertTrue(menuBecomes("标记,归档,传阅,转发"));
        assertEquals(4, Rx.receiverStatus(servers, id, 2));
        assertEquals(0, status(id));  // the sender has not confirmed yet
        assertTrue(AppRun.waitFor(15000, () -> AppRun.describe(detail.findViewById(R.id.listview)).contains("确认已办结")));

        // A fresh activity has to fetch the thread again, so the workflow lines seen here come
        // from the server, not from the earlier screen.
        open(id, "周五开会");  // reopened, the thread keeps the workflow lines
        String thread = AppRun.describe(detail.findViewById(R.id.listview));
        assertTrue(thread, thread.contains("已搁置该任信") && thread.contains("已重新启用该任信") && thread.contains("确认已办结"));
    }

    @Test
    public void theSenderSeesTheReceiversAndConfirmsItFinished() {
        int id = Rx.sendAsZhangsan(servers, "周五开会", "require_finish_time", "2030-01-01 10:00:00");
        // The main receiver reports done through the server directly, so the sender finds the
        // confirmation line already in the thread.
        Rx.call(servers, "lisi", "sys", "taskmsg/confirm", "msgId", id);  // lisi has done it
        AppRun.loginAs("zhangsan");
        open(id, "周五开会");
        // The sender's menu has 办结 and 取消, which receivers never get.
        assertEquals("标记,归档,传阅,交办,转发,办结,搁置,取消", Rx.menuTexts(detail));
        assertTrue(AppRun.waitFor(15000, () -> AppRun.describe(detail.findViewById(R.id.listview)).contains("确认已办结")));  // lisi's line

        Rx.click(detail, "接收人");
        ReceiversActivity receivers = (ReceiversActivity) AppRun.next(detail);
        ListView rows = (ListView) receivers.findViewById(R.id.lv_attachment);
        // The copy receiver is left out of this screen, so only user 2's row appears.
        assertEquals(1, rows.getAdapter().getCount());  // only the main receivers
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("李四", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        assertTrue(AppRun.describe(row).contains("已办"));

        Rx.menu(detail, "办结");
        // 办结 opens a dialog with an editable time; setting it to the minute shows how the server
        // stores it: "2029-12-31 18:30" becomes "2029-12-31 18:30:00", while the screen shows it
        // back without seconds.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        TextView time = (TextView) confirm.findViewById(R.id.text_time);
        time.setText("2029-12-31 18:30");
        Rx.press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.waitFor(15000, () -> status(id) == 1 && "已完成".equals(text(R.id.sender_status))));
        assertEquals("2029-12-31 18:30:00", Rx.msg(servers, id).get("actual_finish_time"));
        assertTrue(AppRun.waitFor(15000, () -> "2029-12-31 18:30".equals(text(R.id.tv_actualFinishTime))));
        // A finished message leaves the sender the same four entries a receiver has after 已办.
        assertTrue(menuBecomes("标记,归档,传阅,转发"));
    }

    @Test
    public void theSenderPausesRestoresAndCancels() {
        // Sender path: pausing sets status 2, restoring returns the shown status to 未完成, and
        // cancelling sets status 3.
        int id = Rx.sendAsZhangsan(servers, "周五开会");
        AppRun.loginAs("zhangsan");
        open(id, "周五开会");
        Rx.menu(detail, "搁置");
        assertTrue(AppRun.waitFor(15000, () -> "已搁置".equals(text(R.id.sender_status))));
        assertEquals(2, status(id));
        // While paused, the sender's menu has 办结, 启用 and 取消 but no 交办 or 搁置.
        assertTrue(menuBecomes("标记,归档,传阅,转发,办结,启用,取消"));
        Rx.menu(detail, "启用");
        assertTrue(AppRun.waitFor(15000, () -> "未完成".equals(text(R.id.sender_status))));
        Rx.menu(detail, "取消");
        assertTrue(AppRun.waitFor(15000, () -> "已取消".equals(text(R.id.sender_status))));
        assertEquals(3, status(id));
        assertTrue(menuBecomes("标记,归档,传阅,转发"));
    }

    @Test
    public void onlyTheMainReceiverActsAndTheFlagsLimitIt() {
        // In the first message user 3 is the main receiver and user 2 only a copy, with replies
        // off; the second turns off circulating, assigning and forwarding.
        int copy = Rx.sendAsZhangsan(servers, "周五开会", "receiversId", "3", "ccId", "2", "allow_reply", 0);
        int other = Rx.sendAsZhangsan(servers, "交周报", "allow_circulate", 0, "allow_assign", 0, "allow_forward", 0);
        AppRun.loginAs("lisi");
        open(copy, "周五开会");  // lisi is a copy receiver here
        // A copy receiver gets only the three neutral actions; with replies off, the bar's
        // keyboard layout is hidden.
        assertEquals("标记,归档,转发", Rx.menuTexts(detail));
        assertEquals(View.GONE, ((XhsEmoticonsKeyBoardBar) detail.findViewById(R.id.kv_bar)).getKeyboardLayout().getVisibility());  // no replies allowed

        open(other, "交周报");
        // With the three flags off, the main receiver keeps only 已办 and 搁置 next to 标记 and 归档.
        assertEquals("标记,归档,已办,搁置", Rx.menuTexts(detail));
        assertEquals(View.VISIBLE, ((XhsEmoticonsKeyBoardBar) detail.findViewById(R.id.kv_bar)).getKeyboardLayout().getVisibility());
        // The sender cancels on the server while the screen still shows the old menu; the server
        // then refuses 已办, an alert shows its message, and the receiver stays at status 2.
        Rx.call(servers, "zhangsan", "sys", "taskmsg/cancel", "msgId", other);  // cancelled while lisi looks at it
        Rx.menu(detail, "已办");
        assertTrue(AppRun.waitFor(15000, () -> "当前状态不能执行该操作".equals(alert())));
        assertEquals(2, Rx.receiverStatus(servers, other, 2));
    }

    @Test
    public void circulatingAndAssigningAddReceivers() {
        int id = Rx.sendAsZhangsan(servers, "周五开会");
        AppRun.loginAs("lisi");
        open(id, "周五开会");
        Rx.menu(detail, "传阅");
        // The picker result carries the chosen people as a JSON array of id and name.
        Rx.result(detail, new Intent().putExtra("args", "[{\"id\":4,\"name\":\"赵六\"}]"));
        // A new receiver starts at status 1, the state of a receiver told of the message but not
        // yet reading it.
        assertTrue(AppRun.waitFor(15000, () -> Rx.receiverStatus(servers, id, 4) == 1));
        Rx.menu(detail, "交办");
        Rx.result(detail, new Intent().putExtra("args", "[{\"id\":5,\"name\":\"孙七\"}]"));
        assertTrue(AppRun.waitFor(15000, () -> Rx.receiverStatus(servers, id, 5) == 1));
        // The two added receivers follow the two original ones in the receivers list, at positions
        // 2 and 3; circulating gives type 1 (reads) and assigning type 0 (does).
        List<Map<String, Object>> receivers = Store.maps(Rx.msg(servers, id).get("receivers"));
        assertEquals(1, Store.i(receivers.get(2).get("receiver_type")));  // 赵六 reads it
        assertEquals(0, Store.i(receivers.get(3).get("receiver_type")));  // 孙七 does it
        // The screen appends assigned people to the main receivers and circulated people to the
        // copies.
        assertTrue(AppRun.waitFor(15000, () -> text(R.id.tv_to).equals("李四,孙七") && text(R.id.tv_cc).equals("王五,赵六")));
        assertTrue(AppRun.waitFor(15000, () -> AppRun.describe(detail.findViewById(R.id.listview)).contains("[李四]交办给：孙七")));
        open(id, "周五开会");  // reopened, the thread keeps both lines
        String thread = AppRun.describe(detail.findViewById(R.id.listview));
        assertTrue(thread, thread.contains("[李四]传阅给：赵六") && thread.contains("[李四]交办给：孙七"));
    }

    @Test
    public void theDiscussionLoadsAndAReplyIsPosted() {
        int id = Rx.sendAsZhangsan(servers, "周五开会");
        // One reply exists before lisi opens the screen, so the count reads (1).
        Rx.call(servers, "zhangsan", "sys", "taskmsg/discuss", "id", id, "type", "text", "content", "请准时");
        AppRun.loginAs("lisi");
        open(id, "周五开会");
        assertTrue(AppRun.waitFor(15000, () -> "(1)".equals(text(R.id.tv_reply_sum))));
        assertTrue(AppRun.describe(detail.findViewById(R.id.listview)).contains("请准时"));

        XhsEmoticonsKeyBoardBar bar = (XhsEmoticonsKeyBoardBar) detail.findViewById(R.id.kv_bar);
        bar.getEt_chat().setText("收到");
        Rx.click(detail, "发送");
        // Sending takes the text from the bar's input; the new row is second, carries creater_id 2
        // for lisi, and raises the count to (2).
        assertTrue(AppRun.waitFor(15000, () -> discuss().size() == 2));
        Map<String, Object> reply = discuss().get(1);
        assertEquals("收到", reply.get("content"));
        assertEquals(2, Store.i(reply.get("creater_id")));
        assertTrue(AppRun.waitFor(15000, () -> "(2)".equals(text(R.id.tv_reply_sum))));
        // Posting a reply sets the receiver's status to 3.
        assertEquals(3, Rx.receiverStatus(servers, id, 2));  // replied
    }

    @Test
    public void aTagAndAFolderAreSetAndTakenOffFromTheDetail() {
        int id = Rx.sendAsZhangsan(servers, "周五开会");
        // lisi owns the only folder, so the filing list later shows exactly one row.
        Rx.call(servers, "lisi", "sys", "taskmsg/dir/add", "name", "会议");
        AppRun.loginAs("lisi");
        open(id, "周五开会");
        // The folder area is hidden while the message is in no folder.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_folder).getVisibility());

        Rx.menu(detail, "标记");
        RenXinMoveActivity move = (RenXinMoveActivity) AppRun.next(detail);
        // Row 1 of the tag list is stored on the server as -2 under lisi's user id key "2".
        AppRun.tapRow((ListView) move.findViewById(R.id.lv_attachment), 1);  // 紧急不重要
        AppRun.tap(move.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(15000, move::isFinishing));
        // Returning from the move screen refreshes the tag name shown on the detail.
        Rx.back(detail, move);
        assertEquals(-2, Store.i(((Map<?, ?>) Rx.msg(servers, id).get("tags")).get("2")));
        assertEquals("紧急不重要", text(R.id.tagName));

        Rx.menu(detail, "归档");
        move = (RenXinMoveActivity) AppRun.next(detail);
        ListView dirs = (ListView) move.findViewById(R.id.lv_attachment);
        assertTrue(AppRun.waitFor(15000, () -> dirs.getAdapter().getCount() == 1));
        AppRun.tapRow(dirs, 0);
        AppRun.tap(move.findViewById(R.id.btn_more));
        RenXinMoveActivity filing = move;
        assertTrue(AppRun.waitFor(15000, filing::isFinishing));
        Rx.back(detail, move);
        assertEquals("会议", text(R.id.dirName));
        // After filing, lisi's folder list for the message holds folder 1.
        assertEquals("[1]", String.valueOf(((Map<?, ?>) Rx.msg(servers, id).get("dirs")).get("2")));

        AppRun.tap(detail.findViewById(R.id.rl_tag));
        // Item 1 of the tag dialog removes the tag, so the key disappears from the server's tags
        // map and the tag row is hidden.
        Rx.dialogItem(1);  // 取消标签
        assertTrue(AppRun.waitFor(15000, () -> detail.findViewById(R.id.rl_tag).getVisibility() != View.VISIBLE));
        assertNull(((Map<?, ?>) Rx.msg(servers, id).get("tags")).get("2"));
        AppRun.tap(detail.findViewById(R.id.ll_dir));
        Rx.dialogItem(1);  // 移除文件夹: every folder starts checked
        // Item 1 of the folder dialog opens a checklist with every folder ticked, so confirming it
        // unchanged takes the message out of all of them and leaves an empty list.
        Rx.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.waitFor(15000, () -> detail.findViewById(R.id.ll_folder).getVisibility() == View.GONE));
        assertEquals("[]", String.valueOf(((Map<?, ?>) Rx.msg(servers, id).get("dirs")).get("2")));
    }

    @Test
    public void forwardingStartsANewMessageFromThisOne() {
        int id = Rx.sendAsZhangsan(servers, "周五开会");
        AppRun.loginAs("lisi");
        open(id, "周五开会");
        Rx.menu(detail, "转发");
        AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.msg_text));  // 转发任信
        RenXinSendActivity send = (RenXinSendActivity) AppRun.next(detail);
        // The send screen starts from the forwarded message: its title gets the 转发： prefix and its
        // content is copied.
        assertEquals("转发：周五开会", ((TextView) send.findViewById(R.id.et_title)).getText().toString());
        assertEquals("周五开会的内容", ((TextView) send.findViewById(R.id.et_content)).getText().toString());
    }

    @Test
    public void theScreenFollowsTheSendersChangesAndClosesWhenItIsDeleted() {
        int id = Rx.sendAsZhangsan(servers, "周五开会");
        AppRun.loginAs("lisi");
        open(id, "周五开会");
        // The sender pauses on the server; the open screen picks the change up without any tap, so
        // it is given up to 20 seconds.
        Rx.call(servers, "zhangsan", "sys", "taskmsg/pause", "msgId", id);
        assertTrue(AppRun.waitFor(20000, () -> "已搁置".equals(text(R.id.sender_status))));
        Rx.call(servers, "zhangsan", "sys", "taskmsg/delete", "id", id);
        assertTrue(AppRun.waitFor(20000, detail::isFinishing));

        // A screen opened with the delete extra shows a toast instead of loading the message.
        detail = Robolectric.buildActivity(RenXinDetailActivity.class, new Intent(AppRun.app(), RenXinDetailActivity.class)
                .putExtra("msgId", id).putExtra("title", "周五开会").putExtra("delete", true)).setup().get();  // from its notice
        assertEquals("此条任信已被删除!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blindCopiesAreSeenOnlyByTheSenderAndTheirPeers() {
        // User 4 is a blind copy; both 4 and the copy receiver post one line each before lisi
        // looks.
        int id = Rx.sendAsZhangsan(servers, "周五开会", "bccId", "4");
        Rx.call(servers, "zhaoliu", "sys", "taskmsg/discuss", "id", id, "type", "text", "content", "我也看到了");
        Rx.call(servers, "wangwu", "sys", "taskmsg/discuss", "id", id, "type", "text", "content", "收到");
        AppRun.loginAs("lisi");
        open(id, "周五开会");
        // lisi, a main receiver, sees no blind-copy row, and the blind copy's line is left out of
        // the thread and out of the count.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_bcc).getVisibility());
        assertTrue(AppRun.waitFor(15000, () -> "(1)".equals(text(R.id.tv_reply_sum))));
        assertFalse(AppRun.describe(detail.findViewById(R.id.listview)).contains("我也看到了"));

        AppRun.tap(detail.findViewById(R.id.ll_cc));
        ListView rows = (ListView) AppRun.next(detail).findViewById(R.id.lv_attachment);
        assertEquals(1, rows.getAdapter().getCount());
        // The copy list holds only user 3, marked 已回复 because of the earlier post.
        assertEquals("王五", ((ReceiverInfo) rows.getAdapter().getItem(0)).getReceiver_name());
        assertTrue(AppRun.describe(rows.getAdapter().getView(0, null, rows)).contains("已回复"));
    }

    @Test
    public void theSenderConfirmsWithANoteOnTheConfirmScreen() {
        int id = Rx.sendAsZhangsan(servers, "周五开会");
        AppRun.loginAs("zhangsan");
        RenXinConfirmActivity confirm = Robolectric.buildActivity(RenXinConfirmActivity.class,
                new Intent(AppRun.app(), RenXinConfirmActivity.class).putExtra("msgId", id)).setup().get();
        TextView time = (TextView) confirm.findViewById(R.id.tv_actualFinishTime);
        // The finish time starts at the current minute; 16 characters is the length of a value
        // like 2029-12-31 18:30.
        assertEquals(16, time.length());  // now, to start with
        android.widget.EditText note = (android.widget.EditText) confirm.findViewById(R.id.et_content);
        note.setText("已处理\u2705");
        Rx.click(confirm, "确定");
        // A note with an emoji is refused with a field error before anything is sent.
        assertEquals("备注不支持输入特殊字符", note.getError().toString());
        note.setText("已处理");
        time.setText("2029-12-31 18:30");
        Rx.click(confirm, "确定");
        assertTrue(AppRun.waitFor(15000, confirm::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals(1, status(id));
        assertEquals("2029-12-31 18:30:00", Rx.msg(servers, id).get("actual_finish_time"));

        RenXinConfirmActivity again = Robolectric.buildActivity(RenXinConfirmActivity.class,
                new Intent(AppRun.app(), RenXinConfirmActivity.class).putExtra("msgId", id)).setup().get();
        // The message is already finished, so the server refuses a second confirmation; the screen
        // shows a toast and stays open.
        Rx.click(again, "确定");  // already finished: refused
        assertTrue(AppRun.waitFor(15000, () -> "当前状态不能执行该操作".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertFalse(again.isFinishing());
    }

    @Test
    public void theDiscussionTakesALocationAFileAndAVoiceClip() throws Exception {
        int id = Rx.sendAsZhangsan(servers, "周五开会");
        AppRun.loginAs("lisi");
        open(id, "周五开会");
        // The stub location client returns this fixed place; the finally block clears it so no
        // later code gets the same fix.
        com.baidu.location.LocationClient.setPosition(39.9, 116.4, "北京市朝阳区");
        try {
            // Index 3 of the bar's app grid is the location entry and index 2 the file picker.
            AppRun.tapApp(detail.findViewById(R.id.kv_bar), 3);  // 位置
            assertTrue(AppRun.waitFor(15000, () -> discuss().size() == 1));
        } finally {
            com.baidu.location.LocationClient.clearPosition();
        }
        assertEquals("location", discuss().get(0).get("type"));
        assertEquals("北京市朝阳区", discuss().get(0).get("location_address"));

        File dir = new File(AppRun.app().getCurrentUser(false).getCacheDir());
        File doc = new File(dir, "议程.txt");
        Files.write(doc.toPath(), "一、开场".getBytes("UTF-8"));
        AppRun.tapApp(detail.findViewById(R.id.kv_bar), 2);  // 文件: the file picker
        Rx.result(detail, new Intent().putExtra("data", new java.util.ArrayList<>(List.of(doc.getPath()))));
        assertTrue(AppRun.waitFor(15000, () -> discuss().size() == 2));
        Map<String, Object> file = discuss().get(1);
        assertEquals("file", file.get("type"));
        assertEquals("议程.txt", file.get("file_name"));
        // The file's row appears before its upload is done, so the test waits until the server
        // store holds bytes under the row's file_code.
        assertTrue(AppRun.waitFor(15000, () -> servers.store().filesByCode.containsKey(String.valueOf(file.get("file_code")))));

        // a voice clip: the record button is held down for more than two seconds while the microphone writes the take
        AppRun.tap(AppRun.byText(detail.findViewById(R.id.kv_bar), "语音"));
        RecordButton record = (RecordButton) Rx.field(detail.findViewById(R.id.kv_bar), "btn_voice");
        // Held for 2600 ms, the clip is stored as 2 seconds.
        AppRun.record(record, 2600);
        assertTrue(AppRun.waitFor(15000, () -> discuss().size() == 3));
        assertEquals("voice", discuss().get(2).get("type"));
        assertEquals(2, Store.i(discuss().get(2).get("voice_seconds")));
        assertTrue(AppRun.waitFor(15000, () -> "(3)".equals(text(R.id.tv_reply_sum))));
    }
}
