/*
 * Lets the signed-in user change their password. onSave checks the three fields on the UI thread,
 * comparing the old password with the one cached on the current user. A worker thread then sends
 * the change to the server. On success the worker updates the stored user row and the in-memory
 * user, sends a broadcast, and closes the screen. Feedback from the worker reaches the UI through
 * the handler created in onCreate.
 */
package com.dorderio.parent.ui.set;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Local_userDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

public class ChangePassActivity extends BaseActivity {

    EditText editOldPass;
    EditText editNewPass;
    EditText editRePass;

    /**
     * Created on the UI thread in onCreate, so runnables that the save thread posts to it run
     * where views, toasts and dialogs may be used.
     */
    Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_changepass);

        handler = new Handler();
        TextView toolTitle = (TextView) findViewById(R.id.txt_title);
        toolTitle.setText("修改密码");

        Button btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setText("确定");

        editOldPass = (EditText) findViewById(R.id.edit_oldPass);
        editNewPass = (EditText) findViewById(R.id.edit_newPass);
        editRePass = (EditText) findViewById(R.id.edit_rePass);
        TextView textUserName = (TextView) findViewById(R.id.username);
        // getCurrentUser(false) must return a user here and in onSave, because its result is
        // dereferenced without a null check.
        textUserName.setText(app.getCurrentUser(false).getLoginname());
    }

    private void goBack() {
        finish();
    }

    /**
     * The toolbar OK button and onSaveClick both lead to the same onSave.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_ok) {
            onSave();
        }
    }

    public void onSaveClick(View v) {
        onSave();
    }

    /**
     * Validation stops at the first failing field, sets an error on it and moves focus there, so
     * only one message shows at a time. The checks run in this order: old password present, old
     * password equals the cached one, new password present, repeat present, new equals repeat. For
     * example, with a correct old password, new "abc" and repeat "abd", only the last check fails
     * and the repeat field is flagged.
     */
    private void onSave() {
        // Declared final so the worker thread's runnable can capture them.
        final String oldPass = editOldPass.getText().toString();
        final String newPass = editNewPass.getText().toString();
        String rePass = editRePass.getText().toString();
        if (TextUtils.isEmpty(oldPass)) {
            editOldPass.setError("请输入旧密码");
            editOldPass.requestFocus();
            return;
        }
        if (!oldPass.equals(app.getCurrentUser(false).getPassword())) {
            editOldPass.setError("输入的旧密码不正确");
            editOldPass.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(newPass)) {
            editNewPass.setError("请输入新密码");
            editNewPass.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(rePass)) {
            editRePass.setError("请再次输入新密码");
            editRePass.requestFocus();
            return;
        }
        if (!newPass.equals(rePass)) {
            editRePass.setError("两次输入的新密码不一致");
            editRePass.requestFocus();
            return;
        }
        // Network and database work run off the UI thread. Any exception lands in the generic
        // failure alert, including a null response or a missing code entry.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HashMap<String, Object> argsMap = new HashMap<String, Object>();
                    argsMap.put("oldPwd", oldPass);
                    argsMap.put("newPwd", newPass);
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/updateSelfPwd", argsMap, app);
                    // Any code other than "0" means the server rejected the change. Its message is
                    // shown when present; otherwise the thread ends with no feedback.
                    if (!resMap.get("code").toString().equals("0")) {
                        if (resMap.containsKey("message") && resMap.get("message") != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    ApplicationHelper.Alert(ChangePassActivity.this, resMap.get("message").toString());
                                }
                            });
                            return;
                        }
                    } else {
                        // A database error is only logged, so the in-memory user and the broadcast
                        // below still receive the new password.
                        Local_user currentUser = app.getCurrentUser(false);
                        try {
                            Local_userDao userDao = DBHelper.getSession(ChangePassActivity.this, true).getLocal_userDao();
                            // Reloads the row by the current user's id instead of saving the
                            // cached object.
                            Local_user user = userDao.load(currentUser.getId());
                            user.setPassword(newPass);
                            userDao.update(user);
                        } catch (Exception exDB) {
                            Utility.DebugError(exDB);
                        }
                        currentUser.setPassword(newPass);
                        // Sends a local broadcast that carries the new password under the key
                        // "password".
                        BroadcastHelper.getInstance().sendNativeBroadcast(
                                getApplicationContext(),
                                "com.dorderio.parent.changePassword",
                                new String[]{"password"},
                                new String[]{newPass});
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(ChangePassActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // These two calls run on the worker thread, not through the handler.
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception exRet) {
                    exRet.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            ApplicationHelper.Alert(ChangePassActivity.this, "修改密码失败");
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onBackKey() {
        goBack();
    }
}
