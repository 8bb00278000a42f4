/*
 * Tests of the net-disk tab on the main screen, plus the app-centre path to the net disk. One test
 * checks the used space against an org limit, as text and as a progress bar. The other checks that
 * turning on appcenter_netdisk hides the tab and opens the disk from a tile on the more tab.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.more.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The net-disk tab of the main screen (NetDiskNewTabFragment): the space used, and where the net disk lives. */
@RunWith(RobolectricTestRunner.class)
public class NetDiskTabTest {
    /**
     * A fresh stub server set for each test, stopped in tearDown.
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

    @Test
    public void tabShowsTheSpaceUsedOfTheLimit() {
        // With a limit of 1000, zhangsan's 374 bytes show as "374/1000" and lisi's 100 bytes
        // aren't counted. The bar shows 374 * 100 / 1000 = 37.4, cut to 37.
        servers.store().orgs.get(1).put("netdisk_limit", 1000L);
        servers.diskUpload("zhangsan", 0, 0, "a.txt", new byte[374]);
        servers.diskUpload("lisi", 0, 0, "b.txt", new byte[100]);
        TaskmsgActivity main = DiskRun.diskTab("zhangsan");
        assertEquals("云盘", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
        TextView space = main.findViewById(R.id.text_space);
        assertTrue(AppRun.waitFor(15000, () -> space.getText().toString().equals("374/1000")));
        assertEquals(37, ((ProgressBar) main.findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void withTheNetDiskInTheAppCentreItsTileOpensMyFiles() {
        // Turning on appcenter_netdisk hides the net-disk tab. The disk is then reached through a
        // tile on the more tab's grid.
        servers.store().orgs.get(1).put("appcenter_netdisk", 1);
        servers.diskUpload("zhangsan", 0, 0, "a.txt", new byte[3]);
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        assertEquals(View.GONE, main.findViewById(R.id.main_tab_netdisk).getVisibility());
        AppRun.tap(main.findViewById(R.id.main_tab_more));
        GridView grid = main.findViewById(R.id.grid_more);
        // Holds the tile position the polling lambda finds. The lambda checks for a null adapter
        // because the grid may still be loading.
        int[] at = {-1};
        assertTrue(AppRun.waitFor(15000, () -> {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
                if ("netdisk".equals(((App) grid.getAdapter().getItem(i)).getApp_code()))
                    at[0] = i;
            return at[0] >= 0;
        }));
        AppRun.tapRow(grid, at[0]);
        // The tile opens NetdiskActivity on 我的文件, which lists zhangsan's one file.
        Activity disk = AppRun.next(main);
        assertTrue(disk instanceof NetdiskActivity);
        assertEquals("我的文件", ((TextView) disk.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(DiskRun.waitRows(disk, 1));
        assertTrue(DiskRun.rows(DiskRun.list(disk)).startsWith("a.txt"));
    }
}
