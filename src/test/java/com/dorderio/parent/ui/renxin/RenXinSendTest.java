/*
 * Robolectric tests for writing a message on the send screen against stub servers started fresh
 * for each test. The helpers type into a field, pick receivers by tapping a labelled row and
 * feeding the picker's "args" result, and ask the server for a user's box through listOf. Each
 * test fills the form, taps send, save-draft or back, and then checks the field errors, the
 * toasts, the stored message and what each receiver's boxes return. The store starts empty in
 * every test, so the first message saved gets id 1.
 */
package com.dorderio.parent.ui.renxin;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing a 任信 (RenXinSendActivity): sending it to its receivers, the form's checks, drafts, a chat message as its start. */
@RunWith(RobolectricTestRunner.class)
public class RenXinSendTest {

    /**
     * Stub server set started in setUp and stopped in tearDown.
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

    private static void type(RenXinSendActivity send, int id, String text) {
        ((EditText) send.findViewById(id)).setText(text);
    }

    /**
     * Taps the row whose label is given, then returns the picker's result: a comma-separated id
     * string such as "2", which the screen shows as the person's name.
     */
    private static void pick(RenXinSendActivity send, String row, String ids) {
        Rx.click(send, row);
        Rx.result(send, new Intent().putExtra("args", ids));
    }

    /**
     * Asks the server directly for a user's box, so the receivers' view is checked without logging
     * them in.
     */
    private List<Object> listOf(String user, String box) {
        return Store.list(Rx.call(servers, user, "sys", "taskmsg/getList", "msgType", box).get("list"));
    }

    @Test
    public void aMessageSentFromTheTabReachesItsReceivers() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        AppRun.tap(main.findViewById(R.id.main_tab_renxin));
        // The tab's 默认模板 menu entry is the way this test reaches the send screen.
        Rx.menu(main, "默认模板");
        RenXinSendActivity send = (RenXinSendActivity) AppRun.next(main);
        type(send, R.id.et_title, "周五开会");
        type(send, R.id.et_content, "下午三点在会议室");
        pick(send, "接收人", "2");
        assertEquals("李四", ((TextView) send.findViewById(R.id.tv_to)).getText().toString());
        pick(send, "抄送人", "3");
        Rx.click(send, "要求完成时间");
        // Confirming the time dialog unchanged keeps the current minute; the server later stores
        // it with ":00" added.
        Rx.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);  // 设置: now
        String finish = ((TextView) send.findViewById(R.id.tv_requireFinishTime)).getText().toString();
        assertEquals(16, finish.length());
        AppRun.tap(send.findViewById(R.id.btn_ok));

        assertTrue(AppRun.waitFor(15000, send::isFinishing));
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> msg = Rx.msg(servers, 1);
        assertEquals("周五开会", msg.get("title"));
        assertEquals(finish + ":00", msg.get("require_finish_time"));
        assertFalse((Boolean) msg.get("draft"));
        // Right after sending, the main receiver is at status 1, told but not yet reading.
        assertEquals(1, Rx.receiverStatus(servers, 1, 2));  // told, not read yet
        assertEquals(1, Store.i(Store.maps(msg.get("receivers")).get(1).get("receiver_type")));  // wangwu is a copy
        assertEquals(1, listOf("lisi", "未读和在办").size());
        assertEquals(1, listOf("wangwu", "接收的").size());
        // One push goes to the main receiver and the copy together, their ids joined as "2,3".
        assertTrue(servers.messages().stream().anyMatch(m -> "taskmsg".equals(m.get("appCode")) && "2,3".equals(m.get("receiversId"))));
    }

    @Test
    public void theFormAsksForTitleReceiverAndContentAndShowsARefusal() {
        AppRun.loginAs("zhangsan");
        RenXinSendActivity send = Robolectric.buildActivity(RenXinSendActivity.class).setup().get();
        AppRun.tap(send.findViewById(R.id.btn_ok));
        // The checks run title, then receiver, then content, stopping at the first missing one
        // with an error on that field.
        assertEquals("请输入标题", ((EditText) send.findViewById(R.id.et_title)).getError().toString());
        type(send, R.id.et_title, "周五开会");
        AppRun.tap(send.findViewById(R.id.btn_ok));
        assertEquals("请选择接收人", ((TextView) send.findViewById(R.id.tv_to)).getError().toString());
        pick(send, "接收人", "2");
        AppRun.tap(send.findViewById(R.id.btn_ok));
        assertEquals("请输入内容", ((EditText) send.findViewById(R.id.et_content)).getError().toString());
        // After a short wait the server still has no row, so a refused form is never sent.
        AppRun.idle(300);
        assertTrue(Rx.rows(servers, "taskmsg").isEmpty());

        type(send, R.id.et_content, "下午三点");
        // The session is removed under the store's lock, so the next request is answered as from
        // an expired login.
        synchronized (servers.store()) {
            servers.store().sessions.remove(AppRun.app().getSessionId());  // the session ran out
        }
        AppRun.tap(send.findViewById(R.id.btn_ok));
        assertTrue(AppRun.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "会话已失效，请重新登录".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertFalse(send.isFinishing());
        assertTrue(Rx.rows(servers, "taskmsg").isEmpty());
    }

    @Test
    public void aDraftIsKeptThenWrittenOnAndSent() {
        AppRun.loginAs("zhangsan");
        RenXinSendActivity send = Robolectric.buildActivity(RenXinSendActivity.class).setup().get();
        type(send, R.id.et_title, "周五开会");
        pick(send, "接收人", "2");
        Rx.click(send, "存草稿");  // a draft needs only its title
        assertTrue(AppRun.waitFor(15000, send::isFinishing));
        assertEquals("已存草稿", ShadowToast.getTextOfLatestToast());
        // The draft is stored with draft true and shows only in the sender's draft box, not in the
        // receiver's inbox.
        assertTrue((Boolean) Rx.msg(servers, 1).get("draft"));
        assertEquals(0, listOf("lisi", "接收的").size());
        assertEquals(1, listOf("zhangsan", "草稿箱").size());

        send = Robolectric.buildActivity(RenXinSendActivity.class, new Intent(AppRun.app(), RenXinSendActivity.class)
                .putExtra("draftId", 1)).setup().get();
        RenXinSendActivity draft = send;
        // A reopened draft loads its receivers asynchronously; the tv_to tag holding "2" shows
        // they arrived.
        assertTrue(AppRun.waitFor(15000, () -> "2".equals(((TextView) draft.findViewById(R.id.tv_to)).getTag())));
        assertEquals("周五开会", ((EditText) send.findViewById(R.id.et_title)).getText().toString());
        type(send, R.id.et_content, "下午三点");
        AppRun.tap(send.findViewById(R.id.btn_ok));
        assertTrue(AppRun.waitFor(15000, draft::isFinishing));
        // Sending updates the draft record itself: still one row, with draft now false.
        assertEquals(1, Rx.rows(servers, "taskmsg").size());  // the draft itself is sent
        assertFalse((Boolean) Rx.msg(servers, 1).get("draft"));
        assertEquals(1, listOf("lisi", "接收的").size());
        assertEquals(0, listOf("zhangsan", "草稿箱").size());
    }

    @Test
    public void aChatMessageStartsTheContentAndAContactsPageGoesBackToTheMessages() {
        AppRun.loginAs("zhangsan");
        Msg text = new Msg();
        text.setType("im_text");
        text.setContent("明天交材料");
        // A text chat message passed as chatMsg starts the content field.
        RenXinSendActivity send = Robolectric.buildActivity(RenXinSendActivity.class, new Intent(AppRun.app(), RenXinSendActivity.class)
                .putExtra("chatMsg", text)).setup().get();
        assertEquals("明天交材料", ((EditText) send.findViewById(R.id.et_content)).getText().toString());

        send = Robolectric.buildActivity(RenXinSendActivity.class, new Intent(AppRun.app(), RenXinSendActivity.class)
                .putExtra("isRebackMessage", true)).setup().get();
        // The array lets the anonymous receiver set a flag the test can read afterwards.
        final boolean[] told = {false};
        AppRun.app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                told[0] = true;
            }
        }, new android.content.IntentFilter("com.dorderio.parent.rebackMessageTab"));
        // With isRebackMessage set, going back broadcasts the rebackMessageTab action and then
        // closes the screen.
        AppRun.tap(send.findViewById(R.id.btn_back));
        assertTrue(AppRun.waitFor(15000, () -> told[0]));
        assertTrue(send.isFinishing());
    }

    @Test
    public void chosenFilesAndAVoiceClipAreUploadedAndCarriedByTheMessage() throws Exception {
        AppRun.loginAs("zhangsan");
        RenXinSendActivity send = Robolectric.buildActivity(RenXinSendActivity.class).setup().get();
        type(send, R.id.et_title, "周五开会");
        pick(send, "接收人", "2");
        java.io.File dir = new java.io.File(AppRun.app().getCurrentUser(false).getCacheDir());
        java.io.File doc = new java.io.File(dir, "议程.txt");
        java.nio.file.Files.write(doc.toPath(), "一、开场".getBytes("UTF-8"));
        java.io.File plan = new java.io.File(dir, "方案.txt");
        java.nio.file.Files.write(plan.toPath(), "二、讨论".getBytes("UTF-8"));
        java.io.File clip = new java.io.File(dir, "clip.amr");
        java.nio.file.Files.write(clip.toPath(), new byte[]{1, 2, 3});
        Rx.click(send, "附件");
        // The file picker returns its paths in the "data" list, and the recorder returns its path
        // with a "second" length.
        Rx.result(send, new Intent().putExtra("data", new java.util.ArrayList<>(List.of(doc.getPath(), plan.getPath()))));
        Rx.click(send, "录音");
        Rx.result(send, new Intent().putExtra("path", clip.getPath()).putExtra("second", 4));
        // Chosen file names are joined with 、 and the clip length is shown in seconds, so 4
        // seconds reads 4″.
        assertEquals("议程.txt、方案.txt", ((TextView) send.findViewById(R.id.tv_attach)).getText().toString());
        assertEquals("4″", ((TextView) send.findViewById(R.id.tv_voice)).getText().toString());
        // With files attached, sending goes ahead without content text.
        AppRun.tap(send.findViewById(R.id.btn_ok));  // no text needed with files

        assertTrue(AppRun.waitFor(15000, send::isFinishing));
        Map<String, Object> msg = Rx.msg(servers, 1);
        List<Map<String, Object>> attachs = Store.maps(msg.get("attachs"));
        assertEquals("议程.txt", attachs.get(0).get("name"));
        assertEquals(4, Store.i(msg.get("voice_seconds")));
        Map<String, Store.FileRec> files = servers.store().filesByCode;
        // Uploads finish after the send, so the test waits until the store holds data for both
        // attachment codes and the voice code, then compares the stored bytes with the files
        // written above.
        assertTrue(AppRun.waitFor(15000, () -> files.containsKey(String.valueOf(attachs.get(0).get("code")))
                && files.containsKey(String.valueOf(attachs.get(1).get("code"))) && files.containsKey(String.valueOf(msg.get("voice_code")))));
        assertEquals("一、开场", new String(files.get(String.valueOf(attachs.get(0).get("code"))).data, "UTF-8"));
        assertEquals("二、讨论", new String(files.get(String.valueOf(attachs.get(1).get("code"))).data, "UTF-8"));
    }
}
