/*
 * Exercises group creation and the group card screens under Robolectric against fresh stub servers
 * for each test. Screens are reached either through the contacts tab and its more-menu or built
 * directly with Robolectric.buildActivity and the extras the app passes, groupId and groupType as
 * strings. Member grids are read as comma-joined names with + and - for the add and remove cells,
 * and cells are tapped by their position in that same string. Results of child screens are handed
 * back by hand, and effects are checked in servers.store(), in the current user's cached groups
 * and in the local message table.
 */
package com.dorderio.parent.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.chat.ChatActivity;
import com.dorderio.parent.ui.task.TaskDetailActivity;
import com.dorderio.parent.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups: a new group or group chat, the group card (members, rename, favourite, quit, delete) and the group list. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    /**
     * Replaced before each test and stopped after it, so store changes made by one test never
     * reach the next.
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

    /** The member grid's names, the add and remove cells as + and -. */
    private static String members(Activity act) {
        // Each grid item is an Element whose type marks the add and remove cells; every other item
        // shows its content text.
        GridView grid = act.findViewById(R.id.grideview);
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < grid.getAdapter().getCount(); k++) {
            Element e = (Element) grid.getAdapter().getItem(k);
            sb.append(k == 0 ? "" : ",").append(e.getType().equals("btnAdd") ? "+" : e.getType().equals("btnDel") ? "-" : e.getContentText());
        }
        return sb.toString();
    }

    private static void cell(Activity act, String name) {
        GridView grid = act.findViewById(R.id.grideview);
        // Positions are taken from members, so the tapped index matches the order shown in that
        // string.
        String[] cells = members(act).split(",");
        for (int k = 0; k < cells.length; k++)
            if (cells[k].equals(name)) {
                AppRun.tapRow(grid, k);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no cell " + name + " in " + members(act));
    }

    /** Hands a started screen's result back to the screen that started it. */
    private static void result(Activity act, Activity started) {
        // Robolectric does not pass results between activities itself, so the started screen's
        // result code and data are replayed on the starter and the looper idled.
        shadowOf(act).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static VIewGroupChat viewGroup(String type, String id) {
        Intent intent = new Intent(AppRun.app(), VIewGroupChat.class).putExtra("groupId", id).putExtra("groupType", type);
        VIewGroupChat act = Robolectric.buildActivity(VIewGroupChat.class, intent).setup().get();
        // Members load asynchronously, so the card is given up to 5 s to show at least one cell.
        AppRun.waitFor(5000, () -> members(act).length() > 0);
        return act;
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void newGroupFromTheMenuWithChosenMembers() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ContactsNewTabFragment tab = Ct.contactsTab(main);
        AppRun.tap(tab.getView().findViewById(R.id.tb_group));
        Ct.menu(main, "新建群组");
        NewGroupActivity create = (NewGroupActivity) AppRun.next(main);
        // A new group starts with only the creator, followed by the add and remove cells.
        assertEquals("张三,+,-", members(create));

        cell(create, "+");
        SelectUserActivity select = (SelectUserActivity) AppRun.next(create);
        ListView tree = select.findViewById(R.id.lv_tree);
        Ct.click(tree, "校长室");
        Ct.click(tree, "教学部");
        // Clicks in the selection tree mark users; btn_more then returns the choice to the new
        // group screen.
        Ct.click(tree, "李四");
        Ct.click(tree, "赵六");
        AppRun.tap(select.findViewById(R.id.btn_more));
        result(create, select);
        assertEquals("张三,李四,赵六,+,-", members(create));

        ((EditText) create.findViewById(R.id.edit_groupName)).setText("备课组");
        AppRun.tap(create.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(15000, () -> create.isFinishing()));
        Map<String, Object> group = servers.store().groups.lastEntry().getValue();
        assertEquals("备课组", group.get("name"));
        // Ids 1, 2 and 4 are zhangsan followed by the two picked users, in that order.
        assertEquals(List.of(1, 2, 4), Store.ids(group.get("users")));
        assertEquals(3, AppRun.app().getCurrentUser(false).getGroups().get("" + group.get("id")).getUsers().length);
        MsgDao dao = DBHelper.getSession(main, false).getMsgDao();
        // Saving also writes exactly one local message row for the new group.
        assertEquals(1, dao.queryBuilder().where(MsgDao.Properties.Group_id.eq(group.get("id"))).count());
    }

    @Test
    public void newGroupChecksNameAndMembers() {
        AppRun.loginAs("zhangsan");
        Intent intent = new Intent(AppRun.app(), NewGroupActivity.class).putExtra("type", "user");
        NewGroupActivity create = Robolectric.buildActivity(NewGroupActivity.class, intent).setup().get();
        EditText name = create.findViewById(R.id.edit_groupName);
        // A space breaks the name rule; the error is set on the field.
        name.setText("备课 组");
        AppRun.tap(create.findViewById(R.id.btn_more));
        assertEquals("只能包含中文、英文字符、数字和下划线", name.getError().toString());
        name.setText("备课组");
        AppRun.idle(2600);  // taps within 2.5 s of the last one are ignored
        AppRun.tap(create.findViewById(R.id.btn_more));
        // With only the creator the group is refused, and the store keeps its single starting
        // group.
        assertEquals("至少需要3个参与者", ShadowToast.getTextOfLatestToast());
        AppRun.idle(300);
        assertEquals(1, servers.store().groups.size());
    }

    @Test
    public void groupChatFromAChatWithMembersRemovedBeforeSaving() {
        AppRun.loginAs("zhangsan");
        // A temp group begun from a chat includes the other user, id 2, and hides the name field.
        Intent intent = new Intent(AppRun.app(), NewGroupActivity.class).putExtra("type", "temp").putExtra("otherId", 2);
        NewGroupActivity create = Robolectric.buildActivity(NewGroupActivity.class, intent).setup().get();
        assertEquals("张三,李四,+,-", members(create));
        assertEquals(View.GONE, create.findViewById(R.id.edit_groupName).getVisibility());
        cell(create, "+");
        // The picker's result is faked with ids "2,3,4"; 2 is already present, so only 王五 and 赵六
        // are appended.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("args", "2,3,4"));
        assertEquals("张三,李四,王五,赵六,+,-", members(create));

        cell(create, "-");
        DeleteUserActivity remove = (DeleteUserActivity) AppRun.next(create);
        ListView list = remove.findViewById(R.id.lv_attachment);
        Ct.click(list, "张三");
        // The creator cannot remove themselves; the click is refused with a toast.
        assertEquals("您不能删除自己", ShadowToast.getTextOfLatestToast());
        Ct.click(list, "王五");
        AppRun.tap(remove.findViewById(R.id.btn_more));
        // The removal screen is already finishing right after the tap, with no wait, unlike the
        // saves that go through the server.
        assertTrue(remove.isFinishing());
        result(create, remove);
        assertEquals("张三,李四,赵六,+,-", members(create));

        AppRun.tap(create.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(15000, () -> create.isFinishing()));
        Map<String, Object> group = servers.store().groups.lastEntry().getValue();
        assertEquals("temp", group.get("type"));
        assertEquals(List.of(1, 2, 4), Store.ids(group.get("users")));
        Intent chat = shadowOf(create).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // A saved temp group opens its chat at once with the new group id.
        assertEquals("" + group.get("id"), chat.getStringExtra("groupId"));
    }

    @Test
    public void ownerAddsRemovesAndRenames() {
        AppRun.loginAs("lisi");
        // lisi's card for group 1 shows the add and remove cells, unlike zhaoliu's in
        // memberQuitsAndGoneGroupClosesTheCard.
        VIewGroupChat card = viewGroup("user", "1");
        assertEquals("教研组", text(card, R.id.rename));
        assertEquals("全部群成员 (3)", text(card, R.id.group_num));
        cell(card, "-");  // 3 members: none may go
        assertEquals("至少保留3个参与者", ShadowToast.getTextOfLatestToast());

        cell(card, "+");
        assertEquals(SelectUserActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        // The result carries ids "4,3": 4 is already a member, so only 3 is appended, giving 2, 4,
        // 5, 3 and a count of 4.
        shadowOf(card).receiveResult(new Intent(card, SelectUserActivity.class), Activity.RESULT_OK, new Intent().putExtra("args", "4,3"));
        assertTrue(AppRun.waitFor(15000, () -> text(card, R.id.group_num).equals("全部群成员 (4)")));
        assertEquals(List.of(2, 4, 5, 3), Store.ids(servers.store().groups.get(1).get("users")));
        shadowOf(card).receiveResult(new Intent(card, SelectUserActivity.class), Activity.RESULT_OK, new Intent().putExtra("args", "1"));
        assertTrue(AppRun.waitFor(15000, () -> text(card, R.id.group_num).equals("全部群成员 (5)")));
        // The cache follows the server: five ids after 1 is added.
        assertEquals(5, AppRun.app().getCurrentUser(false).getGroups().get("1").getUsers().length);

        cell(card, "-");
        DeleteUserActivity remove = (DeleteUserActivity) AppRun.next(card);
        ListView left = remove.findViewById(R.id.lv_attachment);
        // Clicks mark 王五, 张三 and 孙七; five members minus three would leave two, so the save is
        // refused.
        Ct.click(left, "王五");
        Ct.click(left, "张三");
        Ct.click(left, "孙七");
        AppRun.tap(remove.findViewById(R.id.btn_more));  // two would be left
        assertEquals("至少保留3个参与者", ShadowToast.getTextOfLatestToast());
        // Clicking 张三 and 孙七 again unmarks them, leaving only 王五 to go and four members.
        Ct.click(left, "张三");
        Ct.click(left, "孙七");
        AppRun.tap(remove.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(15000, () -> remove.isFinishing()));
        // Removal keeps the order of those left, so 3 goes and 2, 4, 5, 1 stay.
        assertEquals(List.of(2, 4, 5, 1), Store.ids(servers.store().groups.get(1).get("users")));
        result(card, remove);
        assertFalse(members(card).contains("王五"));
        assertEquals("全部群成员 (4)", text(card, R.id.group_num));

        AppRun.tap(card.findViewById(R.id.ll_rename));
        ChatGroupNameActivity rename = (ChatGroupNameActivity) AppRun.next(card);
        ((EditText) rename.findViewById(R.id.et_name)).setText(" ");
        AppRun.tap(rename.findViewById(R.id.btn_more));
        assertEquals("群名称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.et_name)).setText("语文教研组");
        AppRun.tap(rename.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(15000, () -> rename.isFinishing()));
        assertEquals("语文教研组", servers.store().groups.get(1).get("name"));
        // The card shows the new name, and the cache holds it, once the rename screen's result is
        // passed back.
        result(card, rename);
        assertEquals("语文教研组", text(card, R.id.rename));
        assertEquals("语文教研组", AppRun.app().getCurrentUser(false).getGroups().get("1").getName());
    }

    private static void slide(View view) {
        // A down and an up at the same point, 50 ms apart with no movement, toggle the switch the
        // way a tap does.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void favouriteSwitchAndOwnerDissolving() {
        AppRun.loginAs("lisi");
        VIewGroupChat card = viewGroup("user", "1");
        slide(card.findViewById(R.id.swit));
        // Switching off removes group 1 from user 2's favourites on the server and from the cached
        // groups; switching on restores both.
        assertTrue(AppRun.waitFor(15000, () -> "已从通讯录移除".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(servers.store().favorites(2).contains(1));
        assertFalse(AppRun.app().getCurrentUser(false).getGroups().containsKey("1"));
        slide(card.findViewById(R.id.swit));
        assertTrue(AppRun.waitFor(15000, () -> "已保存至通讯录".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(servers.store().favorites(2).contains(1));
        assertTrue(AppRun.app().getCurrentUser(false).getGroups().containsKey("1"));

        AppRun.tap(card.findViewById(R.id.rl_exit));
        // For the owner the exit row dissolves the group after a confirmation.
        assertEquals("如果删除,该群将解散,确定删除吗?", Ct.confirm());
        assertTrue(AppRun.waitFor(15000, () -> card.isFinishing()));
        assertFalse(servers.store().groups.containsKey(1));
        assertFalse(AppRun.app().getCurrentUser(false).getGroups().containsKey("1"));
    }

    @Test
    public void memberQuitsAndGoneGroupClosesTheCard() {
        AppRun.loginAs("zhaoliu");
        VIewGroupChat card = viewGroup("user", "1");
        // Compared as sets, ignoring order; the absence of + and - shows that a member cannot
        // change the member list.
        assertEquals(java.util.Set.of("李四", "赵六", "孙七"), java.util.Set.of(members(card).split(",")));  // no add or remove cells
        AppRun.tap(card.findViewById(R.id.rl_exit));
        // With three members a member's quit dissolves the group as well.
        assertEquals("如果退出,该群将解散,确定退出吗?", Ct.confirm());
        assertTrue(AppRun.waitFor(15000, () -> card.isFinishing()));
        assertFalse(servers.store().groups.containsKey(1));

        VIewGroupChat gone = Robolectric.buildActivity(VIewGroupChat.class, new Intent(AppRun.app(), VIewGroupChat.class)
                .putExtra("groupId", "1").putExtra("groupType", "user")).setup().get();  // it shows no members
        assertTrue(AppRun.waitFor(15000, () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null  // not the loading dialog before it
                && "该群组已被群主删除!".equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // Accepting the alert closes the card and sets isFinish to true in its result.
        AppRun.tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        assertTrue(AppRun.waitFor(15000, gone::isFinishing));
        assertTrue(shadowOf(gone).getResultIntent().getBooleanExtra("isFinish", false));
    }

    @Test
    public void roleAndDepartmentCardsAreReadOnly() {
        AppRun.loginAs("zhangsan");
        VIewGroupChat role = viewGroup("role", "1");
        // A role group opens as 查看系统群组 with its name in the name field, no exit row and no add
        // cell.
        assertEquals("查看系统群组", text(role, R.id.txt_title));
        assertEquals("班主任", ((EditText) role.findViewById(R.id.edit_groupName)).getText().toString());
        assertEquals("全部群成员 (2)", text(role, R.id.group_num));
        assertEquals(View.GONE, role.findViewById(R.id.rl_exit).getVisibility());
        assertFalse(members(role).contains("+"));
        // Tapping a member of a role group opens that user's card.
        cell(role, "李四");
        assertEquals(ViewUserActivity.class.getName(), shadowOf(role).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupListPicksAGroupOrOpensItsChat() {
        AppRun.loginAs("lisi");
        Intent intent = new Intent(AppRun.app(), ListGroupActivity.class).putExtra("selectMode", true);
        ListGroupActivity pick = Robolectric.buildActivity(ListGroupActivity.class, intent).setup().get();
        ListView list = Ct.find(pick.findViewById(R.id.list), ListView.class);
        // lisi's groups are listed user group first, then department, then role.
        assertEquals("教研组,教学部,班主任", Ct.rows(list));
        // In select mode a tap finishes the list with the group's type, id and name as result
        // extras.
        Ct.click(list, "班主任");
        assertTrue(pick.isFinishing());
        Intent data = shadowOf(pick).getResultIntent();
        assertEquals("role", data.getStringExtra("groupType"));
        assertEquals("1", data.getStringExtra("groupId"));
        assertEquals("班主任", data.getStringExtra("groupName"));

        ListGroupActivity groups = Robolectric.buildActivity(ListGroupActivity.class, new Intent(AppRun.app(), ListGroupActivity.class))
                .setup().get();
        // Without select mode the menu offers new group and find group.
        assertEquals("新建群组,查找群", Ct.menuTexts(groups));
        ListView all = Ct.find(groups.findViewById(R.id.list), ListView.class);
        // A tap opens that group's chat with type "dep" and id "2" and closes the list.
        Ct.click(all, "教学部");
        Intent chat = shadowOf(groups).getNextStartedActivity();
        assertEquals("dep", chat.getStringExtra("groupType"));
        assertEquals("2", chat.getStringExtra("groupId"));
        assertTrue(groups.isFinishing());
    }

    @Test
    public void appGroupCardOpensItsRecord() {
        // An app-type group tied to record 5 is written straight into the store before login, so
        // the client loads it with the others.
        servers.store().groups.put(9, Store.map("id", 9, "name", "任务讨论", "type", "app", "user_id", 2, "users", List.of(1, 2, 3),
                "app_code", "task", "app_data_id", 5));
        AppRun.loginAs("zhangsan");
        VIewGroupChat card = viewGroup("app", "9");
        assertEquals("查看应用群组", text(card, R.id.txt_title));
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_app).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.rl_exit).getVisibility());
        // The app row opens the linked task, passing app_data_id 5 as the string taskId.
        AppRun.tap(card.findViewById(R.id.ll_app));
        Intent task = shadowOf(card).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("5", task.getStringExtra("taskId"));
    }
}
