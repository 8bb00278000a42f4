/*
 * Robolectric tests that open the add-schedule screen from the schedule screen against stub
 * servers, fill it in, save, and check the one row written to the store's "schedule" table and any
 * uploaded file records. Each test starts its own servers in setUp and stops them in tearDown. The
 * helpers pick, saved and upload take care of dialog clicks, waiting for the save to finish and
 * waiting for uploads.
 */
package com.dorderio.parent.ui.schedule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.AudioRecorderActivity;
import com.dorderio.parent.ui.FileSelectorActivity;
import com.dorderio.parent.ui.contact.SelectUserActivity;
import com.dorderio.parent.ui.netdisc.DiskRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a thing to the schedule (AddScheduleActivity) as the schedule screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class AddScheduleActivityTest {
    /**
     * Set per test in setUp; saved and upload read its store to see what the screens wrote.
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
     * Casts to TextView, so an id of any other view type throws ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the item at this position in the newest alert dialog, then idles the main looper so
     * that the label update or activity start caused by the click has run before the next
     * assertion.
     */
    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps btn_more, which saves, and waits up to 15000 ms for the screen to finish. It then
     * requires exactly one row, so a test that saved twice would fail here.
     */
    private Map<String, Object> saved(Activity add) {
        AppRun.tap(add.findViewById(R.id.btn_more));
        assertTrue(AppRun.waitFor(15000, add::isFinishing));
        assertEquals(1, servers.store().table("schedule").size());
        return servers.store().table("schedule").firstEntry().getValue();
    }

    /**
     * A one-element array is used because the lambda can only capture effectively final locals.
     * The file map is walked while holding the store's monitor, and if several records carry this
     * app code, the last one iterated is returned.
     */
    private Store.FileRec upload(String appCode) {
        Store.FileRec[] rec = new Store.FileRec[1];
        assertTrue(AppRun.waitFor(15000, () -> {
            synchronized (servers.store()) {
                for (Store.FileRec f : servers.store().files.values())
                    if (appCode.equals(f.appCode))
                        rec[0] = f;
            }
            return rec[0] != null;
        }));
        return rec[0];
    }

    @Test
    public void aThingWithRemindAndVisibilityIsKeptAndListed() {
        Activity schedule = ScheduleActivityTest.openSchedule("zhangsan");
        assertTrue(AppRun.waitFor(15000, () -> schedule.findViewById(R.id.text_notice).getVisibility() == View.VISIBLE));
        Activity add = DiskRun.open(schedule, R.id.rl_add_schedule);
        assertEquals("新建日程", text(add, R.id.txt_title));
        // Read before saving because the stored times are these strings with ":00" appended.
        String begin = text(add, R.id.tv_show_begin_time), end = text(add, R.id.tv_show_end_time);
        ((EditText) add.findViewById(R.id.et_text)).setText("家长会");
        AppRun.tap(add.findViewById(R.id.rl_remind));
        // The seventh entry, which is shown as "1小时" and saved as remind_type "hour" with
        // remind_value 1.
        pick(6);
        assertEquals("1小时", text(add, R.id.tv_show_remindtime));
        AppRun.tap(add.findViewById(R.id.rl_permissions));
        pick(1);
        assertEquals("公开", text(add, R.id.tv_show_permissions));
        AppRun.tap(add.findViewById(R.id.rl_permissions));
        pick(3);  // 指定范围, but the user selector is left with 返回
        // Choosing the range entry opens the user selector; backing out of it must leave the
        // earlier choice shown.
        Activity users = AppRun.next(add);
        AppRun.tap(users.findViewById(R.id.btn_back));
        DiskRun.returnResult(add, users);
        assertEquals("公开", text(add, R.id.tv_show_permissions));

        Map<String, Object> t = saved(add);
        assertEquals("家长会", t.get("content"));
        // For zhangsan the expected values are user_id 1, look_auth 1 for the public choice, and
        // all_day 0.
        assertEquals(List.of(1, "hour", 1, 1, 0), List.of(Store.i(t.get("user_id")), t.get("remind_type"), Store.i(t.get("remind_value")),
                Store.i(t.get("look_auth")), Store.i(t.get("all_day"))));
        assertEquals(begin + ":00", t.get("begin_time"));
        assertEquals(end + ":00", t.get("end_time"));

        // Passing the add screen's result back makes the schedule list reload, so we poll until a
        // row contains the new content.
        DiskRun.returnResult(schedule, add);
        assertTrue(AppRun.waitFor(15000, () -> DiskRun.rows(ScheduleActivityTest.list(schedule)).contains("家长会")));
        assertEquals(View.GONE, schedule.findViewById(R.id.text_notice).getVisibility());
    }

    @Test
    public void emptyIsRefusedAndAnAllDayVoiceIsKeptAndRemembered() throws Exception {
        Activity schedule = ScheduleActivityTest.openSchedule("zhangsan");
        Activity add = DiskRun.open(schedule, R.id.rl_add_schedule);
        // Saving with neither text nor a recording puts an error on et_text and writes nothing.
        AppRun.tap(add.findViewById(R.id.btn_more));
        AppRun.idle(500);
        assertEquals("请输入内容或者录音", String.valueOf(((EditText) add.findViewById(R.id.et_text)).getError()));
        assertTrue(servers.store().table("schedule").isEmpty());

        // Taps the switch's parent row. Turning all-day on sets begin to 00:00 and end to 23:59 on
        // the same day.
        AppRun.tap((View) add.findViewById(R.id.switch_notify).getParent());
        assertTrue(AppRun.waitFor(15000, () -> text(add, R.id.tv_show_begin_time).endsWith(" 00:00")));
        // The first ten characters are the date part that comes before the time.
        String day = text(add, R.id.tv_show_begin_time).substring(0, 10);
        assertEquals(day + " 00:00", text(add, R.id.tv_show_begin_time));
        assertEquals(day + " 23:59", text(add, R.id.tv_show_end_time));

        AppRun.tap(add.findViewById(R.id.iv_add_voice));
        // The recorder is never run. The test writes the clip itself and returns its path and the
        // length in seconds as the recorder's result.
        Intent recorder = shadowOf(add).getNextStartedActivity();
        assertEquals(AudioRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        File amr = new File(AppRun.app().getCurrentUser(false).getCacheDir(), "rec.amr");
        byte[] voice = {'#', '!', 'A', 'M', 'R', '\n', 9, 9};
        Files.write(amr.toPath(), voice);
        DiskRun.returnResult(add, recorder, new Intent().putExtra("path", amr.getPath()).putExtra("second", 4));
        assertEquals(View.VISIBLE, add.findViewById(R.id.rll_show_voice).getVisibility());
        // A length of 4 seconds is shown as "4'" and later saved as voice_second 4.
        assertEquals("4'", text(add, R.id.tv_show_voicetime));
        // The upload happens when the recording is returned, before saving; its record code must
        // match the saved voice_code.
        Store.FileRec clip = upload("schedule.voice");
        assertArrayEquals(voice, clip.data);

        Map<String, Object> t = saved(add);
        // Empty content is accepted here because a voice clip is attached.
        assertEquals(List.of(1, day + " 00:00:00", day + " 23:59:00", clip.code, 4, ""), List.of(Store.i(t.get("all_day")), t.get("begin_time"),
                t.get("end_time"), t.get("voice_code"), Store.i(t.get("voice_second")), t.get("content")));

        DiskRun.returnResult(schedule, add);
        // A fresh add screen shows the all-day switch still checked and the begin time at
        // midnight, so the choice carries over.
        Activity again = DiskRun.open(schedule, R.id.rl_add_schedule);
        assertTrue(((Switch) again.findViewById(R.id.switch_notify)).isChecked());
        assertTrue(AppRun.waitFor(15000, () -> (day + " 00:00").equals(text(again, R.id.tv_show_begin_time))));
    }

    @Test
    public void chosenUsersAndAPhotoGoWithTheThing() throws Exception {
        Activity add = DiskRun.open(ScheduleActivityTest.openSchedule("zhangsan"), R.id.rl_add_schedule);
        ((EditText) add.findViewById(R.id.et_text)).setText("教研");
        AppRun.tap(add.findViewById(R.id.rl_permissions));
        // Choosing the range entry starts SelectUserActivity.
        pick(3);
        Activity users = AppRun.next(add);
        assertTrue(users instanceof SelectUserActivity);
        ((EditText) users.findViewById(R.id.et_search)).setText("李四");
        // Filters by name, clicks the first match and confirms with btn_more.
        DiskRun.click((ListView) users.findViewById(R.id.lv_search), 0);
        AppRun.tap(users.findViewById(R.id.btn_more));
        DiskRun.returnResult(add, users);
        assertEquals("李四", text(add, R.id.tv_show_permissions));

        // Writes an 8×8 PNG into DCIM so that the file selector has something to list.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File png = new File(dcim, "board.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GridView album = add.findViewById(R.id.gv_show_album);
        AppRun.tapRow(album, 0);
        Activity photos = AppRun.next(add);
        assertTrue(photos instanceof FileSelectorActivity);
        ListView files = photos.findViewById(R.id.list_files);
        // Clicks every row whose text starts with the file name.
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (files.getAdapter().getItem(i).toString().startsWith("board.png"))
                DiskRun.click(files, i);
        AppRun.tap(photos.findViewById(R.id.btn_ok));
        DiskRun.returnResult(add, photos);
        // After one photo is chosen the grid holds two entries.
        assertEquals(2, album.getAdapter().getCount());
        Store.FileRec image = upload("schedule.image");
        assertArrayEquals(Files.readAllBytes(png.toPath()), image.data);

        Map<String, Object> t = saved(add);
        // look_auth 3 goes with a chosen-users range. auth holds only user id 2, and images holds
        // the uploaded photo's code.
        assertEquals(3, Store.i(t.get("look_auth")));
        assertEquals(List.of(2), Store.ids(t.get("auth")));
        assertEquals(List.of(image.code), t.get("images"));
    }
}
