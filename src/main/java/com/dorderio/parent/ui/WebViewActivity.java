package com.dorderio.parent.ui;

import android.webkit.WebView;

/**
 * 带网页的窗口：BroadcastHelper 把本地广播同时转给每个打开的 WebViewActivity 的 webView
 */
public abstract class WebViewActivity extends BaseActivity {
    /**
     * This is public so BroadcastHelper can forward local broadcasts into each open page.
     */
    public WebView webView;
}
