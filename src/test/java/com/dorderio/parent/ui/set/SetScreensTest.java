/*
 * Tests the settings screens one at a time, each started directly with Robolectric.buildActivity
 * after setUp has logged in. A change is checked in up to three places: the server's user record,
 * the Local_user row read back by stored, and the app's in-memory current user. The type, error
 * and alertText helpers fill fields and read the results of validation. Switch settings are
 * checked as Local_setting rows looked up by code and user id, and a second instance of a screen
 * confirms that the saved values are read back.
 */
package com.dorderio.parent.ui.set;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_setting;
import com.dorderio.parent.db.Local_settingDao;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.LoginActivity;
import com.dorderio.parent.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens of the settings centre, each saving on the server stand-in, the local user and its settings. */
@RunWith(RobolectricTestRunner.class)
public class SetScreensTest {

    private Servers servers;
    /**
     * Captured after login, so getCurrentUser(false) returns the logged-in user.
     */
    private MeansApplication app;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        AppRun.loginAs("zhangsan");
        app = AppRun.app();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    private static <T extends Activity> T start(Class<T> cls) {
        // setup() drives the activity through create, start and resume, so its views and listeners
        // are ready.
        return Robolectric.buildActivity(cls).setup().get();
    }

    private Local_user stored() {
        // Reads the user row through the DAO by the current user's id, as a separate check from
        // the in-memory user.
        return DBHelper.getSession(app, true).getLocal_userDao().load(app.getCurrentUser(false).getId());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int id) {
        // null until validation sets an error; callers wrap it with String.valueOf, so a missing
        // error compares as the text null.
        return ((EditText) a.findViewById(id)).getError();
    }

    private static String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no alert dialog has been shown yet; otherwise the message of the newest one.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void changePasswordSavesOnServerAndLocally() {
        ChangePassActivity pass = start(ChangePassActivity.class);
        assertEquals("zhangsan", ((TextView) pass.findViewById(R.id.username)).getText().toString());
        // 123456 is the password used at login, so the old-password check passes.
        type(pass, R.id.edit_oldPass, "123456");
        type(pass, R.id.edit_newPass, "654321");
        type(pass, R.id.edit_rePass, "654321");
        AppRun.tap(pass.findViewById(R.id.btn_ok));

        // A successful save finishes the screen, and only then are the three copies compared.
        assertTrue(AppRun.waitFor(15000, pass::isFinishing));
        assertEquals("654321", servers.user("zhangsan").get("password"));
        assertEquals("654321", stored().getPassword());
        assertEquals("654321", app.getCurrentUser(false).getPassword());
    }

    @Test
    public void changePasswordRefusals() {
        ChangePassActivity pass = start(ChangePassActivity.class);
        type(pass, R.id.edit_oldPass, "111111");  // not the password the user logged in with
        AppRun.tap(pass.findViewById(R.id.btn_ok));
        // The old password is checked against the logged-in password before any request, and the
        // mismatch is reported on the field.
        assertEquals("输入的旧密码不正确", String.valueOf(error(pass, R.id.edit_oldPass)));

        type(pass, R.id.edit_oldPass, "123456");
        type(pass, R.id.edit_newPass, "654321");
        type(pass, R.id.edit_rePass, "654320");
        AppRun.tap(pass.findViewById(R.id.btn_ok));
        // The new and repeated passwords differ in their last digit, so the error lands on the
        // repeat field.
        assertEquals("两次输入的新密码不一致", String.valueOf(error(pass, R.id.edit_rePass)));

        servers.user("zhangsan").put("password", "changed-elsewhere");  // the server refuses the old one
        type(pass, R.id.edit_rePass, "654321");
        AppRun.tap(pass.findViewById(R.id.btn_ok));
        // The server's refusal arrives as an alert; the screen stays open and the local password
        // keeps its old value.
        assertTrue(AppRun.waitFor(15000, () -> "原密码错误".equals(alertText())));
        assertFalse(pass.isFinishing());
        assertEquals("123456", stored().getPassword());
    }

    @Test
    public void mottoAndContactAreSaved() {
        SetMottoActivity motto = start(SetMottoActivity.class);
        // The field starts from the user's seeded motto.
        assertEquals("学而不厌", ((EditText) motto.findViewById(R.id.edit_motto)).getText().toString());
        type(motto, R.id.edit_motto, "天天向上");
        AppRun.tap(motto.findViewById(R.id.btn_ok));
        assertTrue(AppRun.waitFor(15000, motto::isFinishing));
        assertEquals("天天向上", servers.user("zhangsan").get("motto"));
        assertEquals("天天向上", stored().getMotto());
        assertEquals("天天向上", app.getCurrentUser(false).getMotto());

        SetContactActivity contact = start(SetContactActivity.class);
        assertEquals("13800000001", ((EditText) contact.findViewById(R.id.edit_mobile)).getText().toString());
        type(contact, R.id.edit_mobile, "13900000009");
        type(contact, R.id.edit_email, "zs@qiaoma.local");
        AppRun.tap(contact.findViewById(R.id.btn_ok));
        // The contact screen stays open after saving; success shows as a toast.
        assertTrue(AppRun.waitFor(15000, () -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("13900000009", servers.user("zhangsan").get("mobile"));
        assertEquals("zs@qiaoma.local", servers.user("zhangsan").get("email"));
        assertEquals("13900000009", stored().getMobile());
        assertEquals("zs@qiaoma.local", app.getCurrentUser(false).getEmail());
    }

    @Test
    public void feedbackIsCheckedThenSent() {
        SetFeedbackActivity feedback = start(SetFeedbackActivity.class);
        AppRun.tap(feedback.findViewById(R.id.btn_ok));
        assertEquals("请输入反馈内容", String.valueOf(error(feedback, R.id.edit_content)));

        type(feedback, R.id.edit_content, "通话有回声");
        type(feedback, R.id.edit_mobile, "12345678901");
        AppRun.tap(feedback.findViewById(R.id.btn_ok));
        // Content is now set, so the next check is the phone number; this 11-digit value is
        // refused, while 17700000001 below passes.
        assertEquals("请输入正确的手机号码", alertText());

        type(feedback, R.id.edit_mobile, "17700000001");
        type(feedback, R.id.edit_email, "not-an-address");
        AppRun.tap(feedback.findViewById(R.id.btn_ok));
        assertEquals("请输入正确的邮箱", alertText());
        // No suggest row is written while any check fails.
        assertTrue(servers.store().table("suggest").isEmpty());

        type(feedback, R.id.edit_email, "zs@qiaoma.local");
        type(feedback, R.id.edit_qq, "10001");
        AppRun.tap(feedback.findViewById(R.id.btn_ok));
        assertTrue(AppRun.waitFor(15000, feedback::isFinishing));
        // table returns a sorted map, and firstEntry gives the single feedback row.
        Map<String, Object> row = servers.store().table("suggest").firstEntry().getValue();
        assertEquals("通话有回声", row.get("content"));
        assertEquals("17700000001", row.get("phone"));
        assertEquals("10001", row.get("qq"));
        // Sending feedback with a phone number also updates the local user's mobile.
        assertEquals("17700000001", stored().getMobile());
    }

    @Test
    public void chatSwitchIsStoredAndClearingDeletesOnlyChat() {
        SetChatActivity chat = start(SetChatActivity.class);
        Switch voiceCall = chat.findViewById(R.id.switch_chatVoiceCall);
        assertFalse(voiceCall.isChecked());
        // The first tap creates the setting row, with sort chat.
        AppRun.tap(voiceCall);  // a new setting row
        assertEquals("true", setting("chatVoiceCall").getValue());
        assertEquals("chat", setting("chatVoiceCall").getSort());
        // A fresh instance of the screen reads the saved value back into the switch.
        assertTrue(start(SetChatActivity.class).<Switch>findViewById(R.id.switch_chatVoiceCall).isChecked());
        // The second tap updates the same row; setting uses unique(), which throws if a second row
        // were added.
        AppRun.tap(voiceCall);  // the existing row
        assertEquals("false", setting("chatVoiceCall").getValue());
        assertEquals("false", app.getCurrentUser(false).settings.get("chatVoiceCall").getValue());

        MsgDao dao = DBHelper.getSession(app, true).getMsgDao();
        // Three messages for the current user; clearing should remove the im_msg and im_file
        // messages and keep the taskmsg one.
        dao.insert(msg("a", "im_msg"));
        dao.insert(msg("b", "im_file"));
        dao.insert(msg("c", "taskmsg"));
        AppRun.tap(AppRun.byText(chat.getWindow().getDecorView(), "清空聊天记录"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppRun.waitFor(15000, () -> "清除成功".equals(ShadowToast.getTextOfLatestToast())));
        List<Msg> left = dao.queryBuilder().where(MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id())).list();
        assertEquals(1, left.size());
        assertEquals("c", left.get(0).getId());
    }

    private Msg msg(String id, String type) {
        // A text message owned by the current user; id is the string primary key.
        Msg m = new Msg(id);
        m.setUser_id(app.getCurrentUser(false).getUser_id());
        m.setType(type);
        m.setContent("你好");
        m.setContent_type("text");
        return m;
    }

    private Local_setting setting(String code) {
        // Looks up a setting by code and user id; unique() returns null when there is none.
        return DBHelper.getSession(app, true).getLocal_settingDao().queryBuilder()
                .where(Local_settingDao.Properties.Code.eq(code), Local_settingDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()))
                .unique();
    }

    @Test
    public void notifySwitchesAndQuietHoursAreSaved() {
        SetNotifyActivity notify = start(SetNotifyActivity.class);
        Switch on = notify.findViewById(R.id.switch_notify);
        // Notifications start switched on.
        assertTrue(on.isChecked());
        AppRun.tap(on);
        assertEquals("false", setting("notify").getValue());
        assertEquals("false", app.getCurrentUser(false).settings.get("notify").getValue());

        AppRun.tap(notify.findViewById(R.id.line_nodisturb_start));
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // updateTime sets the picker's hour and minute; the positive button then writes 23:30 into
        // the start label.
        picker.updateTime(23, 30);
        AppRun.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("23:30", ((TextView) notify.findViewById(R.id.tv_nodisturb_start)).getText().toString());
        // Turning no-disturb on saves the chosen start together with the default end of 08:00.
        AppRun.tap(notify.findViewById(R.id.switch_nodisturb));
        assertEquals("true", setting("noDisturb").getValue());
        assertEquals("23:30", setting("noDisturbStart").getValue());
        assertEquals("08:00", setting("noDisturbEnd").getValue());

        SetNotifyActivity again = start(SetNotifyActivity.class);
        assertFalse(again.<Switch>findViewById(R.id.switch_notify).isChecked());
        assertTrue(again.<Switch>findViewById(R.id.switch_nodisturb).isChecked());
        assertEquals("23:30", ((TextView) again.findViewById(R.id.tv_nodisturb_start)).getText().toString());
    }

    @Test
    public void permissionsShowTheirStateAndAskOrOpenSystemSettings() {
        SetPermissionsActivity permissions = start(SetPermissionsActivity.class);
        ListView list = permissions.findViewById(R.id.listview);
        // The camera permission starts ungranted, so the first row shows 未允许 and a tap requests
        // the permission.
        assertEquals("未允许", rowState(list, 0));
        AppRun.tapRow(list, 0);
        assertEquals("android.permission.CAMERA", shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // The callback is invoked by hand after granting; 0 equals
        // PackageManager.PERMISSION_GRANTED.
        permissions.onRequestPermissionsResult(0, new String[]{"android.permission.CAMERA"}, new int[]{0});
        assertEquals("已允许", rowState(list, 0));
        // Once granted, tapping the row opens the system's app details settings instead of asking
        // again.
        AppRun.tapRow(list, 0);
        Intent intent = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    }

    @SuppressWarnings("unchecked")
    private static String rowState(ListView list, int position) {
        // Adapter items are maps, and the state key holds the displayed permission state.
        return ((Map<String, String>) list.getAdapter().getItem(position)).get("state");
    }

    @Test
    public void loginSettingsAreHiddenOnceAnOrgIsRemembered() {
        // After logout, the login screen shows the remembered org code and its row, while the
        // settings link stays hidden.
        app.logout(true, null);
        LoginActivity login = (LoginActivity) AppRun.next(null);
        assertEquals("qiaoma", ((EditText) login.findViewById(R.id.edit_orgcode)).getText().toString());
        assertTrue(login.findViewById(R.id.line_orgcode).isShown());
        assertFalse(login.findViewById(R.id.tv_set).isShown());
    }
}
