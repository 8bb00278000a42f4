/*
 * A WebView that remembers the full URL given to loadUrl, loads local .html files without their
 * query string, and returns the remembered URL from getUrl. Before KitKat it may ask for the soft
 * keyboard after a load. Its input connection is wrapped in BaseInputConnection.
 */
package com.dorderio.parent.plugin;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.dorderio.parent.im.MsgQueue;

public class MeansWebview extends WebView {
    private int maxHeight = 0;
    private int cHeight = 0;
    public String realUrl;
    public boolean keyboardAble = true;
    /**
     * Created only by init, and only the (Context, AttributeSet) constructor calls init.
     */
    public MsgQueue jsQueue = null;

    public MeansWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public MeansWebview(Context context) {
        super(context);
    }

    public MeansWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MeansWebview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init() {
        if(jsQueue == null) {
            jsQueue = new MsgQueue();
        }
    }

    @Override
    public void loadUrl(String url) {
        realUrl = url;

        if(url.startsWith("file:///") && url.contains("?")) {
            String[] urls = url.split("\\?");

            if(urls[0].endsWith(".html")) {
                url = urls[0];
            }
        }

        cHeight = this.getHeight();

        // maxHeight keeps the tallest non-zero height seen. Before KitKat, a current height more
        // than 100 below it, such as 1000 against 1800, asks the input method to show the keyboard
        // for the focused view.
        if (cHeight > 0) {
            maxHeight = Math.max(maxHeight, cHeight);
        }

        super.loadUrl(url);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (maxHeight - cHeight > 100) {
                // 开始自动加载时弹出软键盘
                InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(findFocus(), InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public String getUrl() {
    	return(!TextUtils.isEmpty(this.realUrl) ? realUrl : super.getUrl());
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);

        return new BaseInputConnection(this, false, ic);
    }
}
