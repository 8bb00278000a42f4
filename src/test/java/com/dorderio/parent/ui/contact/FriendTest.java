/*
 * Drives friend requests against the server's friendApply table. findUser opens FindUserActivity
 * from the contacts tab menu, search types a key and waits for the loading dialog to close, and
 * ViewFriendUserActivity sends or accepts an apply through btn_friend. The server ids in play are
 * 3 for wangwu and 6 for 周八, and zhangsan is already 周八's friend. The first test also checks that
 * the thread showing the success toast does not stay in ApplicationHelper's toast call. Toasts are
 * polled because answers arrive on other threads.
 */
package com.dorderio.parent.ui.contact;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends: finding a user and applying, the friend apply list and agreeing. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
    private Servers servers;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /** The 添加好友 screen from the contacts tab's menu. */
    private static FindUserActivity findUser(TaskmsgActivity main) {
        Ct.contactsTab(main);
        Ct.menu(main, "添加好友");
        return (FindUserActivity) AppRun.next(main);
    }

    private static void search(FindUserActivity find, String key) {
        EditText et = find.findViewById(R.id.et_search);
        et.setText(key);
        AppRun.tap(Ct.find((ViewGroup) et.getParent(), Button.class));
        // The latest dialog right after the tap is taken as the loading dialog; if there is none,
        // the search counts as already answered.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.waitFor(20000, () -> loading == null || !loading.isShowing()));  // the search is answered
    }

    /**
     * Waits up to 15 s for the latest toast to equal text, returning false on timeout for the
     * caller to assert.
     */
    private static boolean toast(String text) {
        return AppRun.waitFor(15000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The threads still in ApplicationHelper's toast call. */
    private static Set<Thread> heldInToast() {
        Set<Thread> held = new HashSet<>();
        // Scans every live thread's stack for a frame in ApplicationHelper whose method name
        // starts with toast.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(e -> e.getClassName().equals(ApplicationHelper.class.getName()) && e.getMethodName().startsWith("toast")))
                held.add(thread);
        });
        return held;
    }

    @Test
    public void foundUserGetsAFriendApply() {
        TaskmsgActivity main = AppRun.loginAs("wangwu");
        FindUserActivity find = findUser(main);
        search(find, "周");
        ListView list = find.findViewById(R.id.lv_user);
        // The key 周 finds only 周八, whose row shows 合作办 as its content.
        assertEquals("周八", Ct.rows(list));
        assertEquals("合作办", ((TextView) Ct.rowView(list, "周八").findViewById(R.id.text_content)).getText().toString());
        Ct.click(list, "周八");
        ViewFriendUserActivity apply = (ViewFriendUserActivity) AppRun.next(find);
        Button button = apply.findViewById(R.id.btn_friend);
        assertEquals("申请加为好友", button.getText().toString());
        // The user's name loads after the screen opens, hence the poll.
        assertTrue(AppRun.waitFor(15000, () -> ((TextView) apply.findViewById(R.id.username)).getText().toString().equals("周八")));
        assertEquals("我是王五", ((EditText) apply.findViewById(R.id.et_content)).getText().toString());
        // Threads already held before the tap are recorded, so only ones added by this tap can
        // fail the later check.
        Set<Thread> earlier = heldInToast();  // left by earlier tests: Robolectric drops a looper's messages between tests
        AppRun.tap(button);
        assertTrue(toast("申请成功，等待对方验证"));
        assertTrue(AppRun.waitFor(15000, () -> earlier.containsAll(heldInToast())));  // the worker that showed it goes on
        // The newest friendApply row must go from 3 to 6 with the pre-filled text.
        Map<String, Object> row = servers.store().table("friendApply").lastEntry().getValue();
        assertEquals(3, Store.i(row.get("sender_id")));
        assertEquals(6, Store.i(row.get("receiver_id")));
        assertEquals("我是王五", row.get("content"));
    }

    @Test
    public void findingRulesAndRefusals() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        FindUserActivity find = findUser(main);
        // A blank key is refused in the app with a toast, checked without waiting.
        search(find, " ");
        assertEquals("请输入要查找的用户", ShadowToast.getTextOfLatestToast());
        search(find, "没有这人");
        assertTrue(toast("没有找到该用户"));
        search(find, "周");  // already a friend: the card opens
        Ct.click((ListView) find.findViewById(R.id.lv_user), "周八");
        assertEquals(ViewUserActivity.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());

        // The apply screen is built directly for user 6 in apply mode; the server refuses because
        // they are already friends, and no apply row is made.
        Intent intent = new Intent(find, ViewFriendUserActivity.class).putExtra("userid", 6).putExtra("mode", "apply");
        ViewFriendUserActivity apply = Robolectric.buildActivity(ViewFriendUserActivity.class, intent).setup().get();
        AppRun.tap(apply.findViewById(R.id.btn_friend));
        assertTrue(toast("对方已经是您的好友"));
        assertTrue(servers.store().table("friendApply").isEmpty());
    }

    @Test
    public void applyListMarksReadAndAgreeingMakesFriends() {
        // wangwu applies to 周八 through the server before 周八 logs in to hezuo, so the apply arrives
        // as one sys_friend message.
        Ct.call(servers, "wangwu", "sys", "user/applyAddFriend", "userId", 6, "content", "你好");
        TaskmsgActivity main = AppRun.login(AppRun.launchToLogin(), "hezuo", "zhouba", "123456");
        MsgDao dao = DBHelper.getSession(main, false).getMsgDao();
        assertTrue(AppRun.waitFor(15000, () -> dao.queryBuilder().where(MsgDao.Properties.App_code.eq("sys_friend")).count() == 1));

        FriendApplyListActivity applies = Robolectric.buildActivity(FriendApplyListActivity.class,
                new Intent(main, FriendApplyListActivity.class)).setup().get();
        ListView list = applies.findViewById(R.id.lv_apply);
        assertTrue(AppRun.waitFor(15000, () -> Ct.rows(list).equals("王五")));
        assertEquals("你好", ((TextView) Ct.rowView(list, "王五").findViewById(R.id.text_content)).getText().toString());
        List<Msg> msgs = dao.queryBuilder().where(MsgDao.Properties.App_code.eq("sys_friend")).list();
        // Opening the list marks the sys_friend message as viewed.
        assertEquals(Integer.valueOf(1), msgs.get(0).getView_status());

        Ct.click(list, "王五");
        ViewFriendUserActivity agree = (ViewFriendUserActivity) AppRun.next(applies);
        assertEquals("同意加为好友", ((Button) agree.findViewById(R.id.btn_friend)).getText().toString());
        AppRun.tap(agree.findViewById(R.id.btn_friend));
        assertTrue(toast("验证成功"));
        // Agreeing makes 3 and 6 friends on the server and adds key "3" to the app's org friends
        // map.
        assertTrue(servers.store().areFriends(3, 6));
        assertTrue(((HashMap<?, ?>) AppRun.app().getOrg().get("friends")).containsKey("3"));

        // A second tap finds no pending apply left and is refused with a toast.
        AppRun.tap(agree.findViewById(R.id.btn_friend));  // nothing left to agree to
        assertTrue(toast("没有该用户的好友申请"));
    }
}
