/*
 * Opens the user card either by walking the contacts tree or directly with a userid extra. Tests
 * check the fields it shows, the copy it keeps in the local database, and the intents its rows
 * start. Started activities are read with shadowOf(act).getNextStartedActivity(), which also lets
 * a test assert that a tap started nothing. The stored helper queries the local Sys_user table by
 * server id, to show what the card saved after loading.
 */
package com.dorderio.parent.ui.contact;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Sys_user;
import com.dorderio.parent.db.Sys_userDao;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.chat.ChatActivity;
import com.dorderio.parent.ui.mail.MailBean;
import com.dorderio.parent.ui.mail.MailHomeActivity;
import com.dorderio.parent.ui.mail.MailSendActivity;
import com.dorderio.parent.ui.mail.MailUtil;
import com.dorderio.parent.ui.renxin.RenXinSendActivity;
import com.dorderio.parent.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's card: what it shows and stores, calling, chat, mail, 任信, copying and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ViewUserTest {
    /**
     * Read by the tests to change seeded users on the server before a card loads them.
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
     * Casts the found view, so id must name a TextView on the card.
     */
    private static String text(ViewUserActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** As the app opens a user (ApplicationHelper.viewUser). */
    private static ViewUserActivity open(int userId) {
        // Builds the same intent the app uses, with the user id in the userid extra.
        Intent intent = new Intent(AppRun.app(), ViewUserActivity.class).putExtra("userid", userId);
        ViewUserActivity act = Robolectric.buildActivity(ViewUserActivity.class, intent).setup().get();
        // The wait's result is not asserted; it only lets the card load before the caller reads or
        // taps it.
        AppRun.waitFor(5000, () -> text(act, R.id.username).length() > 0);
        return act;
    }

    private static Sys_user stored(int userId) {
        // Looks the user up by server id in the local greenDAO session; unique() gives null when
        // no row matches, which the unknown-user test relies on.
        return DBHelper.getSession(AppRun.app(), false).getSys_userDao().queryBuilder()
                .where(Sys_userDao.Properties.Server_id.eq(userId)).unique();
    }

    @Test
    public void userFromTheTreeShowsAndIsStored() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ListView list = Ct.list(Ct.contactsTab(main));
        // Each department click expands that department, down to the user row.
        Ct.click(list, "校长室");
        Ct.click(list, "教学部");
        Ct.click(list, "李四");
        ViewUserActivity act = (ViewUserActivity) AppRun.next(main);
        // Fields fill in after the server answers, so the name is waited for before the rest are
        // read directly.
        assertTrue(AppRun.waitFor(15000, () -> text(act, R.id.username).equals("李四")));
        assertEquals("教学部", text(act, R.id.dep));
        assertEquals("教学主任", text(act, R.id.post));
        assertEquals("13800000002", text(act, R.id.mobile));
        assertEquals("602", text(act, R.id.tv_tel_short));
        assertEquals("lisi@qiaoma.local", text(act, R.id.email));
        assertEquals("离线", text(act, R.id.netstatus));
        // The card saves the loaded user locally, including the work phone, which is not among the
        // fields read above.
        assertEquals("李四", stored(2).getName());
        assertEquals("010-80000002", stored(2).getTel_work());

        // Tapping the work-phone row starts ACTION_DIAL with a tel: URI, which opens the dialer
        // without placing a call.
        AppRun.tap(act.findViewById(R.id.ll_tel_work));
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-80000002", dial.getDataString());
        AppRun.tap(act.findViewById(R.id.ll_tel_home));  // no number: nothing
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void chatAndRenxinOpenAndCloseTheCard() {
        AppRun.loginAs("zhangsan");
        ViewUserActivity act = open(2);
        // Both the chat row and the task row start another screen and finish the card, so a second
        // card is opened for the second check.
        AppRun.tap(act.findViewById(R.id.ll_chat));
        Intent chat = shadowOf(act).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("otherId"));
        assertTrue(act.isFinishing());

        ViewUserActivity again = open(2);
        AppRun.tap(again.findViewById(R.id.ll_sendMsg));
        Intent task = shadowOf(again).getNextStartedActivity();
        assertEquals(RenXinSendActivity.class.getName(), task.getComponent().getClassName());
        // The task screen is started with isRebackMessage set to true.
        assertTrue(task.getBooleanExtra("isRebackMessage", false));
        assertTrue(again.isFinishing());
    }

    @Test
    public void mailGoesToTheMailHomeUntilAnAccountIsSet() {
        AppRun.loginAs("zhangsan");
        ViewUserActivity act = open(2);
        // With no account saved under the current user's mail key, the mail row leads to the mail
        // home screen.
        AppRun.tap(act.findViewById(R.id.line_set_message));
        assertEquals(MailHomeActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        MailBean bean = new MailBean();
        bean.setAccount("zhangsan@qiaoma.local");
        // 1_mail is the current user's id followed by _mail, the key the mail code reads; once it
        // is set, the next tap opens a compose screen addressed with the card's email and name.
        MailUtil.saveData(act, "1_mail", bean);
        AppRun.tap(act.findViewById(R.id.line_set_message));
        Intent send = shadowOf(act).getNextStartedActivity();
        assertEquals(MailSendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("lisi@qiaoma.local", send.getStringExtra("email"));
        assertEquals("李四", send.getStringExtra("name"));
    }

    @Test
    public void longPressCopiesAndTheMenuSharesTheCard() {
        AppRun.loginAs("zhangsan");
        ViewUserActivity act = open(2);
        // A long press on the short-number row offers a copy option; choosing it puts the short
        // number on the clipboard.
        act.findViewById(R.id.ll_tel_short).performLongClick();
        assertEquals("复制", Ct.confirm());
        ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("602", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The options menu has the single share item, which builds an SMS with no recipient whose
        // body lists the card's fields one per line.
        assertEquals("分享名片", Ct.menuTexts(act));
        Ct.menu(act, "分享名片");
        Intent sms = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("姓名：李四\n部门：教学部\n职务：教学主任\n电话：13800000002\n邮箱：lisi@qiaoma.local\n内部小号：602\n",
                sms.getStringExtra("sms_body"));
    }

    @Test
    public void ownCardHasNoChatAndFriendsCardUpdatesTheOrgCache() {
        AppRun.loginAs("zhangsan");
        ViewUserActivity self = open(1);
        // On the user's own card the chat row is hidden while the task row stays visible.
        assertEquals(View.GONE, self.findViewById(R.id.ll_chat).getVisibility());
        assertEquals(View.VISIBLE, self.findViewById(R.id.ll_sendMsg).getVisibility());

        // Renaming the user on the server before the card opens checks that loading the card also
        // updates the friends entry cached in the app's org map.
        servers.store().users.get(6).put("name", "周捌");  // zhouba, a friend from another org
        open(6);
        // The entry is fetched once and then polled, so the update must change this same map
        // object in place.
        HashMap<?, ?> friend = (HashMap<?, ?>) ((HashMap<?, ?>) AppRun.app().getOrg().get("friends")).get("6");
        assertTrue(AppRun.waitFor(15000, () -> "周捌".equals(friend.get("name"))));
    }

    @Test
    public void unknownUserLeavesTheCardBlankAndStoresNothing() {
        AppRun.loginAs("zhangsan");
        // Id 99 is not in the seeded data.
        ViewUserActivity act = Robolectric.buildActivity(ViewUserActivity.class,
                new Intent(AppRun.app(), ViewUserActivity.class).putExtra("userid", 99)).setup().get();
        AppRun.idle(1000);  // the server refuses: nothing shows it
        // A blank name and no stored row show that the refused load changed neither the screen nor
        // the database.
        assertEquals("", text(act, R.id.username));
        assertNull(stored(99));
    }
}
