/*
 * Drives the work-circle screens under Robolectric, with the stub server's store prepared in each
 * test. One test gives the first workcircle post two saved image files and taps the second
 * picture. It then feeds the started intent into the image pager to check its page and indicator.
 * Another test empties the table and seeds a praise message to check the empty text, the unread
 * badge and the session-failure text. The third drives the photo preview from an intent alone,
 * deleting pictures and reading back the result intent.
 */
package com.dorderio.parent.ui.workcircle;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The work circle: the org's posts with their pictures, the picture pager, the preview of pictures to send. */
@RunWith(RobolectricTestRunner.class)
public class WorkCircleTest {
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

    /**
     * Logs in as zhangsan before building the activity, which is why row 0, the header, is
     * expected to show 张三.
     */
    private WorkCircleActivity open() {
        AppRun.loginAs("zhangsan");
        return Robolectric.buildActivity(WorkCircleActivity.class).setup().get();
    }

    @Test
    public void postsShowWithPicturesThatOpenInThePager() {
        // saveFile returns a record whose code a post refers to. The two codes, a then b, become
        // the images of post 1 and are the list the pager intent must carry.
        String a = servers.store().saveFile(null, "a.png", "workcircle.image", 1, 2, new byte[]{1}).code;
        String b = servers.store().saveFile(null, "b.png", "workcircle.image", 1, 2, new byte[]{2}).code;
        servers.store().table("workcircle").get(1).put("images", List.of(a, b));
        servers.store().appMsg(List.of(1), 2, "sys_workcircle_praise", "praise", 1, "李四赞了你", "");
        WorkCircleActivity circle = open();
        assertEquals("工作圈", text(circle.getWindow().getDecorView(), R.id.txt_title));
        ListView list = circle.findViewById(R.id.lv_workcircle);
        assertTrue(AppRun.waitFor(20000, () -> list.getAdapter().getCount() == 2));  // the header and one post
        assertEquals("张三", text(list.getAdapter().getView(0, null, list), R.id.txt_name));

        View post = AppRun.row(list, 1);
        assertEquals("李四", text(post, R.id.txt_name));
        assertEquals("本周教研活动照片已上传", text(post, R.id.txt_content));
        assertEquals("2024-03-01 09:00:00", text(post, R.id.txt_time));
        GridView pictures = post.findViewById(R.id.gv_img);
        assertEquals(2, pictures.getAdapter().getCount());
        // Tapping index 1, the second picture, should start the pager with both codes and that
        // position. The pager shows it as page 1, and the indicator as 2/2, the position plus one
        // over the count.
        AppRun.tapRow(pictures, 1);

        Intent show = shadowOf(circle).getNextStartedActivity();
        assertEquals(new ArrayList<>(List.of(a, b)), show.getSerializableExtra("image_urls"));
        Activity pager = Robolectric.buildActivity(WorkcircleImagePagerActivity.class, show).setup().get();
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("2/2", text(pager.getWindow().getDecorView(), R.id.indicator));
    }

    @Test
    public void unreadPraiseAndAnEmptyOrFailedListAreShown() {
        // With the workcircle table emptied the list has no posts, yet the praise message still
        // counts as one unread item.
        servers.store().table("workcircle").clear();
        servers.store().appMsg(List.of(1), 2, "sys_workcircle_praise", "praise", 1, "李四赞了你", "");
        AppRun.loginAs("zhangsan");
        // The activity is built only after WebRun holds the praise message. Its unread badge can
        // then be checked right after setup without another wait.
        assertTrue(AppRun.waitFor(20000, () -> com.dorderio.parent.plugin.WebRun.appMsgs("sys_workcircle_praise").size() == 1));
        WorkCircleActivity circle = Robolectric.buildActivity(WorkCircleActivity.class).setup().get();
        TextView empty = circle.findViewById(R.id.txt_empty);
        assertTrue(AppRun.waitFor(20000, () -> empty.getVisibility() == View.VISIBLE));
        assertEquals("暂无动态", empty.getText().toString());
        TextView unread = circle.findViewById(R.id.txt_unread);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("1条新消息", unread.getText().toString());

        // Clearing sessions makes the next load fail, and the failure text replaces the empty text
        // in the same txt_empty view.
        servers.store().sessions.clear();
        WorkCircleActivity failed = Robolectric.buildActivity(WorkCircleActivity.class).setup().get();
        TextView why = failed.findViewById(R.id.txt_empty);
        assertTrue(AppRun.waitFor(20000, () -> "会话已失效，请重新登录".equals(why.getText().toString())));
    }

    @Test
    public void photoPreviewDeletesAndReturnsTheRest() {
        AppRun.loginAs("zhangsan");
        // With ID 1 and three paths the title reads 2/3, the position plus one over the count.
        // btn_more removes the picture on show, /p/2.jpg as the result proves, and the title falls
        // to 2/2.
        Intent intent = new Intent(AppRun.app(), WorkcirclePhotoActivity.class)
                .putExtra("ID", 1).putExtra("image", new ArrayList<>(List.of("/p/1.jpg", "/p/2.jpg", "/p/3.jpg")));
        WorkcirclePhotoActivity photos = Robolectric.buildActivity(WorkcirclePhotoActivity.class, intent).setup().get();
        TextView title = photos.findViewById(R.id.txt_title);
        assertEquals("2/3", title.getText().toString());
        AppRun.tap(photos.findViewById(R.id.btn_more));
        assertEquals("2/2", title.getText().toString());
        // btn_back finishes the activity and returns the remaining paths under pics, in their
        // original order.
        AppRun.tap(photos.findViewById(R.id.btn_back));
        assertTrue(photos.isFinishing());
        assertEquals(new ArrayList<>(List.of("/p/1.jpg", "/p/3.jpg")), shadowOf(photos).getResultIntent().getSerializableExtra("pics"));

        // The copied intent keeps ID 1 but holds one path. Removing that only picture finishes the
        // activity at once with an empty pics list, without a tap on btn_back.
        WorkcirclePhotoActivity one = Robolectric.buildActivity(WorkcirclePhotoActivity.class, new Intent(intent)
                .putExtra("image", new ArrayList<>(List.of("/p/1.jpg")))).setup().get();
        AppRun.tap(one.findViewById(R.id.btn_more));
        assertTrue(one.isFinishing());
        assertEquals(new ArrayList<>(), shadowOf(one).getResultIntent().getSerializableExtra("pics"));
    }
}
