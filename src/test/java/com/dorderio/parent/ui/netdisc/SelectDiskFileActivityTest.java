/*
 * Drives the net-disk folder picker under Robolectric against stub servers that are started fresh
 * for each test and stopped after it. Each test puts a file into the stub store, logs in, and
 * opens a screen that offers saving to the net disk. It then walks SelectDiskFileActivity to a
 * folder and hands the picker's result back to the screen that started it. Finally it checks the
 * new netdiskFile row and the stored bytes on the server. The helper pickTeachingFolder expects
 * the picker to be at its root list.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.chat.ChatActivity;
import com.dorderio.parent.ui.renxin.Info;
import com.dorderio.parent.ui.renxin.RenxinAttchActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The folder picker (SelectDiskFileActivity) as 任信 attachments and chat files use it to save into the net disk,
 * a net-disk file sent to a chat, and the local file records (NetDiskFileRecordActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class SelectDiskFileActivityTest {
    /**
     * Stub servers for one test: setUp creates them and tearDown stops them, so no stored rows or
     * files leak into the next test.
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
     * Builds the attachment screen as if it had been opened for message 1 with a single attachment
     * made from the stored record's code, name and byte length. setup() brings the activity to the
     * resumed state, so its list is already filled when it is returned.
     */
    private Activity attachments(Store.FileRec rec) {
        ArrayList<Info> attach = new ArrayList<>(List.of(new Info(rec.code, rec.name, rec.data.length)));
        Intent intent = new Intent(AppRun.app(), RenxinAttchActivity.class).putExtra("msgId", 1).putExtra("msgName", "请假")
                .putExtra("templateId", 0).putExtra("attach", attach).putExtra("sender_id", 2).putExtra("sender_name", "李四");
        return Robolectric.buildActivity(RenxinAttchActivity.class, intent).setup().get();
    }

    /** In the picker: 公共文件, then the folder 教案, then 保存. */
    private static void pickTeachingFolder(Activity picker) {
        // The root must show exactly the two entries 我的文件 and 公共文件. Row 1 is therefore the public
        // area, and the folder-id and look values checked later depend on that choice.
        assertEquals("我的文件\n公共文件\n", DiskRun.rows(DiskRun.list(picker)));
        DiskRun.click(DiskRun.list(picker), 1);
        // Folder contents load asynchronously, so the test waits up to 15 s for 教案 to appear
        // before it taps. Only presence is checked, and row 0 is tapped on the assumption that it
        // is that folder.
        assertTrue(AppRun.waitFor(15000, () -> DiskRun.rows(DiskRun.list(picker)).contains("教案")));
        DiskRun.click(DiskRun.list(picker), 0);
        // The notice view becoming visible is the signal this test uses that the opened folder has
        // finished loading.
        assertTrue(AppRun.waitFor(15000, () -> picker.findViewById(R.id.notice).getVisibility() == View.VISIBLE));
        assertEquals("教案", ((TextView) picker.findViewById(R.id.txt_title)).getText().toString());
        AppRun.tap(picker.findViewById(R.id.btn_ok));
    }

    /**
     * Saves a 任信 attachment into the public 教案 folder, then finds the downloaded copy among the
     * local document records.
     */
    @Test
    public void renxinAttachmentIsSavedIntoThePickedFolderAndListedAsALocalFile() throws Exception {
        byte[] data = "请假条".getBytes(StandardCharsets.UTF_8);
        Store.FileRec rec = servers.store().saveFile(null, "假条.doc", "taskmsg", 1, 2, data);
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        Activity attach = attachments(rec);
        ListView list = attach.findViewById(R.id.lv_attachment);
        // A long press on the attachment opens a dialog. Tapping its msg_dialog entry starts the
        // folder picker.
        AppRun.longPress(list, 0);
        AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.msg_dialog));
        Activity picker = AppRun.next(attach);
        assertTrue(picker instanceof SelectDiskFileActivity);
        // Confirming while still at the root, with no folder chosen, is refused with a toast and
        // the picker stays open.
        AppRun.tap(picker.findViewById(R.id.btn_ok));
        assertEquals("请选择文件夹", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        pickTeachingFolder(picker);
        // Passes the picker's result intent back to the attachment screen, which then starts the
        // upload.
        DiskRun.returnResult(attach, picker);
        assertTrue(AppRun.waitFor(15000, () -> "已成功保存到网盘".equals(ShadowToast.getTextOfLatestToast())));
        // The table was empty before, so its first entry is the saved copy. The expected values
        // are folder 1 and look 1, from the public branch taken in pickTeachingFolder, and creator
        // 1.
        Map<String, Object> kept = servers.store().table("netdiskFile").firstEntry().getValue();
        assertEquals(List.of("假条.doc", 1, 1, 1), List.of(kept.get("name"), Store.i(kept.get("folder_id")), Store.i(kept.get("look")),
                Store.i(kept.get("create_uid"))));
        // The copy's first version must point at a stored file whose bytes equal the original
        // attachment.
        assertArrayEquals(data, servers.store().file(0, Store.s(Store.maps(kept.get("versions")).get(0).get("code"))).data);

        // the downloaded attachment shows under 本地文档 and opens; 本地视频 has none
        DiskRun.click(list, 0);
        // Tapping the row downloads the attachment and then launches a viewer, so a started
        // activity shows that the download completed.
        assertTrue(AppRun.waitFor(15000, () -> shadowOf(attach).getNextStartedActivity() != null));
        AppRun.tap(main.findViewById(R.id.main_tab_netdisk));
        Activity records = DiskRun.open(main, R.id.ll_native_document);
        assertEquals("文档", ((TextView) records.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(DiskRun.rows(DiskRun.list(records)).startsWith("假条.doc"));
        DiskRun.click(DiskRun.list(records), 0);
        // Opening a local record fires ACTION_VIEW on a file that keeps the attachment's name.
        Intent view = shadowOf(records).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("假条.doc", new File(view.getData().getPath()).getName());
        Activity videos = DiskRun.open(main, R.id.ll_native_video);
        // The video records screen has no rows, so it shows its empty notice.
        assertEquals(View.VISIBLE, videos.findViewById(R.id.notice).getVisibility());
    }

    @Test
    public void aRefusedSaveShowsTheReason() {
        // A net-disk limit of 1 for org 1 is smaller than the 16-byte file, so the server must
        // refuse the save.
        servers.store().orgs.get(1).put("netdisk_limit", 1L);
        Store.FileRec rec = servers.store().saveFile(null, "大文件.doc", "taskmsg", 1, 2, new byte[16]);
        AppRun.loginAs("zhangsan");
        Activity attach = attachments(rec);
        ListView list = attach.findViewById(R.id.lv_attachment);
        AppRun.longPress(list, 0);
        AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.msg_dialog));
        Activity picker = AppRun.next(attach);
        DiskRun.click(DiskRun.list(picker), 0);
        assertTrue(AppRun.waitFor(15000, () -> picker.findViewById(R.id.notice).getVisibility() == View.VISIBLE));
        // Opening 我的文件 and going back must restore the two-entry root list before the test opens
        // that folder again and confirms.
        AppRun.tap(picker.findViewById(R.id.btn_back));
        assertEquals("我的文件\n公共文件\n", DiskRun.rows(DiskRun.list(picker)));
        DiskRun.click(DiskRun.list(picker), 0);
        assertTrue(AppRun.waitFor(15000, () -> picker.findViewById(R.id.notice).getVisibility() == View.VISIBLE));
        AppRun.tap(picker.findViewById(R.id.btn_ok));
        // Saving into 我的文件 returns look 0 in the result, unlike the 1 returned for the public
        // area.
        assertEquals(0, shadowOf(picker).getResultIntent().getIntExtra("look", -1));
        DiskRun.returnResult(attach, picker);
        // ProgressDialog is itself an AlertDialog, so it is excluded. Otherwise the upload spinner
        // would satisfy the wait before the error dialog appears.
        assertTrue(AppRun.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        assertEquals("网盘空间不足", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(servers.store().table("netdiskFile").isEmpty());
    }

    @Test
    public void aNetDiskFileSentToAChatCanBeSavedBackFromTheChat() {
        byte[] data = "课件".getBytes(StandardCharsets.UTF_8);
        // Puts a file into zhangsan's own net disk first, so the chat sends an existing net-disk
        // file rather than a local one.
        Map<String, Object> file = servers.diskUpload("zhangsan", 0, 0, "课件.ppt", data);
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ApplicationHelper.openChat(main, "2", null, null, null, null, null);
        ChatActivity chat = (ChatActivity) AppRun.next(main);

        // 文件 of the chat's + panel, and the file selector's reply with a net-disk file
        AppRun.tapApp(chat.findViewById(R.id.kv_bar), 2);
        Intent selector = shadowOf(chat).getNextStartedActivity();
        assertEquals(com.dorderio.parent.ui.FileSelectorActivity.class.getName(), selector.getComponent().getClassName());
        // Builds the NetDiskInfo that the file selector would return, from the uploaded row's id
        // and its first version's code and size.
        NetDiskInfo info = Utility.CreateGson().fromJson("{\"id\":" + file.get("id") + ",\"name\":\"课件.ppt\",\"look\":0,\"last_size\":"
                + data.length + ",\"last_code\":\"" + Store.maps(file.get("versions")).get(0).get("code") + "\"}", NetDiskInfo.class);
        // The empty "data" list means no local files are chosen, so only the net-disk entry is
        // sent.
        Intent reply = new Intent().putExtra("data", new ArrayList<String>()).putExtra("netdisk", new ArrayList<>(List.of(info)));
        DiskRun.returnResult(chat, selector, reply);
        assertTrue(AppRun.waitFor(15000, () -> servers.messages().stream().anyMatch(m -> "课件.ppt".equals(m.get("fileName")))));
        Map<String, Object> sent = servers.messages().stream().filter(m -> "课件.ppt".equals(m.get("fileName"))).findFirst().get();
        assertEquals(2, Store.i(sent.get("receiverId")));
        MsgDao dao = DBHelper.getSession(chat, false).getMsgDao();
        // The one-element array lets the lambda keep the Msg row it finds, because a local
        // variable captured by a lambda cannot be reassigned.
        Msg[] msg = new Msg[1];
        assertTrue(AppRun.waitFor(15000, () -> (msg[0] = dao.queryBuilder().where(MsgDao.Properties.Content.eq("课件.ppt"),
                MsgDao.Properties.Server_id.eq(Store.i(sent.get("id")))).unique()) != null));

        // Calls the chat's save action directly with the stored message instead of going through
        // its menu.
        chat.saveAsNetdisk(msg[0]);
        Activity picker = AppRun.next(chat);
        assertTrue(picker instanceof SelectDiskFileActivity);
        pickTeachingFolder(picker);
        DiskRun.returnResult(chat, picker);
        assertTrue(AppRun.waitFor(15000, () -> "已成功保存到网盘".equals(ShadowToast.getTextOfLatestToast())));
        // The uploaded original is already in the table, so the saved copy is the last entry
        // rather than the first.
        Map<String, Object> copy = servers.store().table("netdiskFile").lastEntry().getValue();
        assertEquals(List.of("课件.ppt", 1, 1), List.of(copy.get("name"), Store.i(copy.get("folder_id")), Store.i(copy.get("look"))));
        assertArrayEquals(data, servers.store().file(0, Store.s(Store.maps(copy.get("versions")).get(0).get("code"))).data);
    }
}
