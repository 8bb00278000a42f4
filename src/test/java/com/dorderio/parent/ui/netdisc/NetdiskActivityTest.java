/*
 * Tests of NetdiskActivity as opened from the net-disk tab. They upload through the file selector,
 * enter a public folder, download and open a file, share it, page through its logs, and hit the
 * quota refusal. Uploads made in the app are checked in the Store's file table and in the kept
 * bytes. Where a test seeds its data with diskUpload, it checks the screens instead. Screen
 * results travel back by hand through DiskRun.returnResult, which is how the main tab learns to
 * refresh its quota.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.FileSelectorActivity;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The net-disk browser (NetdiskActivity) opened from the net-disk tab: folders, upload, download and open, sharing, logs. */
@RunWith(RobolectricTestRunner.class)
public class NetdiskActivityTest {
    /**
     * A stub server set made fresh in setUp and stopped in tearDown, so Store contents don't carry
     * over.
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

    /** Picks a file of the external storage in the file selector and hands its result back. */
    private void uploadThroughSelector(Activity disk, String name, byte[] data) throws Exception {
        // Writes the file to external storage so the selector lists it. The selector opens from
        // the disk screen's btn_ok, and every entry whose text starts with the name is ticked.
        // Handing the selector's result back is what starts the upload.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), data);
        Activity selector = DiskRun.open(disk, R.id.btn_ok);
        assertTrue(selector instanceof FileSelectorActivity);
        ListView files = selector.findViewById(R.id.list_files);
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (files.getAdapter().getItem(i).toString().startsWith(name))
                DiskRun.click(files, i);
        AppRun.tap(selector.findViewById(R.id.btn_ok));
        DiskRun.returnResult(disk, selector);
    }

    @Test
    public void uploadKeepsTheFileListsItAndRefreshesTheQuota() throws Exception {
        TaskmsgActivity main = DiskRun.diskTab("zhangsan");
        Activity disk = DiskRun.open(main, R.id.ll_my_file);
        // The empty 我的文件 screen shows its notice view, and the test waits for that before
        // uploading.
        assertTrue(AppRun.waitFor(15000, () -> disk.findViewById(R.id.notice).getVisibility() == View.VISIBLE));
        assertEquals("我的文件", ((TextView) disk.findViewById(R.id.txt_title)).getText().toString());

        byte[] data = "本周教学计划".getBytes(StandardCharsets.UTF_8);
        uploadThroughSelector(disk, "plan.txt", data);
        assertTrue(DiskRun.waitRows(disk, 1));
        assertTrue(DiskRun.rows(DiskRun.list(disk)).contains("plan.txt"));
        // The only entry of the sorted file table. It holds no look flag, is owned by user 1, and
        // its first version's code finds the bytes the store kept.
        Map<String, Object> kept = servers.store().table("netdiskFile").firstEntry().getValue();
        assertEquals("plan.txt", kept.get("name"));
        assertEquals(0, Store.i(kept.get("look")));
        assertEquals(1, Store.i(kept.get("create_uid")));
        String code = Store.s(Store.maps(kept.get("versions")).get(0).get("code"));
        assertArrayEquals(data, servers.store().file(0, code).data);

        DiskRun.longClick(DiskRun.list(disk), 0);  // shared for the first time, from here
        DiskRun.choose("权限设置");
        Activity auth = AppRun.next(disk);
        // Both the owner row and the download row are shown when a file is shared for the first
        // time.
        View owner = (View) auth.findViewById(R.id.text_owner).getParent(), down = (View) auth.findViewById(R.id.switch_down).getParent();
        assertTrue(owner.isShown() && down.isShown());
        AppRun.tap(owner);
        DiskRun.choose("选择人员");
        // Skips the picker screen and answers its started intent directly, with a JSON "args" list
        // naming user 2.
        DiskRun.returnResult(auth, shadowOf(auth).getNextStartedActivity(), new Intent().putExtra("args", "[{\"id\":2,\"name\":\"李四\"}]"));
        AppRun.tap(down);
        AppRun.tap(auth.findViewById(R.id.btn_ok));
        assertTrue(AppRun.waitFor(15000, auth::isFinishing));

        // Back finishes the disk screen. Passing its result to the main screen refreshes the quota
        // to the uploaded bytes over 104857600, the limit shown when the org sets none.
        AppRun.tap(disk.findViewById(R.id.btn_back));
        assertTrue(disk.isFinishing());
        DiskRun.returnResult(main, disk);
        TextView space = main.findViewById(R.id.text_space);
        assertTrue(AppRun.waitFor(15000, () -> space.getText().toString().equals(data.length + "/104857600")));
        // The share saved from the browser shows up in 我的共享.
        Activity share = DiskRun.open(main, R.id.ll_share_myfile);
        assertTrue(DiskRun.waitRows(share, 1));
        assertTrue(DiskRun.rows(DiskRun.list(share)).contains("plan.txt"));
    }

    @Test
    public void uploadOverTheQuotaShowsTheRefusal() throws Exception {
        // A 10-byte limit, so the 64-byte upload is refused. The message contains 网盘空间不足, no file
        // row is stored, and leaving gives RESULT_CANCELED.
        servers.store().orgs.get(1).put("netdisk_limit", 10L);
        Activity disk = DiskRun.open(DiskRun.diskTab("zhangsan"), R.id.ll_my_file);
        uploadThroughSelector(disk, "big.txt", new byte[64]);
        assertTrue(AppRun.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("网盘空间不足"));
        assertTrue(servers.store().table("netdiskFile").isEmpty());
        AppRun.tap(disk.findViewById(R.id.btn_back));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(disk).getResultCode());
    }

    @Test
    public void theLogListLoadsItsNextPageOnPush() {
        Map<String, Object> file = servers.diskUpload("zhangsan", 0, 0, "log.txt", new byte[]{1});
        // 24 download logs plus the upload log that diskUpload leaves make 25. The first page
        // holds 20 rows, and the push loads the last 5. Row 24, the last, is the upload, so the
        // logs run newest first.
        for (int i = 0; i < 24; i++)
            servers.store().insert("netdiskLog", Store.map("file_id", file.get("id"), "user_id", 2, "access_type", "download",
                    "content", "李四下载了文件", "create_time", Store.now()));
        Activity disk = DiskRun.open(DiskRun.diskTab("zhangsan"), R.id.ll_my_file);
        assertTrue(DiskRun.waitRows(disk, 1));
        DiskRun.longClick(DiskRun.list(disk), 0);
        DiskRun.choose("日志");
        Activity log = AppRun.next(disk);
        assertTrue(DiskRun.waitRows(log, 20));
        DiskRun.list(log).setSelection(19);
        assertTrue(AppRun.waitFor(15000, () -> !DiskRun.list(log).canScrollVertically(1)));
        DiskRun.drag(log.findViewById(R.id.swipe), 400, 50);
        assertTrue(DiskRun.waitRows(log, 25));
        assertTrue(DiskRun.rows(DiskRun.list(log)).split("\n")[24].startsWith("张三 张三上传了文件"));
    }

    @Test
    public void folderFileDownloadsOpensAndShowsItsLog() throws Exception {
        byte[] data = "一年级课表".getBytes(StandardCharsets.UTF_8);
        // Lisi's file lands in the 教案 folder of 公共文件, where the listing reads "来自:李四".
        servers.diskUpload("lisi", 1, 1, "课表.txt", data);
        Activity disk = DiskRun.open(DiskRun.diskTab("zhangsan"), R.id.ll_public_file);
        assertTrue(DiskRun.waitRows(disk, 1));
        assertTrue(DiskRun.rows(DiskRun.list(disk)).contains("教案"));
        // Tapping the folder row opens it in the same screen, and the title changes to 教案.
        DiskRun.click(DiskRun.list(disk), 0);
        assertTrue(AppRun.waitFor(15000, () -> DiskRun.rows(DiskRun.list(disk)).contains("课表.txt")));
        assertEquals("教案", ((TextView) disk.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(DiskRun.rows(DiskRun.list(disk)).contains("来自:李四"));

        // Tapping the file downloads it and starts an ACTION_VIEW at a local copy with the same
        // name and bytes.
        DiskRun.click(DiskRun.list(disk), 0);
        Intent[] view = new Intent[1];
        assertTrue(AppRun.waitFor(20000, () -> (view[0] = shadowOf(disk).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        File local = new File(view[0].getData().getPath());
        assertEquals("课表.txt", local.getName());
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));

        // The log shows two rows, newest first: zhangsan's download from just before, then lisi's
        // upload.
        DiskRun.longClick(DiskRun.list(disk), 0);
        DiskRun.choose("日志");
        Activity log = AppRun.next(disk);
        assertTrue(log instanceof NetDiskLogActivity);
        assertTrue(DiskRun.waitRows(log, 2));
        String rows = DiskRun.rows(DiskRun.list(log));
        assertTrue(rows, rows.startsWith("张三 张三下载了文件"));
        assertTrue(rows, rows.contains("李四 李四上传了文件"));

        // Back inside a folder returns to the parent listing, titled 公共文件, and the screen stays
        // open.
        AppRun.tap(disk.findViewById(R.id.btn_back));
        assertTrue(AppRun.waitFor(15000, () -> DiskRun.rows(DiskRun.list(disk)).contains("教案")));
        assertEquals("公共文件", ((TextView) disk.findViewById(R.id.txt_title)).getText().toString());
    }
}
