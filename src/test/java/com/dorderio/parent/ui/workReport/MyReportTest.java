/*
 * Runs the MyReport screen under Robolectric against the servers that AppRun provides, and checks
 * what each logged-in user sees. zhangsan's single report fills the list with its title and
 * content, and txt_empty stays hidden. lisi gets the empty text. After the server's sessions are
 * cleared, the same txt_empty carries the session-expired message.
 */
package com.dorderio.parent.ui.workReport;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 工作汇报: the user's own reports from the server, or why there are none. */
@RunWith(RobolectricTestRunner.class)
public class MyReportTest {
    private Servers servers;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void ownReportsAreListed() {
        AppRun.loginAs("zhangsan");
        MyReport reports = Robolectric.buildActivity(MyReport.class).setup().get();
        ListView list = reports.findViewById(R.id.lv_report);
        // The rows arrive after setup() returns. The test therefore polls the adapter count
        // through AppRun.waitFor with a 20000 limit, and asserts that the wait succeeded instead
        // of reading the count at once.
        assertTrue(AppRun.waitFor(20000, () -> list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("二月工作总结", text(row, R.id.txt_report_title));
        assertEquals("完成教学计划", text(row, R.id.txt_content));
        assertEquals(View.GONE, reports.findViewById(R.id.txt_empty).getVisibility());
    }

    @Test
    public void noReportsOrAFailureSaySo() {
        AppRun.loginAs("lisi");
        MyReport none = Robolectric.buildActivity(MyReport.class).setup().get();
        TextView empty = none.findViewById(R.id.txt_empty);
        assertTrue(AppRun.waitFor(20000, () -> empty.getVisibility() == View.VISIBLE));
        assertEquals("暂无工作汇报", empty.getText().toString());

        // Clearing the store's sessions leaves the logged-in client with a session the server no
        // longer accepts. A freshly built activity must then put the failure text in txt_empty
        // rather than the empty-list text.
        servers.store().sessions.clear();
        MyReport failed = Robolectric.buildActivity(MyReport.class).setup().get();
        TextView why = failed.findViewById(R.id.txt_empty);
        assertTrue(AppRun.waitFor(20000, () -> "会话已失效，请重新登录".equals(why.getText().toString())));
    }
}
