/*
 * Robolectric tests of the share screens, run against stub servers that setUp starts fresh for
 * each test and tearDown stops. Each test seeds the server Store directly: uploads through
 * diskUpload, share rows through DiskRun.share, log rows and app messages through insert and
 * appMsg. It then logs in, walks to a screen with the DiskRun helpers, and checks list rows,
 * dialogs and what the Store holds afterwards. Loading runs asynchronously, so every check on
 * freshly loaded rows polls with waitFor or waitRows, with a time limit, instead of reading once.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shares: 我的共享 (search, cancel, visit records), 他人共享 and a sharer's files, the share notice. */
@RunWith(RobolectricTestRunner.class)
public class MyShareActivityTest {
    /**
     * Set in setUp and stopped in tearDown, so no Store data or server state leaks from one test
     * into the next.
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
     * Reads the "text" value of each item in the latest list dialog and joins them with spaces, so
     * the menu for a folder row reads "权限设置 取消共享". The trim drops the space after the last item.
     */
    private static String menu() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("text")).append(' ');
        // Closes the menu after reading it, so the next long press on the list opens a new one.
        ShadowDialog.getLatestDialog().dismiss();
        return sb.toString().trim();
    }

    @Test
    public void myShareListSearchesShowsVisitsAndCancels() {
        Store store = servers.store();
        // The folder the Store already holds under key 1. Its row reads 教案, which the check on the
        // first row below relies on.
        Map<String, Object> folder = store.table("netdiskFolder").get(1);
        Map<String, Object> file = servers.diskUpload("zhangsan", 0, 0, "b.txt", new byte[]{7});
        // Zhangsan, as user 1, shares both the folder and the file with user 2. This gives 我的共享
        // exactly two rows.
        DiskRun.share(store, folder, "folder", 1, 2);
        DiskRun.share(store, file, "file", 1, 2);
        // A download by user 2 logged against the file. The visit records screen shows it as "李四
        // 李四下载了文件".
        store.insert("netdiskLog", Store.map("file_id", file.get("id"), "user_id", 2, "access_type", "download", "content", "李四下载了文件",
                "create_time", Store.now()));
        Activity share = DiskRun.open(DiskRun.diskTab("zhangsan"), R.id.ll_share_myfile);
        assertEquals("我的共享", ((TextView) share.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(DiskRun.waitRows(share, 2));
        ListView list = DiskRun.list(share);
        assertTrue(DiskRun.rows(list).startsWith("教案"));

        EditText search = share.findViewById(R.id.et_search);
        // "b." matches only b.txt, so the list drops to one row. The next text holds a non-ASCII
        // symbol: the field shows the error, and the list keeps its single row instead of
        // searching again.
        search.setText("b.");
        assertTrue(DiskRun.waitRows(share, 1));
        assertTrue(DiskRun.rows(list).contains("b.txt"));
        search.setText("b\u2600");
        assertTrue(AppRun.waitFor(15000, () -> "不支持输入特殊字符".equals(String.valueOf(search.getError()))));
        assertEquals(1, list.getAdapter().getCount());
        // The delete button clears the search, and the full list of two rows comes back.
        AppRun.tap(share.findViewById(R.id.delete));
        assertTrue(DiskRun.waitRows(share, 2));

        // The folder row's menu has only the two items checked here. The file row at position 1
        // also offers 访问记录, which opens VisitRecordActivity with the seeded log.
        DiskRun.longClick(list, 0);
        assertEquals("权限设置 取消共享", menu());
        DiskRun.longClick(list, 1);
        DiskRun.choose("访问记录");
        Activity visits = AppRun.next(share);
        assertTrue(visits instanceof VisitRecordActivity);
        assertTrue(DiskRun.waitRows(visits, 1));
        assertTrue(DiskRun.rows(DiskRun.list(visits)).startsWith("李四 李四下载了文件"));

        DiskRun.longClick(list, 1);
        DiskRun.choose("取消共享");
        // Confirms the cancel in the follow-up dialog. Only after this does the file's share row
        // leave the Store, leaving the folder alone in the list.
        AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        assertTrue(DiskRun.waitRows(share, 1));
        assertTrue(DiskRun.rows(list).startsWith("教案"));
        // The folder's auth row stays and no row of type file is left, so cancelling removes only
        // the chosen item's share.
        assertTrue(store.table("netdiskAuth").values().stream().noneMatch(a -> "file".equals(a.get("type"))));
    }

    @Test
    public void pagesLoadOnPushAndRefreshOnPull() {
        // 25 shared files, f00.txt to f24.txt. The first load shows one page of 20 rows.
        for (int i = 0; i < 25; i++)
            DiskRun.share(servers.store(), servers.diskUpload("zhangsan", 0, 0, String.format("f%02d.txt", i), new byte[]{1}), "file", 1, 2);
        Activity share = DiskRun.open(DiskRun.diskTab("zhangsan"), R.id.ll_share_myfile);
        assertTrue(DiskRun.waitRows(share, 20));
        ListView list = DiskRun.list(share);
        android.view.View swipe = share.findViewById(R.id.swipe_refresh);
        // Scrolls to the last loaded row and waits until the list can't scroll further down. The
        // drag from 400 up to 50 then counts as a push, which asks for the next page: 20 + 5 = 25
        // rows, the last one f24.txt.
        list.setSelection(19);
        assertTrue(AppRun.waitFor(15000, () -> !list.canScrollVertically(1)));
        DiskRun.drag(swipe, 400, 50);
        assertTrue(DiskRun.waitRows(share, 25));
        assertTrue(DiskRun.rows(list).split("\n")[24].startsWith("f24.txt"));
        // the last page is in: a push asks for nothing more
        list.setSelection(24);
        assertTrue(AppRun.waitFor(15000, () -> !list.canScrollVertically(1)));
        DiskRun.drag(swipe, 400, 50);
        // Waits a fixed second, because a push that should load nothing gives no row count to wait
        // for.
        AppRun.idle(1000);
        assertEquals(25, list.getAdapter().getCount());
        // At the top, a drag down from 50 to 400 is a pull. It reloads from the first page, so the
        // list shrinks back to 20 rows.
        list.setSelection(0);
        assertTrue(AppRun.waitFor(15000, () -> !list.canScrollVertically(-1)));
        DiskRun.drag(swipe, 50, 400);
        assertTrue(DiskRun.waitRows(share, 20));
    }

    @Test
    public void otherShareOpensASharersFileAndRefusesARevokedOne() throws Exception {
        // Lisi, as user 2, sees both files under one sharer row, 张三. Tapping that row opens
        // MyShareActivity again, titled with the sharer's name.
        byte[] data = "家长会通知".getBytes(StandardCharsets.UTF_8);
        Map<String, Object> kept = servers.diskUpload("zhangsan", 0, 0, "c.txt", data);
        Map<String, Object> revoked = servers.diskUpload("zhangsan", 0, 0, "d.txt", new byte[]{1});
        DiskRun.share(servers.store(), kept, "file", 1, 2);
        DiskRun.share(servers.store(), revoked, "file", 1, 2);
        Activity others = DiskRun.open(DiskRun.diskTab("lisi"), R.id.ll_share_otherfile);
        assertEquals("他人共享", ((TextView) others.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(DiskRun.waitRows(others, 1));
        assertTrue(DiskRun.rows(DiskRun.list(others)).contains("张三"));

        DiskRun.click(DiskRun.list(others), 0);
        Activity files = AppRun.next(others);
        assertTrue(files instanceof MyShareActivity);
        assertEquals("张三的共享", ((TextView) files.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(DiskRun.waitRows(files, 2));
        DiskRun.click(DiskRun.list(files), 0);
        // A one-element array so the polling lambda can hand out the intent it caught.
        Intent[] view = new Intent[1];
        assertTrue(AppRun.waitFor(20000, () -> (view[0] = shadowOf(files).getNextStartedActivity()) != null));
        // Row 0 is the kept file: the started intent points at a local file whose bytes equal the
        // uploaded data.
        assertArrayEquals(data, Files.readAllBytes(new File(view[0].getData().getPath()).toPath()));
        // the second tap opens the kept copy without a download
        DiskRun.click(DiskRun.list(files), 0);
        assertEquals(view[0].getData(), shadowOf(files).getNextStartedActivity().getData());
        // Both taps together leave exactly one download log, which shows the second open reused
        // the local copy.
        assertEquals(1, servers.store().table("netdiskLog").values().stream().filter(g -> "download".equals(g.get("access_type"))).count());

        // Deletes the revoked file's share row straight from the Store after the list was loaded.
        // The app finds out only when row 1 is tapped.
        servers.store().table("netdiskAuth").values().removeIf(a -> Store.i(a.get("target_id")) == Store.i(revoked.get("id")));
        DiskRun.click(DiskRun.list(files), 1);
        // Waits for an alert that is not a ProgressDialog. ProgressDialog extends AlertDialog, so
        // during the download the progress dialog itself would be the latest alert.
        assertTrue(AppRun.waitFor(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        assertEquals("文件不存在或没有下载权限", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The refused file starts no viewer.
        assertNull(shadowOf(files).getNextStartedActivity());
    }

    @Test
    public void shareNoticeOpensTheSharedFileAndMarksItRead() {
        Map<String, Object> file = servers.diskUpload("zhangsan", 0, 0, "e.txt", new byte[]{1});
        // A second file that isn't shared, so the sharer's screen must show exactly one row,
        // e.txt.
        servers.diskUpload("zhangsan", 0, 0, "other.txt", new byte[]{1});
        DiskRun.share(servers.store(), file, "file", 1, 2);
        TaskmsgActivity main = AppRun.loginAs("lisi");
        // A netdisk.share notice from user 1 to user 2 about the file, sent after login so it
        // arrives in the running message list.
        servers.store().appMsg(List.of(2), 1, "netdisk.share", "file", Store.i(file.get("id")), "张三共享了e.txt", "e.txt");
        ListView messages = main.findViewById(R.id.listview);
        assertTrue(AppRun.waitFor(15000, () -> DiskRun.rows(messages).contains("e.txt")));
        Msg_groupDao groups = DBHelper.getSession(main, false).getMsg_groupDao();
        // The notice has raised the unread count of the local netdisk.share message group. The
        // final check expects that count to be back at zero once the notice is opened.
        assertTrue(groups.queryBuilder().where(Msg_groupDao.Properties.App_code.eq("netdisk.share"), Msg_groupDao.Properties.Unread_count.gt(0)).count() > 0);

        // Rebuilds the row texts on each pass and taps every row that mentions e.txt.
        for (int i = 0; i < messages.getAdapter().getCount(); i++)
            if (DiskRun.rows(messages).split("\n")[i].contains("e.txt"))
                DiskRun.click(messages, i);
        Activity share = AppRun.next(main);
        assertTrue(share instanceof MyShareActivity);
        assertEquals("张三的共享", ((TextView) share.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(DiskRun.waitRows(share, 1));
        assertTrue(DiskRun.rows(DiskRun.list(share)).contains("e.txt"));
        List<Msg_group> unread = groups.queryBuilder().where(Msg_groupDao.Properties.App_code.eq("netdisk.share"),
                Msg_groupDao.Properties.Unread_count.gt(0)).list();
        assertTrue(unread.isEmpty());
    }
}
