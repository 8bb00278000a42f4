/*
 * Runs a group chat (group type "user", id "1") from the logged-in app user, whose receipts carry
 * id 2, with two further members connected as IM clients. The tests cover sending a message and
 * the per-message unread count with its reader list, receiving a member's message and returning
 * its read receipt, the group's reduced "+" panel, and forwarding either into a new temp group or
 * to a single person. setUp opens the chat through Chats.open, and tearDown waits out the
 * listener's delayed recheck before closing both clients and stopping the servers.
 */
package com.dorderio.parent.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.push.ImPeer;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.webrtc.SelectCallerListActivity;
import com.dorderio.parent.util.MessageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group chat in 教研组 (lisi, zhaoliu, sunqi): lisi uses the app, the others are IM clients. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private Servers servers;
    private TaskmsgActivity main;
    private ImPeer zhaoliu;
    private ImPeer sunqi;
    private ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        servers = AppRun.servers();
        main = AppRun.loginAs("lisi");
        zhaoliu = new ImPeer("zhaoliu");
        sunqi = new ImPeer("sunqi");
        // A null otherId with group type "user" and group id "1" makes this a group chat titled
        // with the last argument.
        chat = Chats.open(main, null, "user", "1", "教研组");
    }

    @After
    public void tearDown() throws Exception {
        // The result is ignored; this only keeps the listener's recheck from running after the
        // servers stop.
        AppRun.waitFor(5000, () -> !Chats.rechecking());  // push/listener/ChatMsgListener looks at each message again after 2 s
        zhaoliu.close();
        sunqi.close();
        AppRun.stop(servers);
    }

    /**
     * Assumes the id names a TextView in the row; a missing id throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void groupMessageReachesTheMembersAndShowsWhoHasRead() throws Exception {
        assertEquals("教研组", ((TextView) chat.findViewById(R.id.txt_title)).getText().toString());
        Chats.send(chat, "下午教研");
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(zhaoliu, "content", "下午教研", "groupType", "user", "groupId", 1)
                && Chats.got(sunqi, "content", "下午教研")));
        // "2人未读" means two unread, one for each other member before anyone has read.
        assertTrue(AppRun.waitFor(15000, () -> "2人未读".equals(Chats.rowText(chat, -1, R.id.tv_status))));
        int serverId = Chats.last(chat).getServer_id();

        // A member's readMsg for this server id lowers the count to "1人未读".
        zhaoliu.call("sys", "readMsg", "msgId", serverId, "receiverId", 2, "msgType", "chatMsg");
        assertTrue(AppRun.waitFor(20000, () -> "1人未读".equals(Chats.rowText(chat, -1, R.id.tv_status))));

        // Tapping the status opens the reader list for this server id. It shows the unread tab
        // first, with the one member left, and the read tab lists the member who read.
        AppRun.tap(Chats.row(chat, -1).findViewById(R.id.tv_status));
        MsgReceiveListActivity receivers = Chats.next(chat, MsgReceiveListActivity.class);
        assertEquals(serverId, receivers.getIntent().getIntExtra("serverId", 0));
        ListView list = receivers.findViewById(R.id.listview);
        assertTrue(AppRun.waitFor(20000, () -> receivers.findViewById(R.id.loading).getVisibility() == View.GONE));
        assertEquals("未读(1)", ((TextView) receivers.findViewById(R.id.unread)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("孙七", text(list.getAdapter().getView(0, null, list), R.id.txt));

        AppRun.tap(receivers.findViewById(R.id.read));
        assertEquals("已读(1)", ((TextView) receivers.findViewById(R.id.read)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("赵六", text(list.getAdapter().getView(0, null, list), R.id.txt));
    }

    @Test
    public void memberMessageShowsTheSenderAndIsReadBackToHim() throws Exception {
        // This server reply carries code as the string "0".
        Map<String, Object> ret = sunqi.call("sys", "sendChatMsg", "groupType", "user", "groupId", 1, "content", "我晚到十分钟");
        assertEquals("0", ret.get("code"));
        assertTrue(AppRun.waitFor(15000, () -> Chats.count(chat) == 1));
        assertEquals("孙七", Chats.rowText(chat, 0, R.id.tv_name));
        assertEquals("我晚到十分钟", Chats.rowText(chat, 0, R.id.tv_content));
        // Receiving the message makes the app send a read receipt back to the sender, with
        // senderId 2.
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(sunqi, "appCode", "sys.ReadRet", "senderId", 2)));
        assertTrue(Chats.got(zhaoliu, "content", "我晚到十分钟"));
        // The received message's play_status reaches 2, the same value a played voice reaches in
        // the one-to-one tests.
        assertTrue(AppRun.waitFor(15000, () -> Chats.last(chat).getPlay_status() == 2));

        // the group's "+" panel has no video call, and its call item picks the members to ring
        AppRun.tap(AppRun.byText(Chats.bar(chat), "+"));
        GridView apps = chat.findViewById(R.id.gv_apps);
        // The group's panel has one item fewer than the apps_func array, the video call.
        assertEquals(chat.getResources().getStringArray(R.array.apps_func).length - 1, apps.getAdapter().getCount());
        // In a group, item 6 starts SelectCallerListActivity with type selectUsers for group "1",
        // instead of a call.
        Chats.app(chat, 6);
        Intent callers = shadowOf(chat).getNextStartedActivity();
        assertEquals(SelectCallerListActivity.class.getName(), callers.getComponent().getClassName());
        assertEquals("1", callers.getStringExtra("groupId"));
        assertEquals("selectUsers", callers.getStringExtra("type"));
    }

    @Test
    public void forwardToNewChatMakesATempGroupOrPicksOnePerson() throws Exception {
        Chats.send(chat, "本周资料");
        assertTrue(AppRun.waitFor(20000, () -> Chats.last(chat).getTransfer_status() == MessageHelper.Transfer_status_success));
        // The forward menu item opens SelectChatActivity; its new-chat entry asks for users with
        // request code 1000.
        Chats.menu(chat, -1, "转发");
        SelectChatActivity select = Chats.next(chat, SelectChatActivity.class);
        AppRun.tap(select.findViewById(R.id.ll_new));
        ShadowActivity.IntentForResult users = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(1000, users.requestCode);
        // Choosing users 1 and 3 makes the server create a temp group whose member list is the app
        // user 2 first, then 1 and 3. It also stores a local notice that members joined the group
        // chat.
        shadowOf(select).receiveResult(users.intent, Activity.RESULT_OK, new Intent().putExtra("args", "1,3"));
        assertTrue(AppRun.waitFor(20000, select::isFinishing));
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("temp", result.getStringExtra("groupType"));
        int groupId = Integer.parseInt(result.getStringExtra("groupId"));
        assertEquals(java.util.Arrays.asList(2, 1, 3), Store.ids(servers.store().groups.get(groupId).get("users")));
        assertTrue(Chats.stored(chat).stream().anyMatch(m -> "notice".equals(m.getContent_type()) && m.getContent().contains("加入群聊")));

        Chats.result(chat, select);
        // Handing the result back makes the chat forward the message, stored exactly once on the
        // server under the new temp group.
        assertTrue(AppRun.waitFor(20000, () -> Chats.serverMsgs(servers, "groupType", "temp", "groupId", groupId, "content", "本周资料").size() == 1));

        // one person chosen: the chat with that person, no group
        Chats.menu(chat, -1, "转发");
        SelectChatActivity again = Chats.next(chat, SelectChatActivity.class);
        AppRun.tap(again.findViewById(R.id.ll_new));
        // A single chosen user (5) finishes the selector right away with otherId "5" and no group.
        // This is asserted without waiting, unlike the group case, which waited for the server.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("args", "5"));
        assertTrue(again.isFinishing());
        assertEquals("5", shadowOf(again).getResultIntent().getStringExtra("otherId"));
        Chats.result(chat, again);
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(sunqi, "content", "本周资料", "receiverId", 5)));
    }
}
