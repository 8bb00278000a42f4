package com.dorderio.parent.ui.renxin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers for the 任信, task and notice screens: a second user over HTTP, the screens' more-menus, their texts. */
public final class Rx {

    private Rx() {
    }

    /** Calls the HTTP API as another seed user (a session of its own, no IM connection); returns the reply. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> call(Servers servers, String login, String module, String path, Object... kv) {
        // The pairs are copied into a new map so sessionId can be added. Each call opens its own
        // session for the login.
        Map<String, Object> args = new HashMap<>(Store.map(kv));
        args.put("sessionId", servers.openSession(login));
        try {
            // setDoOutput makes this a POST with the JSON body.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Servers.HTTP_PORT + "/service/" + module + "/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(Store.GSON.toJson(args).getBytes(StandardCharsets.UTF_8));
            }
            // An error status makes getInputStream throw, which surfaces as IllegalStateException.
            // Gson reads the reply as a plain Map, so numbers come back as doubles, hence Store.i.
            try (InputStream in = c.getInputStream()) {
                return Store.GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** zhangsan's 任信 to lisi (main receiver) and wangwu (copy), sent over HTTP; returns its id. */
    public static int sendAsZhangsan(Servers servers, String title, Object... more) {
        Object[] kv = {"draft", 0, "title", title, "content", title + "的内容", "receiversId", "2", "ccId", "3", "allow_reply", 1,
                "allow_forward", 1, "allow_circulate", 1, "allow_assign", 1, "confirm_finish", 1};
        // The defaults come first and more is appended after them, so more must hold key/value
        // pairs.
        Object[] all = new Object[kv.length + more.length];
        System.arraycopy(kv, 0, all, 0, kv.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        return Store.i(call(servers, "zhangsan", "sys", "taskmsg/send", all).get("id"));
    }

    /** A stored 任信 of the stand-in. */
    public static Map<String, Object> msg(Servers servers, int id) {
        return servers.store().table("taskmsg").get(id);
    }

    /** A receiver's status (0 not received .. 5 paused) on a stored 任信. */
    public static int receiverStatus(Servers servers, int msgId, int userId) {
        for (Map<String, Object> rc : Store.maps(msg(servers, msgId).get("receivers")))
            if (Store.i(rc.get("receiver_id")) == userId)
                return Store.i(rc.get("status"));
        // -1 means the user is not a receiver of that 任信.
        return -1;
    }

    /** Runs the entry of a screen's more-menu with this text (spaces left out): a single entry is the button itself. */
    @SuppressWarnings("unchecked")
    public static void menu(Activity activity, String text) {
        Button more = (Button) activity.findViewById(R.id.btn_more);
        // A one-entry menu shows that entry as the button's label, and tapping it runs the entry
        // directly.
        if (text.equals(more.getText().toString().replace(" ", ""))) {
            AppRun.tap(more);
            return;
        }
        // Read by reflection; it stays null until the screen has built a popup.
        PopupWindow pop = (PopupWindow) field(activity, "popMoreMenu");
        if (pop != null) {  // a popup built for an earlier menu may be left: the entry must be in it
            ListView list = (ListView) pop.getContentView().findViewById(R.id.list_moremenu);
            ListAdapter adapter = list.getAdapter();
            for (int k = 0; k < adapter.getCount(); k++) {
                Map<String, Object> item = (Map<String, Object>) adapter.getItem(k);
                if (text.equals(String.valueOf(item.get("text")).replace(" ", ""))) {
                    // The popup is opened by tapping the button first, then the row.
                    AppRun.tap(more);
                    AppRun.tapRow(list, k);
                    return;
                }
            }
        }
        // Only an icon-only button may remain here. Anything else fails and lists the entries
        // there are.
        if (more.getVisibility() != View.VISIBLE || more.getText().length() > 0)
            throw new AssertionError("no menu entry " + text + " in " + menuTexts(activity));
        AppRun.tap(more);  // a single entry with an icon
    }

    /** Taps entry k of the list dialog shown last (DialogHelper.showDialogList). */
    public static void dialogItem(int k) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        AppRun.tapRow((ListView) dialog.findViewById(R.id.listview), k);
    }

    /** Confirms the dialog shown last by DialogHelper.showDialog. */
    public static void dialogConfirm() {
        AppRun.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.msg_dialog));
    }

    /** The entries of a screen's more-menu, spaces left out. */
    @SuppressWarnings("unchecked")
    public static String menuTexts(Activity activity) {
        Button more = (Button) activity.findViewById(R.id.btn_more);
        if (more.getVisibility() != View.VISIBLE)
            return "";
        if (more.getText().length() > 0)
            return more.getText().toString().replace(" ", "");
        // With an empty label the popup is expected to exist already.
        PopupWindow pop = (PopupWindow) field(activity, "popMoreMenu");
        StringBuilder sb = new StringBuilder();
        ListAdapter adapter = ((ListView) pop.getContentView().findViewById(R.id.list_moremenu)).getAdapter();
        for (int k = 0; k < adapter.getCount(); k++)
            sb.append(k == 0 ? "" : ",").append(String.valueOf(((Map<String, Object>) adapter.getItem(k)).get("text")).replace(" ", ""));
        return sb.toString();
    }

    public static Object field(Object target, String name) {
        // Climbs from the class up through its superclasses, so a private field declared in a
        // parent is found. The first match from the subclass upward wins.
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

    /** The texts the screen shows. */
    public static String shows(Activity activity) {
        return AppRun.describe(activity.getWindow().getDecorView());
    }

    /** Taps the view showing this text, or its nearest clickable parent (a layout row with its onClick). */
    public static void click(Activity activity, String text) {
        View view = AppRun.byText(activity.getWindow().getDecorView(), text);
        if (view == null)
            throw new AssertionError("no view shows " + text);
        // Climbs to the nearest clickable ancestor. At the root it taps whatever view it reached.
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        AppRun.tap(view);
    }

    /** Hands a screen the result of the activity it started last (a picker of another area). */
    public static void result(Activity activity, Intent data) {
        // getNextStartedActivity consumes the intent, so each call answers a different started
        // screen. Robolectric matches that intent to its request code.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null)
            throw new AssertionError("nothing started");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
    }

    /** Hands a screen what a screen it started returned when that one finished, as Android does. */
    public static void back(Activity parent, Activity child) {
        // The child's own intent is the one the parent started it with, so the result reaches the
        // matching request.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Presses a button of an AlertDialog; its handler runs on the main looper. */
    public static void press(android.app.AlertDialog dialog, int which) {
        AppRun.tap(dialog.getButton(which));
        // Idling the main looper lets the handler's posted work finish before this returns.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** The row of a list whose item's toString or title holds this text, or -1. */
    public static int row(ListView list, String text) {
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            Object item = list.getAdapter().getItem(k);
            // Message rows match on their title, folder rows on their name, and anything else on
            // toString. Null texts never match.
            String s = item instanceof RenXinElement ? ((RenXinElement) item).getTitle()
                    : item instanceof RenXinFolderElement ? ((RenXinFolderElement) item).getName() : String.valueOf(item);
            if (s != null && s.contains(text))
                return k;
        }
        return -1;
    }

    public static List<Map<String, Object>> rows(Servers servers, String table) {
        // A new list holding the store's row maps themselves.
        return new java.util.ArrayList<>(servers.store().table(table).values());
    }
}
