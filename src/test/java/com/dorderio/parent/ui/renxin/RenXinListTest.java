/*
 * Robolectric tests for the message lists and the drafts list against stub servers started fresh
 * for each test. open() builds a list screen with the same extras the tab uses and keeps its
 * ListView in the list field, which shows() polls until the adapter reaches an expected row count.
 * Each test seeds messages through Rx or direct server calls, logs a user in, then taps,
 * long-presses or searches and checks the rows, the started intents and the server's stored
 * record. Opening another list replaces list, so later shows() calls follow the newest screen.
 */
package com.dorderio.parent.ui.renxin;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message lists (RenXinActivity): a box, search, marking with a tag or folder, taking a message out of one; the drafts. */
@RunWith(RobolectricTestRunner.class)
public class RenXinListTest {

    /**
     * Stub server set; setUp starts it and tearDown stops it.
     */
    private Servers servers;
    /**
     * ListView of the list screen last built; shows() polls it.
     */
    private ListView list;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /** Opens a list as the 任信 tab does. */
    private <T extends Activity> T open(Class<T> cls, String msgType, int msgTypeId) {
        // The box name serves as both the msgType extra and the shown title.
        Intent intent = new Intent(AppRun.app(), cls).putExtra("msgType", msgType).putExtra("title", msgType);
        // msgTypeId 0 means the extra is left out; the tag list passes a tag value such as -1 and
        // the folder list a folder id.
        if (msgTypeId != 0)
            intent.putExtra("msgTypeId", msgTypeId);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.listview);
        return activity;
    }

    private boolean shows(int rows) {
        // Loading is asynchronous, so the row count is polled for up to 15 seconds.
        return AppRun.waitFor(15000, () -> list.getAdapter().getCount() == rows);
    }

    @Test
    public void aBoxListsItsMessagesAndARowOpensTheDetail() {
        int id = Rx.sendAsZhangsan(servers, "周五开会");
        AppRun.loginAs("lisi");
        RenXinActivity box = open(RenXinActivity.class, "未读和在办", 0);
        assertTrue(shows(1));
        RenXinElement row = (RenXinElement) list.getAdapter().getItem(0);
        assertEquals("周五开会", row.getTitle());
        // Status 1 is unread; the row then shows its status mark.
        assertEquals(1, row.getReceive_status().intValue());  // unread: bold with its mark
        TextView status = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_status);
        assertTrue(status.getVisibility() == android.view.View.VISIBLE);

        AppRun.tapRow(list, 0);
        Intent detail = shadowOf(box).getNextStartedActivity();
        assertEquals(RenXinDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getIntExtra("msgId", 0));
        // The same row object changes to 2 after the tap, so the list updates it in place rather
        // than reloading it.
        assertTrue(AppRun.waitFor(15000, () -> row.getReceive_status() == 2));

        open(RenXinActivity.class, "发送的", 0);  // lisi sent none
        assertTrue(shows(0));
    }

    @Test
    public void searchShowsTheMatchesAndClearingGoesBack() {
        Rx.sendAsZhangsan(servers, "周五开会");
        Rx.sendAsZhangsan(servers, "交周报");
        AppRun.loginAs("zhangsan");
        RenXinActivity box = open(RenXinActivity.class, "发送的", 0);
        assertTrue(shows(2));
        EditText search = (EditText) box.findViewById(R.id.et_search);
        search.setText("周报");
        // The IME search action swaps in a search adapter with only the matches.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(list.getAdapter() instanceof RenXinSearchAdapter);
        assertTrue(shows(1));
        assertEquals("交周报", ((RenXinElement) list.getAdapter().getItem(0)).getTitle());
        // Clearing the text alone restores the full list and the normal adapter, without another
        // search action.
        search.setText("");
        assertTrue(shows(2));
        assertFalse(list.getAdapter() instanceof RenXinSearchAdapter);
    }

    @Test
    public void checkedMessagesAreMarkedWithATagAndTakenOutOfIt() {
        int first = Rx.sendAsZhangsan(servers, "周五开会");
        int second = Rx.sendAsZhangsan(servers, "交周报");
        AppRun.loginAs("lisi");
        RenXinActivity box = open(RenXinActivity.class, "接收的", 0);
        assertTrue(shows(2));

        Rx.menu(box, "标记");
        // Confirming in selection mode with nothing checked shows an alert and opens no move
        // screen.
        Rx.menu(box, "确定");  // nothing checked yet
        assertEquals("还没有选择任信", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AppRun.tapRow(list, 0);
        AppRun.tapRow(list, 1);
        assertTrue(AppRun.waitFor(15000, () -> ((RenXinElement) list.getAdapter().getItem(0)).isCheck()
                && ((RenXinElement) list.getAdapter().getItem(1)).isCheck()));
        Rx.menu(box, "确定");
        RenXinMoveActivity move = (RenXinMoveActivity) AppRun.next(box);
        // The ids are joined in row order, and rows list the newest message first, so the second
        // message comes before the first.
        assertEquals(second + "," + first, move.getIntent().getStringExtra("msgIds"));
        ListView tags = (ListView) move.findViewById(R.id.lv_attachment);
        assertEquals(4, tags.getAdapter().getCount());  // the four built-in tags
        AppRun.tapRow(tags, 0);
        AppRun.tap(move.findViewById(R.id.btn_more));  // 确定
        assertTrue(AppRun.waitFor(15000, move::isFinishing));
        // Tag row 0 is stored as -1 under lisi's user id key "2" for both messages.
        assertEquals(-1, Store.i(((Map<?, ?>) Rx.msg(servers, first).get("tags")).get("2")));
        assertEquals(-1, Store.i(((Map<?, ?>) Rx.msg(servers, second).get("tags")).get("2")));
        Rx.back(box, move);
        assertFalse(((RenxinAdapter) list.getAdapter()).getShow());  // back out of selection mode

        // The tag list is opened with that tag value, -1, so it shows both messages.
        RenXinActivity tagged = open(RenXinActivity.class, "标签", -1);
        assertTrue(shows(2));
        AppRun.longPress(list, 0);
        // The long-press dialog removes the tag from the pressed row only; the list drops to one
        // row and stays open.
        Rx.dialogConfirm();  // 取消标签
        assertTrue(shows(1));
        assertNull(((Map<?, ?>) Rx.msg(servers, second).get("tags")).get("2"));
        assertFalse(tagged.isFinishing());
    }

    @Test
    public void aMessageFiledInAFolderIsTakenOutOfIt() {
        int id = Rx.sendAsZhangsan(servers, "周五开会");
        // The folder is created and filled on the server, and its returned dirId opens that
        // folder's list.
        int dir = Store.i(Rx.call(servers, "lisi", "sys", "taskmsg/dir/add", "name", "会议").get("dirId"));
        Rx.call(servers, "lisi", "sys", "taskmsg/dir/addMsg", "dir_id", "" + dir, "msg_id", "" + id);
        AppRun.loginAs("lisi");
        open(RenXinActivity.class, "文件夹", dir);
        assertTrue(shows(1));
        AppRun.longPress(list, 0);
        Rx.dialogConfirm();  // 移除文件夹
        assertTrue(shows(0));
        assertEquals("[]", String.valueOf(((Map<?, ?>) Rx.msg(servers, id).get("dirs")).get("2")));

        open(RenXinActivity.class, "接收的", 0);  // other lists have no long-press action
        assertTrue(shows(1));
        // Long-press is consumed on other lists but shows no dialog: the latest dialog is still
        // the same object as before.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(AppRun.longPress(list, 0));
        assertTrue(before == org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void draftsAreListedReopenedAndDeleted() {
        // Drafts are saved on the server with draft set to 1; the second has a receiver and is the
        // one reopened.
        Rx.call(servers, "zhangsan", "sys", "taskmsg/send", "draft", 1, "title", "草稿一");
        int id = Store.i(Rx.call(servers, "zhangsan", "sys", "taskmsg/send", "draft", 1, "title", "草稿二", "receiversId", "2").get("id"));
        AppRun.loginAs("zhangsan");
        RenXinDraftsActivity drafts = Robolectric.buildActivity(RenXinDraftsActivity.class).setup().get();
        list = (ListView) drafts.findViewById(R.id.listview);
        assertEquals("草稿箱", ((TextView) drafts.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(shows(2));
        // The newest draft is listed first.
        assertEquals("草稿二", ((RenXinElement) list.getAdapter().getItem(0)).getTitle());

        AppRun.tapRow(list, 0);
        Intent write = shadowOf(drafts).getNextStartedActivity();
        assertEquals(RenXinSendActivity.class.getName(), write.getComponent().getClassName());
        // Tapping a draft starts the send screen with its id as draftId.
        assertEquals(id, write.getIntExtra("draftId", 0));

        AppRun.longPress(list, 1);
        // Row 1 is the older draft; once it is deleted, one list row and one stored message
        // remain.
        Rx.dialogConfirm();  // 删除草稿
        assertTrue(shows(1));
        assertEquals(1, Rx.rows(servers, "taskmsg").size());
    }

    /**
     * Counts local taskmsg push rows not yet viewed (view_status 0), whoever they belong to.
     */
    private long unreadInDb() {
        return DBHelper.getSession(AppRun.app(), false).getMsgDao().queryBuilder()
                .where(MsgDao.Properties.App_code.eq("taskmsg"), MsgDao.Properties.View_status.eq(0)).count();
    }

    @Test
    public void openingAMessageFromTheListOrItsNoticeMarksItsPushRead() {
        // lisi logs in before the message is sent, so the push reaches this client and lands in
        // the local table.
        AppRun.loginAs("lisi");
        int first = Rx.sendAsZhangsan(servers, "周五开会");
        assertTrue(AppRun.waitFor(20000, () -> unreadInDb() == 1));  // pushed to lisi
        RenXinActivity box = open(RenXinActivity.class, "未读和在办", 0);
        assertTrue(shows(1));
        AppRun.tapRow(list, 0);
        assertTrue(AppRun.waitFor(15000, () -> unreadInDb() == 0));
        assertEquals(first, shadowOf(box).getNextStartedActivity().getIntExtra("msgId", 0));

        int second = Rx.sendAsZhangsan(servers, "交周报");
        assertTrue(AppRun.waitFor(20000, () -> unreadInDb() == 1));
        // The notice extra is set the way a notification opens the screen; that path also clears
        // the unread push.
        Robolectric.buildActivity(RenXinDetailActivity.class, new Intent(AppRun.app(), RenXinDetailActivity.class)
                .putExtra("msgId", second).putExtra("title", "交周报").putExtra("notice", true)).setup();  // as a notification opens it
        assertTrue(AppRun.waitFor(15000, () -> unreadInDb() == 0));
    }
}
