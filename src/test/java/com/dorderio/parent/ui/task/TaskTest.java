/*
 * Covers the task feature: arranging a task from the home screen, the form's checks, the received
 * and arranged lists with the detail screen, a line posted in a task's group chat, and opening
 * another user's task. Screens are built directly with Robolectric after login or reached through
 * AppRun.next. Results are checked on the server's stored rows and messages as well as in the
 * views.
 */
package com.dorderio.parent.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.keyboard.XhsEmoticonsKeyBoardBar;
import com.dorderio.parent.plugin.WebRun;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.chat.ChatActivity;
import com.dorderio.parent.ui.renxin.Rx;
import com.dorderio.parent.util.ApplicationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 任务安排: arranging a task (AddTaskActivity) and its checks, the task lists (TaskHomeActivity, TaskListActivity), a task's detail. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    private Servers servers;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    private static String error(Activity activity, int id) {
        // null when the field has no error, otherwise the error text, so results compare as plain
        // strings.
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void aTaskArrangedFromTheHomeReachesItsReceiver() throws Exception {
        AppRun.loginAs("zhangsan");
        TaskHomeActivity home = Robolectric.buildActivity(TaskHomeActivity.class).setup().get();
        AppRun.tap(home.findViewById(R.id.btn_more));  // 安排
        AddTaskActivity add = (AddTaskActivity) AppRun.next(home);
        ((EditText) add.findViewById(R.id.et_title)).setText("整理教案");
        ((EditText) add.findViewById(R.id.et_content)).setText("周五前交");
        Rx.click(add, "执行人");
        // The receiver ids come back in the args extra as comma-separated text; id 2 shows as its
        // user's name.
        Rx.result(add, new Intent().putExtra("args", "2"));
        assertEquals("李四", ((TextView) add.findViewById(R.id.tv_receivers)).getText().toString());
        java.io.File clip = new java.io.File(AppRun.app().getCurrentUser(false).getCacheDir(), "task.amr");
        java.nio.file.Files.write(clip.toPath(), new byte[]{1, 2, 3});
        Rx.click(add, "录音");
        // The recorder result carries the clip's path and its length in seconds; 3 renders with a
        // double-prime mark.
        Rx.result(add, new Intent().putExtra("path", clip.getPath()).putExtra("second", 3));
        assertEquals("3″", ((TextView) add.findViewById(R.id.tv_second)).getText().toString());
        // A one-element array so the anonymous receiver can record appCode:number from the
        // unread-count broadcast.
        final String[] told = {null};
        AppRun.app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                told[0] = intent.getStringExtra("appCode") + ":" + intent.getStringExtra("number");
            }
        }, new android.content.IntentFilter("com.dorderio.parent.appUnreadCountChange"));
        Rx.click(add, "安排");

        assertTrue(AppRun.waitFor(15000, add::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Arranging the task broadcasts appCode task with number 1.
        assertEquals("task:1", told[0]);
        Map<String, Object> task = Rx.rows(servers, "task").get(0);
        assertEquals("整理教案", task.get("name"));
        // Store.ids reads the stored receiver list, which holds only id 2.
        assertEquals("[2]", String.valueOf(Store.ids(task.get("receivers"))));
        // Reminders were never switched on, so remind is stored as 0.
        assertEquals(0, Store.i(task.get("remind")));
        assertEquals(3, Store.i(task.get("voiceSecond")));
        // The voice clip uploads in the background, so the wait lasts until the store holds a file
        // under the task's voiceCode.
        assertTrue(AppRun.waitFor(15000, () -> servers.store().filesByCode.containsKey(String.valueOf(task.get("voiceCode")))));
        // The receiver's badge counts the one new task, and a message addressed to receiver 2 was
        // sent.
        assertEquals(1, Store.i(Rx.call(servers, "lisi", "task", "getBadge").get("badge")));
        assertTrue(servers.messages().stream().anyMatch(m -> "task".equals(m.get("appCode")) && "2".equals(m.get("receiversId"))));
    }

    @Test
    public void theFormChecksEachFieldAndTimesInThePast() {
        AppRun.loginAs("zhangsan");
        AddTaskActivity add = Robolectric.buildActivity(AddTaskActivity.class).setup().get();
        EditText title = (EditText) add.findViewById(R.id.et_title);
        // The checks run in order: empty title, a U+2600 character, no receivers, no remind time
        // with reminders on, empty content, a finish time in the past, then a remind time in the
        // past. Each failure stops the submit at that field.
        Rx.click(add, "安排");
        assertEquals("请输入任务标题", error(add, R.id.et_title));
        title.setText("整理教案\u2600");
        Rx.click(add, "安排");
        assertEquals("不支持输入特殊字符", error(add, R.id.et_title));
        title.setText("整理教案");
        Rx.click(add, "安排");
        assertEquals("请选择执行人", error(add, R.id.tv_receivers));
        Rx.click(add, "执行人");
        Rx.result(add, new Intent().putExtra("args", "2,3"));
        Rx.click(add, "提醒");  // remind on, with no time
        Rx.click(add, "安排");
        assertEquals("请选择提醒时间", error(add, R.id.tv_remindTime));
        ((TextView) add.findViewById(R.id.tv_remindTime)).setText("2000-01-01 08:00");
        Rx.click(add, "安排");
        assertEquals("请输入任务内容", error(add, R.id.et_content));
        ((EditText) add.findViewById(R.id.et_content)).setText("周五前交");
        ((TextView) add.findViewById(R.id.tv_requireFinishTime)).setText("2000-01-01 08:00");
        Rx.click(add, "安排");
        // The 2000 finish time is in the past; setting 2099 moves the failure on to the remind
        // time, still 2000.
        assertEquals("要求完成时间应该在当前时间之后", error(add, R.id.tv_requireFinishTime));
        ((TextView) add.findViewById(R.id.tv_requireFinishTime)).setText("2099-01-01 08:00");
        Rx.click(add, "安排");
        assertEquals("提醒时间应该在当前时间之后", error(add, R.id.tv_remindTime));
        // After a short idle period, no task row exists, because every submit so far failed a
        // check.
        AppRun.idle(300);
        assertTrue(Rx.rows(servers, "task").isEmpty());

        ((TextView) add.findViewById(R.id.tv_remindTime)).setText("2098-12-31 08:00");
        Rx.click(add, "安排");
        assertTrue(AppRun.waitFor(15000, add::isFinishing));
        Map<String, Object> task = Rx.rows(servers, "task").get(0);
        assertEquals(1, Store.i(task.get("remind")));
        assertEquals("2098-12-31 08:00:00", task.get("remindTime"));
        assertEquals("2099-01-01 08:00:00", task.get("finishTime"));
    }

    @Test
    public void theListsShowReceivedAndArrangedTasksAndOpenTheirDetail() {
        // The task is sent to ids 2 and 4 before user 2 logs in, so user 2 sees it as received and
        // has arranged none.
        Rx.call(servers, "zhangsan", "task", "send", "name", "整理教案", "receiversId", "2,4", "content", "周五前交",
                "finishTime", "2099-01-01 08:00:00");
        AppRun.loginAs("lisi");
        TaskHomeActivity home = Robolectric.buildActivity(TaskHomeActivity.class).setup().get();
        ListView kinds = (ListView) home.findViewById(R.id.lv_attachment);
        // The second kind lists tasks this user arranged, of which there are none.
        AppRun.tapRow(kinds, 1);  // 我安排的任务: none
        TaskListActivity sent = (TaskListActivity) AppRun.next(home);
        ListView list = (ListView) sent.findViewById(R.id.lv_attachment);
        assertTrue(AppRun.waitFor(15000, () -> !ShadowDialog.getLatestDialog().isShowing()));  // loaded: its loading dialog closes
        assertEquals(0, list.getAdapter().getCount());
        AppRun.tapRow(kinds, 0);  // 我收到的任务
        TaskListActivity received = (TaskListActivity) AppRun.next(home);
        assertEquals("我收到的任务", ((TextView) received.findViewById(R.id.txt_title)).getText().toString());
        ListView rows = (ListView) received.findViewById(R.id.lv_attachment);
        // Exactly the one received task, whose rendered row contains its title.
        assertTrue(AppRun.waitFor(15000, () -> rows.getAdapter().getCount() == 1));
        assertTrue(AppRun.describe(rows.getAdapter().getView(0, null, rows)).contains("整理教案"));

        AppRun.tapRow(rows, 0);
        TaskDetailActivity detail = (TaskDetailActivity) AppRun.next(received);
        TextView content = (TextView) detail.findViewById(R.id.tv_content);
        assertTrue(AppRun.waitFor(15000, () -> "周五前交".equals(content.getText().toString())));
        assertEquals("整理教案", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        // The detail joins both receivers' names with 、.
        assertEquals("李四、赵六", ((TextView) detail.findViewById(R.id.tv_receivers)).getText().toString());
        assertEquals("2099-01-01 08:00:00", ((TextView) detail.findViewById(R.id.tv_requireFinishTime)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tv_sender)).getText().toString().startsWith("张三"));
    }

    @Test
    public void aLineSaidInTheTasksGroupShowsInItsDetail() {
        // Group 9 is an app group tied to the task through app_code task and app_data_id, with
        // users 1 and 2 as members.
        int id = Store.i(Rx.call(servers, "zhangsan", "task", "send", "name", "整理教案", "receiversId", "2", "content", "周五前交").get("taskId"));
        servers.store().groups.put(9, Store.map("id", 9, "name", "整理教案", "type", "app", "user_id", 1, "users", List.of(1, 2),
                "app_code", "task", "app_data_id", id));
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        ApplicationHelper.openChat(main, null, "app", "9", "整理教案", null, null);
        ChatActivity chat = (ChatActivity) AppRun.next(main);
        XhsEmoticonsKeyBoardBar bar = chat.findViewById(R.id.kv_bar);
        bar.getEt_chat().setText("周四交");
        View send = WebRun.findText(bar, "发送");
        // The send button is only shown once the chat field has text.
        assertTrue(send.isShown());
        AppRun.tap(send);
        assertTrue(AppRun.waitFor(15000, () -> servers.store().msgs.values().stream().anyMatch(m -> "周四交".equals(m.get("content")))));

        TextView title = chat.findViewById(R.id.txt_title);
        // The title gets its click listener only after the group's data has loaded, so the test
        // waits for it before tapping.
        assertTrue(AppRun.waitFor(15000, title::hasOnClickListeners));
        assertTrue(title.isShown());
        AppRun.tap(title);
        TaskDetailActivity detail = (TaskDetailActivity) AppRun.next(chat);
        // The detail lists the discussion as the sender's name, a full-width colon and the line.
        assertTrue(AppRun.waitFor(15000, () -> "张三：周四交".equals(((TextView) detail.findViewById(R.id.tv_discuss)).getText().toString())));
    }

    @Test
    public void aTaskOfOthersOpensOnlyForOneWhoMayLookAtAll() {
        // This task goes only to user 4, so user 2, who logs in next, neither sent nor received
        // it.
        int id = Store.i(Rx.call(servers, "zhangsan", "task", "send", "name", "整理教案", "receiversId", "4", "content", "周五前交").get("taskId"));
        AppRun.loginAs("lisi");
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent(AppRun.app(), TaskDetailActivity.class).putExtra("taskId", "" + id)).setup().get();
        assertTrue(AppRun.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        // Without canLookAll, the detail reports that the task does not exist and leaves the title
        // empty.
        assertEquals("任务不存在", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());

        // With canLookAll set to 1, the same task id loads and its title fills in.
        TaskDetailActivity all = Robolectric.buildActivity(TaskDetailActivity.class, new Intent(AppRun.app(), TaskDetailActivity.class)
                .putExtra("taskId", "" + id).putExtra("canLookAll", 1)).setup().get();
        assertTrue(AppRun.waitFor(15000, () -> "整理教案".equals(((TextView) all.findViewById(R.id.tv_title)).getText().toString())));
    }
}
