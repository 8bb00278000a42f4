/*
 * Runs the app under Robolectric against the servers from AppRun and checks department and
 * chat-group voice calls, with CallPeer objects as the other members. Each test logs in one user
 * and builds peers. tearDown destroys any call client still alive, closes the peers and only then
 * stops the servers. The picker helpers locate members by each Element's content text in the
 * ListView adapter, and record searches the local message database for a call notice by prefix.
 * The invited helper follows a caller's order: open a signalling room, wait for call_ok, then send
 * the chat invitation.
 */
package com.dorderio.parent.ui.webrtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.chat.ChatActivity;
import com.dorderio.parent.ui.contact.Element;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group voice calls in the department 教学部 (李四, 赵六, 孙七): picking members, inviting, answering, adding, leaving. */
@RunWith(RobolectricTestRunner.class)
public class ConverseGroupTest {

    /**
     * Started afresh for each test and stopped in tearDown.
     */
    private Servers servers;
    /**
     * Set by login; record and picker read it, so they need a login first.
     */
    private MeansApplication app;
    private final List<CallPeer> peers = new ArrayList<>();

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() throws Exception {
        // A call left running by a failed assertion is destroyed here, before the peers and
        // servers it talks to go away.
        if (AndroidWebRtcClient.isWebRtcAlive())
            new AndroidWebRtcClient().onDestroy();
        for (CallPeer peer : peers)
            peer.close();
        AppRun.stop(servers);
    }

    private TaskmsgActivity login(String name) {
        TaskmsgActivity main = AppRun.loginAs(name);
        app = AppRun.app();
        return main;
    }

    private CallPeer peer(String loginName) throws Exception {
        CallPeer peer = new CallPeer(loginName);
        peers.add(peer);
        return peer;
    }

    /** The member list of the picker: names with checked and locked marks. */
    private static int row(ListView list, String name) {
        // Linear search by displayed name; a name that is absent fails with an AssertionError that
        // carries it.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((Element) list.getAdapter().getItem(i)).getContentText()))
                return i;
        throw new AssertionError("no member " + name);
    }

    private static Element member(ListView list, String name) {
        return (Element) list.getAdapter().getItem(row(list, name));
    }

    private static void tap(ListView list, String name) {
        int i = row(list, name);
        AppRun.tapRow(list, i);
    }

    private boolean record(String prefix) {
        // Checks every stored message of any content type, skipping null contents; true at the
        // first content that starts with the prefix.
        for (Msg m : DBHelper.getSession(app, true).getMsgDao().loadAll())
            if (m.getContent() != null && m.getContent().startsWith(prefix))
                return true;
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // real text sizes, for ConverseTest.apart
    public void groupCallFromChatInvitesPickedMembersAndAddsMore() throws Exception {
        // The seed ids, as the assertions show them: the caller is 2, the first picked member is 4
        // and the one added later is 5.
        TaskmsgActivity main = login("lisi");
        CallPeer zhaoliu = peer("zhaoliu"), sunqi = peer("sunqi");
        // Opens the department chat for group id 2, then idles the main looper so its panel is
        // laid out before the voice call item (index 6) is tapped.
        ApplicationHelper.openChat(main, null, "dep", "2", "教学部", null, null);
        ChatActivity chat = (ChatActivity) AppRun.next(main);
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.tapApp(chat.findViewById(R.id.kv_bar), 6);
        SelectCallerListActivity pick = (SelectCallerListActivity) AppRun.next(chat);
        ListView members = pick.findViewById(R.id.lv_attachment);
        // The department lists three members with the caller already checked, and tapping the
        // caller leaves it checked.
        assertEquals(3, members.getAdapter().getCount());
        assertTrue(member(members, "李四").isChecked());
        tap(members, "李四");  // the caller stays in
        assertTrue(member(members, "李四").isChecked());

        // With only the caller checked, the button shows a toast and the picker stays open.
        AppRun.tap(pick.findViewById(R.id.btn_more));  // nobody else yet
        assertEquals("请选择邀请语音通话的人员", ShadowToast.getTextOfLatestToast());
        tap(members, "赵六");
        // One more member picked: the picker finishes, a call-started notice is stored and the
        // group call screen opens.
        AppRun.tap(pick.findViewById(R.id.btn_more));
        assertTrue(pick.isFinishing());
        assertTrue(record("李四发起了语音通话"));
        ConverseGroupActivity call = (ConverseGroupActivity) AppRun.next(pick);
        assertEquals("正在等待成员接受邀请...", ConverseTest.text(call, R.id.tv_label));
        ConverseTest.apart(call);

        // The invitation lists the caller and the picked member as 2,4, and at this point the room
        // on the signalling server holds only the caller.
        assertTrue(AppRun.waitFor(20000, () -> zhaoliu.calls("call").size() == 1));
        CallBean invite = zhaoliu.calls("call").get(0);
        assertEquals("2,4", invite.getUsers());
        assertEquals(List.of("2"), servers.signal().rooms().get(invite.getRoom()));
        zhaoliu.room = invite.getRoom();
        // The peer joins with the invitation's pub. The label then changes to in-call with the
        // member's name, and the peer's connection to member 2 reaches CONNECTED.
        zhaoliu.signal("join", "pub", invite.getPub());
        assertTrue(AppRun.waitFor(20000, () -> ConverseTest.text(call, R.id.tv_label).equals("通话中:赵六")));
        assertTrue(zhaoliu.connected.contains("2"));
        assertEquals("挂断", ConverseTest.text(call, R.id.tv_cancel));

        // The middle button opens the picker again to add members.
        AppRun.tap(call.findViewById(R.id.ll_middle));  // 添加成员
        SelectCallerListActivity add = (SelectCallerListActivity) AppRun.next(call);
        ListView more = add.findViewById(R.id.lv_attachment);
        assertTrue(member(more, "赵六").isChecked());
        // A member already in the call stays checked when tapped, and the result lists only the
        // newly picked id, 5.
        tap(more, "赵六");  // already in the call: stays
        tap(more, "孙七");
        AppRun.tap(add.findViewById(R.id.btn_more));
        assertEquals("5", shadowOf(add).getResultIntent().getStringExtra("ids"));
        // The picker's result intent is handed to the call screen by hand through receiveResult.
        shadowOf(call).receiveResult(new Intent(call, SelectCallerListActivity.class), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The added member gets two call messages: the first invitation went to the whole
        // department group, and the second lists only 5. The client's user list then grows to
        // 2,4,5.
        assertTrue(AppRun.waitFor(20000, () -> sunqi.calls("call").size() == 2));  // the first went to the whole group too
        assertEquals("5", sunqi.calls("call").get(1).getUsers());
        assertEquals("2,4,5", new AndroidWebRtcClient().getUsersId());

        // A non-empty notice means the call time is running; the layout is checked again in this
        // state.
        assertTrue(AppRun.waitFor(15000, () -> !ConverseTest.text(call, R.id.tv_notice).isEmpty()));  // the call's time shows
        ConverseTest.apart(call);
        AppRun.tap(call.findViewById(R.id.tv_cancel));  // 挂断
        // Hanging up sends quit over signalling, which the peer records, and then ends the screen,
        // clears isCall and stores a duration record.
        assertTrue(AppRun.waitFor(15000, () -> zhaoliu.got("quit")));
        AppRun.ended(call);
        assertFalse(app.isCall);
        assertTrue(record("[语音通话] 通话时长 "));
    }

    private SelectCallerListActivity picker(String groupType, String groupId) {
        // Builds the picker directly with group extras; setup drives it through create, start and
        // resume.
        Intent intent = new Intent(app, SelectCallerListActivity.class);  // the extras a group chat's 语音通话 sends
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupType", groupType);
        intent.putExtra("type", "selectUsers");
        intent.putExtra("msg", new Msg(Utility.GetGUID()));
        return Robolectric.buildActivity(SelectCallerListActivity.class, intent).setup().get();
    }

    @Test
    public void membersOfAChatGroupComeFromTheServer() {
        login("lisi");
        SelectCallerListActivity pick = picker("user", "1");  // 教研组
        ListView members = pick.findViewById(R.id.lv_attachment);
        // Members of chat group 1 load from the server asynchronously, hence the wait for three
        // rows.
        assertTrue(AppRun.waitFor(15000, () -> members.getAdapter().getCount() == 3));
        assertTrue(member(members, "李四").isChecked());
        assertFalse(member(members, "孙七").isChecked());

        // An unknown group id brings a toast once the server answers. A null groupType finishes
        // the picker at once with its own toast.
        picker("user", "99");
        assertTrue(AppRun.waitFor(15000, () -> "请输入正确的群组编号".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(picker(null, "1").isFinishing());
        assertEquals("群组类型不明", ShadowToast.getTextOfLatestToast());
    }

    /** 李四 invites 赵六 and 孙七... to a group call in 教学部; the screen the logged-in 赵六 gets. */
    private ConverseGroupActivity invited(TaskmsgActivity main, CallPeer lisi) throws Exception {
        // Fixed room and pub; call_ok must arrive before the chat invitation, so the app finds an
        // open room when it joins.
        lisi.room = "group-room";
        lisi.pub = "group-pub";
        lisi.signal("call", "pub", lisi.pub);
        assertTrue(AppRun.waitFor(20000, () -> lisi.got("call_ok")));
        // Invites ids 2 and 4 within department group 2.
        lisi.chat("call", "call_audio", "2,4", "groupType", "dep", "groupId", 2);
        // A one-slot array lets the lambda keep the activity that waitFor found.
        final Activity[] next = new Activity[1];
        assertTrue(AppRun.waitFor(20000, () -> (next[0] = AppRun.next(main)) != null));
        // A non-null local media stream is the sign that the app's call client is set up.
        assertTrue(AppRun.waitFor(20000, () -> new AndroidWebRtcClient().getLocalMS() != null));  // its signalling socket is open
        return (ConverseGroupActivity) next[0];
    }

    @Test
    public void invitedMemberAnswersAndTheCallEndsWhenAllOthersLeave() throws Exception {
        TaskmsgActivity main = login("zhaoliu");
        CallPeer lisi = peer("lisi");
        ConverseGroupActivity call = invited(main, lisi);
        assertEquals("李四邀请你进行语音聊天...", ConverseTest.text(call, R.id.tv_label));
        assertEquals("接听", ConverseTest.text(call, R.id.tv_right));
        assertTrue(record("李四发起了语音通话"));

        // Answering joins the app's user to the room, which then lists 2 then 4; the right button
        // turns into the speaker toggle.
        AppRun.tap(call.findViewById(R.id.ll_right));  // 接听
        assertTrue(AppRun.waitFor(20000, () -> ConverseTest.text(call, R.id.tv_label).equals("通话中:李四")));
        assertEquals(List.of("2", "4"), servers.signal().rooms().get("group-room"));
        assertEquals("免提", ConverseTest.text(call, R.id.tv_right));

        assertTrue(AppRun.waitFor(15000, () -> !ConverseTest.text(call, R.id.tv_notice).isEmpty()));  // the call's time shows
        // With the only other member gone, the call ends by itself with a toast and a duration
        // record.
        lisi.signal("quit");
        AppRun.ended(call);
        assertTrue(ShadowToast.showedToast("其他成员都已挂断"));
        assertTrue(record("[语音通话] 通话时长 "));
    }

    @Test
    public void invitationCancelledBeforeAnAnswerClosesTheScreen() throws Exception {
        TaskmsgActivity main = login("zhaoliu");
        CallPeer lisi = peer("lisi");
        ConverseGroupActivity call = invited(main, lisi);
        // A quit chat sent before any answer closes the screen and stores a call-ended notice.
        lisi.chat("quit", "call_audio", "2,4", "groupType", "dep", "groupId", 2);
        AppRun.ended(call);
        assertTrue(ShadowToast.showedToast("对方已取消"));
        assertTrue(record("语音通话已经结束"));
    }
}
