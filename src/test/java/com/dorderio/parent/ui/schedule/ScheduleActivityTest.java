/*
 * Exercises the schedule screen under Robolectric. Each test seeds rows into the store's schedule
 * table through thing, logs in and reaches the screen through openSchedule, then polls the list
 * with shows until the rows that load in the background match exactly. setUp fixes today at
 * 09:30:00 and places farDay in the same month but in a different week. As a result, the month
 * range holds rows on both days, while the day and week ranges hold only today's rows. tearDown
 * stops the servers obtained in setUp after each test.
 */
package com.dorderio.parent.ui.schedule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.ui.netdisc.DiskRun;
import com.dorderio.parent.ui.workcircle.WorkcircleImagePagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule (ScheduleActivity) from the app centre: the month list, day and week ranges, months, a row's voice and images, the plan list. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    /**
     * Pattern for the begin_time and end_time strings that thing writes; it keeps seconds but
     * drops milliseconds.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Servers servers;
    private Calendar today;
    private Calendar farDay;

    @Before
    public void setUp() {
        servers = AppRun.servers();
        // Fixing the clock at 09:30:00 makes row text predictable; the first test expects the day,
        // then 09:30, then the content.
        today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 30);
        today.set(Calendar.SECOND, 0);
        farDay = (Calendar) today.clone();  // same month, another week
        // If today is the 10th of a 30-day month, farDay is the 30th; if today is the 20th, farDay
        // is the 1st. Either way the gap is at least 13 days, so farDay lies in another week but
        // never leaves the month.
        farDay.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) <= 15 ? today.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    /**
     * Inserts one org 1 row for userId that starts at `at`, ends an hour later and is not all-day.
     * more is a flat key, value list; Store.map turns it into a map and putAll merges it last, so
     * it can add fields such as voice_code or images, or overwrite a default.
     */
    private void thing(int userId, Calendar at, String content, int lookAuth, Object... more) {
        // Cloning keeps the caller's Calendar, usually the shared today, from gaining the extra
        // hour.
        Calendar end = (Calendar) at.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        java.util.Map<String, Object> t = Store.map("org_id", 1, "user_id", userId, "begin_time", FMT.format(at.getTime()),
                "end_time", FMT.format(end.getTime()), "all_day", 0, "content", content, "look_auth", lookAuth, "createtime", Store.now());
        t.putAll(Store.map(more));
        servers.store().insert("schedule", t);
    }

    /** Logs in, opens the app centre and taps 日程安排. */
    static Activity openSchedule(String user) {
        TaskmsgActivity main = AppRun.loginAs(user);
        AppRun.tap(main.findViewById(R.id.main_tab_more));
        GridView grid = main.findViewById(R.id.grid_more);
        // A one-element array because the lambda may only capture effectively final locals. It
        // stays -1 until a matching app appears; if two apps match, the last one wins.
        int[] at = {-1};
        // The app grid fills in the background, so the adapter is rescanned on each poll, for up
        // to 15 seconds.
        assertTrue(AppRun.waitFor(15000, () -> {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
                if ("日程安排".equals(((App) grid.getAdapter().getItem(i)).getApp_name()))
                    at[0] = i;
            return at[0] >= 0;
        }));
        AppRun.tapRow(grid, at[0]);
        // The tap starts a new activity; the assert below fails if anything other than
        // ScheduleActivity opened.
        Activity schedule = AppRun.next(main);
        assertTrue(schedule instanceof ScheduleActivity);
        return schedule;
    }

    static ListView list(Activity schedule) {
        return schedule.findViewById(R.id.lv_show_schedule);
    }

    /**
     * True only when every given content appears somewhere in the rendered rows and the adapter
     * holds exactly that many rows. An extra row, such as another user's, therefore keeps the wait
     * polling.
     */
    private static boolean shows(Activity schedule, String... contents) {
        String rows = DiskRun.rows(list(schedule));
        for (String c : contents)
            if (!rows.contains(c))
                return false;
        return list(schedule).getAdapter().getCount() == contents.length;
    }

    @Test
    public void monthListShowsOwnThingsAndDayAndWeekNarrowIt() {
        // User 1's rows are the logged-in user's own. The user 2 row must stay out, which the
        // exact count in shows enforces.
        thing(1, today, "晨会", 0);
        thing(1, farDay, "月度总结", 0);
        thing(2, today, "教研活动", 1);
        Activity schedule = openSchedule("zhangsan");
        assertEquals("日程安排", ((TextView) schedule.findViewById(R.id.txt_title)).getText().toString());
        // Calendar.MONTH counts from zero, so May (4) is labelled 5 followed by 月.
        assertEquals((today.get(Calendar.MONTH) + 1) + "月", ((TextView) schedule.findViewById(R.id.tv_show_month)).getText().toString());
        assertTrue(AppRun.waitFor(15000, () -> shows(schedule, "晨会", "月度总结")));
        String row = DiskRun.rows(list(schedule));
        // %02d pads the day, so the 5th renders as 05, followed by 09:30 and the content.
        assertTrue(row, row.contains(String.format("%02d 09:30 晨会", today.get(Calendar.DAY_OF_MONTH))));

        AppRun.tap(schedule.findViewById(R.id.btn_showday));
        assertTrue(AppRun.waitFor(15000, () -> shows(schedule, "晨会")));
        // The add bar is hidden in the day range and is visible again once the month range
        // returns.
        assertEquals(View.GONE, schedule.findViewById(R.id.rl_add_schedule).getVisibility());
        AppRun.tap(schedule.findViewById(R.id.btn_showweek));
        // farDay's row drops out of the week range because setUp put it in a different week.
        assertTrue(AppRun.waitFor(15000, () -> shows(schedule, "晨会")));
        AppRun.tap(schedule.findViewById(R.id.btn_showmonth));
        assertTrue(AppRun.waitFor(15000, () -> shows(schedule, "晨会", "月度总结")));
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.rl_add_schedule).getVisibility());
    }

    @Test
    public void aTappedDayIsTheDayRangeAndAnEmptyMonthShowsTheNotice() {
        // Only farDay's row exists, so the month list and the tapped day both hold that single
        // row.
        thing(1, farDay, "月度总结", 0);
        Activity schedule = openSchedule("zhangsan");
        assertTrue(AppRun.waitFor(15000, () -> shows(schedule, "月度总结")));
        // the month's grid is the flipper's only child; a device shows it, but Robolectric's ViewAnimator does not wrap
        // the displayed index back to it when the screen adds it (addView(grid, 0)), and leaves it hidden
        ViewFlipper flipper = schedule.findViewById(R.id.flipper);
        flipper.setDisplayedChild(0);
        GridView grid = (GridView) flipper.getChildAt(0);
        CalendarAdapter days = (CalendarAdapter) grid.getAdapter();
        // Cell positions depend on the weekday the month starts on, so the loop scans for farDay's
        // cell. Comparing the month too rules out cells of neighbouring months; the adapter's
        // months count from 1, hence the + 1.
        int cell = -1;
        for (int i = 0; i < days.getCount(); i++)
            if (days.getDateByClickItem(i).getMonth() == farDay.get(Calendar.MONTH) + 1
                    && days.getDateByClickItem(i).getDay() == farDay.get(Calendar.DAY_OF_MONTH))
                cell = i;
        AppRun.tapRow(grid, cell);
        assertTrue(AppRun.waitFor(15000, () -> shows(schedule, "月度总结")));  // the month is loaded again
        // After a cell tap, the day range is the tapped day, so farDay's row shows even though it
        // is not today.
        AppRun.tap(schedule.findViewById(R.id.btn_showday));
        assertTrue(AppRun.waitFor(15000, () -> shows(schedule, "月度总结")));

        AppRun.tap(schedule.findViewById(R.id.btn_showmonth));
        assertTrue(AppRun.waitFor(15000, () -> shows(schedule, "月度总结")));
        // a month with nothing shows the notice: the next month through the calendar's fling
        long t = android.os.SystemClock.uptimeMillis();
        // The three events share downTime t and move from x 600 to x 100 within 20 ms, a fast
        // leftward swipe that the test expects to turn the calendar forward one month.
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 600, 100, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 400, 100, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
        Calendar next = (Calendar) today.clone();
        // Calendar.add rolls over the year, so December (11) becomes January (0) and the expected
        // label is 1 followed by 月.
        next.add(Calendar.MONTH, 1);
        assertTrue(AppRun.waitFor(15000, () -> ((TextView) schedule.findViewById(R.id.tv_show_month)).getText().toString()
                .equals((next.get(Calendar.MONTH) + 1) + "月")));
        assertTrue(AppRun.waitFor(15000, () -> schedule.findViewById(R.id.text_notice).getVisibility() == View.VISIBLE));
        // No rows were seeded for the next month, so the list is empty while the notice shows.
        assertEquals(0, list(schedule).getAdapter().getCount());
    }

    @Test
    public void aRowPlaysItsDownloadedVoiceAndOpensItsImages() throws Exception {
        byte[] voice = new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3};
        // The returned record's code is what the row refers to through voice_code and what the
        // download is keyed by.
        Store.FileRec clip = servers.store().saveFile(null, "v.amr", "schedule.voice", 0, 1, voice);
        // The extra pairs give the row a 6-second clip and two image entries.
        thing(1, today, "带语音", 0, "voice_code", clip.code, "voice_second", 6, "images", List.of("img1", "img2"));
        Activity schedule = openSchedule("zhangsan");
        assertTrue(AppRun.waitFor(15000, () -> shows(schedule, "带语音")));
        View row = AppRun.row(list(schedule), 0);
        // voice_second 6 renders as the number followed by a prime mark.
        assertEquals("6'", ((TextView) row.findViewById(R.id.tv_second)).getText().toString());
        AppRun.tap(row.findViewById(R.id.iv_voice));
        // getCacheDir is joined to attach/ without a separator, so the path matches only if the
        // cache directory string already ends with one.
        File cached = new File(AppRun.app().getCurrentUser(false).getCacheDir() + "attach/" + clip.code + "/" + clip.code + ".amr");
        // The tap starts a download in the background; the file's bytes are compared only once it
        // exists.
        assertTrue(AppRun.waitFor(15000, cached::exists));
        assertArrayEquals(voice, Files.readAllBytes(cached.toPath()));

        GridView images = row.findViewById(R.id.gv_img);
        assertEquals(2, images.getAdapter().getCount());
        AppRun.tapRow(images, 1);
        // getNextStartedActivity removes the intent from the shadow's queue, so this reads the
        // pager that the image tap started.
        Intent pager = shadowOf(schedule).getNextStartedActivity();
        assertEquals(WorkcircleImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(List.of("img1", "img2"), pager.getSerializableExtra("image_urls"));
        // The tapped position, 1, becomes the pager's starting index, and both image entries are
        // passed in order.
        assertEquals(1, pager.getIntExtra("image_index", 0));
    }

    @Test
    public void planListShowsWhatOthersLetTheUserSee() {
        // The assertions below expect these outcomes: another user's look_auth 1 row shows,
        // another user's look_auth 0 row does not, and a look_auth 3 row shows when its auth list
        // holds user 1.
        thing(1, today, "晨会", 0);
        thing(2, today, "教研活动", 1);
        thing(2, today, "私事", 0);
        thing(3, today, "技术评审", 3, "auth", List.of(1));
        Activity schedule = openSchedule("zhangsan");
        Activity plan = DiskRun.open(schedule, R.id.btn_more);
        assertTrue(plan instanceof SchedulePlanActivity);
        // Three rows: the user's own row plus the two rows of others that the user may see.
        assertTrue(DiskRun.waitRows(plan, 3));
        String rows = DiskRun.rows(DiskRun.list(plan));
        assertTrue(rows, rows.contains("张三") && rows.contains("晨会") && rows.contains("李四") && rows.contains("教研活动") && rows.contains("技术评审"));
        assertFalse(rows.contains("私事"));

        // the chat tag of another's row opens a chat with that user; one's own row has none
        ListView list = DiskRun.list(plan);
        // The tap happens inside the loop, so the one started intent comes from the row owned by
        // user 2. On the user's own row the tag is INVISIBLE rather than GONE.
        for (int i = 0; i < 3; i++) {
            View row = AppRun.row(list, i);
            boolean mine = ((TextView) row.findViewById(R.id.tv_userName)).getText().toString().equals("张三");
            assertEquals(mine ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.iv_tag).getVisibility());
            if (((TextView) row.findViewById(R.id.tv_show_schedule_title)).getText().toString().equals("教研活动"))
                AppRun.tap(row.findViewById(R.id.iv_tag));
        }
        Intent chat = shadowOf(plan).getNextStartedActivity();
        assertEquals(com.dorderio.parent.ui.chat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        // otherId is a String extra, so user 2's id arrives as the text 2.
        assertEquals("2", chat.getStringExtra("otherId"));
    }
}
