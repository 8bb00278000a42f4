/*
 * Collects the steps the contacts and group tests share: reaching the contacts tab fragment,
 * naming and locating list rows by their visible text, driving list dialogs, popup menus and
 * DialogHelper confirmations, and calling the stub HTTP API as any seeded login. Each helper that
 * taps something idles the main looper afterwards, so posted UI work is done before the caller
 * asserts. Rows are identified through the adapter's items via text, and the same rule builds the
 * comma-joined snapshots and finds click positions, so both always agree. Private members the
 * tests need are read through field reflection.
 */
package com.dorderio.parent.ui.contact;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Test helpers for the contacts screens: the contacts tab, list rows, DialogHelper's dialogs, a second user over HTTP. */
final class Ct {

    /**
     * No instances; every member is static.
     */
    private Ct() {
    }

    /** Opens the contacts tab of the main screen; returns its fragment. */
    static ContactsNewTabFragment contactsTab(TaskmsgActivity main) {
        // Taps the tab button, then idles so the fragment transaction and view creation have run
        // before the private field is read.
        AppRun.tap(main.findViewById(R.id.main_tab_contacts));
        ShadowLooper.idleMainLooper();
        // The fragment lives in a private field of the main activity and is reached by reflection.
        return (ContactsNewTabFragment) field(main, "contactsTabFragment");
    }

    static ListView list(ContactsNewTabFragment tab) {
        return (ListView) tab.getView().findViewById(R.id.listview);
    }

    /** The row texts of a list, one per row: the element's content text or name. */
    static String rows(ListView list) {
        // Joins without spaces, so an empty adapter gives "" and tests compare whole strings such
        // as "校长室,张三,教学部,技术部".
        StringBuilder sb = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int k = 0; k < adapter.getCount(); k++)
            sb.append(k == 0 ? "" : ",").append(text(adapter.getItem(k)));
        return sb.toString();
    }

    private static String text(Object item) {
        // A ContactsElement with a null name falls back to its content text; item types not listed
        // here use String.valueOf.
        if (item instanceof ContactsElement) {
            ContactsElement e = (ContactsElement) item;
            return e.getName() != null ? e.getName() : e.getContentText();
        }
        if (item instanceof Element)
            return ((Element) item).getContentText();
        if (item instanceof GroupElement)
            return ((GroupElement) item).getName();
        if (item instanceof FriendElement)
            return ((FriendElement) item).getName();
        return String.valueOf(item);
    }

    /**
     * Returns the first row whose text matches, so a repeated text resolves to the topmost; a miss
     * fails with the current rows in the message.
     */
    static int row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int k = 0; k < adapter.getCount(); k++)
            if (text.equals(text(adapter.getItem(k))))
                return k;
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** The view a row shows. */
    static View rowView(ListView list, String text) {
        // Builds a new view for the row with no recycled view, so it shows the adapter's current
        // data even off screen, and each call made while polling sees fresh state.
        return list.getAdapter().getView(row(list, text), null, list);
    }

    static void click(ListView list, String text) {
        // Positions come from the adapter at call time, so the click hits the row that has this
        // text now, even after expansions have shifted rows.
        AppRun.tapRow(list, row(list, text));
        ShadowLooper.idleMainLooper();
    }

    static void longClick(ListView list, String text) {
        AppRun.longPress(list, row(list, text));
        ShadowLooper.idleMainLooper();
    }

    /** The entries of the latest dialog's list. */
    static String entries() {
        // Entries may be maps with a "text" key, as from a simple adapter, or plain objects shown
        // through String.valueOf.
        ListView list = dialogList();
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < list.getAdapter().getCount(); k++)
            sb.append(k == 0 ? "" : ",").append(entry(list, k));
        return sb.toString();
    }

    /** Picks the entry with this text from the latest dialog's list. */
    static void choose(String text) {
        // Only the first matching entry is tapped; when none matches, the failure lists every
        // entry.
        ListView list = dialogList();
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            if (text.equals(entry(list, k))) {
                AppRun.tapRow(list, k);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in " + entries());
    }

    private static String entry(ListView list, int k) {
        Object item = list.getAdapter().getItem(k);
        return item instanceof Map ? String.valueOf(((Map<?, ?>) item).get("text")) : String.valueOf(item);
    }

    private static ListView dialogList() {
        // Searches the latest dialog's whole window for the first visible ListView.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        if (list == null)
            throw new AssertionError("no list in the latest dialog");
        return list;
    }

    /** The first view of this class in a tree. */
    static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first in child order; a hidden view of the class is skipped but its children are
        // still searched, and null means no visible match.
        if (cls.isInstance(view) && view.getVisibility() == View.VISIBLE)
            return cls.cast(view);
        if (view instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                T found = find(((ViewGroup) view).getChildAt(k), cls);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs the entry of a screen's more-menu (TaskmsgActivity and the screens with popMoreMenu) with this text. */
    @SuppressWarnings("unchecked")
    static void menu(Activity activity, String text) {
        // A more button with a label of its own is a single action; when that label is the wanted
        // entry it is tapped directly.
        Button more = (Button) activity.findViewById(R.id.btn_more);
        if (text.equals(more.getText().toString())) {
            AppRun.tap(more);
        } else {
            AppRun.tap(more);
            // Otherwise the tap opens the popup, whose list is reached through the activity's
            // private popMoreMenu field; the loop expects the entry to be present.
            ListView list = (ListView) ((PopupWindow) field(activity, "popMoreMenu")).getContentView().findViewById(R.id.list_moremenu);
            int k = 0;
            while (!text.equals(((Map<String, Object>) list.getAdapter().getItem(k)).get("text")))
                k++;
            AppRun.tapRow(list, k);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts of a screen's more-menu. */
    @SuppressWarnings("unchecked")
    static String menuTexts(Activity activity) {
        Button more = (Button) activity.findViewById(R.id.btn_more);
        // A labelled more button means the screen has only that action, so the label is the whole
        // menu.
        if (more.getText().length() > 0)
            return more.getText().toString();
        // The popup's entries are read through the field without opening it.
        ListView list = (ListView) ((PopupWindow) field(activity, "popMoreMenu")).getContentView().findViewById(R.id.list_moremenu);
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < list.getAdapter().getCount(); k++)
            sb.append(k == 0 ? "" : ",").append(((Map<String, Object>) list.getAdapter().getItem(k)).get("text"));
        return sb.toString();
    }

    /** Confirms the latest DialogHelper dialog (showDialog or showDelDialog); returns its text. */
    static String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prompt is read before accepting, while the dialog is still showing.
        String text = ((TextView) dialog.findViewById(R.id.msg_text)).getText().toString();
        View ok = dialog.findViewById(R.id.ok);
        // Taps the ok button when the dialog has one, otherwise the msg_dialog view itself.
        AppRun.tap(ok != null ? ok : dialog.findViewById(R.id.msg_dialog));
        ShadowLooper.idleMainLooper();
        return text;
    }

    /** Calls the HTTP API as another seed user; returns the reply. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> call(Servers servers, String login, String module, String path, Object... kv) {
        // Copies the key-value pairs into a new map and adds a session opened for that login, so
        // the call acts as that user without the app being logged in as them.
        Map<String, Object> args = new HashMap<>(Store.map(kv));
        args.put("sessionId", servers.openSession(login));
        try {
            // setDoOutput makes this a POST; the JSON body goes to /service/<module>/<path> on the
            // local stub port and the reply is parsed into a map.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Servers.HTTP_PORT + "/service/" + module + "/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(Store.GSON.toJson(args).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return Store.GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
            }
        } catch (Exception ex) {
            // Any I/O, HTTP or parse failure is rethrown unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(ex);
        }
    }

    static Object field(Object target, String name) {
        // Walks up the superclasses, so fields declared in a base class are found; the first class
        // declaring the name wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ex) {
                // on to the super class
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalStateException("no field " + name);
    }
}
