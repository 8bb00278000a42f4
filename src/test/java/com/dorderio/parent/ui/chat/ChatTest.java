/*
 * Tests the one-to-one ChatActivity between the app's logged-in zhangsan (user 1) and lisi (user
 * 2); lisi and, in one test, wangwu (user 3) are ImPeer clients that call server methods and
 * record what is pushed to them. Messages come in through lisiSays and are stored by the app as
 * Msg rows. Chats helpers open the activity, read rows, use row menus and check what peers got or
 * the server holds. tearDown waits for Chats.rechecking to turn false before closing lisi and
 * stopping the servers, so no delayed recheck is still running then. Most checks poll with
 * AppRun.waitFor because sends, receipts and pushes finish on other threads.
 */
package com.dorderio.parent.ui.chat;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.GridView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.Sys_userDao;
import com.dorderio.parent.keyboard.view.EmoticonsPageView;
import com.dorderio.parent.push.ImPeer;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.MessageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One-to-one chat: zhangsan talks with lisi, who is logged in to the IM stand-in as another client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Servers servers;
    private TaskmsgActivity main;
    /**
     * lisi is a separate IM client so the test can send, read and revoke as the other side.
     */
    private ImPeer lisi;

    @Before
    public void setUp() throws Exception {
        servers = AppRun.servers();
        main = AppRun.loginAs("zhangsan");
        lisi = new ImPeer("lisi");
    }

    @After
    public void tearDown() throws Exception {
        AppRun.waitFor(5000, () -> !Chats.rechecking());  // push/listener/ChatMsgListener looks at each message again after 2 s
        lisi.close();
        AppRun.stop(servers);
    }

    /**
     * Sends text from lisi to user 1 through the server's sendChatMsg and returns the server
     * message id that receipts and revokes refer to; any code other than "0" fails the test at
     * once.
     */
    private int lisiSays(String text) throws Exception {
        Map<String, Object> ret = lisi.call("sys", "sendChatMsg", "receiverId", 1, "content", text);
        assertEquals("0", ret.get("code"));
        return ((Number) ret.get("msgId")).intValue();
    }

    /**
     * Looks in main's stored Msg rows rather than on screen, so it works before any chat is open.
     */
    private boolean hasRow(String text) {
        return Chats.stored(main).stream().anyMatch(m -> text.equals(m.getContent()));
    }

    @Test
    public void openShowsHistoryMarksItReadAndSendsReceipts() throws Exception {
        lisiSays("第一条");
        int second = lisiSays("第二条");
        // Both messages must be stored before opening, so the history comes from the database.
        assertTrue(AppRun.waitFor(15000, () -> hasRow("第一条") && hasRow("第二条")));

        ChatActivity chat = Chats.open(main, "2", null, null, "李四");
        assertEquals("李四", ((TextView) chat.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(2, Chats.count(chat));
        assertEquals("第一条", Chats.rowText(chat, 0, R.id.tv_content));
        assertEquals("第二条", Chats.rowText(chat, 1, R.id.tv_content));
        // the receipt goes to the server, which tells lisi; the rows are stored as seen and read
        assertTrue(AppRun.waitFor(20000, () -> servers.store().lastRead.getOrDefault(1, 0) == second));
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "appCode", "sys.ReadRet", "appDataType", "chatMsg")));
        // Every stored row must end with view_status 1 and play_status 2, the same pair the
        // open-chat test expects for a message read on arrival.
        assertTrue(AppRun.waitFor(15000, () -> Chats.stored(main).stream().allMatch(m -> m.getView_status() == 1 && m.getPlay_status() == 2)));
        // the other user's card is fetched and kept
        assertTrue(AppRun.waitFor(15000, () -> DBHelper.getSession(main, false).getSys_userDao().queryBuilder()
                .where(Sys_userDao.Properties.Server_id.eq(2)).count() == 1));
        assertEquals("李四", DBHelper.getSession(main, false).getSys_userDao().queryBuilder()
                .where(Sys_userDao.Properties.Server_id.eq(2)).unique().getName());
    }

    @Test
    public void sentTextReachesTheOtherUserAndShowsWhenRead() throws Exception {
        ChatActivity chat = Chats.open(main, "2", null, null, "李四");
        Chats.send(chat, "你好，李四");
        // The input box is emptied once the message is handed off.
        assertEquals("", Chats.bar(chat).getEt_chat().getText().toString());
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "content", "你好，李四", "senderId", 1)));
        assertTrue(AppRun.waitFor(15000, () -> Chats.last(chat).getTransfer_status() == MessageHelper.Transfer_status_success));
        Msg sent = Chats.last(chat);
        // Exactly one server message matches the local row's server id, receiver 2 and the text,
        // so the send was not repeated.
        assertEquals(1, Chats.serverMsgs(servers, "id", sent.getServer_id(), "receiverId", 2, "content", "你好，李四").size());
        assertEquals("你好，李四", Chats.rowText(chat, -1, R.id.tv_content));
        // Index -1 is the last row; its status reads 未读 until lisi reads the message.
        assertEquals("未读", Chats.rowText(chat, -1, R.id.tv_status));

        // lisi marks the message read on the server; nothing else is done in the app, so the
        // change to 已读 must arrive by push.
        lisi.call("sys", "readMsg", "msgId", sent.getServer_id(), "receiverId", 1, "msgType", "chatMsg");
        assertTrue(AppRun.waitFor(20000, () -> "已读".equals(Chats.rowText(chat, -1, R.id.tv_status))));
    }

    @Test
    public void messageArrivingWhileOpenIsShownAndReadAtOnce() throws Exception {
        ChatActivity chat = Chats.open(main, "2", null, null, "李四");
        int id = lisiSays("在吗？");
        // With the chat open, the new row appears without reopening, and the receipt is sent at
        // once, moving lastRead to this id.
        assertTrue(AppRun.waitFor(15000, () -> Chats.count(chat) == 1));
        assertEquals("在吗？", Chats.rowText(chat, 0, R.id.tv_content));
        assertTrue(AppRun.waitFor(20000, () -> servers.store().lastRead.getOrDefault(1, 0) == id));
        assertTrue(AppRun.waitFor(15000, () -> Chats.last(chat).getPlay_status() == 2 && Chats.last(chat).getView_status() == 1));
    }

    @Test
    public void emoticonGoesInAsItsTagAndIsDeletedWhole() throws Exception {
        ChatActivity chat = Chats.open(main, "2", null, null, "李四");
        // The 表情 button opens the emoticon pages; page 0 is built through the pager adapter
        // because it is not laid out.
        AppRun.tap(AppRun.byText(Chats.bar(chat), "表情"));
        EmoticonsPageView pages = Chats.bar(chat).getEmoticonsPageView();
        GridView page = (GridView) pages.getAdapter().instantiateItem(pages, 0);
        // Two taps on cell 0 insert its tag twice, so the edit text holds the tag text itself.
        AppRun.tapRow(page, 0);
        AppRun.tapRow(page, 0);
        assertEquals("[微笑][微笑]", Chats.bar(chat).getEt_chat().getText().toString());
        // A single tap on cell 20 drops the text from two tags to one, so the whole bracketed tag
        // goes at once, not just its last character.
        AppRun.tapRow(page, 20);  // the page's delete key takes the whole face
        assertEquals("[微笑]", Chats.bar(chat).getEt_chat().getText().toString());

        AppRun.tap(AppRun.byText(Chats.bar(chat), "发送"));
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "content", "[微笑]")));
        CharSequence shown = ((TextView) Chats.row(chat, -1).findViewById(R.id.tv_content)).getText();
        // The sent row shows the tag as exactly one ImageSpan.
        assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
    }

    @Test
    public void pullingDownLoadsTheOlderPage() throws Exception {
        // 25 messages are more than one page: the chat opens with the newest 20, so its first row
        // is 消息6.
        for (int k = 1; k <= 25; k++)
            lisiSays("消息" + k);
        assertTrue(AppRun.waitFor(20000, () -> Chats.stored(main).size() == 25));
        ChatActivity chat = Chats.open(main, "2", null, null, "李四");
        assertEquals(20, Chats.count(chat));
        assertEquals("消息6", Chats.rowText(chat, 0, R.id.tv_content));

        android.view.View swipe = chat.findViewById(R.id.swipe_container);
        // The list is scrolled to the top, and the pull starts only once it cannot scroll further
        // up.
        Chats.list(chat).setSelection(0);
        assertTrue(AppRun.waitFor(15000, () -> !Chats.list(chat).canScrollVertically(-1)));
        // A down, moves to 100 and 600 and an up at 600 make a long drag that loads the older 5,
        // giving 25 rows from 消息1 to 消息25.
        AppRun.touch(swipe, android.view.MotionEvent.ACTION_DOWN, 10);
        AppRun.touch(swipe, android.view.MotionEvent.ACTION_MOVE, 100);
        AppRun.touch(swipe, android.view.MotionEvent.ACTION_MOVE, 600);
        AppRun.touch(swipe, android.view.MotionEvent.ACTION_UP, 600);
        assertTrue(AppRun.waitFor(15000, () -> Chats.count(chat) == 25));
        assertEquals("消息1", Chats.rowText(chat, 0, R.id.tv_content));
        assertEquals("消息25", Chats.rowText(chat, 24, R.id.tv_content));
    }

    @Test
    public void leavingKeepsTheTypedTextAsADraftUntilCleared() {
        ChatActivity chat = Chats.open(main, "2", null, null, "李四");
        // Text left in the input when leaving through btn_back is kept as the last Msg with
        // content_type draft, and nothing is sent to the server.
        Chats.bar(chat).getEt_chat().setText("还没写完");
        AppRun.tap(chat.findViewById(R.id.btn_back));
        assertTrue(chat.isFinishing());
        Msg draft = Chats.last(main);
        assertEquals("draft", draft.getContent_type());
        assertEquals("还没写完", draft.getContent());
        assertTrue(servers.messages().isEmpty());

        // Reopening puts the draft back into the input.
        ChatActivity again = Chats.open(main, "2", null, null, "李四");
        assertEquals("还没写完", Chats.bar(again).getEt_chat().getText().toString());
        assertEquals("", Chats.rowText(again, -1, R.id.tv_content));  // the draft row shows nothing
        // Leaving with an empty input removes the draft, so no last message remains.
        Chats.bar(again).getEt_chat().setText("");
        AppRun.tap(again.findViewById(R.id.btn_back));
        assertNull(Chats.last(main));
    }

    @Test
    public void ownMessageIsRevokedForBothSides() throws Exception {
        ChatActivity chat = Chats.open(main, "2", null, null, "李四");
        Chats.send(chat, "发错了");
        assertTrue(AppRun.waitFor(20000, () -> Chats.last(chat).getTransfer_status() == MessageHelper.Transfer_status_success));
        int serverId = Chats.last(chat).getServer_id();

        // The 撤回 menu item turns the local row into a notice, flags the server message _revoked
        // and has revokeChatMsg with its id pushed to lisi.
        Chats.menu(chat, -1, "撤回");
        assertTrue(AppRun.waitFor(20000, () -> "notice".equals(Chats.last(chat).getContent_type())));
        assertEquals("你撤回了一条消息", Chats.last(chat).getContent());
        assertEquals("你撤回了一条消息", Chats.rowText(chat, -1, R.id.tv_notice));
        assertEquals(Boolean.TRUE, servers.store().msgs.get(serverId).get("_revoked"));
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "appCode", "sys", "appDataType", "revokeChatMsg", "appDataId", serverId)));
    }

    @Test
    public void messageRevokedByTheOtherUserTurnsIntoANotice() throws Exception {
        ChatActivity chat = Chats.open(main, "2", null, null, "李四");
        int id = lisiSays("这条要撤回");
        assertTrue(AppRun.waitFor(15000, () -> Chats.count(chat) == 1));
        // lisi revokes through chat/revokeMsg, and the open row becomes a notice naming lisi by
        // display name.
        assertEquals("0", lisi.call("sys", "chat/revokeMsg", "msgId", id).get("code"));
        assertTrue(AppRun.waitFor(15000, () -> "李四撤回了一条消息".equals(Chats.rowText(chat, 0, R.id.tv_notice))));
        assertEquals("notice", Chats.last(chat).getContent_type());
    }

    @Test
    public void copyRenxinAndDeleteActOnTheRow() throws Exception {
        ChatActivity chat = Chats.open(main, "2", null, null, "李四");
        lisiSays("会议室 301");
        assertTrue(AppRun.waitFor(15000, () -> Chats.count(chat) == 1));
        // Each menu item acts on the same row. 复制 puts the exact text on the clipboard. 发送任信
        // starts RenXinSendActivity with the Msg as the chatMsg extra. 删除 removes the row from
        // both the list and the store.
        Chats.menu(chat, 0, "复制");
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("会议室 301", clip.getPrimaryClip().getItemAt(0).getText().toString());

        Chats.menu(chat, 0, "发送任信");
        android.content.Intent renxin = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(com.dorderio.parent.ui.renxin.RenXinSendActivity.class.getName(), renxin.getComponent().getClassName());
        assertEquals("会议室 301", ((Msg) renxin.getSerializableExtra("chatMsg")).getContent());

        Chats.menu(chat, 0, "删除");
        assertEquals(0, Chats.count(chat));
        assertTrue(Chats.stored(chat).isEmpty());
    }

    @Test
    public void forwardSendsTheMessageToTheChosenConversation() throws Exception {
        try (ImPeer wangwu = new ImPeer("wangwu")) {
            // wangwu writes first, so a conversation with user 3 exists and the selection list
            // holds exactly two chats.
            assertEquals("0", wangwu.call("sys", "sendChatMsg", "receiverId", 1, "content", "王五来了").get("code"));
            lisiSays("请转给王五");
            assertTrue(AppRun.waitFor(15000, () -> hasRow("王五来了") && hasRow("请转给王五")));
            ChatActivity chat = Chats.open(main, "2", null, null, "李四");
            Chats.menu(chat, 0, "转发");
            SelectChatActivity select = Chats.next(chat, SelectChatActivity.class);
            android.widget.ListView rows = select.findViewById(R.id.lv_chat);
            assertEquals(2, rows.getAdapter().getCount());
            // Rows are searched by title because the test does not fix their order.
            int wang = -1;
            for (int k = 0; k < 2; k++)
                if ("王五".equals(((TextView) rows.getAdapter().getView(k, null, rows).findViewById(R.id.text_title)).getText().toString()))
                    wang = k;
            AppRun.tapRow(rows, wang);
            assertTrue(select.isFinishing());
            // Chats.result passes the finishing SelectChatActivity's result back to the chat,
            // which then sends the text to user 3 as a new message from user 1.
            Chats.result(chat, select);
            assertTrue(AppRun.waitFor(20000, () -> Chats.got(wangwu, "content", "请转给王五", "senderId", 1)));
            assertEquals(1, Chats.serverMsgs(servers, "senderId", 1, "receiverId", 3, "content", "请转给王五").size());
        }
    }

    @Test
    public void refusedMessageShowsFailedAndIsSentAgainOnTap() throws Exception {
        ChatActivity chat = Chats.open(main, "2", null, null, "李四");
        // disable_chat on org 1 makes the server refuse the send, so the row fails and no server
        // message is kept.
        servers.store().orgs.get(1).put("disable_chat", 1);
        Chats.send(chat, "现在发不出去");
        assertTrue(AppRun.waitFor(20000, () -> Chats.last(chat).getTransfer_status() == MessageHelper.Transfer_status_fail));
        assertEquals("发送失败，点击重发", Chats.rowText(chat, -1, R.id.tv_status));
        assertTrue(servers.messages().isEmpty());

        // Once chat is allowed again, tapping the failed status resends the same row, which then
        // succeeds and loses the failure text.
        servers.store().orgs.get(1).put("disable_chat", 0);
        assertTrue(AppRun.waitFor(15000, () -> Chats.row(chat, -1).findViewById(R.id.tv_status).isShown()));  // the list redraws the row
        AppRun.tap(Chats.row(chat, -1).findViewById(R.id.tv_status));
        assertTrue(AppRun.waitFor(20000, () -> Chats.got(lisi, "content", "现在发不出去")));
        assertTrue(AppRun.waitFor(15000, () -> Chats.last(chat).getTransfer_status() == MessageHelper.Transfer_status_success));
        assertFalse(Chats.rowText(chat, -1, R.id.tv_status).contains("失败"));
    }
}
