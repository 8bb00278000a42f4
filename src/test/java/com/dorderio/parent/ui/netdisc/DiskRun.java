package com.dorderio.parent.ui.netdisc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the net-disk and schedule tests share: reaching screens, list rows, dialog choices, results. */
public final class DiskRun {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private DiskRun() {
    }

    /** Logs in and shows the net-disk tab. */
    public static TaskmsgActivity diskTab(String user) {
        TaskmsgActivity main = AppRun.loginAs(user);
        AppRun.tap(main.findViewById(R.id.main_tab_netdisk));
        // Lets the work posted by the tab switch run before the caller reads the tab's views.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Clicks a view of the screen and returns the screen it starts. */
    public static Activity open(Activity from, int viewId) {
        AppRun.tap(from.findViewById(viewId));
        Activity next = AppRun.next(from);
        // Fails the test if the tap started no screen.
        assertNotNull(next);
        return next;
    }

    /** The texts of a list's rows, one row a line. */
    public static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            sb.append(AppRun.describe(adapter.getView(i, null, list)).replaceAll("(?m)^\\s*\\w+( #\\w+)?: ", "").replace('\n', ' ').trim()).append('\n');
        return sb.toString();
    }

    public static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listview);
    }

    /** Waits until the list of the screen has the given number of rows. */
    public static boolean waitRows(Activity activity, int count) {
        // Gives up after 15 s and returns false rather than throwing, so callers wrap it in
        // assertTrue.
        return AppRun.waitFor(15000, () -> list(activity).getAdapter().getCount() == count);
    }

    public static void click(ListView list, int position) {
        AppRun.tapRow(list, position);
        // Runs the work the tap posted, so the caller sees its effect at once.
        ShadowLooper.idleMainLooper();
    }

    public static void longClick(ListView list, int position) {
        AppRun.longPress(list, position);
        ShadowLooper.idleMainLooper();
    }

    /** Drags a finger over a view from one height to another, as a pull (down) or a push (up) of a refresh layout. */
    public static void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        // For 400 to 50 the heights are 400, 313 and 50. Java's division truncates -350/4 to -87.
        // The first move lands on the down point.
        int[] ys = {fromY, fromY + (toY - fromY) / 4, toY};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int y : ys)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item with the given text in the latest list dialog (DialogHelper.showDialogList). */
    public static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("text"))) {
                click(list, i);
                return;
            }
        // Fails the test with the missing label instead of doing nothing.
        throw new AssertionError("no item " + text);
    }

    /** Hands the result a finished screen set to the screen that started it, as Android does. */
    public static void returnResult(Activity parent, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        // The child's own starting intent serves as the request. The code and data are whatever
        // the child passed to setResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Hands a result to the screen that started the given intent (a picker of another area). */
    public static void returnResult(Activity parent, Intent started, Intent data) {
        // The result code is always RESULT_OK here.
        shadowOf(parent).receiveResult(started, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    /** Shares a file or folder of the creator with a user, with download rights, as setFileAuth keeps it. */
    public static void share(Store store, Map<String, Object> item, String type, int creatorId, int ownerId) {
        // Grants down, read and list, and leaves full, modify and write off. The creator and owner
        // are user ids; the tests use 1 for 张三 and 2 for 李四.
        store.insert("netdiskAuth", Store.map("type", type, "target_id", item.get("id"), "create_uid", creatorId, "owner_type", "user",
                "owner_id", ownerId, "full", 0, "modify", 0, "down", 1, "read", 1, "write", 0, "list", 1, "create_time", Store.now()));
    }
}
