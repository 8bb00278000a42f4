/*
 * Exercises the notice screens under Robolectric against stub servers that are created for each
 * test and stopped after it. The first test walks AddNoticeActivity's form one rejection at a
 * time, then checks the stored notice, the push message to its receivers, and the list refresh.
 * The second test creates a notice through a direct server call, attaches a file, and logs in as a
 * receiver. It then checks the unread mark, the notice content, a full download of the attachment,
 * and each receiver's status as the sender's list shows it.
 */
package com.dorderio.parent.ui.notice;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.renxin.Rx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 公告通知: publishing a notice (AddNoticeActivity), the list, a notice with its receivers and attachments. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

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
     * Returns the error text set on a field, or null when there is none, so that assertions
     * compare plain strings.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void aNoticePublishedFromTheListReachesItsReceivers() {
        AppRun.loginAs("zhangsan");
        NoticeListActivity notices = Robolectric.buildActivity(NoticeListActivity.class).setup().get();
        AppRun.tap(notices.findViewById(R.id.btn_more));  // 发布
        AddNoticeActivity add = (AddNoticeActivity) AppRun.next(notices);
        // Each 发布 tap stops at the first failing field, in the order title, special characters in
        // the title, receivers, content. The test fills them in that order.
        Rx.click(add, "发布");
        assertEquals("请输入公告标题", error(add, R.id.et_title));
        ((EditText) add.findViewById(R.id.et_title)).setText("放假通知\u263A");
        Rx.click(add, "发布");
        assertEquals("不支持输入特殊字符", error(add, R.id.et_title));
        ((EditText) add.findViewById(R.id.et_title)).setText("放假通知");
        Rx.click(add, "发布");
        assertEquals("请选择接收人", error(add, R.id.tv_receivers));
        Rx.click(add, "接收人");
        // Gives the receiver picker's reply to the form, with user ids 2 and 3 as one
        // comma-separated string.
        Rx.result(add, new Intent().putExtra("args", "2,3"));
        Rx.click(add, "发布");
        assertEquals("请输入公告内容", error(add, R.id.et_content));
        ((EditText) add.findViewById(R.id.et_content)).setText("五一放假三天");
        Rx.click(add, "发布");

        // The form finishes only after the server accepts the notice, so the waits below can rely
        // on the stored row.
        assertTrue(AppRun.waitFor(15000, add::isFinishing));
        Map<String, Object> notice = Rx.rows(servers, "notice").get(0);
        assertEquals("放假通知", notice.get("title"));
        assertEquals("[2, 3]", String.valueOf(Store.ids(notice.get("receivers"))));
        // Publishing also sends a push message with appCode notice to the same "2,3" receiver
        // string.
        assertTrue(servers.messages().stream().anyMatch(m -> "notice".equals(m.get("appCode")) && "2,3".equals(m.get("receiversId"))));
        Rx.back(notices, add);
        ListView list = (ListView) notices.findViewById(R.id.lv_attachment);
        assertTrue(AppRun.waitFor(15000, () -> list.getAdapter().getCount() == 1));
        assertEquals("放假通知", ((NoticeElement) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void aReceiverReadsANoticeAndTheSenderSeesWhoOpenedIt() throws Exception {
        // Creates the notice as zhangsan straight through the server, so this test starts with
        // lisi already among its receivers.
        int id = Store.i(Rx.call(servers, "zhangsan", "notice", "send", "title", "放假通知", "content", "五一放假三天", "receiversId", "2,3")
                .get("noticeId"));
        byte[] data = new byte[3 << 20];  // 3 MB: long enough in transfer to be seen mid-way
        // The last byte is non-zero, so a file of the right length that is missing its tail still
        // fails the byte comparison below.
        data[data.length - 1] = 1;
        servers.store().saveFile("code-duty.txt", "值班表.txt", "notice", id, 1, data);
        AppRun.loginAs("lisi");
        NoticeListActivity notices = Robolectric.buildActivity(NoticeListActivity.class).setup().get();
        ListView list = (ListView) notices.findViewById(R.id.lv_attachment);
        assertTrue(AppRun.waitFor(15000, () -> list.getAdapter().getCount() == 1));
        View status = list.getAdapter().getView(0, null, list).findViewById(R.id.text_status);
        // A visible status marker on the row means lisi has not read the notice yet.
        assertEquals(View.VISIBLE, status.getVisibility());  // not read yet

        AppRun.tapRow(list, 0);
        NoticeDetailActivity detail = (NoticeDetailActivity) AppRun.next(notices);
        TextView content = (TextView) detail.findViewById(R.id.tv_content);
        assertTrue(AppRun.waitFor(15000, () -> "五一放假三天".equals(content.getText().toString())));
        assertEquals("放假通知", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tv_sender)).getText().toString().startsWith("张三"));
        Rx.back(notices, detail);
        // Once the detail has been opened, the reloaded row hides the unread marker.
        assertTrue(AppRun.waitFor(15000, () -> list.getAdapter().getView(0, null, list).findViewById(R.id.text_status).getVisibility() == View.GONE));

        Rx.click(detail, "附件");
        NoticeAttachmentListActivity attachments = (NoticeAttachmentListActivity) AppRun.next(detail);
        ListView files = (ListView) attachments.findViewById(R.id.lv_attachment);
        assertTrue(AppRun.waitFor(15000, () -> files.getAdapter().getCount() == 1));
        assertTrue(AppRun.describe(files.getAdapter().getView(0, null, files)).contains("未下载"));
        AppRun.tapRow(files, 0);
        // The downloaded file's expected path is the user's cache directory plus attach, the file
        // code and the file name.
        File file = new File(AppRun.app().getCurrentUser(false).getCacheDir() + "attach/code-duty.txt/值班表.txt");
        // the row reads 已下载 only once the file holds all its bytes
        assertTrue(AppRun.waitFor(20000, () -> AppRun.describe(files.getAdapter().getView(0, null, files)).contains("已下载")));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // Once the file is downloaded, a second tap opens it instead of downloading it again.
        AppRun.tapRow(files, 0);  // now it opens
        assertEquals(Intent.ACTION_VIEW, org.robolectric.Shadows.shadowOf(attachments).getNextStartedActivity().getAction());

        Rx.click(detail, "接收人");
        NoticeReceiverListActivity receivers = (NoticeReceiverListActivity) AppRun.next(detail);
        ListView rows = (ListView) receivers.findViewById(R.id.lv_receiver);
        assertTrue(AppRun.waitFor(15000, () -> rows.getAdapter().getCount() == 2));
        // With two receivers and only lisi having opened the notice, the first row reads 已查看 and
        // the second 未接收.
        assertEquals("已查看", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text_content)).getText().toString());
        assertEquals("未接收", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.text_content)).getText().toString());
    }
}
