/*
 * Opens the user, department and role selectors through ApplicationHelper from a bare host
 * Activity, drives each selector's list, and checks the result it finishes with. The args helper
 * is the common exit check for every test. The selector must be finishing with RESULT_OK, and the
 * result intent's args extra is the value compared. Depending on the options passed, that value is
 * either a comma-separated id list or a JSON array of name and id objects.
 */
package com.dorderio.parent.ui.contact;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.util.ApplicationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user, department and role selectors other screens open (ApplicationHelper.open*Selector), and their results. */
@RunWith(RobolectricTestRunner.class)
public class SelectorTest {
    private Servers servers;
    /**
     * Plain Activity used only as the caller that selectors start from; AppRun.next(host) yields
     * the selector it launched.
     */
    private Activity host;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        AppRun.loginAs("zhangsan");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /**
     * Fails unless the selector has already finished with RESULT_OK, then returns its args extra.
     */
    private static String args(Activity selector) {
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        return shadowOf(selector).getResultIntent().getStringExtra("args");
    }

    @Test
    public void userSelectorReturnsTickedAndSearchedUsers() {
        // The expected 2,5 holds the id given as the third argument together with the user picked
        // from the search list.
        ApplicationHelper.openUserSelector(host, "添加成员", "2", null, false, false, 1000);
        SelectUserActivity select = (SelectUserActivity) AppRun.next(host);
        ListView tree = select.findViewById(R.id.lv_tree);
        // Clicking a department row expands it in place, so its children appear after it in the
        // same list.
        Ct.click(tree, "校长室");
        assertEquals("校长室,教学部,技术部", Ct.rows(tree));  // oneself left out
        ((EditText) select.findViewById(R.id.et_search)).setText("孙");
        ListView found = select.findViewById(R.id.lv_search);
        assertEquals("孙七", Ct.rows(found));
        Ct.click(found, "孙七");
        ((EditText) select.findViewById(R.id.et_search)).setText("");
        AppRun.tap(select.findViewById(R.id.btn_more));
        assertEquals("2,5", args(select));
    }

    @Test
    public void singleUserPickForTheWebReturnsJsonAtOnce() {
        // With 3,4 passed as the allowed ids, picking one user finishes the selector at once, with
        // no confirm tap, and returns JSON with name and id.
        ApplicationHelper.openUserSelector(host, "选择", null, "3,4", false, true, false, true, 1);
        SelectUserActivity select = (SelectUserActivity) AppRun.next(host);
        ListView tree = select.findViewById(R.id.lv_tree);
        Ct.click(tree, "校长室");
        Ct.click(tree, "教学部");
        assertEquals("校长室,教学部,赵六,技术部", Ct.rows(tree));  // only the allowed users
        Ct.click(tree, "赵六");
        assertEquals("[{\"name\":\"赵六\",\"id\":\"4\"}]", args(select));
    }

    @Test
    public void departmentSelectorTicksSubDepartmentsWhenAllAreSelected() {
        // Id 3 is passed in and its row starts ticked; after unticking it and ticking the top
        // department, all three come back, so ticking a department also ticks those under it.
        ApplicationHelper.openDepSelector(host, "选择部门", "3", true, true, true, 2);
        SelectDepActivity select = (SelectDepActivity) AppRun.next(host);
        ListView list = select.findViewById(R.id.lv_list);
        assertEquals("校长室,教学部,技术部", Ct.rows(list));
        Ct.click(list, "技术部");  // ticked at start: now off
        Ct.click(list, "校长室");
        AppRun.tap(select.findViewById(R.id.btn_more));
        assertEquals("[{\"name\":\"校长室\",\"id\":\"1\"},{\"name\":\"教学部\",\"id\":\"2\"},{\"name\":\"技术部\",\"id\":\"3\"}]",
                args(select));
    }

    @Test
    public void roleSelectorSinglePickReturns() {
        // In single-pick mode, clicking a role finishes the selector and returns that role's id as
        // plain text.
        ApplicationHelper.openRoleSelector(host, "选择角色", null, false, false, 3);
        SelectRoleActivity select = (SelectRoleActivity) AppRun.next(host);
        ListView list = select.findViewById(R.id.lv_list);
        assertEquals("班主任", Ct.rows(list));
        Ct.click(list, "班主任");
        assertEquals("1", args(select));
    }
}
