/*
 * Checks how messages from another seed user reach the logged-in user: chats, long chats, files,
 * revokes, read receipts, notifications and app notices. A second client, lisi, runs as an ImPeer
 * over the IM socket and the HTTP API while zhangsan logs in through the app. Setup opens the peer
 * before any app login, so a test can send while zhangsan is still offline. Tests find messages in
 * the app's Msg table by server id, poll with AppRun.waitFor until they show up, and then check
 * content, status, notifications and the activities that a tap opens.
 */
package com.dorderio.parent.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.chat.ChatActivity;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages the IM server pushes or keeps for the user: into the push database, then the app's, with read receipts and revokes. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessagesTest {

    private Servers servers;
    private ImPeer lisi;

    @Before
    public void setUp() throws Exception {
        servers = AppRun.servers();
        // The peer logs in with the default pc client type before the app user has logged in.
        lisi = new ImPeer("lisi");
    }

    @After
    public void tearDown() throws Exception {
        lisi.close();
        AppRun.stop(servers);
    }

    private static MsgDao msgs() {
        return DBHelper.getSession(AppRun.app(), true).getMsgDao();
    }

    private static Msg byServerId(int serverId) {
        // unique() expects at most one row per server id. The result stays null until the client
        // has stored the message.
        return msgs().queryBuilder().where(MsgDao.Properties.Server_id.eq(serverId)).unique();
    }

    private static int id(Map<String, Object> reply) {
        // The HTTP send reply carries the new message's server id under msgId.
        return Store.i(reply.get("msgId"));
    }

    @Test
    public void messagesKeptWhileOfflineArriveAtLoginAndAreConfirmed() throws Exception {
        String before = Store.now();  // send times are whole seconds: both messages go out at the start of one
        // Waits for the clock to tick into a new second, leaving the rest of that second for both
        // sends. The equality check after them confirms both got the same send time, so their
        // order cannot come from the timestamp.
        assertTrue(AppRun.waitFor(15000, () -> !Store.now().equals(before)));
        String sent = Store.now();
        // Receiver 1 is the user zhangsan logs in as, so both messages wait on the server until
        // that login.
        int first = id(lisi.call("sys", "sendChatMsg", "receiverId", 1, "content", "早上好"));
        int second = id(lisi.call("sys", "sendChatMsg", "receiverId", 1, "content", "记得交报告"));
        assertEquals(sent, Store.now());
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        assertTrue(AppRun.waitFor(15000, () -> byServerId(first) != null && byServerId(second) != null));
        // The server's pending list for user 1 empties only after the client has confirmed receipt
        // of what it was given.
        assertTrue(AppRun.waitFor(15000, () -> servers.store().pending.get(1).isEmpty()));  // receiveMsg

        // the messages tab's row previews the later one, and the chat it opens shows them in the server's order
        ListView rows = main.findViewById(R.id.listview);
        // The conversation with lisi is one row, and its preview must be the later of the two
        // texts.
        assertTrue(AppRun.waitFor(15000, () -> rows.getChildCount() == 1
                && "记得交报告".equals(text(rows.getChildAt(0), R.id.text_content))));
        AppRun.tapRow(rows, 0);
        ListView chat = AppRun.next(main).findViewById(R.id.list_msg);
        // Both entries have equal send times, so showing them first then second proves the chat
        // keeps the server's order.
        assertTrue(AppRun.waitFor(15000, () -> chat.getAdapter().getCount() == 2));
        assertEquals("早上好", text(chat.getAdapter().getView(0, null, chat), R.id.tv_content));
        assertEquals("记得交报告", text(chat.getAdapter().getView(1, null, chat), R.id.tv_content));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aChatOfMoreThan32KBArrivesWhole() throws Exception {
        AppRun.loginAs("zhangsan");
        String text = "长消息".repeat(4000);  // 36 000 bytes of UTF-8: the frame's length has bit 15 set
        int serverId = id(lisi.call("sys", "sendChatMsg", "receiverId", 1, "content", text));
        assertTrue(AppRun.waitFor(15000, () -> byServerId(serverId) != null));
        assertEquals(text, byServerId(serverId).getContent());
        // The connection must still be online after the long frame, meaning reading it did not
        // break the session.
        assertTrue(AppRun.coreService().getStatus() == CoreService.STATUS_ONLINE);
    }

    @Test
    public void anImageFromAnotherUserIsStoredAndItsThumbnailFetched() throws Exception {
        AppRun.loginAs("zhangsan");
        // A blank 300 by 200 PNG; only its width is checked on the stored message.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // sendFile returns the server's last reply line, which is JSON holding the msgId of the
        // file message.
        Map<?, ?> sent = Store.GSON.fromJson(lisi.sendFile(1, "photo.png", "image", png.toByteArray()), Map.class);
        int serverId = Store.i(sent.get("msgId"));
        assertTrue(AppRun.waitFor(15000, () -> byServerId(serverId) != null));
        Msg msg = byServerId(serverId);
        assertEquals("im_file", msg.getType());
        assertEquals(300, msg.getWidth().intValue());
        // The store's newest file record is this upload, and its thumb bytes are what the client
        // should fetch.
        byte[] thumb = servers.store().files.lastEntry().getValue().thumb;
        File file = new File(msg.getThumbnail_path());
        // Done when the local thumbnail file is as long as the server's thumb and the message
        // records a successful thumbnail transfer.
        assertTrue(AppRun.waitFor(20000, () -> file.length() == thumb.length
                && byServerId(serverId).getThumbnail_transfer_status() == MessageHelper.Transfer_status_success));
    }

    @Test
    public void aSentChatGetsItsReadReceiptAndARefusedOneFails() throws Exception {
        AppRun.loginAs("zhangsan");
        // Receiver 2 is lisi, whose read receipt is awaited below.
        Msg ok = outgoing(2, "收到请回复");
        // The status is read right after this call without waiting, so the test relies on the send
        // having finished when sendChatMsg returns.
        MessageHelper.sendChatMsg(AppRun.app(), ok);
        int serverId = ok.getServer_id();
        assertEquals(MessageHelper.Transfer_status_success, msgs().load(ok.getId()).getTransfer_status().intValue());
        assertEquals("收到请回复", servers.store().msgs.get(serverId).get("content"));

        // lisi marks the message read over HTTP, and the reply must carry code "0".
        assertEquals("0", lisi.call("sys", "readMsg", "msgId", serverId).get("code"));
        // The read list of the message must become exactly [2], lisi's user id, once the receipt
        // reaches the app.
        assertTrue(AppRun.waitFor(15000, () -> MessageHelper.getMsgReadLists(AppRun.app(), serverId).equals(List.of(2))));

        // A message to receiver 99 is one the server refuses. The local row must turn failed, and
        // a sendChatMsgFail broadcast must carry its local id in args.
        Msg refused = outgoing(99, "发给不存在的人");
        MessageHelper.sendChatMsg(AppRun.app(), refused);
        assertEquals(MessageHelper.Transfer_status_fail, msgs().load(refused.getId()).getTransfer_status().intValue());
        assertTrue(shadowOf(AppRun.app()).getBroadcastIntents().stream().anyMatch(i ->
                i.getAction().equals("com.dorderio.parent.sendChatMsgFail") && refused.getId().equals(i.getStringExtra("args"))));
    }

    private static Msg outgoing(int receiverId, String text) {
        // Builds an outgoing text from user 1 in the working state and inserts it before sending.
        // The GUID id lets the test reload the row and match the failure broadcast.
        Msg msg = new Msg();
        msg.setId(Utility.GetGUID());
        msg.setType("im_msg");
        msg.setContent(text);
        msg.setContent_type("text");
        msg.setDirectiond("out");
        msg.setUser_id(1);
        msg.setSender_id(1);
        msg.setReceiver_id(receiverId);
        msg.setCreate_time(new Date());
        msg.setMsg_time(new Date());
        msg.setView_status(1);
        msg.setTransfer_status(MessageHelper.Transfer_status_working);
        msgs().insert(msg);
        return msg;
    }

    @Test
    public void aRevokedMessageBecomesANotice() throws Exception {
        AppRun.loginAs("zhangsan");
        int serverId = id(lisi.call("sys", "sendChatMsg", "receiverId", 1, "content", "说错了"));
        assertTrue(AppRun.waitFor(15000, () -> byServerId(serverId) != null));
        assertEquals("0", lisi.call("sys", "chat/revokeMsg", "msgId", serverId).get("code"));
        // The revoke reaches the client asynchronously. The row keeps its server id but its
        // content type turns to notice, with the revoke text as content.
        assertTrue(AppRun.waitFor(15000, () -> "notice".equals(byServerId(serverId).getContent_type())));
        assertEquals("李四撤回了一条消息", byServerId(serverId).getContent());
    }

    @Test
    public void anUnreadChatIsNotifiedAndTheNotificationOpensTheChat() throws Exception {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        lisi.call("sys", "sendChatMsg", "receiverId", 1, "content", "有空吗");
        NotificationManager nm = AppRun.app().getSystemService(NotificationManager.class);
        // The chat notification is keyed by the chat group tag and the sender's id, 2 for lisi.
        assertTrue(AppRun.waitFor(15000, () -> shadowOf(nm).getNotification(MessageHelper.NotificationTag_Chat_Group_No, 2) != null));
        Notification n = shadowOf(nm).getNotification(MessageHelper.NotificationTag_Chat_Group_No, 2);
        assertNotNull(n);
        assertEquals("有空吗", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Delivers the notification's saved intent to the main screen as a new intent, the path a
        // tap on it takes.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, tap);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("otherId"));
        // Opening the chat must also have cleared every notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void aChatShownOnArrivalOnlyVibrates() throws Exception {
        AppRun.loginAs("zhangsan");
        int serverId = id(lisi.call("sys", "sendChatMsg", "receiverId", 1, "content", "在吗"));
        com.dorderio.parent.push.db.MsgDao pushMsgs = DBHelper.getPushSession(AppRun.app(), true).getMsgDao();
        // Waits for the message in the push database, so it has arrived before the chat-view
        // broadcast below is sent.
        assertTrue(AppRun.waitFor(20000, () -> pushMsgs.queryBuilder()
                .where(com.dorderio.parent.push.db.MsgDao.Properties.Server_id.eq(serverId)).count() == 1));
        // as the open chat screen reports it
        com.dorderio.parent.util.BroadcastHelper.getInstance().sendNativeBroadcast(AppRun.app(), "com.dorderio.parent.chatMsgView",
                new String[]{"groupType", "groupId", "otherId", "userId"}, new String[]{null, null, "2", "1"});
        // With otherId 2 matching the sender, the arrival counts as already shown. The service
        // vibrates for 150 ms and posts no notification.
        android.os.Vibrator vibrator = AppRun.app().getSystemService(android.os.Vibrator.class);
        assertTrue(AppRun.waitFor(20000, () -> shadowOf(vibrator).getMilliseconds() == 150));
        NotificationManager nm = AppRun.app().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void anAppMessageNotificationOpensTheAppsScreen() throws Exception {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        // A notice sent to user 1 through the HTTP notice module, which reaches the app as an app
        // message.
        lisi.call("notice", "send", "title", "停电通知", "content", "周六停电", "receiversId", List.of(1));
        NotificationManager nm = AppRun.app().getSystemService(NotificationManager.class);
        assertTrue(AppRun.waitFor(15000, () -> !shadowOf(nm).getAllNotifications().isEmpty()));
        // Only one notification is expected here, so the first is the notice's.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("公告通知", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("停电通知", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(com.dorderio.parent.ui.notice.NoticeListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
