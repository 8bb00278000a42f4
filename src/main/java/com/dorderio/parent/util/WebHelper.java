/*
 * Sets up a WebView for the app's pages and runs script in them. InitWebView turns on JavaScript
 * and DOM storage and registers WebInterface under the name "application". Its WebViewClient keeps
 * links to the current page's origin inside the view, sends other URLs to the system as view
 * intents, and reports page start, progress, finish and main-frame errors to the hosting screen
 * when that screen is a BlankActivity. CallJs posts script to the view's UI thread, draining a
 * MeansWebview's queue when it has one. clearCookies empties the process-wide CookieManager.
 */
package com.dorderio.parent.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorderio.parent.im.MsgQueue;
import com.dorderio.parent.plugin.MeansWebview;
import com.dorderio.parent.plugin.WebInterface;
import com.dorderio.parent.ui.BlankActivity;

/**
 * WebView 帮助类：初始化（JS桥 "application"）、调用页面JS、清除Cookie
 */
public class WebHelper {

    /**
     * 在页面中执行一段JS。可在任意线程调用，语句按调用顺序在界面线程执行。
     */
    public static void CallJs(final WebView webView, String js) {
        if (webView == null || js == null) {
            return;
        }
        // With a MeansWebview queue, each call adds its script and posts one drain. The first
        // drain to run evaluates everything queued so far, in the order get() hands it out, so
        // later drains may find the queue empty and do nothing.
        if (webView instanceof MeansWebview && ((MeansWebview) webView).jsQueue != null) {
            final MsgQueue queue = ((MeansWebview) webView).jsQueue;
            queue.add(js);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Object next;
                    while ((next = queue.get()) != null) {
                        webView.evaluateJavascript(next.toString(), null);
                    }
                }
            });
        } else {
            // Copied into a final local so the posted Runnable can capture it; without a queue,
            // each script is posted on its own.
            final String script = js;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }

    /**
     * 初始化WebView：开启JS与本地存储，注册JS桥 application（plugin.WebInterface），
     * 在 BlankActivity 中显示加载进度与错误页。
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public static void InitWebView(WebView webView, final Context context) {
        if (webView instanceof MeansWebview) {
            ((MeansWebview) webView).init();
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");

        // Page script reaches WebInterface as window.application; the bridge is given both the
        // screen's context and this view.
        webView.addJavascriptInterface(new WebInterface(context, webView), "application");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ((url.startsWith("http") || url.startsWith("file:")) && sameOrigin(url, view.getUrl())) {
                    return false;
                }
                // tel:, mailto:, sms: 等交给系统处理
                try {
                    // Any other scheme or origin goes to whichever app handles ACTION_VIEW. If
                    // none does or starting fails, the error is only logged, and the load is still
                    // cancelled by returning true.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (context instanceof BlankActivity) {
                    ((BlankActivity) context).showLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (context instanceof BlankActivity) {
                    ((BlankActivity) context).hideLoading();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed main-frame load switches to the error page; failures of images,
                // scripts and other subresources change nothing here.
                if (request.isForMainFrame() && context instanceof BlankActivity) {
                    ((BlankActivity) context).errPage();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (context instanceof BlankActivity) {
                    ((BlankActivity) context).progress(newProgress);
                }
            }
        });
    }

    private static boolean sameOrigin(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        Uri ua = Uri.parse(a);
        Uri ub = Uri.parse(b);
        return ua.getScheme() != null && ua.getScheme().equalsIgnoreCase(ub.getScheme())
                && TextUtils.equals(ua.getHost(), ub.getHost()) && ua.getPort() == ub.getPort();
    }

    /**
     * 清除WebView的Cookie
     */
    public static void clearCookies(Context context) {
        // removeAllCookies runs asynchronously with no callback; flush then asks the manager to
        // persist the current cookie state.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
