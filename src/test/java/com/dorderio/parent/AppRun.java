package com.dorderio.parent;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dorderio.parent.audio.RecordButton;
import com.dorderio.parent.audio.RecordStrategy;
import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.ui.LoginActivity;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.widget.PagerEnabledSlidingPaneLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric the way Android would: the main looper moves on in steps, the services the app
 * starts are created and handed their start command, and activities are started from the intents the app fires.
 * The server stand-ins run on loopback beside it.
 */
public final class AppRun {

    /**
     * One controller per service class is kept across starts. A second start reaches the same
     * instance through onStartCommand, as on Android.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private AppRun() {
    }

    public static MeansApplication app() {
        return (MeansApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the server stand-ins with fresh data. The app's CrashHandler ends the process on an uncaught exception;
     * in a test run that would end every later test, so such an exception is only printed.
     */
    public static Servers servers() {
        // The handler is replaced for the whole JVM before the servers start.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> ex.printStackTrace());
        return Servers.start();
    }

    /** Moves the main looper on, runs started services, until done() holds; false when it never does. */
    public static boolean waitFor(long timeoutMs, BooleanSupplier done) {
        // The timeout is wall-clock time. Worker threads run in real time while the looper's clock
        // moves 100 ms a round.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            runStartedServices();
            // Runs the main looper tasks due within the next 100 ms of its clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // done is checked at least once, even with a timeout of 0.
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                // The short real sleep lets worker threads make progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as not done.
                return false;
            }
        }
    }

    /** Lets time pass for the app: the main looper and the worker threads. */
    public static void idle(long ms) {
        // done never holds, so this always runs the full time and returns false.
        waitFor(ms, () -> false);
    }

    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Services started while this loop runs are picked up by the same loop.
        while ((intent = shadow.getNextStartedService()) != null) {
            try {
                // Every started service intent is taken to be explicit.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                }
                // Every start is given flags 0 and start id 1.
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static CoreService coreService() {
        ServiceController<? extends Service> controller = services.get(CoreService.class);
        // null until the app has started CoreService and runStartedServices has run it.
        return controller == null ? null : (CoreService) controller.get();
    }

    /** Ends the push session and the server stand-ins of a test. */
    public static void stop(Servers servers) {
        CoreService core = coreService();
        if (core != null)
            core.quit();
        // Cleared so the next test creates its services anew. The servers stop after the push
        // session ends.
        services.clear();
        if (servers != null)
            servers.stop();
    }

    /**
     * Weak keys, so screens never passed to ended do not stay reachable across tests.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    /** Starts the activity that the app started last from the given one (or from the application). */
    public static Activity next(Activity from) {
        Intent intent;
        // Intents skipped here are consumed and not seen again.
        do {  // implicit intents (system screens) are passed over
            intent = from == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                    : shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null)
            return null;
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the screen through create, start, resume and visible, as a launch does.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the screen to finish and lets Android destroy it. */
    public static void ended(Activity screen) {
        // The test fails when the screen has not finished within 15 s. Only then is its lifecycle
        // driven to destroy.
        org.junit.Assert.assertTrue(waitFor(15000, screen::isFinishing));
        ActivityController<? extends Activity> controller = controllers.remove(screen);
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** The first view under root that shows the text. */
    public static View byText(View root, String text) {
        // Depth-first in child order. The whole text must match exactly.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) root).getChildCount(); k++) {
                View v = byText(((ViewGroup) root).getChildAt(k), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** Launches the app as Android does: the launcher activity, through its splash, to the screen it opens. */
    public static LoginActivity launchToLogin() {
        TaskmsgActivity splash = Robolectric.buildActivity(TaskmsgActivity.class).setup().get();
        final Activity[] next = new Activity[1];
        // The splash is given 10 s to start its next screen. null is returned when it does not.
        waitFor(10000, () -> (next[0] = next(splash)) != null);
        return (LoginActivity) next[0];
    }

    /** Logs in through the login screen's own fields and button; returns the main screen it opens, or null. */
    public static TaskmsgActivity login(LoginActivity login, String orgCode, String userName, String password) {
        ((EditText) login.findViewById(R.id.edit_orgcode)).setText(orgCode);
        ((EditText) login.findViewById(R.id.edit_username)).setText(userName);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        tap(login.findViewById(R.id.btn_login));
        final Activity[] next = new Activity[1];
        // && binds tighter than ||. The wait ends on a new screen, or on a dialog over a login
        // screen still open. A ProgressDialog is the wait indicator, so it does not count.
        waitFor(20000, () -> (next[0] = next(login)) != null || login.isFinishing() == false && hasDialog());
        if (next[0] != null) {  // the splash of the main screen passes, then its tabs show
            waitFor(10000, () -> next[0].findViewById(R.id.rg_tab) != null && next[0].findViewById(R.id.rg_tab).isShown());
            // Only a login screen that finished and is still tracked is destroyed here.
            if (login.isFinishing() && controllers.containsKey(login))  // as Android does, the finished login screen goes
                controllers.remove(login).pause().stop().destroy();
        }
        return (TaskmsgActivity) next[0];
    }

    private static boolean hasDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    /** Logs in as a seed user of the org qiaoma and returns the main screen. */
    public static TaskmsgActivity loginAs(String userName) {
        return login(launchToLogin(), "qiaoma", userName, "123456");
    }

    /** Taps a view as a user can: only a shown one. */
    public static void tap(View view) {
        // Hidden views fail the test instead of being clicked.
        if (!view.isShown())
            throw new AssertionError("not shown: " + idName(view));
        view.performClick();
    }

    /** The row a list shows at a position: its own child, once the list has laid its rows out; one out of sight is scrolled to. */
    public static View row(AbsListView list, int position) {
        // The child index is the position minus the first visible position. The row counts only
        // when no layout is pending.
        BooleanSupplier laidOut = () -> !list.isLayoutRequested() && list.getChildAt(position - list.getFirstVisiblePosition()) != null;
        if (!laidOut.getAsBoolean() && !waitFor(5000, laidOut)) {
            // The list scrolls only when the row is still missing after 5 s.
            list.setSelection(position);
            if (!waitFor(5000, laidOut))
                throw new AssertionError("row " + position + " is not shown");
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View shownRow(AbsListView list, int position) {
        View row = row(list, position);
        if (!row.isShown())
            throw new AssertionError("not shown: row " + position);
        return row;
    }

    /** Taps the row a list shows at a position, as a user can: only a shown one. */
    public static void tapRow(AbsListView list, int position) {
        // Passes the row view, position and id the list itself would pass on a tap.
        list.performItemClick(shownRow(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Taps an app of a keyboard bar's "+" panel, opening the panel first when it is closed. */
    public static void tapApp(View bar, int position) {
        GridView apps = bar.findViewById(R.id.gv_apps);
        if (!apps.isShown())
            tap(byText(bar, "+"));
        tapRow(apps, position);
    }

    /** Long-presses the row a list shows at a position, as a user can: only a shown one; whether it was handled. */
    public static boolean longPress(AbsListView list, int position) {
        return shownRow(list, position).performLongClick();
    }

    /** A touch of the given action on a view, as the finger makes it. */
    public static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is always 10 and no meta keys are set. Down and event time are both now.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    /** Holds a record button down for ms while the microphone writes the take, then lets go. */
    public static void record(RecordButton button, long ms) throws Exception {
        touch(button, MotionEvent.ACTION_DOWN, 100);
        Field recorder = RecordButton.class.getDeclaredField("mAudioRecorder");
        recorder.setAccessible(true);
        // Reads the recorder through RecordButton's private field mAudioRecorder, so the field's
        // name and type must stay. 2000 zero bytes give the take a non-empty file.
        Files.write(Paths.get(((RecordStrategy) recorder.get(button)).getFilePath()), new byte[2000]);  // what the microphone wrote
        idle(ms);
        touch(button, MotionEvent.ACTION_UP, 100);
    }

    /** Opens the main screen's left menu with the title bar's button and waits until it is open. */
    public static void openMenu(TaskmsgActivity main) {
        tap(main.findViewById(R.id.btn_user));
        PagerEnabledSlidingPaneLayout pane = main.findViewById(R.id.slidingpanellayout);
        org.junit.Assert.assertTrue(waitFor(15000, pane::isOpen));
    }

    /** The texts a view tree shows, one per line, with the views' ids where they have one. */
    public static String describe(View view) {
        StringBuilder sb = new StringBuilder();
        describe(view, 0, sb);
        return sb.toString();
    }

    private static void describe(View view, int depth, StringBuilder sb) {
        // Views not VISIBLE are skipped together with their subtrees.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // View.NO_ID is -1, so only views with a positive id show one.
            String id = view.getId() > 0 ? idName(view) : "";
            sb.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(id.isEmpty() ? "" : " #" + id)
                    .append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                describe(group.getChildAt(i), depth + 1, sb);
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            // An id with no resource entry shows as no id.
            return "";
        }
    }
}
