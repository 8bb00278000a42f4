/*
 * Runs the settings screen. onCreate hides the chat, password and about rows according to flags on
 * the current user, and shows the private-service row when the app uses a private service. The
 * click handlers open other settings screens, log out, clear the private server setting, or check
 * for a client update. The update check queries the server on a worker thread and reports back
 * through the handler created in onCreate. It uses Alert for the upgrade prompt.
 */
package com.dorderio.parent.ui.set;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.HashMap;

public class SetCenterActivity extends BaseActivity   {
    private TextView tv_version;
    /**
     * Bound to the UI thread in onCreate; the update-check thread posts all of its dialog and
     * toast work here.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_center);
        TextView toolTitle = (TextView) findViewById(R.id.txt_title);
        toolTitle.setText("设置中心");

        Button btnOk = (Button) findViewById(R.id.btn_ok);
        // This screen has no OK action, so the shared toolbar's OK button is hidden.
        btnOk.setVisibility(View.GONE);
        handler = new Handler();
        LinearLayout line_set_chat = (LinearLayout) findViewById(R.id.line_set_chat);
        LinearLayout line_set_changepass = (LinearLayout) findViewById(R.id.line_set_changepass);
        LinearLayout line_set_about = (LinearLayout) findViewById(R.id.line_set_about);
        LinearLayout line_set_priservice = (LinearLayout) findViewById(R.id.line_set_priservice);
        tv_version = (TextView) findViewById(R.id.tv_version);
        // This is the same value that the update check compares with the server's version.
        tv_version.setText(app.getVersionCode());
        // Each flag hides its row only when it equals exactly 1; any other value leaves the row as
        // laid out.
        if (app.getCurrentUser(false).getDisable_chat() == 1)
            line_set_chat.setVisibility(View.GONE);
        if (app.getCurrentUser(false).getDisable_chpwd() == 1)
            line_set_changepass.setVisibility(View.GONE);
        if (app.getCurrentUser(false).getHide_about() == 1)
            line_set_about.setVisibility(View.GONE);
        // The row is shown when either a private service object is set or the app reports
        // private-service mode.
        if (app.privateService != null || app.isPrivateService())
            line_set_priservice.setVisibility(View.VISIBLE);
    }

    private void goBack() {
        finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * Each handler from here on only opens one settings screen through CommonUtils.launchActivity.
     */
    public void onMottoClick(View v) {
        CommonUtils.launchActivity(this, SetMottoActivity.class);
    }
    public void onChangePasswordClick(View v) {
        CommonUtils.launchActivity(this, ChangePassActivity.class);
    }
    public void onSetContactClick(View v) {
        CommonUtils.launchActivity(this, SetContactActivity.class);
    }
    public void onSetMessageClick(View v) {
        CommonUtils.launchActivity(this, SetNotifyActivity.class);
    }
    public void onSetChatClick(View v) {
        CommonUtils.launchActivity(this, SetChatActivity.class);
    }
    public void onSetFeedbackClick(View v) {
        CommonUtils.launchActivity(this, SetFeedbackActivity.class);
    }
    public void onPermissionsClick(View v) {
        CommonUtils.launchActivity(this,SetPermissionsActivity.class);
    }

    /**
     * Asks for confirmation first; cancel just closes the dialog.
     */
    public void onSetPriServiceClick(View v) {
        new AlertDialog.Builder(this)
                .setTitle("清除服务器地址缓存后,将退回到登陆页面")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Notifications are cleared and the main activity is closed in a
                                // separate try. A failure there, such as a null mainActivity, does
                                // not stop the logout below.
                                try {
                                    NotificationManager mn = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    mn.cancelAll();
                                    app.mainActivity.finish();
                                } catch (Exception exFinish) {
                                    Utility.DebugError(exFinish);
                                }
                                try {
                                    // Clears the timer flag, logs out, then broadcasts the
                                    // private-cache clear request; any error is only logged.
                                    app.isTimer = false;
                                    app.logout(true, null);
                                    BroadcastHelper.getInstance().sendNativeBroadcast(SetCenterActivity.this, "com.dorderio.parent.clearPrivateCache", null);
                                } catch (Exception ex) {
                                    Utility.DebugError(ex);
                                }
                            }
                        })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Shows a loading dialog, then asks the server for the androidphone client version on a worker
     * thread. Any version string unequal to the local one counts as new: for example, server "2.1"
     * against local "2.0" prompts the user to download. An equal version gives a toast saying no
     * upgrade is needed. A non-zero code or an exception gives an error toast.
     */
    public void onCheckUpdateClick(View v) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    // Starts from the common request arguments and adds the client type.
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("clientType", "androidphone");
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "getClientVersion", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        // A missing version or downAddress entry throws at toString and is
                        // reported as the generic fetch failure.
                        String version = resMap.get("version").toString();
                        if (version != null && !version.equals(app.getVersionCode())) {
                            String downAddress = resMap.get("downAddress").toString();
                            Utility.DebugMsg(version + "," + downAddress);
                            String description = "";
                            if (resMap.containsKey("description"))
                                description = resMap.get("description").toString();
                            final String finalDescription = description;
                            handler.post(new Runnable() {
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd, SetCenterActivity.this);
                                    // Alert is called on the UI thread here, so no looper is
                                    // prepared. Pressing OK opens downAddress with ACTION_VIEW.
                                    Alert("发现新版本" + version, finalDescription, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(downAddress));
                                            startActivity(intent);
                                        }
                                    });
                                }
                            });

                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd, SetCenterActivity.this);
                                    ApplicationHelper.toastShort(SetCenterActivity.this, "您使用的是最新版本，无需升级");
                                }
                            });

                        }
                    } else {
                        // A missing message entry throws here and becomes the generic failure text
                        // instead.
                        error = resMap.get("message").toString();
                    }
                } catch (Exception exQuery) {
                    Utility.DebugError(exQuery);
                    error = "获取版本失败";
                }
                finally {
                    // Runs on every path, so a dismissal is always posted. A toast follows only
                    // when an error was recorded.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, SetCenterActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(SetCenterActivity.this, finalError);
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Builds a non-cancelable dialog with one OK button bound to listener. On a thread without a
     * looper, it prepares one first, and Looper.loop then blocks that thread while serving the
     * dialog. Failures to show or loop are only logged.
     */
    public void Alert(String title, String message, DialogInterface.OnClickListener listener) {
        boolean ownLooper = Looper.myLooper() == null;
        if (ownLooper) {
            Looper.prepare();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message).setPositiveButton("确定", listener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        }
        catch (Exception exShowDlg) {
            Utility.DebugError(exShowDlg);
        }
        try {
            if (ownLooper)// the main thread's loop is already running
                Looper.loop();
        }
        catch (Exception exLooper) {
            Utility.DebugError(exLooper);
        }
    }

    /**
     * Uses the same logout call as the private-service clear, but leaves notifications and the
     * main activity untouched.
     */
    public void onLogoutClick(View v) {
        app.logout(true, null);
    }

    public void onAboutClick(View v) {
        CommonUtils.launchActivity(this,AboutActivity.class);
    }

}
