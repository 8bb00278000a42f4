/*
 * Gathers UI helpers: posting error-bar show and hide calls onto the main activity's handler,
 * showing and dismissing progress dialogs while skipping finishing activities, hiding the soft
 * keyboard for a WebView with retries, widening a DrawerLayout's left swipe edge through
 * reflection, and tinting the status bar. A dialog from showLoadingDialog is meant to be handed
 * back to dismissLoadingDialog with the same context. No state is kept between calls.
 */
package com.dorderio.parent.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.dorderio.parent.MeansApplication;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;

public class UIHelper {
    /// <summary>
    /// 显示错误提示
    /// </summary>
    /// <param name="app">应用全局变量</param>
    public static void showErrorBar(final String message, final MeansApplication app)
    {
        // Does nothing when the application has no main activity; otherwise the work is posted so
        // it runs on the thread of that activity's handler, letting callers invoke this from any
        // thread.
        if (app.mainActivity != null) {
            app.mainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    app.mainActivity.showErrorBar(message);
                }
            });
        }
    }
    /**
     * 隐藏错误提示
     * @param app
     */
    public static void hideErrorBar(final MeansApplication app) {
        if (app.mainActivity != null) {
            // Same posting rule as showErrorBar.
            app.mainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    app.mainActivity.hideErrorBar();
                }
            });
        }
    }

    /**
     * 显示加载提示框
     * @param context
     * @return
     */
    public static ProgressDialog showLoadingDialog(Context context) {
        return showLoadingDialog(context, "加载中，请稍候......");
    }

    /**
     * 显示加载提示框
     * @param context
     * @param msg
     * @return
     */
    public static ProgressDialog showLoadingDialog(Context context, String msg) {
        boolean isRunning = true;
        // Only Activity contexts are checked; a finishing Activity gets no dialog, while any other
        // context type is tried anyway.
        if (context instanceof Activity) {
            if ((context == null) || ((Activity) context).isFinishing()){
                isRunning = false;
            }
            else {
                isRunning = true;
            }
        }
        // Stays null when the activity is finishing or show throws, so callers must handle a null
        // dialog.
        ProgressDialog pd = null;
        if (isRunning) {
            try{
                pd = new ProgressDialog(context);
                pd.setMessage(msg);
                pd.show();
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
        return pd;
    }



    /*************************************************
     * 隐藏软键盘 WebView 页面上的输入框使用
     *
     * @param context 上下文
     * @param webView 页面WebView
     * @param handler 可以用于javascript与android交互的才需要传过来。
     */
    public static void HideKeyboard(final Context context, final WebView webView, final Handler handler) {
        final InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // One-element array so the anonymous handler and the worker thread can share a mutable
        // flag; it turns true once the input method reports the keyboard hidden.
        final boolean isOk[] = {false};//判斷是否完成隱藏

        // Created with no Looper argument, so it binds to the calling thread's Looper; this method
        // must be called from a thread that has one, such as the main thread.
        final Handler hdl = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                isOk[0] = true;
                super.handleMessage(msg);
            }
        };
        //收到隐藏完成后的广播
        final ResultReceiver rr = new ResultReceiver(hdl) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only RESULT_HIDDEN counts as success; the message is handled directly rather
                // than sent, so the flag flips at once.
                if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                    Message msg = new Message();
                    msg.arg1 = resultCode;
                    hdl.handleMessage(msg);
                }
                super.onReceiveResult(resultCode, resultData);
            }
        };
        //开启一个线程监听是否隐藏成功
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Tries up to 15 times, the first immediately and the rest 40 ms apart, so it
                // gives up after about 560 ms if the hidden result never arrives.
                int count = 0;
                while (count < 15 && !isOk[0]) {
                    if (count > 0) {
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Without a handler the hide call runs on this worker thread; with one it is
                    // posted to that handler's thread, so several posts may queue before the flag
                    // flips.
                    if (handler == null) {
                        mgr.hideSoftInputFromWindow(webView.getWindowToken(), 0, rr);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mgr.hideSoftInputFromWindow(webView.getWindowToken(), 0, rr);
                            }
                        });
                    }
                    count++;
                }
            }
        }).start();
    }

    /**
     * 关闭加载提示框
     * @param pd 加载提示对象
     * @param context
     */
    public static void dismissLoadingDialog(ProgressDialog pd, Context context) {

        boolean isRunning = true;
        // Skips dismissal for a finishing Activity and for a null dialog; dismiss errors are
        // logged, not thrown.
        if (context instanceof Activity) {
            if ((context == null) || ((Activity) context).isFinishing()){
                isRunning = false;
            }
            else {
                isRunning = true;
            }
        }
        if (isRunning && pd != null) {
            try {
                pd.dismiss();
            } catch(Exception e) {
                Utility.DebugError(e);
            }
        }
    }
    /**
     * 改变侧滑范围,认为比屏幕宽度的百分比
     * @param activity
     * @param drawerLayout
     * @param displayWidthPercentage
     */
    public static void SetDrawerLeftEdgeSize(Activity activity, DrawerLayout drawerLayout, float displayWidthPercentage) {

        if (activity == null || drawerLayout == null) return;
        try {
            // Reaches the drawer's private left ViewDragHelper and its edge size by field name, so
            // this depends on the support library's internal field names; if a field is absent the
            // empty catch blocks leave the drawer unchanged.
            Field leftDraggerField = drawerLayout.getClass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawerLayout);

            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            int edgeSize = edgeSizeField.getInt(leftDragger);

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The edge only grows: a 1080 px wide screen with 0.3 gives 324 px, and a current edge
            // larger than that is kept.
            edgeSizeField.setInt(leftDragger, Math.max(edgeSize, (int) (dm.widthPixels * displayWidthPercentage)));
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * 显示标准状态条
     * @param activity
     */
    public static void showStatusBar(Activity activity) {
        // A new tint manager is made on each call and enables status bar tinting with a fixed
        // color.
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor("#192e72"));
    }

    /**
     * 显示指定颜色状态条
     * @param activity
     * @param color 颜色值
     */
    public static void showStatusBar(Activity activity, String color) {
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        // parseColor throws IllegalArgumentException for a string it cannot parse, so color must
        // be a form such as "#192e72".
        tintManager.setTintColor(Color.parseColor(color));
    }
}
