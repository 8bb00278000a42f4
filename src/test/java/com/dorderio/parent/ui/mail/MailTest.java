/*
 * Exercises the mail screens against the GreenMail server held by Servers. Accounts sign in over
 * IMAP, folders and messages are listed and moved, and mail sent over SMTP is checked on the
 * server's received list. Tests either go through the main screen's mail tab or build a mail
 * activity directly after signedIn has saved an account bean under the current user's key. Dialogs
 * are found through Robolectric's latest-dialog shadows, so each step reads its dialog before the
 * next one opens. moveTo resets the alert shadow so a later wait cannot match an old message, and
 * returnResult feeds picker results back by hand.
 */
package com.dorderio.parent.ui.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mail through the GreenMail stand-in: signing in, folders and messages over IMAP, sending over SMTP, receivers, contacts. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

    /**
     * ME is the account the logged-in user signs in with; LISI is the other seeded address, used
     * as correspondent and recipient.
     */
    private static final String ME = "zhangsan@qiaoma.local", LISI = "lisi@qiaoma.local";
    private Servers servers;
    private TaskmsgActivity main;
    /**
     * Source of the current user's id for the mail key, and of the contactsUsers cache.
     */
    private MeansApplication app;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        main = AppRun.loginAs("zhangsan");
        app = AppRun.app();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /**
     * GreenMailUtil.sendTextEmail takes the recipient first, so this mails ME from LISI, then
     * waits until the server holds it so the inbox is filled before any screen asks.
     */
    private void deliver(String subject, String body) {
        GreenMailUtil.sendTextEmail(ME, LISI, subject, body, servers.mail().getSmtp().getServerSetup());
        assertTrue(servers.mail().waitForIncomingEmail(5000, 1));
    }

    /** The account as the server's mail list gives it, kept as the user's mail account. */
    private void signedIn(String password) {
        // Points receiving and sending at the loopback address and the ports Servers uses; the
        // password decides whether the later IMAP and SMTP logins succeed.
        MailBean bean = new MailBean();
        bean.setAccount(ME);
        bean.setPassword(password);
        bean.setReceive_server("127.0.0.1");
        bean.setReceive_port("" + Servers.IMAP_PORT);
        bean.setReceive_ssl(0);
        bean.setSend_server("127.0.0.1");
        bean.setSend_port("" + Servers.SMTP_PORT);
        // The key is the current user's id followed by _mail, the same key the screens and the
        // assertions read.
        MailUtil.saveData(app, app.getCurrentUser(false).getUser_id() + "_mail", bean);
    }

    /**
     * Account rows are read from the MailAccount item itself; other rows by having the adapter
     * build a fresh view for the position and reading the TextView with the given id.
     */
    private static List<String> texts(ListView list, int id) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MailAccount)
                rows.add(((MailAccount) item).getAccount());
            else
                rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return rows;
    }

    private static void click(ListView list, int position) {
        AppRun.tapRow(list, position);
    }

    /**
     * Returns an empty string when no alert has been shown, so waits can call startsWith or
     * contains on it without a null check.
     */
    private static String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void mailTabSignsInFromTheAccountListAndShowsUnreadMail() {
        // One unread mail is delivered first so the inbox row later shows an unread count of 1.
        deliver("周会", "周五下午三点");
        AppRun.tap(main.findViewById(R.id.main_tab_mail));
        assertTrue(AppRun.waitFor(15000, () -> "尚未登录邮箱".equals(((TextView) main.findViewById(R.id.notice)).getText().toString())));
        assertEquals("切换账号", ((TextView) main.findViewById(R.id.btn_more)).getText().toString());  // the only menu item
        AppRun.tap(main.findViewById(R.id.btn_login));
        MailHomeActivity home = (MailHomeActivity) AppRun.next(main);
        ListView accounts = home.findViewById(R.id.listview);
        // The account list holds the account the server provides plus the add-account row, hence
        // two.
        assertTrue(AppRun.waitFor(15000, () -> accounts.getAdapter().getCount() == 2));
        assertEquals(List.of(ME, "添加邮箱账号"), texts(accounts, 0));

        // Clicking the account signs in over IMAP; on success the mailbox opens, the home screen
        // finishes and the account is saved for the user.
        click(accounts, 0);
        final Activity[] next = new Activity[1];
        // The next activity appears only after the login finishes, so it is polled for and kept in
        // a one-element array, since a lambda cannot assign a local.
        assertTrue(AppRun.waitFor(20000, () -> (next[0] = AppRun.next(home)) != null));
        assertTrue(next[0] instanceof MailActivity);
        assertTrue(home.isFinishing());
        assertEquals(ME, MailUtil.getData(app, app.getCurrentUser(false).getUser_id() + "_mail").getAccount());

        // Leaving and re-entering the mail tab shows the folder list in place of the login button.
        AppRun.tap(main.findViewById(R.id.main_tab_message));
        AppRun.tap(main.findViewById(R.id.main_tab_mail));
        // The folder list is found under the login button's parent view.
        ListView folders = ((View) main.findViewById(R.id.btn_login).getParent()).findViewById(R.id.listview);
        assertTrue(AppRun.waitFor(20000, () -> folders.getAdapter().getCount() == 5));
        assertFalse(main.findViewById(R.id.btn_login).isShown());
        assertEquals(List.of("收件箱", "已发送", "已删除", "草稿箱", "垃圾箱"), texts(folders, android.R.id.text1));
        // The inbox row's second line carries the unread count of the delivered mail.
        assertEquals("未读 1", texts(folders, android.R.id.text2).get(0));

        AppRun.tap(main.findViewById(R.id.btn_more));  // the menu now offers 写邮件
        // The menu is a popup window; its list is read from the latest popup the application
        // shadow tracked.
        ListView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.list_moremenu);
        assertEquals(List.of("写邮件", "切换账号"), texts(menu, R.id.txt_mormenu));
        click(menu, 0);
        assertTrue(AppRun.next(main) instanceof MailSendActivity);
        // Clicking a folder starts a screen whose intent carries the folder name in the folder
        // extra.
        click(folders, 0);
        Activity inbox = AppRun.next(main);
        assertEquals("收件箱", inbox.getIntent().getStringExtra("folder"));
    }

    @Test
    public void signInRefusals() {
        MailHomeActivity home = Robolectric.buildActivity(MailHomeActivity.class).setup().get();
        ListView accounts = home.findViewById(R.id.listview);
        assertTrue(AppRun.waitFor(15000, () -> accounts.getAdapter().getCount() == 2));

        click(accounts, 1);  // 添加邮箱账号: an address of a provider the app doesn't know
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        // The dialog's fields are gathered by walking its decor view; the test fills the first
        // with the address and the second with the password.
        collect(add.getWindow().getDecorView(), fields);
        fields.get(0).setText("someone@example.org");
        fields.get(1).setText("x");
        AppRun.tap(add.getButton(DialogInterface.BUTTON_POSITIVE));
        // An address from an unknown provider is refused with an alert, without signing in.
        assertTrue(AppRun.waitFor(15000, () -> alertText().startsWith("暂不支持该邮箱")));

        servers.mail().setUser(ME, ME, "changed");  // the mail server no longer takes the password
        click(accounts, 0);
        // The failed login keeps the home screen open and saves no account for the user.
        assertTrue(AppRun.waitFor(20000, () -> alertText().startsWith("登录邮箱失败")));
        assertFalse(home.isFinishing());
        assertNull(MailUtil.getData(app, app.getCurrentUser(false).getUser_id() + "_mail"));
    }

    /**
     * Depth-first walk that appends every EditText in view order; child views are only visited for
     * ViewGroups.
     */
    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText)
            found.add((EditText) view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void mailboxOpensAFolderAMessageAndMovesIt() throws Exception {
        deliver("周会", "周五下午三点");
        // Adds a mailbox and a child of it on the server; the child is expected by its full dotted
        // name in the last of six rows.
        GreenMailUser user = servers.mail().getManagers().getUserManager().getUser(ME);
        servers.mail().getManagers().getImapHostManager().createMailbox(user, "归档");
        servers.mail().getManagers().getImapHostManager().createMailbox(user, "归档.2024");
        signedIn("123456");

        MailActivity box = Robolectric.buildActivity(MailActivity.class).setup().get();  // as the app centre's 邮件 tile opens it
        ListView folders = box.findViewById(R.id.listview);
        assertTrue(AppRun.waitFor(20000, () -> folders.getAdapter().getCount() == 6));
        assertEquals("归档.2024", texts(folders, android.R.id.text1).get(5));
        click(folders, 0);
        MailActivity inbox = (MailActivity) AppRun.next(box);
        assertEquals("收件箱", ((TextView) inbox.findViewById(R.id.txt_title)).getText().toString());
        ListView messages = inbox.findViewById(R.id.listview);
        assertTrue(AppRun.waitFor(20000, () -> messages.getAdapter().getCount() == 1));
        // An unread message shows a bullet before its subject; opening it marks it read and the
        // bullet goes.
        assertEquals("● 周会", texts(messages, android.R.id.text1).get(0));
        assertTrue(texts(messages, android.R.id.text2).get(0).startsWith(LISI));

        click(messages, 0);
        // Opening a message shows its body in an alert titled with the subject, once the body has
        // been fetched.
        assertTrue(AppRun.waitFor(20000, () -> alertText().contains("周五下午三点")));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("周会", String.valueOf(shadowOf(shown).getTitle()));
        assertTrue(AppRun.waitFor(20000, () -> "周会".equals(texts(messages, android.R.id.text1).get(0))));  // read now
        AppRun.tap(shown.getButton(DialogInterface.BUTTON_POSITIVE));  // 回复
        final Activity[] next = new Activity[1];
        assertTrue(AppRun.waitFor(15000, () -> (next[0] = AppRun.next(inbox)) != null));
        MailSendActivity reply = (MailSendActivity) next[0];
        // Reply fills the To field with the original sender.
        assertEquals(LISI, ((EditText) reply.findViewById(R.id.et_to)).getText().toString());

        moveTo(inbox, messages, "已发送");  // a base folder this provider has no name for
        // The failed move reports the folder name in an error alert and leaves the message in
        // place for the next move.
        assertTrue(AppRun.waitFor(20000, () -> alertText().equals("移动失败:邮箱中没有已发送")));
        moveTo(inbox, messages, "归档.2024");
        // Moving to the nested mailbox empties the inbox list, and the server folder then holds
        // the message.
        assertTrue(AppRun.waitFor(20000, () -> messages.getAdapter().getCount() == 0));
        assertEquals(1, servers.mail().getManagers().getImapHostManager().getFolder(user, "归档.2024").getMessageCount());
    }

    /**
     * Opens the first message, presses the move button, waits for the folder chooser and clicks
     * the row whose name matches; the reset clears stored alerts so the caller's alertText wait
     * sees only what the move produces.
     */
    private void moveTo(MailActivity inbox, ListView messages, String folder) {
        click(messages, 0);
        assertTrue(AppRun.waitFor(20000, () -> alertText().contains("周五下午三点")));
        AppRun.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));  // 移动
        assertTrue(AppRun.waitFor(20000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.listview) != null
                && ShadowDialog.getLatestDialog().isShowing()));
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        List<String> names = texts(choices, R.id.tv_name);
        click(choices, names.indexOf(folder));
        ShadowAlertDialog.reset();
    }

    @Test
    public void sendingPicksReceiversAndDeliversThroughSmtp() throws Exception {
        signedIn("123456");
        // The extras are set the way a contact card's mail row passes them.
        Intent intent = new Intent(app, MailSendActivity.class);  // as a contact's 邮箱 opens it
        intent.putExtra("name", "李四");
        intent.putExtra("email", LISI);
        MailSendActivity send = Robolectric.buildActivity(MailSendActivity.class, intent).setup().get();
        assertEquals(LISI, ((EditText) send.findViewById(R.id.et_to)).getText().toString());

        AppRun.tap(send.findViewById(R.id.btn_add_cc));  // cc from the org's contacts
        // The cc button opens a choice dialog: the view with id msg_text leads to the org contacts
        // picker, the one with id text to the mail accounts list.
        clickChoice(R.id.msg_text);
        SelectMailContactsActivity select = (SelectMailContactsActivity) AppRun.next(send);
        ListView tree = select.findViewById(R.id.lv_tree);
        click(tree, 0);  // 校长室 opens
        // Positions are looked up by name after each click, because expanding a row shifts the
        // ones below it.
        click(tree, texts(tree, R.id.tv_name).indexOf("技术部"));
        click(tree, texts(tree, R.id.tv_name).indexOf("王五"));
        AppRun.tap(select.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(15000, select::isFinishing));
        // The picker has finished, so its result is handed to the compose screen with
        // returnResult.
        returnResult(send, select);
        assertEquals("wangwu@qiaoma.local", ((EditText) send.findViewById(R.id.et_cc)).getText().toString());

        AppRun.tap(send.findViewById(R.id.btn_add_cc));  // and from the mail accounts
        clickChoice(R.id.text);
        AddMailUserActivity accounts = (AddMailUserActivity) AppRun.next(send);
        ListView list = accounts.findViewById(R.id.listview);
        assertTrue(AppRun.waitFor(15000, () -> list.getAdapter().getCount() == 1));
        click(list, 0);
        AppRun.tap(accounts.findViewById(R.id.btn_more));
        returnResult(send, accounts);
        // A second pick appends to the cc field after a semicolon.
        assertEquals("wangwu@qiaoma.local;" + ME, ((EditText) send.findViewById(R.id.et_cc)).getText().toString());

        ((EditText) send.findViewById(R.id.et_subject)).setText("教研安排");
        ((EditText) send.findViewById(R.id.et_content)).setText("下周一教研");
        AppRun.tap(send.findViewById(R.id.btn_more));
        // The current alert text is the failure message, so a failed send shows its reason.
        assertTrue(alertText(), AppRun.waitFor(10000, () -> "发送成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(send.isFinishing());
        // Three copies arrive, one for the To address and one for each of the two cc addresses,
        // all with the same headers and body.
        assertTrue(servers.mail().waitForIncomingEmail(5000, 3));
        for (MimeMessage m : servers.mail().getReceivedMessages()) {
            assertEquals("教研安排", m.getSubject());
            assertEquals(ME, m.getFrom()[0].toString());
            assertEquals(LISI, m.getRecipients(Message.RecipientType.TO)[0].toString());
            // The body is the first part of a multipart message.
            assertEquals("下周一教研", ((javax.mail.Multipart) m.getContent()).getBodyPart(0).getContent());
        }
        assertEquals(2, servers.mail().getReceivedMessages()[0].getRecipients(Message.RecipientType.CC).length);
    }

    private static void clickChoice(int id) {
        // Taps the view with that id inside the latest dialog.
        AppRun.tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** Hands the result the picker set back to the screen that started it. */
    private static void returnResult(Activity caller, Activity picker) {
        // The request intent names the picker class; the result code and data are copied from the
        // picker's shadow.
        shadowOf(caller).receiveResult(new Intent(caller, picker.getClass()), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void sendingRefusals() {
        // Built with no account saved, so tapping send first leads to the mail home screen.
        MailSendActivity send = Robolectric.buildActivity(MailSendActivity.class).setup().get();
        AppRun.tap(send.findViewById(R.id.btn_more));  // no mail account yet
        assertTrue(AppRun.next(send) instanceof MailHomeActivity);

        // With an account saved, an empty To field is caught first with a field error, and only
        // then is the wrong password rejected by the SMTP login.
        signedIn("wrong");
        AppRun.tap(send.findViewById(R.id.btn_more));
        assertEquals("请输入收件人", String.valueOf(((EditText) send.findViewById(R.id.et_to)).getError()));
        ((EditText) send.findViewById(R.id.et_to)).setText(LISI);
        AppRun.tap(send.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(20000, () -> alertText().startsWith("发送失败")));
        // The failed send leaves the screen open, and the server receives nothing.
        assertFalse(send.isFinishing());
        assertEquals(0, servers.mail().getReceivedMessages().length);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void contactsAreAddedThenEdited() {
        MailContactsActivity add = Robolectric.buildActivity(MailContactsActivity.class).setup().get();  // 添加联系人
        AppRun.tap(add.findViewById(R.id.btn_more));
        // Saving with no name sets an error on the name field and does not finish.
        assertEquals("请输入姓名", String.valueOf(((EditText) add.findViewById(R.id.et_name)).getError()));
        ((EditText) add.findViewById(R.id.et_name)).setText("陈老师");
        ((EditText) add.findViewById(R.id.et_email)).setText("chen@example.org");
        AppRun.tap(add.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(15000, add::isFinishing));
        // The server stores the contact and the app appends it to contactsUsers, so the last
        // element is the new one.
        Map<String, Object> row = servers.store().table("contact").lastEntry().getValue();
        assertEquals("陈老师", row.get("name"));
        assertEquals("chen@example.org", row.get("email"));
        com.dorderio.parent.ui.contact.ContactsElement cached = app.contactsUsers.get(app.contactsUsers.size() - 1);
        assertEquals("陈老师", cached.getName());

        Intent intent = new Intent(app, MailContactsActivity.class);  // as the contacts tab's 修改 opens it
        intent.putExtra("type", "修改");
        // The cached element is passed as the update extra, and the edit screen fills its fields
        // from it.
        intent.putExtra("update", cached);
        MailContactsActivity edit = Robolectric.buildActivity(MailContactsActivity.class, intent).setup().get();
        assertEquals("修改联系人", ((TextView) edit.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("chen@example.org", ((EditText) edit.findViewById(R.id.et_email)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_email)).setText("chen@qiaoma.local");
        AppRun.tap(edit.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(15000, edit::isFinishing));
        assertEquals(RESULT_OK, shadowOf(edit).getResultCode());
        // Editing changes the same server row instead of adding one, and the cached element's
        // email is updated too.
        assertEquals("chen@qiaoma.local", servers.store().table("contact").lastEntry().getValue().get("email"));
        assertEquals(1, servers.store().table("contact").size());
        assertEquals("chen@qiaoma.local", app.contactsUsers.get(app.contactsUsers.size() - 1).getEmail());
    }

    private static final int RESULT_OK = Activity.RESULT_OK;
}
