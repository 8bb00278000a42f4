/*
 * Follows one 任信 attachment through lisi's detail screen, the attachment list, its download and
 * the local file record, and then saves it to the net disk. The stub servers are created before
 * the test and stopped after it. The test stores the file, sends the 任信 as zhangsan, logs in as
 * lisi, and drives each screen in turn.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.File_record;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A 任信's attachments (RenxinAttchActivity): opened from the detail, downloaded and recorded, saved to the net disk. */
@RunWith(RobolectricTestRunner.class)
public class RenXinAttachTest {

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
     * Reads the status text of the first attachment row, which is built fresh through the adapter.
     */
    private String status(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_status)).getText().toString();
    }

    @Test
    public void anAttachmentIsDownloadedOpenedRecordedAndSavedToTheNetDisk() throws Exception {
        byte[] data = "下午三点在会议室".getBytes(StandardCharsets.UTF_8);
        // Stores the attachment under a fixed code so the message below can refer to it and the
        // cache path can be predicted.
        servers.store().saveFile("code-minutes.txt", "会议纪要.txt", "taskmsg.file", 0, 1, data);
        int id = Rx.sendAsZhangsan(servers, "周五开会", "attachs", List.of(Store.map("code", "code-minutes.txt", "name", "会议纪要.txt",
                "size", data.length)));
        AppRun.loginAs("lisi");
        RenXinDetailActivity detail = Robolectric.buildActivity(RenXinDetailActivity.class, new Intent(AppRun.app(), RenXinDetailActivity.class)
                .putExtra("msgId", id).putExtra("title", "周五开会")).setup().get();
        TextView count = (TextView) detail.findViewById(R.id.tv_attach);
        // The detail loads asynchronously, so the test waits until its attachment count reads 1个
        // before tapping it.
        assertTrue(AppRun.waitFor(15000, () -> "1个".equals(count.getText().toString())));
        Rx.click(detail, "1个");
        RenxinAttchActivity attach = (RenxinAttchActivity) AppRun.next(detail);
        ListView list = (ListView) attach.findViewById(R.id.lv_attachment);
        assertEquals("未下载", status(list));

        AppRun.tapRow(list, 0);
        // The download lands in the user's cache directory under taskmsg/file, then the file code,
        // then the file name.
        File file = new File(AppRun.app().getCurrentUser(false).getCacheDir() + "taskmsg/file/code-minutes.txt/会议纪要.txt");
        // A File_record row appears once the download is recorded, so the test waits for it before
        // reading the file.
        assertTrue(AppRun.waitFor(20000, () -> !DBHelper.getSession(attach, false).getFile_recordDao().loadAll().isEmpty()));
        assertEquals("下午三点在会议室", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        File_record record = DBHelper.getSession(attach, false).getFile_recordDao().loadAll().get(0);
        assertEquals("任信", record.getCategory());
        // The record is grouped under the 任信's message id, with the category 任信.
        assertEquals(id, record.getGroup_id().intValue());
        assertEquals("会议纪要.txt", record.getFile_name());
        Intent opened = shadowOf(attach).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("已下载", status(list));

        AppRun.longPress(list, 0);
        // Rx.result stands in for the picker's reply: look 0 with folder 0 means the personal
        // root.
        Rx.dialogConfirm();  // 保存到网盘: the folder picker, then the personal root
        Rx.result(attach, new Intent().putExtra("look", 0).putExtra("folderId", 0));
        assertTrue(AppRun.waitFor(15000, () -> "已成功保存到网盘".equals(ShadowToast.getTextOfLatestToast())));
        List<Map<String, Object>> saved = Rx.rows(servers, "netdiskFile");
        // Exactly one net-disk row must exist, showing that a single save adds one file.
        assertEquals(1, saved.size());
        assertEquals("会议纪要.txt", saved.get(0).get("name"));
        assertEquals(2, Store.i(saved.get(0).get("create_uid")));
    }
}
