/*
 * Tests the custom-template flow of the messaging tab against local servers that are set up before
 * each test and stopped after it. In the first test a user picks a template, fills in its five-row
 * form, chooses a receiver, an option and a time, and sends it; the stored message is then checked
 * field by field. Two tests seed the same form over HTTP through Rx.sendAsZhangsan and open it as
 * the receiver to view its options, mark it done and forward it. The last test drives the option
 * list alone in multi-choice mode.
 */
package com.dorderio.parent.ui.renxin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Template 任信: choosing a template and sending its form, reading one (RenXinTemplateDetailActivity), the option list. */
@RunWith(RobolectricTestRunner.class)
public class RenXinTemplateTest {

    /**
     * Fresh for each test; Rx reads its stored tables to check what the app sent.
     */
    private Servers servers;

    /**
     * New servers per test mean message ids start over, which is why the first test can look up
     * its sent message as id 1.
     */
    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    /**
     * Stopped after every test so the next one starts from its own seeded servers.
     */
    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /**
     * Row k of the generated form, by its position in template_layout, so these helpers depend on
     * the order in which the form adds its rows; a k past the last row gives null and the caller
     * then fails.
     */
    private static View field(Activity form, int k) {
        return ((LinearLayout) form.findViewById(R.id.template_layout)).getChildAt(k);
    }

    /**
     * Only text rows carry et_value; picker rows show their choice in tv_value, which value()
     * reads.
     */
    private static void type(Activity form, int k, String text) {
        ((EditText) field(form, k).findViewById(R.id.et_value)).setText(text);
    }

    private static String value(Activity form, int k) {
        return ((TextView) field(form, k).findViewById(R.id.tv_value)).getText().toString();
    }

    @Test
    public void aTemplateIsChosenFilledInAndSent() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        AppRun.tap(main.findViewById(R.id.main_tab_renxin));
        Rx.menu(main, "自定义模板");
        RenXinTemplateActivity choose = (RenXinTemplateActivity) AppRun.next(main);
        ListView templates = (ListView) choose.findViewById(R.id.lv_attachment);
        // Up to 15 s for the two rows: a category header at 0 and its one template at 1, so row 1
        // is the template itself.
        assertTrue(AppRun.waitFor(15000, () -> templates.getAdapter().getCount() == 2));
        AppRun.tapRow(templates, 1);  // 请假申请 under 行政
        RenXinTemplateSendActivity form = (RenXinTemplateSendActivity) AppRun.next(choose);
        // The form's rows are built only after the template definition arrives, hence the wait for
        // all five.
        assertTrue(AppRun.waitFor(15000, () -> ((LinearLayout) form.findViewById(R.id.template_layout)).getChildCount() == 5));
        assertEquals("请假申请", ((TextView) form.findViewById(R.id.txt_title)).getText().toString());

        type(form, 0, "李四请假");
        type(form, 1, "家中有事");
        // With no receiver chosen, sending stops at an alert dialog instead of reaching the
        // server.
        AppRun.tap(form.findViewById(R.id.btn_ok));  // no receiver yet
        assertEquals("请选择接收人", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        AppRun.tap(field(form, 2).findViewById(R.id.tv_value));  // 接收人: the user picker
        // The tap started the user picker; Rx.result hands back a one-user JSON list as the picker
        // would, and the row then shows that user's name.
        Rx.result(form, new Intent().putExtra("args", "[{\"id\":2,\"name\":\"李四\"}]"));
        assertEquals("李四", value(form, 2));
        AppRun.tap(field(form, 3).findViewById(R.id.tv_value));  // 请假类型: the option list
        RenXinDataListActivity options = (RenXinDataListActivity) AppRun.next(form);
        // In single-choice mode a tap returns at once, so the list is already finishing; Rx.back
        // then delivers its result to the form.
        AppRun.tapRow((ListView) options.findViewById(R.id.listview), 1);  // 病假, one choice: back at once
        assertTrue(options.isFinishing());
        Rx.back(form, options);
        assertEquals("病假", value(form, 3));
        AppRun.tap(field(form, 4).findViewById(R.id.tv_value));  // 要求完成时间
        // Accepting the date dialog keeps its default time, which depends on the clock, so the
        // expected value is read back from the row rather than fixed.
        Rx.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        String finish = value(form, 4);
        AppRun.tap(form.findViewById(R.id.btn_ok));

        assertTrue(AppRun.waitFor(15000, form::isFinishing));
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> msg = Rx.msg(servers, 1);
        assertEquals("李四请假", msg.get("title"));
        assertEquals("家中有事", msg.get("content"));
        assertEquals(1, Store.i(msg.get("template_id")));
        // The form shows minutes and the message stores seconds, e.g. a row showing "2030-01-01
        // 10:00" is stored as "2030-01-01 10:00:00".
        assertEquals(finish + ":00", msg.get("require_finish_time"));
        Map<?, ?> data = (Map<?, ?>) msg.get("data");
        // Data keys here run one above the row index: row 3 is field_4 and holds the option's
        // value "2", not its text; row 0 is field_1.
        assertEquals("2", data.get("field_4"));
        assertEquals("李四请假", data.get("field_1"));
        // Status 1 for user 2 right after sending.
        assertEquals(1, Rx.receiverStatus(servers, 1, 2));
        // Handing the form's result back to the chooser makes the chooser finish as well.
        Rx.back(choose, form);
        assertTrue(choose.isFinishing());  // the chooser closes behind it
    }

    /**
     * Seeds the same leave form the first test builds, sent over HTTP with a fixed finish time so
     * the detail can be checked exactly; returns the new message id.
     */
    private int sendLeave() {
        Map<String, Object> data = new HashMap<>();
        data.put("field_1", "李四请假");
        data.put("field_2", "家中有事");
        data.put("field_4", "2");
        return Rx.sendAsZhangsan(servers, "李四请假", "template_id", 1, "content", "家中有事", "data", data,
                "require_finish_time", "2030-01-01 10:00:00");
    }

    @Test
    public void theReceiverReadsTheFormAndMarksItDone() {
        int id = sendLeave();
        AppRun.loginAs("lisi");
        // Opens the detail straight from an intent carrying the message id and title, without
        // going through the lists.
        RenXinTemplateDetailActivity detail = Robolectric.buildActivity(RenXinTemplateDetailActivity.class,
                new Intent(AppRun.app(), RenXinTemplateDetailActivity.class).putExtra("msgId", id).putExtra("title", "李四请假")).setup().get();
        LinearLayout form = (LinearLayout) detail.findViewById(R.id.template_layout);
        // The rows and the more-menu both depend on loads from the server, so the test waits until
        // both are filled.
        assertTrue(AppRun.waitFor(15000, () -> form.getChildCount() == 5 && !Rx.menuTexts(detail).isEmpty()));
        String shows = AppRun.describe(form);
        assertTrue(shows, shows.contains("李四请假") && shows.contains("张三") && shows.contains("未完成") && shows.contains("家中有事"));
        assertEquals("李四", ((TextView) form.getChildAt(2).findViewById(R.id.text)).getText().toString());
        assertEquals("病假", ((TextView) form.getChildAt(3).findViewById(R.id.text)).getText().toString());
        // Stored seconds are dropped on display: "2030-01-01 10:00:00" shows as "2030-01-01
        // 10:00".
        assertEquals("2030-01-01 10:00", ((TextView) form.getChildAt(4).findViewById(R.id.text)).getText().toString());

        // Opened from the detail, the option list is read-only: the stored value marks row 1, OK
        // is hidden, and a tap neither checks a row nor closes the list.
        AppRun.tap(form.getChildAt(3).findViewById(R.id.ll_widget));  // the options, to look at only
        RenXinDataListActivity options = (RenXinDataListActivity) AppRun.next(detail);
        ListView list = (ListView) options.findViewById(R.id.listview);
        assertTrue(((DataListBean) list.getAdapter().getItem(1)).isCheck());
        assertFalse(((DataListBean) list.getAdapter().getItem(0)).isCheck());
        assertEquals(View.GONE, options.findViewById(R.id.btn_ok).getVisibility());
        AppRun.tapRow(list, 0);
        assertFalse(options.isFinishing());
        assertFalse(((DataListBean) list.getAdapter().getItem(0)).isCheck());

        assertEquals("标记,归档,传阅,交办,转发,已办,搁置", Rx.menuTexts(detail));
        Rx.menu(detail, "已办");
        // Marking done sets receiver 2 to status 4; the menu then loses 交办, 已办 and 搁置.
        assertTrue(AppRun.waitFor(15000, () -> Rx.receiverStatus(servers, id, 2) == 4));
        assertTrue(AppRun.waitFor(15000, () -> "标记,归档,传阅,转发".equals(Rx.menuTexts(detail))));
    }

    @Test
    public void aFormIsForwardedWithItsValues() {
        int id = sendLeave();
        AppRun.loginAs("lisi");
        RenXinTemplateDetailActivity detail = Robolectric.buildActivity(RenXinTemplateDetailActivity.class,
                new Intent(AppRun.app(), RenXinTemplateDetailActivity.class).putExtra("msgId", id).putExtra("title", "李四请假")).setup().get();
        assertTrue(AppRun.waitFor(15000, () -> !Rx.menuTexts(detail).isEmpty()));
        Rx.menu(detail, "转发");
        RenXinTemplateSendActivity form = (RenXinTemplateSendActivity) AppRun.next(detail);
        // The forward form opens already holding the message's values, so no wait is needed.
        assertEquals(5, ((LinearLayout) form.findViewById(R.id.template_layout)).getChildCount());
        assertEquals("李四请假", ((EditText) field(form, 0).findViewById(R.id.et_value)).getText().toString());
        assertEquals("病假", value(form, 3));
        assertEquals("2030-01-01 10:00", value(form, 4));
        AppRun.tap(field(form, 2).findViewById(R.id.tv_value));
        Rx.result(form, new Intent().putExtra("args", "[{\"id\":5,\"name\":\"孙七\"}]"));
        AppRun.tap(form.findViewById(R.id.btn_ok));
        assertTrue(AppRun.waitFor(15000, form::isFinishing));
        // The forward is the next message id; its sender is user 2, who forwarded it, and field_4
        // carries over.
        Map<String, Object> copy = Rx.msg(servers, id + 1);
        assertEquals(2, Store.i(copy.get("sender_id")));
        assertEquals("2", ((Map<?, ?>) copy.get("data")).get("field_4"));
        assertEquals(1, Rx.receiverStatus(servers, id + 1, 5));
    }

    @Test
    public void aMultipleChoiceListReturnsEveryCheckedOptionAndNeedsOne() {
        AppRun.loginAs("zhangsan");
        // texts and values are parallel comma lists and multi 1 turns on multi-choice.
        TemplateBean bean = Store.GSON.fromJson("{\"id\":9,\"name\":\"科目\",\"type\":\"list\",\"texts\":\"语文,数学,英语\",\"values\":\"1,2,3\",\"multi\":1}",
                TemplateBean.class);
        RenXinDataListActivity options = Robolectric.buildActivity(RenXinDataListActivity.class,
                new Intent(AppRun.app(), RenXinDataListActivity.class).putExtra("data_list", bean).putExtra("check_values", "3")).setup().get();
        ListView list = (ListView) options.findViewById(R.id.listview);
        assertTrue(((DataListBean) list.getAdapter().getItem(2)).isCheck());
        AppRun.tapRow(list, 2);  // takes 英语 off
        AppRun.tap(options.findViewById(R.id.btn_ok));
        // With every option unchecked, OK only shows a toast and the list stays open.
        assertEquals("还没有选择数据", ShadowToast.getTextOfLatestToast());
        assertFalse(options.isFinishing());
        AppRun.tapRow(list, 0);
        AppRun.tapRow(list, 2);
        AppRun.tap(options.findViewById(R.id.btn_ok));
        assertTrue(options.isFinishing());
        // Checked rows 0 and 2 give values joined by "," ("1,3") and texts joined by "、"
        // ("语文、英语"), in row order.
        assertEquals("1,3", shadowOf(options).getResultIntent().getStringExtra("values"));
        assertEquals("语文、英语", shadowOf(options).getResultIntent().getStringExtra("texts"));
    }
}
