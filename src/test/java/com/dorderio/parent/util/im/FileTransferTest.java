/*
 * Checks that file transfers started through IMHelper fail and report it when the server refuses
 * them or the client has no session. Each test runs logged in as zhangsan, with files written into
 * a fresh temp directory. Chat sends are tracked through a Msg row inserted beforehand and read
 * back from the database. Attachment transfers are tracked through the app broadcasts that
 * Robolectric records.
 */
package com.dorderio.parent.util.im;

import android.content.Intent;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.stubs.server.Servers;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Refusals in the TCP file transfers of util/im (their happy paths run in ChatFilesTest, NetdiskActivityTest and RenXinAttachTest). */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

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

    /**
     * Writes a short UTF-8 text so that every test file has content to send.
     */
    private File file(String name) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), "工作计划".getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The last broadcast of the action, once it has been sent. */
    private Intent broadcast(String action) {
        // Scans every broadcast the app has sent, matching the action with the
        // com.dorderio.parent. prefix added and letting later matches overwrite earlier ones. A
        // null result means none yet, which is what waitFor polls on.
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
        // The row starts as Transfer_status_no, so a later Transfer_status_fail can only come from
        // the transfer under test.
        msg.setTransfer_status(MessageHelper.Transfer_status_no);
        DBHelper.getSession(app, true).getMsgDao().insert(msg);
        return msg;
    }

    private Msg reload(Msg msg) {
        // Clearing the session before the lookup makes loadMsgById read the row again rather than
        // hand back an instance the session already holds.
        DBHelper.getSession(app, true).clear();
        return MessageHelper.loadMsgById(msg.getId(), app);
    }

    @Test
    public void aRefusedOrSessionlessChatFileFails() throws Exception {
        Msg toNoGroup = fileMsg(file("a.txt").getPath());
        // Group 99 is expected to be refused. The failure shows both as a chatFileFail broadcast
        // and as Transfer_status_fail on the stored message.
        IMHelper.sendFile(app, 0, toNoGroup.getFile_path(), "file", toNoGroup.getId(), 0, "group", 99);
        assertTrue(AppRun.waitFor(20000, () -> broadcast("chatFileFail") != null));
        assertEquals(MessageHelper.Transfer_status_fail, reload(toNoGroup).getTransfer_status().intValue());

        Msg offline = fileMsg(file("b.txt").getPath());
        // Without a session id the send must end as Transfer_status_fail, and the server's msgs
        // store must stay empty.
        app.setSessionId(null);
        IMHelper.sendFile(app, 2, offline.getFile_path(), "file", offline.getId(), 0, null, 0);
        assertTrue(AppRun.waitFor(20000, () -> reload(offline).getTransfer_status() == MessageHelper.Transfer_status_fail));
        assertEquals(0, servers.store().msgs.size());
    }

    @Test
    public void anUnknownAttachmentAndAnUploadToAForbiddenFolderFail() throws Exception {
        // A code the server does not hold must end in an attachmentDownloadFail broadcast.
        IMHelper.downloadAttach(app, 0, "no-such-code", new File(dir, "none.txt").getPath(), "notice", 5);
        assertTrue(AppRun.waitFor(15000, () -> broadcast("attachmentDownloadFail") != null));

        IMHelper.uploadFile(app, 1, file("x.txt").getPath(), "disk-2", 99);
        assertTrue(AppRun.waitFor(20000, () -> broadcast("attachmentUploadFail") != null));
        Intent fail = broadcast("attachmentUploadFail");
        // The failure broadcast carries the target folder id back as args and the server's refusal
        // text in message.
        assertEquals("disk-2", fail.getStringExtra("args"));
        assertTrue(fail.getStringExtra("message").contains("没有上传到该文件夹的权限"));
    }
}
