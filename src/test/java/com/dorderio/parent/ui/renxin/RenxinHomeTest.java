/*
 * Tests the messaging tab's home list against per-test local servers as its toggle buttons switch
 * it between boxes, tags, folders and templates. openTab logs in, opens the tab and uses Rx.field
 * to reach the fragment and its ListView by reflection, so most helpers and tests need it called
 * first. Messages are seeded over HTTP as another user, and changes are checked both in the list
 * and in the servers' stored tables. The tests wait for results because loads and server replies
 * arrive later.
 */
package com.dorderio.parent.ui.renxin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 任信 tab (RenxinNewTabFragment): the boxes with the unread count, tags, folders and templates. */
@RunWith(RobolectricTestRunner.class)
public class RenxinHomeTest {

    private Servers servers;
    /**
     * main, tab and list are null until openTab sets them.
     */
    private TaskmsgActivity main;
    private RenxinNewTabFragment tab;
    private ListView list;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /**
     * The field names must match the private fields of the activity and the fragment; Rx.field
     * searches superclasses and throws if a name is not found.
     */
    private void openTab(String user) {
        main = AppRun.loginAs(user);
        AppRun.tap(main.findViewById(R.id.main_tab_renxin));
        tab = (RenxinNewTabFragment) Rx.field(main, "renxinTabFragment");
        list = (ListView) Rx.field(tab, "listView");
    }

    /**
     * Builds the row through the adapter with no recycled view, so the label reflects the
     * adapter's current data even if that row is not laid out.
     */
    private String unread(int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_unread_num)).getText().toString();
    }

    /**
     * Taps the toggle, then waits until it is checked, since the switch is not confirmed at once.
     */
    private void view(int toggle) {
        AppRun.tap(main.findViewById(toggle));
        assertTrue(AppRun.waitFor(15000, () -> ((ToggleButton) main.findViewById(toggle)).isChecked()));
    }

    @Test
    public void boxesShowTheUnreadCountAndOpenTheirList() {
        Rx.sendAsZhangsan(servers, "周五开会");
        openTab("lisi");
        // One message sent to this user shows "1" on the first box, and the user's stored count
        // agrees.
        assertTrue(AppRun.waitFor(15000, () -> "1".equals(unread(0))));
        assertEquals("未读和在办", ((RenXinFolderElement) list.getAdapter().getItem(0)).getName());
        assertEquals(1, AppRun.app().getCurrentUser(false).getNewTaskMsgCount().intValue());

        // Row 1 opens the message list with msgType 接收的, and row 6 opens the drafts screen.
        AppRun.tapRow(list, 1);  // 接收的
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RenXinActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("接收的", intent.getStringExtra("msgType"));
        AppRun.tapRow(list, 6);  // 草稿箱
        assertEquals(RenXinDraftsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewMessagePushedRaisesTheCount() {
        openTab("lisi");
        // Before any message arrives, the count may show "0" or nothing.
        assertTrue(AppRun.waitFor(15000, () -> "0".equals(unread(0)) || unread(0).isEmpty()));
        Rx.sendAsZhangsan(servers, "第一条");
        Rx.sendAsZhangsan(servers, "第二条");
        // Both messages arrive while the tab is open, so the count has to rise through pushes
        // alone; this wait is longer at 20 s.
        assertTrue(AppRun.waitFor(20000, () -> "2".equals(unread(0))));
    }

    /**
     * Fills the name field of the latest alert dialog and returns that dialog for the colour grid
     * and buttons.
     */
    private AlertDialog nameDialog(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText et = (EditText) dialog.findViewById(R.id.text_content);
        et.setText(name);
        return dialog;
    }

    /**
     * Null when the table has no rows and also when it has more than one.
     */
    private Map<String, Object> only(String table) {
        List<Map<String, Object>> rows = Rx.rows(servers, table);
        return rows.size() == 1 ? rows.get(0) : null;
    }

    @Test
    public void tagsAreCreatedRenamedAndDeleted() {
        openTab("zhangsan");
        view(R.id.tb_tag);
        // Four built-in tags; a long press on one opens no dialog, so the latest dialog is still
        // the earlier one.
        assertEquals(4, list.getAdapter().getCount());
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        AppRun.longPress(list, 0);  // a built-in tag can't be changed
        assertSame(before, ShadowDialog.getLatestDialog());

        Rx.menu(main, "新建标签");
        AlertDialog dialog = nameDialog("家长会");
        GridView colors = (GridView) dialog.findViewById(R.id.gridview);
        // Colour grid row 2 is stored as "#ff9900"; row 5 later gives "#0000ff".
        AppRun.tapRow(colors, 2);
        Rx.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.waitFor(15000, () -> list.getAdapter().getCount() == 5));
        Map<String, Object> tag = only("taskmsgTag");
        assertEquals("家长会", tag.get("name"));
        assertEquals("#ff9900", tag.get("color"));
        assertEquals("家长会", ((RenXinFolderElement) list.getAdapter().getItem(4)).getName());

        AppRun.longPress(list, 4);
        // In the long-press list, entry 0 edits and entry 1 deletes.
        Rx.dialogItem(0);  // 修改: the name and colour start as they are
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("家长会", ((EditText) dialog.findViewById(R.id.text_content)).getText().toString());
        nameDialog("家长会议");
        AppRun.tapRow((GridView) dialog.findViewById(R.id.gridview), 5);
        Rx.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The test waits on the same row map it read before the rename.
        assertTrue(AppRun.waitFor(15000, () -> "家长会议".equals(tag.get("name"))));
        assertEquals("#0000ff", tag.get("color"));
        assertTrue(AppRun.waitFor(15000, () -> "家长会议".equals(((RenXinFolderElement) list.getAdapter().getItem(4)).getName())));

        AppRun.longPress(list, 4);
        Rx.dialogItem(1);  // 删除
        assertTrue(AppRun.waitFor(15000, () -> list.getAdapter().getCount() == 4));
        assertNull(only("taskmsgTag"));
    }

    @Test
    public void foldersAreCreatedRenamedAndDeletedAndABlankNameIsRefused() {
        openTab("zhangsan");
        view(R.id.tb_folder);
        // The user starts with no folders.
        assertEquals(0, list.getAdapter().getCount());

        Rx.menu(main, "新建文件夹");
        // An empty name is refused on the device with a toast, while a name of two spaces passes
        // that check and draws the server's error dialog; in both cases the table stays empty.
        Rx.press(nameDialog(""), DialogInterface.BUTTON_POSITIVE);  // no name: told, nothing sent
        assertEquals("还没有填写文件夹名称", ShadowToast.getTextOfLatestToast());
        Rx.menu(main, "新建文件夹");
        Rx.press(nameDialog("  "), DialogInterface.BUTTON_POSITIVE);  // blank: the server refuses
        assertTrue(AppRun.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "名称不能为空".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertNull(only("taskmsgDir"));

        Rx.menu(main, "新建文件夹");
        Rx.press(nameDialog("教研"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.waitFor(15000, () -> list.getAdapter().getCount() == 1));
        Map<String, Object> dir = only("taskmsgDir");
        assertEquals("教研", dir.get("name"));
        // The list row carries the stored folder's id.
        assertEquals(Store.i(dir.get("id")), ((RenXinFolderElement) list.getAdapter().getItem(0)).getId().intValue());

        AppRun.longPress(list, 0);
        Rx.dialogItem(0);
        Rx.press(nameDialog("教研资料"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.waitFor(15000, () -> "教研资料".equals(dir.get("name"))));

        AppRun.longPress(list, 0);
        Rx.dialogItem(1);
        assertTrue(AppRun.waitFor(15000, () -> list.getAdapter().getCount() == 0));
        assertNull(only("taskmsgDir"));
    }

    @Test
    public void templatesAreListedUnderTheirCategoryAndOpenTheirMessages() {
        openTab("zhangsan");
        // the templates load quietly when the tab opens; the view shows what was loaded when it is chosen
        assertTrue(AppRun.waitFor(15000, () -> ((List<?>) Rx.field(tab, "templateLists")).size() == 2));
        view(R.id.tb_template);
        assertTrue(AppRun.waitFor(15000, () -> list.getAdapter().getCount() == 2));
        assertEquals("行政", ((RenXinFolderElement) list.getAdapter().getItem(0)).getName());
        RenXinFolderElement template = (RenXinFolderElement) list.getAdapter().getItem(1);
        assertEquals("请假申请", template.getName());

        // A header row starts nothing; the template row opens the message list with templateId 1.
        AppRun.tapRow(list, 0);  // a category header opens nothing
        assertNull(shadowOf(main).getNextStartedActivity());
        AppRun.tapRow(list, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RenXinActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("templateId", 0));

        // Refresh loads the templates again and the count stays 2, with no duplicates added.
        Rx.menu(main, "刷新");  // the menu's refresh loads them again
        assertTrue(AppRun.waitFor(15000, () -> list.getAdapter().getCount() == 2));
    }
}
