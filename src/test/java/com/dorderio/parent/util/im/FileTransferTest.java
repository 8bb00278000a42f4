package com.dorderio.parent.util.im;

import android.content.Intent;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.push.ImPeer;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TCP file transfers of util/im against the file-socket stand-in: chat files, attachments and net-disk files. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private static final byte[] DATA = "第一季度工作计划\n".repeat(300).getBytes(StandardCharsets.UTF_8);

    private Servers servers;
    private MeansApplication app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        servers = AppRun.servers();
        AppRun.loginAs("zhangsan");
        app = AppRun.app();
        dir = Files.createTempDirectory("im").toFile();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    private File file(String name) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), DATA);
        return f;
    }

    /** The last broadcast of the action, once it has been sent. */
    private Intent broadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().equals("com.dorderio.parent." + action))
                last = i;
        return last;
    }

    private Msg fileMsg(String path) {
        Msg msg = new Msg();
        msg.setId(Utility.GetGUID());
        msg.setType("im_file");
        msg.setContent(new File(path).getName());
        msg.setContent_type("file");
        msg.setFile_path(path);
        msg.setDirectiond("out");
        msg.setUser_id(1);
        msg.setSender_id(1);
        msg.setCreate_time(new Date());
        msg.setTransfer_status(MessageHelper.Transfer_status_no);
        DBHelper.getSession(app, true).getMsgDao().insert(msg);
        return msg;
    }

    private Msg reload(Msg msg) {
        DBHelper.getSession(app, true).clear();
        return MessageHelper.loadMsgById(msg.getId(), app);
    }

    @Test
    public void aChatFileIsSentToTheOtherUser() throws Exception {
        try (ImPeer lisi = new ImPeer("lisi")) {
            Msg msg = fileMsg(file("计划.txt").getPath());
            IMHelper.sendFile(app, 2, msg.getFile_path(), "file", msg.getId(), 0, null, 0);
            assertTrue(AppRun.waitFor(10000, () -> broadcast("chatFileFinish") != null));
            Msg sent = reload(msg);
            assertEquals(MessageHelper.Transfer_status_success, sent.getTransfer_status().intValue());
            Map<String, Object> stored = servers.store().msgs.get(sent.getServer_id());
            assertEquals("计划.txt", stored.get("fileName"));
            assertArrayEquals(DATA, servers.store().files.get(Store.i(stored.get("_file"))).data);
            assertTrue(AppRun.waitFor(5000, () -> lisi.received.stream().anyMatch(m -> m instanceof Map && "fileMsg".equals(((Map<?, ?>) m).get("type")))));
        }
    }

    @Test
    public void aRefusedOrSessionlessChatFileFails() throws Exception {
        Msg toNoGroup = fileMsg(file("a.txt").getPath());
        IMHelper.sendFile(app, 0, toNoGroup.getFile_path(), "file", toNoGroup.getId(), 0, "group", 99);
        assertTrue(AppRun.waitFor(10000, () -> broadcast("chatFileFail") != null));
        assertEquals(MessageHelper.Transfer_status_fail, reload(toNoGroup).getTransfer_status().intValue());

        Msg offline = fileMsg(file("b.txt").getPath());
        app.setSessionId(null);
        IMHelper.sendFile(app, 2, offline.getFile_path(), "file", offline.getId(), 0, null, 0);
        assertTrue(AppRun.waitFor(10000, () -> reload(offline).getTransfer_status() == MessageHelper.Transfer_status_fail));
        assertEquals(0, servers.store().msgs.size());
    }

    @Test
    public void anAttachmentUploadedCanBeDownloadedAgain() throws Exception {
        IMHelper.uploadAttach(app, "notice", file("附件.txt").getPath(), "code-1", 5, false);
        assertTrue(AppRun.waitFor(10000, () -> broadcast("attachmentUploadFinish") != null));
        assertEquals("code-1", broadcast("attachmentUploadFinish").getStringExtra("args"));
        Store.FileRec rec = servers.store().file(0, "code-1");
        assertEquals("notice", rec.appCode);
        assertEquals(5, rec.appDataId);

        File copy = new File(dir, "copy/附件.txt");
        IMHelper.downloadAttach(app, 0, "code-1", copy.getPath(), "notice", 5);
        assertTrue(AppRun.waitFor(10000, () -> broadcast("attachmentDownloadFinish") != null));
        assertEquals(copy.getPath(), broadcast("attachmentDownloadFinish").getStringExtra("filePath"));
        assertArrayEquals(DATA, Files.readAllBytes(copy.toPath()));

        IMHelper.downloadAttach(app, 0, "no-such-code", new File(dir, "none.txt").getPath(), "notice", 5);
        assertTrue(AppRun.waitFor(15000, () -> broadcast("attachmentDownloadFail") != null));
    }

    @Test
    public void aNetDiskFileUploadedCanBeDownloadedAgain() throws Exception {
        IMHelper.uploadFile(app, 1, file("教案.txt").getPath(), "disk-1", 1);
        assertTrue(AppRun.waitFor(10000, () -> broadcast("attachmentUploadFinish") != null));
        Map<?, ?> nrm = Store.GSON.fromJson(broadcast("attachmentUploadFinish").getStringExtra("value"), Map.class);
        int fileId = Store.i(nrm.get("fileId"));
        assertEquals("教案.txt", servers.store().table("netdiskFile").get(fileId).get("name"));

        File copy = new File(dir, "down/教案.txt");
        IMHelper.downloadFile(app, 1, fileId, copy.getPath(), 1);
        assertTrue(AppRun.waitFor(10000, () -> broadcast("attachmentDownloadFinishById") != null));
        assertArrayEquals(DATA, Files.readAllBytes(copy.toPath()));

        IMHelper.uploadFile(app, 1, file("x.txt").getPath(), "disk-2", 99);
        assertTrue(AppRun.waitFor(10000, () -> broadcast("attachmentUploadFail") != null));
        Intent fail = broadcast("attachmentUploadFail");
        assertEquals("disk-2", fail.getStringExtra("args"));
        assertNotNull(fail.getStringExtra("message"));
        assertTrue(fail.getStringExtra("message").contains("没有上传到该文件夹的权限"));
    }
}
