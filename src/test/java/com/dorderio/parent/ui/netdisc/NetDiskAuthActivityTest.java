/*
 * Tests of NetDiskAuthActivity, the screen that sets share rights. Each test shares an item with
 * user 4, opens the screen from 我的共享 through openAuth, picks an owner and flips switches, then
 * taps btn_ok. Results are checked in the Store's netdiskAuth rows, in the sent messages, or in
 * the alert the server's refusal produces. The pickers run as separate activities, and their
 * results come back through DiskRun.returnResult.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.contact.GroupElement;
import com.dorderio.parent.ui.contact.ListGroupActivity;
import com.dorderio.parent.ui.contact.SelectUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share permissions (NetDiskAuthActivity) as 我的共享 opens them, with the user and group pickers. */
@RunWith(RobolectricTestRunner.class)
public class NetDiskAuthActivityTest {
    /**
     * One stub server set per test, started in setUp and stopped in tearDown.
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

    /** Opens 我的共享 of the user, long-presses the only row and opens 权限设置. */
    private Activity openAuth(String user, Activity[] share) {
        // Hands the 我的共享 screen back through the array, so a caller can later pass the auth
        // screen's result back to it.
        share[0] = DiskRun.open(DiskRun.diskTab(user), R.id.ll_share_myfile);
        // Expects exactly one shared item, so callers must seed only one share row.
        assertTrue(DiskRun.waitRows(share[0], 1));
        DiskRun.longClick(DiskRun.list(share[0]), 0);
        DiskRun.choose("权限设置");
        Activity auth = AppRun.next(share[0]);
        assertTrue(auth instanceof NetDiskAuthActivity);
        return auth;
    }

    private static boolean checked(Activity a, int id) {
        return ((Switch) a.findViewById(id)).isChecked();
    }

    private List<Map<String, Object>> auths() {
        // Copies the table's values into a list, so tests can index the rows.
        return new ArrayList<>(servers.store().table("netdiskAuth").values());
    }

    @Test
    public void fileRightsGoToThePickedUser() {
        // Shared first with user 4. After the save there is still a single row, now owned by user
        // 2, so saving replaces the owner of the existing share and adds no new row.
        Map<String, Object> file = servers.diskUpload("zhangsan", 0, 0, "a.txt", new byte[]{1, 2});
        DiskRun.share(servers.store(), file, "file", 1, 4);
        Activity[] share = new Activity[1];
        Activity auth = openAuth("zhangsan", share);
        // For a file the write and list rows are hidden. The folder test below expects write
        // shown.
        assertEquals(View.GONE, auth.findViewById(R.id.ll_write).getVisibility());
        assertEquals(View.GONE, auth.findViewById(R.id.ll_list).getVisibility());

        TextView owner = auth.findViewById(R.id.text_owner);
        // Tapping the owner row opens a dialog that offers a person or a group picker.
        AppRun.tap((View) owner.getParent());
        DiskRun.choose("选择人员");
        Activity picker = AppRun.next(auth);
        assertTrue(picker instanceof SelectUserActivity);
        ((EditText) picker.findViewById(R.id.et_search)).setText("李四");
        // Takes the first search hit for 李四, confirms with btn_more, and hands the picker's result
        // back to the auth screen.
        DiskRun.click((ListView) picker.findViewById(R.id.lv_search), 0);
        AppRun.tap(picker.findViewById(R.id.btn_more));
        DiskRun.returnResult(auth, picker);
        assertEquals("李四", owner.getText().toString());

        // Switching on download also switches on read and list, but not modify or full. The saved
        // row shows down 1, read 1, modify 0, full 0.
        AppRun.tap((View) auth.findViewById(R.id.switch_down).getParent());
        assertTrue(checked(auth, R.id.switch_read) && checked(auth, R.id.switch_list));
        assertFalse(checked(auth, R.id.switch_modify));
        AppRun.tap(auth.findViewById(R.id.btn_ok));
        assertTrue(AppRun.waitFor(15000, auth::isFinishing));

        List<Map<String, Object>> rows = auths();
        assertEquals(1, rows.size());
        Map<String, Object> a = rows.get(0);
        assertEquals("user", a.get("owner_type"));
        assertEquals(2, Store.i(a.get("owner_id")));
        assertEquals(Store.i(file.get("id")), Store.i(a.get("target_id")));
        assertEquals(List.of(1, 1, 0, 0), List.of(Store.i(a.get("down")), Store.i(a.get("read")), Store.i(a.get("modify")), Store.i(a.get("full"))));
        // Saving also sends a netdisk.share message to receiver "2".
        assertTrue(servers.messages().stream().anyMatch(m -> "netdisk.share".equals(m.get("appCode")) && "2".equals(Store.s(m.get("receiversId")))));

        // Passing the finished auth screen's result back makes 我的共享 reload, still with its one
        // row.
        DiskRun.returnResult(share[0], auth);
        assertTrue(DiskRun.waitRows(share[0], 1));
    }

    @Test
    public void folderSwitchesChainAndAGroupOwnerIsSentAsRole() {
        // A folder created by user 2, so lisi opens it from her own 我的共享.
        Map<String, Object> folder = servers.store().insert("netdiskFolder", Store.map("name", "教研资料", "parent_id", 0, "look", 0,
                "create_uid", 2, "create_time", Store.now()));
        DiskRun.share(servers.store(), folder, "folder", 2, 4);
        Activity auth = openAuth("lisi", new Activity[1]);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.ll_write).getVisibility());

        // no owner yet: refused on the screen, nothing sent
        AppRun.tap(auth.findViewById(R.id.btn_ok));
        // A fixed wait, because a refused save gives no screen change to poll for.
        AppRun.idle(500);
        assertEquals("还没有选择拥有者", String.valueOf(((TextView) auth.findViewById(R.id.text_owner)).getError()));
        // The Store row still has write 0, which shows nothing was saved.
        assertEquals(0, Store.i(auths().get(0).get("write")));

        // full turns every right on and locks them; a locked row does nothing; full off clears them
        View fullRow = (View) auth.findViewById(R.id.switch_full).getParent();
        AppRun.tap(fullRow);
        for (int id : new int[]{R.id.switch_write, R.id.switch_modify, R.id.switch_down, R.id.switch_read, R.id.switch_list})
            assertTrue(checked(auth, id));
        AppRun.tap((View) auth.findViewById(R.id.switch_list).getParent());
        assertTrue(checked(auth, R.id.switch_list));
        AppRun.tap(fullRow);
        assertFalse(checked(auth, R.id.switch_list) || checked(auth, R.id.switch_write));

        // Write alone is switched on here, and the saved row has write, modify, down, read and
        // list all 1 and full 0. Write therefore pulls in the four rights below it.
        AppRun.tap((View) auth.findViewById(R.id.switch_write).getParent());
        AppRun.tap((View) auth.findViewById(R.id.text_owner).getParent());
        DiskRun.choose("选择群组");
        Activity groups = AppRun.next(auth);
        assertTrue(groups instanceof ListGroupActivity);
        StickyListHeadersListView list = groups.findViewById(R.id.list);
        // Taps every group row named 班主任. getWrappedList gives the plain ListView inside the
        // sticky-header list, which is what tapRow works on.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((GroupElement) list.getAdapter().getItem(i)).getName().equals("班主任"))
                AppRun.tapRow(list.getWrappedList(), i);
        DiskRun.returnResult(auth, groups);
        AppRun.tap(auth.findViewById(R.id.btn_ok));
        assertTrue(AppRun.waitFor(15000, auth::isFinishing));

        Map<String, Object> a = auths().get(0);
        // The picked group is stored with owner_type role and owner_id 1, not as a user.
        assertEquals("role", a.get("owner_type"));
        assertEquals(1, Store.i(a.get("owner_id")));
        assertEquals(List.of(1, 1, 1, 1, 1, 0), List.of(Store.i(a.get("write")), Store.i(a.get("modify")), Store.i(a.get("down")),
                Store.i(a.get("read")), Store.i(a.get("list")), Store.i(a.get("full"))));
    }

    @Test
    public void aRefusedSaveShowsTheServerMessageAndStays() {
        Map<String, Object> file = servers.diskUpload("zhangsan", 0, 0, "gone.txt", new byte[]{1});
        DiskRun.share(servers.store(), file, "file", 1, 4);
        Activity auth = openAuth("zhangsan", new Activity[1]);
        AppRun.tap((View) auth.findViewById(R.id.text_owner).getParent());
        DiskRun.choose("选择人员");
        Activity picker = AppRun.next(auth);
        ((EditText) picker.findViewById(R.id.et_search)).setText("李四");
        DiskRun.click((ListView) picker.findViewById(R.id.lv_search), 0);
        AppRun.tap(picker.findViewById(R.id.btn_more));
        DiskRun.returnResult(auth, picker);

        // Empties the file table after the screen has loaded. The server then refuses the save
        // with 文件不存在, and the screen shows that message.
        servers.store().table("netdiskFile").clear();
        AppRun.tap(auth.findViewById(R.id.btn_ok));
        assertTrue(AppRun.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        assertEquals("文件不存在", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // A refused save keeps the screen open and sets no result, so 我的共享 would not reload.
        assertFalse(auth.isFinishing());
        assertNull(shadowOf(auth).getResultIntent());
    }
}
