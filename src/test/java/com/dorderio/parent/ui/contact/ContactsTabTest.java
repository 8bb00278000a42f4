/*
 * Drives the contacts tab of the logged-in main screen under Robolectric against the local stub
 * servers, asserting on adapter rows, dialogs and started intents rather than on drawn views. Each
 * test starts fresh servers, logs in as a seeded account, opens the tab through Ct, then clicks,
 * long-presses or types and checks the resulting rows, menu entries and the server's Store.
 * Replies from the servers arrive off the main thread, so every check that depends on one is
 * polled with AppRun.waitFor for up to 15 s instead of asserted at once. Store data is changed
 * either through Ct.call over HTTP or by writing to servers.store() directly, before the screen
 * reads it.
 */
package com.dorderio.parent.ui.contact;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.chat.ChatActivity;
import com.dorderio.parent.ui.mail.MailContactsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab: the org tree, its search, the group and friend sub-tabs and their menus. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    /**
     * Held per test because tests change groups, contacts and user names in its Store; setUp
     * replaces it before every test.
     */
    private Servers servers;

    /**
     * Runs before each test, so every test sees the store in its starting state, for example with
     * exactly one group, which departmentGroupChatNeedsThreeMembers relies on.
     */
    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        // Pairs with setUp; JUnit runs @After even when an assertion fails, so a failed test still
        // stops its servers.
        AppRun.stop(servers);
    }

    /**
     * Builds a fresh view for the row and reads its right-hand cell, returning an empty string
     * when that cell is hidden, so polling predicates can compare text without checking visibility
     * first.
     */
    private static String right(ListView list, String row) {
        TextView tv = Ct.rowView(list, row).findViewById(R.id.tv_right);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    @Test
    public void orgTreeExpandsWithOnlineStatusAndOpensUser() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ListView list = Ct.list(Ct.contactsTab(main));
        // Before anything is expanded only the root department is listed; its children are
        // inserted below it when it is clicked.
        assertEquals("校长室", Ct.rows(list));
        Ct.click(list, "校长室");
        // The online marker comes from the server after the tree is built, so the right cell is
        // polled rather than read once.
        assertTrue(AppRun.waitFor(15000, () -> right(list, "张三").contains("在线")));
        // Expanding puts the department's users first and then its sub-departments, all directly
        // after the expanded row.
        assertEquals("校长室,张三,教学部,技术部", Ct.rows(list));
        assertEquals("张三", ((TextView) Ct.rowView(list, "张三").findViewById(R.id.tv_left)).getText().toString());  // the left cell info
        Ct.click(list, "教学部");
        // An offline user shows 离线 on the right and a photo at alpha 0.5; both follow the status
        // reply, so they are polled together.
        assertTrue(AppRun.waitFor(15000, () -> right(list, "李四").equals("离线")
                && Ct.rowView(list, "赵六").findViewById(R.id.userPhoto).getAlpha() == 0.5f));
        assertEquals("校长室,张三,教学部,李四,赵六,孙七,技术部", Ct.rows(list));
        // A second click on an expanded department removes its rows again and leaves the rest of
        // the tree as it was.
        Ct.click(list, "教学部");
        assertEquals("校长室,张三,教学部,技术部", Ct.rows(list));

        // The tap goes to the bottom text view inside the row rather than the row itself, and that
        // dials instead of opening the user.
        AppRun.tap(AppRun.row(list, Ct.row(list, "张三")).findViewById(R.id.tv_bottom));  // the bottom info is the mobile
        // The dial intent carries the number from the bottom cell, tel:13800000001 for zhangsan.
        assertEquals("tel:13800000001", shadowOf(main).getNextStartedActivity().getDataString());
        // A tap on the row body opens the user card with the numeric user id, 1 for zhangsan.
        Ct.click(list, "张三");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewUserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("userid", -1));
    }

    @Test
    public void searchMatchesNamesAndCellInfoPerSubTab() {
        // The contact group and the contact are created over HTTP as zhangsan before login, so the
        // friend sub-tab sees them on its first load.
        int group = Store.i(Ct.call(servers, "zhangsan", "contacts", "addGroup", "name", "同学").get("id"));
        Ct.call(servers, "zhangsan", "contacts", "add", "name", "王老师", "group_id", group, "mobile", "13900000009");
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ContactsNewTabFragment tab = Ct.contactsTab(main);
        ListView list = Ct.list(tab);
        EditText search = tab.getView().findViewById(R.id.et_search);
        // Typing filters at once and reaches into collapsed departments: 李四 sits under 教学部, which
        // is shut at this point.
        search.setText("李");
        assertEquals("李四", Ct.rows(list));
        // While a query is active the sub-tab selector is hidden, so sub-tabs can only be switched
        // after the query is cleared.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.ll_select).getVisibility());
        search.setText("13800000004");  // the bottom cell info (mobile)
        // The number matches 赵六 through the cell info rather than through the name.
        assertEquals("赵六", Ct.rows(list));
        // The delete button clears the query; the list returns to the single root row and the
        // selector shows again.
        AppRun.tap(tab.getView().findViewById(R.id.delete));
        assertEquals("校长室", Ct.rows(list));
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.ll_select).getVisibility());

        // On the group sub-tab the same box filters group names, again matching groups inside
        // closed sections.
        AppRun.tap(tab.getView().findViewById(R.id.tb_group));
        search.setText("班");
        assertEquals("班主任", Ct.rows(list));
        // An empty query brings back the four section headers, all closed.
        search.setText("");
        assertEquals("系统群组,部门群组,用户群组,临时讨论组", Ct.rows(list));

        AppRun.tap(tab.getView().findViewById(R.id.tb_friend));
        // Friend data loads asynchronously after the sub-tab opens; searching before the contact
        // cache holds its one entry would filter an empty list.
        assertTrue(AppRun.waitFor(15000, () -> AppRun.app().contactsUsers.size() == 1));
        search.setText("wang");  // the contact has no email
        assertEquals("", Ct.rows(list));
        search.setText("王");
        assertEquals("王老师", Ct.rows(list));
    }

    @Test
    public void groupSubTabListsRolesDepsAndGroupsAndOpensChat() {
        TaskmsgActivity main = AppRun.loginAs("lisi");
        ContactsNewTabFragment tab = Ct.contactsTab(main);
        ListView list = Ct.list(tab);
        AppRun.tap(tab.getView().findViewById(R.id.tb_group));
        // The more-menu follows the active sub-tab: the group sub-tab offers refresh, new group
        // and find group.
        assertEquals("刷新,新建群组,查找群", Ct.menuTexts(main));
        // Each header expands in place, so after the clicks the rows interleave headers with the
        // groups under them.
        Ct.click(list, "系统群组");
        Ct.click(list, "部门群组");
        Ct.click(list, "用户群组");
        Ct.click(list, "临时讨论组");  // none: stays shut
        assertEquals("系统群组,班主任,部门群组,教学部,用户群组,教研组,临时讨论组", Ct.rows(list));
        // The right cell of a group row holds the member count with the 人 suffix, 2 for 班主任 and 3
        // for 教研组.
        assertEquals("2人", right(list, "班主任"));
        assertEquals("3人", right(list, "教研组"));

        // A tap on a group opens its chat; type and id travel as string extras, "user" and "1"
        // here.
        Ct.click(list, "教研组");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("user", intent.getStringExtra("groupType"));
        assertEquals("1", intent.getStringExtra("groupId"));
    }

    @Test
    public void userLongPressOffersChatAndTheUsersPhones() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ListView list = Ct.list(Ct.contactsTab(main));
        Ct.click(list, "校长室");
        Ct.longClick(list, "张三");  // oneself: no menu
        // Passes when no dialog was ever created or when the latest one is closed, since
        // ShadowDialog reports the last dialog created in the test.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        Ct.click(list, "教学部");
        Ct.longClick(list, "李四");
        // The office number is filled in once the user's details come back, so the menu is polled
        // until that entry is present.
        assertTrue(AppRun.waitFor(15000, () -> Ct.entries().contains("拨打办公电话")));
        // The menu lists chat first, then mobile, short number and office number, each label
        // carrying its number.
        assertEquals("发起聊天,拨打手机：13800000002,拨打小号：602,拨打办公电话：010-80000002", Ct.entries());
        Ct.choose("拨打小号：602");
        Intent dial = shadowOf(main).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:602", dial.getDataString());

        Ct.longClick(list, "赵六");
        Ct.choose("发起聊天");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat target is passed as the user id in string form, "4" for 赵六.
        assertEquals("4", chat.getStringExtra("otherId"));
    }

    @Test
    public void departmentLongPressStartsItsGroupChat() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ListView list = Ct.list(Ct.contactsTab(main));
        Ct.click(list, "校长室");
        Ct.longClick(list, "教学部");
        // A long press on a department asks first; Ct.confirm returns the prompt text and accepts
        // it.
        assertEquals("发起该部门群聊", Ct.confirm());
        // The store starts with one group, so a count of 2 means exactly one group was created.
        assertTrue(AppRun.waitFor(15000, () -> servers.store().groups.size() == 2));
        Map<String, Object> group = servers.store().groups.lastEntry().getValue();
        assertEquals("教学部", group.get("name"));
        // Members are the caller, id 1, followed by 教学部's users 2, 4 and 5, even though zhangsan
        // is not listed under that department.
        assertEquals(List.of(1, 2, 4, 5), Store.ids(group.get("users")));
        int id = Store.i(group.get("id"));
        // The new group must reach the current user's cached groups before the chat opens, so the
        // cache is awaited first.
        assertTrue(AppRun.waitFor(15000, () -> AppRun.app().getCurrentUser(false).getGroups().containsKey("" + id)));
        final Intent[] chat = new Intent[1];  // started on the worker thread right after the group is cached
        // Writing into the array lets the polling lambda keep the intent it found on the attempt
        // that succeeded.
        assertTrue(AppRun.waitFor(15000, () -> (chat[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        assertEquals("" + id, chat[0].getStringExtra("groupId"));
    }

    @Test
    public void departmentGroupChatNeedsThreeMembers() {
        // A different account, logged in through the login screen, whose root department 合作办 is
        // too small for a group chat.
        TaskmsgActivity main = AppRun.login(AppRun.launchToLogin(), "hezuo", "zhouba", "123456");
        ListView list = Ct.list(Ct.contactsTab(main));
        Ct.longClick(list, "合作办");
        Ct.confirm();
        // With fewer than three participants the request ends in this toast.
        assertEquals("至少需要3个参与者", ShadowToast.getTextOfLatestToast());
        // Gives any create request time to land before checking that the store still has only its
        // starting group.
        AppRun.idle(500);
        assertEquals(1, servers.store().groups.size());
    }

    @Test
    public void groupLongPressViewsOrQuitsTheGroup() {
        TaskmsgActivity main = AppRun.loginAs("zhaoliu");
        ContactsNewTabFragment tab = Ct.contactsTab(main);
        ListView list = Ct.list(tab);
        AppRun.tap(tab.getView().findViewById(R.id.tb_group));
        Ct.click(list, "用户群组");
        Ct.longClick(list, "教研组");
        // zhaoliu, a member rather than the owner, gets view, quit and unfavourite for a
        // favourited user group.
        assertEquals("查看群组,退出群组,取消群收藏", Ct.entries());
        Ct.choose("查看群组");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(VIewGroupChat.class.getName(), view.getComponent().getClassName());
        // The group card receives id and type as strings, the same extras the chat screen gets.
        assertEquals("1", view.getStringExtra("groupId"));
        assertEquals("user", view.getStringExtra("groupType"));

        Ct.longClick(list, "教研组");
        Ct.choose("退出群组");
        assertTrue(AppRun.waitFor(15000, () -> !servers.store().groups.containsKey(1)));  // 3 members: dissolved
        // After the quit the group's row goes and 用户群组 is left empty, so only the four headers
        // remain.
        assertTrue(AppRun.waitFor(15000, () -> Ct.rows(list).equals("系统群组,部门群组,用户群组,临时讨论组")));
        assertFalse(AppRun.app().getCurrentUser(false).getGroups().containsKey("1"));
    }

    @Test
    public void refusedQuitAlertsAndKeepsTheGroup() {
        TaskmsgActivity main = AppRun.loginAs("zhaoliu");
        ContactsNewTabFragment tab = Ct.contactsTab(main);
        ListView list = Ct.list(tab);
        AppRun.tap(tab.getView().findViewById(R.id.tb_group));
        Ct.click(list, "用户群组");
        // lisi deletes group 1 on the server directly, so the client still lists and caches it
        // when zhaoliu tries to quit.
        Ct.call(servers, "lisi", "sys", "group/delete", "groupId", 1);
        Ct.longClick(list, "教研组");
        Ct.choose("退出群组");
        // The server's refusal text is shown in an AlertDialog; it is polled because the quit
        // request runs off the main thread.
        assertTrue(AppRun.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "请输入正确的群组编号".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // A refused quit leaves the group in the local cache.
        assertTrue(AppRun.app().getCurrentUser(false).getGroups().containsKey("1"));
    }

    @Test
    public void friendSubTabListsContactGroupsAndOpensAContact() {
        // Two contact groups, one left empty, and one contact in 同学 with blank short and work
        // numbers, all created before login.
        int group = Store.i(Ct.call(servers, "zhangsan", "contacts", "addGroup", "name", "同学").get("id"));
        Ct.call(servers, "zhangsan", "contacts", "addGroup", "name", "空组");
        Ct.call(servers, "zhangsan", "contacts", "add", "name", "王老师", "group_id", group, "mobile", "13900000009",
                "tel_short", "", "tel_work", "", "email", "wang@x.local");
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ContactsNewTabFragment tab = Ct.contactsTab(main);
        ListView list = Ct.list(tab);
        AppRun.tap(tab.getView().findViewById(R.id.tb_friend));
        // The rows are the fixed 我的好友 entry followed by the server's contact groups in creation
        // order.
        assertTrue(AppRun.waitFor(15000, () -> Ct.rows(list).equals("我的好友,同学,空组")));
        assertEquals("刷新,添加分组,添加联系人", Ct.menuTexts(main));
        assertTrue(AppRun.waitFor(15000, () -> AppRun.app().contactsUsers.size() == 1));
        // An empty group answers with a toast and does not expand.
        Ct.click(list, "空组");
        assertEquals("该分组还没有添加成员!", ShadowToast.getTextOfLatestToast());
        Ct.click(list, "同学");
        assertEquals("我的好友,同学,王老师,空组", Ct.rows(list));
        // A contact's right cell shows its mobile number.
        assertEquals("13900000009", right(list, "王老师"));

        Ct.click(list, "王老师");
        // AppRun.next yields the activity started from main, here the contact's detail screen.
        OutContractsDetailActivity detail = (OutContractsDetailActivity) AppRun.next(main);
        assertEquals("王老师", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("同学", ((TextView) detail.findViewById(R.id.tv_group)).getText().toString());
        AppRun.tap(detail.findViewById(R.id.ll_mobile));
        assertEquals("tel:13900000009", shadowOf(detail).getNextStartedActivity().getDataString());

        // an org change elsewhere leaves this sub-tab's rows
        com.dorderio.parent.util.BroadcastHelper.getInstance().sendNativeBroadcast(main, "com.dorderio.parent.orgStructChange", "");
        // Lets the broadcast be handled on the main looper before the rows are read.
        AppRun.idle(300);
        assertEquals("我的好友,同学,空组", Ct.rows(list));
    }

    @Test
    public void friendSubTabAddsRenamesAndDeletes() {
        int group = Store.i(Ct.call(servers, "zhangsan", "contacts", "addGroup", "name", "同学").get("id"));
        // The contact id is kept to check at the end that deletion removed it from the store's
        // contact table.
        int contact = Store.i(Ct.call(servers, "zhangsan", "contacts", "add", "name", "王老师", "group_id", group, "mobile", "139",
                "email", "").get("id"));
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ContactsNewTabFragment tab = Ct.contactsTab(main);
        ListView list = Ct.list(tab);
        AppRun.tap(tab.getView().findViewById(R.id.tb_friend));
        // Both the group rows and the contact cache have to be loaded before the menu actions that
        // follow.
        assertTrue(AppRun.waitFor(15000, () -> Ct.rows(list).equals("我的好友,同学") && AppRun.app().contactsUsers.size() == 1));

        // 添加分组 opens an input dialog; its first visible EditText takes the new group name.
        Ct.menu(main, "添加分组");
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        Ct.find(add.getWindow().getDecorView(), EditText.class).setText("家人");
        AppRun.tap(add.getButton(AlertDialog.BUTTON_POSITIVE));
        // The new group is appended after the existing ones and saved as the newest contactGroup
        // row on the server.
        assertTrue(AppRun.waitFor(15000, () -> Ct.rows(list).equals("我的好友,同学,家人")));
        assertEquals("家人", servers.store().table("contactGroup").lastEntry().getValue().get("name"));

        Ct.longClick(list, "同学");
        Ct.choose("删除");  // it still has a member
        // Waits until a dialog other than the add dialog is the latest one, which is the server's
        // refusal.
        assertTrue(AppRun.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != add));
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("该组内还有人员"));
        // The refusal leaves the group in the store.
        assertTrue(servers.store().table("contactGroup").containsKey(group));

        Ct.longClick(list, "同学");
        Ct.choose("修改");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        Ct.find(rename.getWindow().getDecorView(), EditText.class).setText("同事");
        AppRun.tap(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(AppRun.waitFor(15000, () -> Ct.rows(list).equals("我的好友,同事,家人")));
        // The rename updates the same row id on the server; only its name changes.
        assertEquals("同事", servers.store().table("contactGroup").get(group).get("name"));

        Ct.menu(main, "添加联系人");
        // 添加联系人 opens the mail contact editor; only a name is entered, so the contact lands in no
        // contact group.
        MailContactsActivity add2 = (MailContactsActivity) AppRun.next(main);
        ((EditText) add2.findViewById(R.id.et_name)).setText("刘医生");
        AppRun.tap(add2.findViewById(R.id.btn_more));
        // Saving finishes the editor once the server has replied.
        assertTrue(AppRun.waitFor(15000, () -> add2.isFinishing()));
        // Robolectric does not deliver a finished activity's result on its own, so it is passed to
        // main by hand and the looper idled to process it.
        shadowOf(main).receiveResult(add2.getIntent(), shadowOf(add2).getResultCode(), shadowOf(add2).getResultIntent());
        ShadowLooper.idleMainLooper();
        Ct.click(list, "我的好友");
        // A contact with no group is listed under 我的好友, which is closed again afterwards so the
        // rows below are back in their earlier places.
        assertEquals("我的好友,刘医生,同事,家人", Ct.rows(list));
        Ct.click(list, "我的好友");

        Ct.click(list, "同事");
        Ct.longClick(list, "王老师");
        Ct.choose("删除");
        // The delete confirmation names the contact being removed.
        assertTrue(Ct.confirm().contains("王老师"));
        assertTrue(AppRun.waitFor(15000, () -> Ct.rows(list).equals("我的好友,同事,家人")));
        assertFalse(servers.store().table("contact").containsKey(contact));
    }

    @Test
    public void orgMenuRefreshesTheTreeAndFindsUsers() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ContactsNewTabFragment tab = Ct.contactsTab(main);
        ListView list = Ct.list(tab);
        // The org sub-tab's menu has only add friend and refresh.
        assertEquals("添加好友,刷新", Ct.menuTexts(main));
        Ct.menu(main, "添加好友");
        // 添加好友 opens the user search screen.
        assertEquals(FindUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Ct.click(list, "校长室");
        // Renames user 3 straight in the store, so the new name can only reach the client through
        // the refresh.
        servers.store().users.get(3).put("name", "王武");
        Ct.menu(main, "刷新");
        assertTrue(AppRun.waitFor(15000, () -> !ShadowDialog.getLatestDialog().isShowing()));  // 刷新中... closes
        Ct.click(list, "技术部");
        assertTrue(AppRun.waitFor(15000, () -> Ct.rows(list).contains("王武")));
        // Switching to another sub-tab and back rebuilds the org tree collapsed to its root.
        AppRun.tap(tab.getView().findViewById(R.id.tb_group));
        AppRun.tap(tab.getView().findViewById(R.id.tb_org));
        assertEquals("校长室", Ct.rows(list));
    }
}
