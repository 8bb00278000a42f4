/*
 * Validates a user registration form in a fixed order. It then sends the fields to the server's
 * "sys" service at "user/regist" on a background thread. When the response code is "0" and holds
 * no regist_url, a success alert is shown and closing it finishes the screen. When regist_url is
 * present, that URL is opened with the form values as query parameters and the screen finishes.
 * Any other result shows the server message or a generic failure toast. The hardware Back key
 * returns to login through app.gotoLogin, while the toolbar back button only finishes.
 */
package com.dorderio.parent.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorderio.parent.R;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Pattern;

public class RegActivity extends BaseActivity {
    EditText et_mobile;
    EditText et_name;
    EditText et_password;
    EditText et_rePassword;
    EditText et_orgCode;
    EditText et_nickname;
    ToggleButton tb_male;
    ToggleButton tb_female;
    /**
     * "0" for male, the default, or "1" for female; set by the two toggle handlers.
     */
    String sex = "0";

    /**
     * Shown when reg starts and dismissed on every outcome of the worker thread.
     */
    ProgressDialog pd;

    /**
     * Created on the main thread, so the worker can post finish() back to it.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.showStatusBar(this);

        setContentView(R.layout.activity_reg);

        et_mobile = findViewById(R.id.et_mobile);
        et_name = findViewById(R.id.et_name);
        et_password = findViewById(R.id.et_password);
        et_rePassword = findViewById(R.id.et_rePassword);
        et_orgCode = findViewById(R.id.et_orgCode);
        et_nickname = findViewById(R.id.et_nickname);

        tb_male = findViewById(R.id.tb_male);
        tb_female = findViewById(R.id.tb_female);

        handler = new Handler();

        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setText("");

        TextView txtTitle = findViewById(R.id.txt_title);
        txtTitle.setText(Utility.ToLength("用户注册", 16));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware Back goes to login through the app, unlike the toolbar button, which only
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            app.gotoLogin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both toggles are set explicitly so exactly one stays checked. Re-checking the tapped button
     * keeps an already selected option selected when it is tapped again.
     */
    public void onMaleButtonClick(View view) {
        tb_female.setChecked(false);
        tb_male.setChecked(true);
        sex = "0";
    }

    public void onFemaleButtonClick(View view) {
        tb_male.setChecked(false);
        tb_female.setChecked(true);
        sex = "1";
    }

    /**
     * Checks stop at the first failing field, which gets an error and usually focus. Nickname is
     * optional and is never checked.
     */
    public void onRegClick(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (TextUtils.isEmpty(et_orgCode.getText().toString())) {
            et_orgCode.setError("请输入组织代码");
            et_orgCode.requestFocus();
        } else if (TextUtils.isEmpty(et_mobile.getText().toString())) {
            et_mobile.setError("请输入手机号码");
            et_mobile.requestFocus();
        } else if (TextUtils.isEmpty(et_name.getText().toString())) {
            et_name.setError("请输入姓名");
            et_name.requestFocus();
        } else if (Pattern.matches("^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$", et_name.getText().toString()) == false) {
            et_name.setError("只能包含中文、英文字符、数字和下划线");
            return;
        } else if (TextUtils.isEmpty(et_password.getText().toString())) {
            et_password.setError("请输入密码");
            et_password.requestFocus();
        } else if (TextUtils.isEmpty(et_rePassword.getText().toString())) {
            et_rePassword.setError("请再次输入密码");
            et_rePassword.requestFocus();
        } else if (!et_rePassword.getText().toString().equals(et_password.getText().toString())) {
            et_rePassword.setError("两次输入密码不一致");
            et_rePassword.requestFocus();
        } else {
            String mobile = et_mobile.getText().toString();
            String name = et_name.getText().toString();
            String password = et_password.getText().toString();
            String nickName = et_nickname.getText().toString();
            String orgCode = et_orgCode.getText().toString();
            reg(mobile, name, password, sex, nickName, orgCode);
        }
    }

    /**
     * The loading dialog is shown on the calling UI thread, and the network request runs on a new
     * thread.
     */
    private void reg(final String mobile, final String name, final String password, final String sex, final String nickName, final String orgCode) {
        pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starts from the common argument map built by ServerHelper and adds the form
                    // fields to it.
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, false);
                    reqMap.put("mobile", mobile);
                    reqMap.put("name", name);
                    reqMap.put("password", password);
                    reqMap.put("sex", sex);
                    reqMap.put("orgCode", orgCode);
                    reqMap.put("nickname", nickName);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/regist", reqMap, app);
                    // Success is a "code" whose string form is "0". The dialog is dismissed before
                    // either success branch.
                    if (resMap.get("code").toString().equals("0")) {
                        UIHelper.dismissLoadingDialog(pd,RegActivity.this);

                        // Without regist_url, registration is complete and OK on the alert closes
                        // the screen.
                        if (!resMap.containsKey("regist_url")) {
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    RegActivity.this.finish();
                                }
                            };
                            ApplicationHelper.Alert(RegActivity.this, "注册成功", onClickListener);
                        } else {
                            String url = resMap.get("regist_url").toString();
                            // A URL that already has a query gets "&", otherwise "?": "/reg"
                            // becomes "/reg?mobile=…" and "/reg?a=1" becomes "/reg?a=1&mobile=…".
                            if (url.contains("?"))
                                url += "&";
                            else
                                url += "?";
                            // Each value is UTF-8 URL-encoded so spaces, "&" or CJK text cannot
                            // break the query; "a&b" becomes "a%26b".
                            url = url + "mobile=" + URLEncoder.encode(mobile, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&sex=" + URLEncoder.encode(sex, "UTF-8");
                            url = url + "&orgCode=" + URLEncoder.encode(orgCode, "UTF-8") + "&nickname=" + URLEncoder.encode(nickName, "UTF-8");
                            ApplicationHelper.openBlankWindow(RegActivity.this, url, "返回", "用户注册", true);
                            // finish() is posted to the main-thread handler after the window is
                            // opened.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    RegActivity.this.finish();
                                }
                            });
                        }
                    } else {
                        UIHelper.dismissLoadingDialog(pd,RegActivity.this);

                        // Fallback text used when the server response has no "message".
                        String msg = "注册失败，请稍后再试";
                        if (resMap.containsKey("message"))
                            msg = resMap.get("message").toString();
                        ApplicationHelper.toastShort(RegActivity.this, msg);
                    }
                } catch (Exception ex) {
                    // Any failure, including a missing code or an encoding error, dismisses the
                    // dialog, logs the error and shows the generic failure toast.
                    UIHelper.dismissLoadingDialog(pd,RegActivity.this);
                    Utility.DebugError(ex);
                    ApplicationHelper.toastShort(RegActivity.this, "注册失败，请稍后再试");
                }
            }
        }).start();
    }

    public void onToolButtonClick(View view) {
        int id = view.getId();
        // Only the back button id is handled; other tool buttons do nothing here.
        if (id == R.id.btn_back) {
            goBack();
        }
    }

    private void goBack() {
        this.finish();
    }
}
