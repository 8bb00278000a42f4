/*
 * Shows a login form that works in either "mobile" or "username" mode and pre-fills it from the
 * most recently logged-in user cached in the local database. It passes the credentials to
 * app.login. The inner Receiver handles the org-code, login-result and login-error broadcasts. The
 * result is kept as a JSON string on the app object, and onLoginCallBack parses it to open the
 * task screen, offer an update dialog or show a message. The login button's enabled state marks a
 * login in progress: onLoginClick disables it and onLoginCallBack re-enables it. The receiver is
 * registered at the end of onCreate and unregistered in onDestroy.
 */
package com.dorderio.parent.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Local_userDao;
import com.dorderio.parent.ui.set.SetLoginActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.PermssionHelper;
import com.dorderio.parent.util.ShareUtil;
import com.dorderio.parent.util.ShortCutHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.util.WebHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.HashMap;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {

    /**
     * Created in initReceiver and unregistered in onDestroy.
     */
    private LoginActivity.Receiver receiver = null;

    EditText editOrgcode;
    EditText editMobile;
    EditText editUsername;
    EditText editPassword;
    LinearLayout lineOrgcode;
    LinearLayout lineMobile;
    LinearLayout lineUsername;
    private Button btn_login;
    ImageView iv_logo;
    /**
     * Either "mobile" or "username". It decides which rows are shown and validated, and it is
     * passed to app.login. onCreate overwrites it first with the app default and then with the
     * cached user's mode.
     */
    private String mode = "mobile";
    TextView tv_set, tv_apn, tv_mode;
    /**
     * Kept as a field because onRequestPermissionsResult forwards its results to it.
     */
    private PermssionHelper ph;
    private boolean isLogin = false;

    DisplayImageOptions imageOption;
    ImageLoader imageLoader;

    /**
     * Created in onCreate on the UI thread, so posted runnables run on the main thread even when
     * onLoginCallBack runs elsewhere.
     */
    Handler handler;
    /**
     * Loading dialog shown when a login starts and dismissed at the top of onLoginCallBack.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        handler = new Handler();
        try {
            // Clearing cookies is best effort: a failure is only logged and setup continues.
            WebHelper.clearCookies(this);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }

        editOrgcode = findViewById(R.id.edit_orgcode);
        editMobile = findViewById(R.id.edit_mobile);
        editUsername = findViewById(R.id.edit_username);
        editPassword = findViewById(R.id.edit_password);
        lineOrgcode = findViewById(R.id.line_orgcode);
        lineMobile = findViewById(R.id.line_mobile);
        lineUsername = findViewById(R.id.line_username);
        btn_login = findViewById(R.id.btn_login);
        tv_set = findViewById(R.id.tv_set);
        tv_apn = findViewById(R.id.tv_apn);
        tv_mode = findViewById(R.id.tv_mode);
        iv_logo = findViewById(R.id.iv_logo);

        // Only a fallback; a cached user found below replaces it with that user's stored mode.
        mode = app.getDefaultLoginMode();

        // The logo is cached on disk but not in memory, decoded as ALPHA_8 and stretched to fill
        // the view exactly.
        imageOption = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ALPHA_8)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_logo);

        //从数据库缓存中获取登录用户信息
        try {
            final Local_userDao userDao = DBHelper.getSession(this, false).getLocal_userDao();
            // Newest row first by Lastlogintime and limited to one, so unique() below sees at most
            // one row.
            QueryBuilder query = userDao.queryBuilder().orderDesc(Local_userDao.Properties.Lastlogintime).limit(1);
            if (query.count() > 0) {
                final Local_user user = (Local_user) query.unique();
                // Text already in the org-code field is kept; the cached code only fills an empty
                // field.
                if (TextUtils.isEmpty(editOrgcode.getText().toString())) {
                    editOrgcode.setText(user.getOrg_code());
                }
                mode = user.getLoginmode();
                // Cached users saved without a mode fall back to username login.
                if (TextUtils.isEmpty(mode)) mode = "username";

                editMobile.setText(user.getMobile());
                editUsername.setText(user.getLoginname());

                editPassword.setText(user.getPassword());
                String bmPath;
                if (!TextUtils.isEmpty(user.getLogo_image())) {
                    bmPath = user.getLogo_image();
                    // The stored path is appended straight to the server URL, so a leading slash
                    // is dropped first; "/img/a.png" becomes serverUrl + "img/a.png".
                    if (bmPath.startsWith("/"))
                        bmPath = bmPath.substring(1);
                    bmPath = app.getServerUrl() + bmPath;
                    imageLoader.displayImage(bmPath, iv_logo, imageOption);
                }else {
                    iv_logo.setImageResource(R.drawable.renxin_logo_hope);
                }
            } else {
                //没有缓存用户信息，则自动添加APN快捷方式
                if (app.isIntranet()) {
                    ShortCutHelper sch = new ShortCutHelper(this);
                    // Added only when the shortcut is absent; the remove call before the add
                    // clears any stale entry for the same intent.
                    if (sch.hasShortcut("切换APN") == false) {
                        Intent intentApn = new Intent(Settings.ACTION_APN_SETTINGS);
                        sch.removeShortcut("切换APN", intentApn);
                        sch.addShortcut("切换APN", intentApn);
                    }
                }
            }
            //检查权限
            ph = new PermssionHelper(this);
            ph.checkPermission();
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        // In username mode the org-code row is shown when the field is still empty. It is also
        // shown when the app serves more than one org, and in that case the settings link is
        // hidden.
        if (mode.equals("username") && TextUtils.isEmpty(editOrgcode.getText().toString()))
            lineOrgcode.setVisibility(View.VISIBLE);
        else if (mode.equals("username") && !app.isSingleOrg()) {
            tv_set.setVisibility(View.GONE);
            lineOrgcode.setVisibility(View.VISIBLE);
        }

        if (app.isIntranet())
            tv_apn.setVisibility(View.VISIBLE);
        // tv_mode always names the other mode, the one the user can switch to.
        if (mode.equals("mobile")) {
            tv_mode.setText("用户名登录");
            lineMobile.setVisibility(View.VISIBLE);
            lineUsername.setVisibility(View.GONE);
        } else {
            tv_mode.setText("手机号登录");
            lineUsername.setVisibility(View.VISIBLE);
            lineMobile.setVisibility(View.GONE);
        }

        // The receiver is registered before a pending result is replayed, so later broadcasts are
        // not missed.
        initReceiver();
        // A result the app already holds is replayed on a new thread. For the update dialog,
        // onLoginCallBack prepares a Looper on that thread.
        if (!TextUtils.isEmpty(app.getLoginResultMsg())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onLoginCallBack();
                }
            }).start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back quits the whole app through app.quit instead of returning to a previous screen, and
        // the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            app.quit();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // The results go to the helper created in onCreate before the default handling runs.
        ph.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initReceiver() {
        receiver = new LoginActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorderio.parent.changeLoginOrgCode");
        filter.addAction("com.dorderio.parent.push.loginRet");
        filter.addAction("com.dorderio.parent.push.loginError");
        // Listens for three actions: org-code change, login result and login error. The
        // registration goes through BroadcastHelper.
        BroadcastHelper.registerAppReceiver(this, receiver, filter);
    }

    /**
     * Runs on the main thread when called from the receiver and on a worker thread when called
     * from onCreate. If the stored JSON fails to parse or yields null, it returns after dismissing
     * the dialog and re-enabling the button.
     */
    private void onLoginCallBack() {
        if (pd != null)
            UIHelper.dismissLoadingDialog(pd, LoginActivity.this);
        btn_login.setEnabled(true);

        Gson gson = Utility.CreateGson();
        HashMap<String, Object> argsMap = null;
        try {
            argsMap = gson.fromJson(app.getLoginResultMsg(), app.mapTypeToken);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        if (argsMap == null)
            return;
        // "code" must be present; its string form is parsed as an int.
        int code = Integer.parseInt(argsMap.get("code").toString());
        // Success opens TaskmsgActivity and finishes this screen, so Back cannot return to the
        // login form.
        if (code == 0) {
            Intent intentMain = new Intent();
            intentMain.setClass(this, TaskmsgActivity.class);
            startActivity(intentMain);
            finish();
        } else if ((code == 10 || argsMap.containsKey("downAddress")) && argsMap.get("downAddress") != null) {//更新版本
            String message = argsMap.get("message").toString();
            final String downAddress = argsMap.get("downAddress").toString();

            // A description, when present, replaces the plain message as the dialog text.
            String description = "";
            if (argsMap.containsKey("description"))
                description = argsMap.get("description").toString();

            String version = "";
            // Version "2.1" makes the title 发现新版本(2.1); without a version the title has no suffix.
            if (argsMap.containsKey("version"))
                version = "(" + argsMap.get("version").toString() + ")";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon_set_update);
            // Not cancelable, so the user must choose one of the two buttons.
            builder.setCancelable(false);
            builder.setTitle("发现新版本" + version);
            if (TextUtils.isEmpty(description))
                builder.setMessage(message);
            else
                builder.setMessage(description);

            // Opens downAddress with a VIEW intent.
            builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri contentUrl = Uri.parse(downAddress);
                    intent.setData(contentUrl);
                    startActivity(intent);
                }
            });

            // Retries the login with the current field values, passing 0 as the last argument
            // where onLoginClick passes 1.
            builder.setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String orgcode = editOrgcode.getText().toString();
                    String loginname = editUsername.getText().toString();
                    String password = editPassword.getText().toString();
                    String mobile = editMobile.getText().toString();

                    pd = UIHelper.showLoadingDialog(LoginActivity.this);
                    app.login(orgcode, loginname, mobile, password, mode, 0);
                }
            });

            // A thread started from onCreate has no Looper, so one is prepared for the dialog, and
            // Looper.loop() then blocks that thread while the loop runs. On the main thread
            // ownLooper is false and neither call happens.
            boolean ownLooper = Looper.myLooper() == null;
            if (ownLooper) {
                Looper.prepare();
            }
            AlertDialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {
                Utility.DebugError(e);
            }
            if (ownLooper)
                Looper.loop();
        } else if (code == 2017) {
            // 该返回码不提示
        } else {
            // Every other code shows the server's "message". An empty message shows nothing.
            final String message = argsMap.get("message").toString();
            if (!TextUtils.isEmpty(message)) {
                // Posted so the alert is built on the main thread whichever thread called this.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationHelper.Alert(LoginActivity.this, message);
                    }
                });
            }
        }
    }

    //登录
    public void onLoginClick(View view) {
        // A disabled button means a login is already running, so repeat clicks only get a toast.
        if (btn_login.isEnabled() == false) {
            Toast.makeText(this, "正在登陆验证中,请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(btn_login.getWindowToken(), 0);

        // Mobile mode checks only the phone number. Username mode checks the org code, then the
        // username and its characters.
        if (mode.equals("mobile")) {
            if (TextUtils.isEmpty(editMobile.getText().toString())) {
                editMobile.setError("请输入手机号");
                editMobile.requestFocus();
                return;
            }
        } else {
            if (TextUtils.isEmpty(editOrgcode.getText().toString())) {
                editOrgcode.setError("请输入组织代码");
                editOrgcode.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(editUsername.getText().toString())) {
                editUsername.setError("请输入用户名");
                editUsername.requestFocus();
                return;
            }
            // Allows one or more ASCII letters, digits, underscores or CJK characters from U+4E00
            // to U+9FA5. "张三_01" passes and "a b" fails. Unlike the other checks, this one does
            // not move focus.
            String regEx = "^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$";
            if (Pattern.matches(regEx, editUsername.getText().toString()) == false) {
                editUsername.setError("只能包含中文、英文字符、数字和下划线");
                return;
            }
        }
        // A password is required in both modes.
        if (TextUtils.isEmpty(editPassword.getText().toString())) {
            editPassword.setError("请输入密码");
            editPassword.requestFocus();
        } else {
            // All four fields are sent whatever the mode, together with mode itself.
            String orgcode = editOrgcode.getText().toString();
            String loginname = editUsername.getText().toString();
            String password = editPassword.getText().toString();
            String mobile = editMobile.getText().toString();
            // Stays disabled until onLoginCallBack re-enables it.
            btn_login.setEnabled(false);
            // The dialog is posted, so pd is assigned only after this handler returns, while
            // app.login is called right away.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pd = UIHelper.showLoadingDialog(LoginActivity.this);
                }
            });
            app.login(orgcode, loginname, mobile, password, mode, 1);
        }
    }

    //登录设置
    public void onSetClick(View view) {
        CommonUtils.launchActivity(this, SetLoginActivity.class);
    }

    public void onApnClick(View view) {
        Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
        startActivity(intent);
    }

    //登录方式(手机登录或用户名登录)
    public void onModeClick(View view) {
        // Opens the server's login web page in a blank window; it does not switch the local mode.
        String url = app.getServerUrl() + "app/yoyo/login.html";
        ApplicationHelper.openBlankWindow(this, url, "返回", "手机号登陆", false);
    }

    public void onRegClick(View view) {
        // Opens the server's registration page in a blank window.
        String url = app.getServerUrl() + "app/yoyo/m_register/add.html";
        ApplicationHelper.openBlankWindow(this, url, "返回", "用户注册", false);
    }


    public void onGetPassword(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * An inner class, so it can read and fill this activity's fields.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "args" holds the org code, the raw login result or the error text, depending on the
            // action.
            String args = intent.getStringExtra("args");

            if (action.equals("com.dorderio.parent.changeLoginOrgCode")) {
                editOrgcode.setText(args);
            } else if (action.equals("com.dorderio.parent.push.loginRet")) {
                Runnable loginCallback = new Runnable() {
                    @Override
                    public void run() {
                        onLoginCallBack();
                    }
                };

                String msg = intent.getStringExtra("args");
                // The same runnable is given for both callbacks, so onLoginCallBack runs whichever
                // outcome app.onLoginRet reports.
                app.onLoginRet(msg, handler, loginCallback, loginCallback);
            } else if (action.equals("com.dorderio.parent.push.loginError")) {
                String orgCode = getResources().getString(R.string.default_orgcode);
                // Saved credentials are looked up under the default org code resource and stored
                // as "name,password". "user1,pw1" fills user1 and pw1, but only when the username
                // field is empty.
                String loginInfo = ShareUtil.getString(LoginActivity.this, orgCode);

                String username = editUsername.getText().toString();
                if (TextUtils.isEmpty(loginInfo) == false && TextUtils.isEmpty(username) == true) {
                    String[] items = loginInfo.split(",");
                    editUsername.setText(items[0]);
                    editPassword.setText(items[1]);
                }

                String msg = intent.getStringExtra("args");
                // Wraps the error text as a code -1 result so onLoginCallBack reaches the generic
                // message branch. Backslashes are escaped before quotes, so the backslashes added
                // for quotes are not doubled: x"y becomes {code:-1,message:"x\"y"}. A null message
                // becomes empty, and no alert is shown.
                app.setLoginResultMsg("{code:-1,message:\"" + (msg == null ? "" : msg.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"}");
                onLoginCallBack();
            }
        }
    }
}
