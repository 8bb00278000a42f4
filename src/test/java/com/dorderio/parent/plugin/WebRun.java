package com.dorderio.parent.plugin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorderio.parent.AppRun;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.ui.BlankActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the web window: the scripts a page was handed, the bridge a window registered, results handed back. */
public final class WebRun {

    /** Keeps every script a WebView runs (Robolectric keeps only the last one). */
    @Implements(WebView.class)
    public static class ScriptShadow extends ShadowWebView {
        /**
         * WeakHashMap is not synchronized, so every read and write locks on it. A window's list
         * goes once its WebView is collected.
         */
        static final Map<WebView, List<String>> SCRIPTS = new WeakHashMap<>();
        @RealObject
        WebView self;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (SCRIPTS) {
                // Recorded before the Robolectric call, so every script is kept in call order, not
                // just the last one.
                SCRIPTS.computeIfAbsent(self, k -> new ArrayList<>()).add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    private WebRun() {
    }

    public static List<String> scripts(WebView webView) {
        synchronized (ScriptShadow.SCRIPTS) {
            // Copies under the lock so callers can iterate while the app keeps adding scripts. A
            // view that never ran a script gives an empty list.
            return new ArrayList<>(ScriptShadow.SCRIPTS.getOrDefault(webView, new ArrayList<>()));
        }
    }

    /** Waits until the page was handed the script; false when it never was. */
    public static boolean ran(WebView webView, String script) {
        return AppRun.waitFor(15000, () -> scripts(webView).contains(script));
    }

    /** Waits for a script that starts with the prefix and returns it, or null. */
    public static String ranLike(WebView webView, String prefix) {
        // One-element array because the lambda cannot assign a local. The loop keeps overwriting,
        // so the latest matching script wins.
        final String[] found = new String[1];
        AppRun.waitFor(15000, () -> {
            for (String s : scripts(webView))
                if (s.startsWith(prefix))
                    found[0] = s;
            return found[0] != null;
        });
        return found[0];
    }

    /** The JS bridge "application" the window registered on its page. */
    public static WebInterface bridge(WebView webView) {
        return (WebInterface) shadowOf(webView).getJavascriptInterface("application");
    }

    /** Opens a web window as the app does (ApplicationHelper.openBlankWindow). */
    public static BlankActivity open(Activity from, String url, String title, boolean isRemote) {
        ApplicationHelper.openBlankWindow(from, url, "返回", title, isRemote);
        BlankActivity blank = (BlankActivity) AppRun.next(from);
        // Runs the work the new window posted to the main looper before the window is handed back.
        ShadowLooper.idleMainLooper();
        return blank;
    }

    /** Hands the result the child set back to the activity that started it for a result. */
    public static void giveResult(Activity parent, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Hands a result to the activity that the parent started last for a result. */
    public static Intent answer(Activity parent, Intent data) {
        // Peeks, so the started request stays queued for later checks.
        Intent request = shadowOf(parent).peekNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(request, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        return request;
    }

    /** The first visible view in the tree showing the text. */
    public static View findText(View view, String text) {
        // A hidden view hides its whole subtree, so the search stops there. GONE and INVISIBLE
        // both count as hidden.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // Only a match on the whole text counts, not a part of it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The user's app messages of an app code, as the client stored them. */
    public static List<Msg> appMsgs(String appCode) {
        return DBHelper.getSession(AppRun.app(), true).getMsgDao().queryBuilder()
                .where(MsgDao.Properties.App_code.eq(appCode)).list();
    }
}
