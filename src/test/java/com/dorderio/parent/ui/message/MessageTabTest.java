/*
 * Exercises the messages tab. Two ImPeer clients, opened before each test and closed in tearDown,
 * send through the servers as other users. The tests poll the tab's ListView until the adapter
 * reflects the delivery. Rows are read by asking the adapter to build a fresh view for a position,
 * so content is checked without depending on layout. Long-press actions go through the dialog the
 * long press opens, whose own ListView holds the choices, tapped by index.
 */
package com.dorderio.parent.ui.message;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.push.ImPeer;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.chat.ChatActivity;
import com.dorderio.parent.ui.notice.NoticeListActivity;
import com.dorderio.parent.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab: conversations that arrive through the IM server, opening one, and the long-press actions. */
@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {

    private Servers servers;
    private TaskmsgActivity main;
    private ImPeer lisi, wangwu;

    @Before
    public void setUp() throws Exception {
        servers = AppRun.servers();
        main = AppRun.loginAs("zhangsan");
        // Each peer is a separate IM connection for another user. Both are closed in tearDown
        // before the servers stop.
        lisi = new ImPeer("lisi");
        wangwu = new ImPeer("wangwu");
    }

    @After
    public void tearDown() throws Exception {
        lisi.close();
        wangwu.close();
        AppRun.stop(servers);
    }

    private ListView list() {
        return main.findViewById(R.id.listview);
    }

    private View row(int position) {
        ListView list = list();
        // Passing null as convertView makes the adapter inflate a new row, so the result follows
        // the adapter's current data even if the ListView has not re-laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void chatFromAnotherUserShowsAsAConversationAndOpensTheChat() throws Exception {
        // call returns the server's reply as a map, and a code of "0" is taken as success.
        // Delivery to the tab is asynchronous, so the next line polls for up to 15 s.
        assertEquals("0", lisi.call("sys", "sendChatMsg", "receiverId", 1, "content", "下午三点开会").get("code"));
        assertTrue(AppRun.waitFor(15000, () -> list().getAdapter().getCount() == 1));
        assertEquals("李四", rowText(0, R.id.text_title));
        assertEquals("下午三点开会", rowText(0, R.id.text_content));
        // The row badge counts this conversation's unread messages: one message gives "1".
        assertEquals("1", rowText(0, R.id.text_badge));
        // The tab-level badge on the main screen must also show and read "1". It is polled
        // separately because it can update after the list.
        assertTrue(AppRun.waitFor(15000, () -> main.badgeMsg.isShown() && "1".equals(main.badgeMsg.getText().toString())));
        // the push database marks it handed on to the app
        assertTrue(AppRun.waitFor(15000, () -> DBHelper.getPushSession(main, true).getMsgDao().queryBuilder()
                .where(com.dorderio.parent.push.db.MsgDao.Properties.Receive_status.eq(1)).count() == 1));

        // The chat is checked through the started intent rather than a running activity. Its
        // extras carry the sender's id "2" and display name.
        AppRun.tapRow(list(), 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("otherId"));
        assertEquals("李四", chat.getStringExtra("groupName"));
    }

    private void longPress(int position, int choice) {
        // The long press opens a dialog. The latest dialog's listview holds the choices, and
        // choice is their index.
        AppRun.longPress(list(), position);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        AppRun.tapRow(choices, choice);
    }

    @Test
    public void longPressPinsAConversationFirstAndDeletesOne() throws Exception {
        lisi.call("sys", "sendChatMsg", "receiverId", 1, "content", "李四的消息");
        assertTrue(AppRun.waitFor(15000, () -> list().getAdapter().getCount() == 1));
        wangwu.call("sys", "sendChatMsg", "receiverId", 1, "content", "王五的消息");
        assertTrue(AppRun.waitFor(15000, () -> list().getAdapter().getCount() == 2));
        // Keeps the second row's title so the pin step is checked by name, whichever sender ended
        // up second.
        String second = rowText(1, R.id.text_title);

        longPress(1, 1);  // 置顶
        assertTrue(AppRun.waitFor(15000, () -> second.equals(rowText(0, R.id.text_title))));
        // After pinning, the group now first must have a non-null top_time.
        assertTrue(((Msg_group) list().getAdapter().getItem(0)).getTop_time() != null);

        longPress(0, 0);  // 删除消息: the row and its messages go, the badge counts the other
        assertTrue(AppRun.waitFor(15000, () -> list().getAdapter().getCount() == 1));
        MsgDao msgs = DBHelper.getSession(main, true).getMsgDao();
        // Only one im_msg row remains in the app's database, so deleting the conversation also
        // removed its messages.
        assertEquals(1, msgs.queryBuilder().where(MsgDao.Properties.Type.eq("im_msg")).count());
        assertEquals("1", main.badgeMsg.getText().toString());
    }

    @Test
    public void appMessageShowsUnderTheAppAndOpensItsScreen() throws Exception {
        // Sent through the notice service with receiversId as a list, not as a chat. The tab shows
        // it under the app's title, with the notice title as the row content.
        assertEquals("0", lisi.call("notice", "send", "title", "放假通知", "content", "五一放假三天", "receiversId", List.of(1)).get("code"));
        assertTrue(AppRun.waitFor(15000, () -> list().getAdapter().getCount() == 1));
        assertEquals("公告通知", rowText(0, R.id.text_title));
        assertEquals("放假通知", rowText(0, R.id.text_content));

        AppRun.tapRow(list(), 0);
        // Tapping an app-message row opens that app's screen, here NoticeListActivity, instead of
        // a chat.
        assertEquals(NoticeListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
