/*
 * Drives the role-group screens under Robolectric against the servers that AppRun provides, and
 * checks both what the screens show and what the server side records. Each test gets its Servers
 * from AppRun.servers() in setUp and hands it back to AppRun.stop in tearDown. A test logs in as a
 * seeded user and moves from one screen to the activity AppRun.next returns. It then asserts on
 * views and toasts, and on the store's tables and captured messages.
 */
package com.dorderio.parent.ui.contact;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Role groups (系统群组): finding and viewing one, applying to join, the role apply list. */
@RunWith(RobolectricTestRunner.class)
public class RoleGroupTest {
    /**
     * Read by the tests to inspect the store's tables and the messages the server sent.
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
     * Casts the found view, so id must name a TextView in act's layout.
     */
    private static String text(android.app.Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * Calls equals on the expected text rather than on the toast text, so having no toast yet
     * gives false instead of throwing while the wait repeats.
     */
    private static boolean toast(String text) {
        return AppRun.waitFor(15000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void foundRoleShowsAndTakesAnApply() {
        TaskmsgActivity main = AppRun.loginAs("wangwu");
        ContactsNewTabFragment tab = Ct.contactsTab(main);
        AppRun.tap(tab.getView().findViewById(R.id.tb_group));
        Ct.menu(main, "查找群");
        FindGroupActivity find = (FindGroupActivity) AppRun.next(main);
        ListView list = Ct.find(find.findViewById(R.id.list), ListView.class);
        // The unfiltered search list is compared with a single name, so the seeded data has
        // exactly one role group.
        assertEquals("班主任", Ct.rows(list));
        ((EditText) find.findViewById(R.id.et_search)).setText("教研");
        // A query that matches no group name empties the list; the next query matches part of the
        // name again before the row is clicked.
        assertEquals("", Ct.rows(list));
        ((EditText) find.findViewById(R.id.et_search)).setText("班");
        Ct.click(list, "班主任");

        ViewRoleGroupActivity role = (ViewRoleGroupActivity) AppRun.next(find);
        // The role screen fills in after it opens, so the name is waited for before the other
        // fields are read directly.
        assertTrue(AppRun.waitFor(15000, () -> text(role, R.id.tv_name).equals("班主任")));
        assertEquals("教学", text(role, R.id.tv_type));
        assertEquals("各班班主任", text(role, R.id.tv_description));
        ((EditText) role.findViewById(R.id.et_content)).setText("我带三年级二班");
        AppRun.tap(role.findViewById(R.id.btn_join));
        assertTrue(toast("申请成功，等待验证"));
        // The newest roleApply row is the one this join created: sender 3 is the applicant and
        // role 1 is the clicked group.
        Map<String, Object> apply = servers.store().table("roleApply").lastEntry().getValue();
        assertEquals(3, Store.i(apply.get("sender_id")));
        assertEquals(1, Store.i(apply.get("role_id")));
        // Besides the table row, a role/applyJoin message must have gone to receiver 2, carrying
        // the reason typed into the content field.
        assertTrue(servers.messages().stream().anyMatch(m -> "role/applyJoin".equals(m.get("appDataType"))
                && "2".equals(m.get("receiversId")) && "我带三年级二班".equals(m.get("content"))));  // the manager's
    }

    @Test
    public void memberCannotApplyAgain() {
        AppRun.loginAs("zhaoliu");
        // Opens the group screen directly with the roleId extra, skipping the search, for a user
        // who already belongs to role 1.
        Intent intent = new Intent(AppRun.app(), ViewRoleGroupActivity.class).putExtra("roleId", 1);
        ViewRoleGroupActivity role = Robolectric.buildActivity(ViewRoleGroupActivity.class, intent).setup().get();
        AppRun.tap(role.findViewById(R.id.btn_join));
        assertTrue(toast("您已经是该角色的成员"));
        // The refusal comes before anything is written, so the apply table stays empty.
        assertTrue(servers.store().table("roleApply").isEmpty());
    }

    @Test
    public void managerAgreesFromTheRoleApplyList() {
        // Seeds one pending apply through the server's role/applyJoin action before the manager
        // logs in, so the list has an entry to load.
        Ct.call(servers, "wangwu", "sys", "role/applyJoin", "roleId", 1);
        TaskmsgActivity main = AppRun.loginAs("lisi");
        RoleApplyListActivity applies = Robolectric.buildActivity(RoleApplyListActivity.class,
                new Intent(main, RoleApplyListActivity.class)).setup().get();
        ListView list = applies.findViewById(R.id.lv_apply);
        // Rows load asynchronously, so the test waits until the applicant's row is the whole list.
        assertTrue(AppRun.waitFor(15000, () -> Ct.rows(list).equals("王五")));
        assertEquals("申请加入班主任：申请加入班主任", ((TextView) Ct.rowView(list, "王五").findViewById(R.id.text_content)).getText().toString());
        Ct.click(list, "王五");
        assertEquals("同意王五加入该群?", Ct.confirm());
        assertTrue(toast("已同意"));
        // Agreeing appends the applicant's id 3 after the existing members 2 and 4 of role 1.
        assertEquals(java.util.List.of(2, 4, 3), Store.ids(servers.store().roles.get(1).get("users")));
        // A handled apply drops out of the list.
        assertTrue(AppRun.waitFor(15000, () -> Ct.rows(list).isEmpty()));
    }
}
