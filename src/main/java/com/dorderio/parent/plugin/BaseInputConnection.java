/*
 * Wraps the given connection, or a framework BaseInputConnection on targetView when it is null.
 * The wrapper is created as mutable, so setTarget may replace the target later.
 */
package com.dorderio.parent.plugin;

import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * MeansWebview 的输入连接：转给 WebView 自己的连接；WebView 没有给出连接时，
 * 用系统的 BaseInputConnection 接在 targetView 上
 */
public class BaseInputConnection extends InputConnectionWrapper {
    public BaseInputConnection(View targetView, boolean fullEditor, InputConnection target) {
        super(target != null ? target : new android.view.inputmethod.BaseInputConnection(targetView, fullEditor), true);
    }
}
