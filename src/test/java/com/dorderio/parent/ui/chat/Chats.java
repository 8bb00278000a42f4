package com.dorderio.parent.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.keyboard.XhsEmoticonsKeyBoardBar;
import com.dorderio.parent.push.listener.ChatMsgListener;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers for the chat screens: opening a chat as the app does, the views the keyboard bar builds, the rows. */
final class Chats {

    /**
     * Static helpers only.
     */
    private Chats() {
    }

    /** Opens a chat through ApplicationHelper.openChat, as the message and contacts tabs do. */
    static ChatActivity open(Activity from, String otherId, String groupType, String groupId, String groupName) {
        ApplicationHelper.openChat(from, otherId, groupType, groupId, groupName, null, null);
        ChatActivity chat = (ChatActivity) AppRun.next(from);
        // Runs the work the activity posted while starting, so its rows are there when the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }
    static XhsEmoticonsKeyBoardBar bar(ChatActivity chat) {
        return chat.findViewById(R.id.kv_bar);
    }

    /** Types the text into the input and taps 发送. */
    static void send(ChatActivity chat, String text) {
        bar(chat).getEt_chat().setText(text);
        AppRun.tap(AppRun.byText(bar(chat), "发送"));
    }

    /** Taps the item at position of the "+" panel. */
    static void app(ChatActivity chat, int position) {
        AppRun.tapApp(bar(chat), position);
    }

    static ListView list(ChatActivity chat) {
        return chat.findViewById(R.id.list_msg);
    }

    static int count(ChatActivity chat) {
        return list(chat).getAdapter().getCount();
    }

    private static int at(ChatActivity chat, int position) {
        // Negative positions count from the end: -1 with 5 rows is 4.
        return position < 0 ? count(chat) + position : position;
    }

    /** The row the list shows at a position (negative: from the end). */
    static View row(ChatActivity chat, int position) {
        return AppRun.row(list(chat), at(chat, position));
    }

    /** A text of the row at a position, as the adapter makes it (the row may be out of sight). */
    static String rowText(ChatActivity chat, int position, int id) {
        // A null convertView makes a new row, so this works for rows out of sight.
        TextView v = list(chat).getAdapter().getView(at(chat, position), null, list(chat)).findViewById(id);
        // A missing or hidden view reads as "", the same as empty text.
        return v == null || v.getVisibility() != View.VISIBLE ? "" : v.getText().toString();
    }

    /** Long-presses a row's bubble and taps the menu item. */
    static void menu(ChatActivity chat, int position, String item) {
        // The menu hangs on the bubble, not on the whole row.
        row(chat, position).findViewById(R.id.ll_bubble).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int k = 0; k < items.length; k++)
            if (item.contentEquals(items[k])) {
                shadowOf(dialog).clickOnItem(k);
                return;
            }
        // Fails naming the items there were, if none matches.
        throw new AssertionError("no menu item " + item + " in " + java.util.Arrays.toString(items));
    }

    /** Whether push/listener/ChatMsgListener is still to look at a received message again (it does after 2 s). */
    static boolean rechecking() {
        // A snapshot of all threads; startsWith also matches the listener's nested classes.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(ChatMsgListener.class.getName()))
                    return true;
        return false;
    }

    /** The stored messages of the current user, oldest first. */
    static List<Msg> stored(Activity activity) {
        // Draft and notice rows are included; rows with equal Msg_time are ordered by Create_time.
        return DBHelper.getSession(activity, false).getMsgDao().queryBuilder()
                .orderAsc(MsgDao.Properties.Msg_time, MsgDao.Properties.Create_time).list();
    }

    static Msg last(Activity activity) {
        List<Msg> all = stored(activity);
        // null when the user has no stored message.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The server's stored messages with the given key/value pairs. */
    static List<Map<String, Object>> serverMsgs(Servers servers, Object... kv) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : servers.messages()) {
            boolean match = true;
            // Values compare as strings, so 1 matches "1"; a null value matches a missing key; an
            // odd last key is ignored.
            for (int k = 0; k + 1 < kv.length; k += 2)
                match &= String.valueOf(kv[k + 1]).equals(String.valueOf(m.get(kv[k])));
            if (match)
                list.add(m);
        }
        return list;
    }

    /** The message frames a peer received with the given key/value pairs. */
    static boolean got(com.dorderio.parent.push.ImPeer peer, Object... kv) {
        for (Object o : peer.received) {
            // Frames that are not maps are skipped.
            if (!(o instanceof Map))
                continue;
            boolean match = true;
            for (int k = 0; k + 1 < kv.length; k += 2)
                match &= String.valueOf(kv[k + 1]).equals(String.valueOf(((Map<?, ?>) o).get(kv[k])));
            if (match)
                return true;
        }
        return false;
    }

    /** Hands the finished activity's result back to the one that started it for a result. */
    static void result(Activity from, Activity to) {
        // Passes the finished activity's own starting intent as the one the result answers.
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Starts what the activity started last and returns it, checking its class. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Peek leaves the intent in place for AppRun.next to start.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing started", intent);
        if (!cls.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent.getComponent().getClassName());
        return (T) AppRun.next(from);
    }

    /** A small PNG picture. */
    static byte[] png(int w, int h) throws java.io.IOException {
        // A new BufferedImage is all black.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String file(Activity activity, String name, byte[] data) throws java.io.IOException {
        // The same name in the cache dir is overwritten.
        java.io.File f = new java.io.File(activity.getCacheDir(), name);
        java.nio.file.Files.write(f.toPath(), data);
        return f.getAbsolutePath();
    }
}
