/*
 * The toolbar's save button validates the trimmed name, then a background thread sends the request
 * while a loading dialog covers the screen. The result goes back to the UI thread, which either
 * shows an error toast or returns the group and finishes. The Group read from the intent is
 * renamed in place and is the same object that goes back.
 */
package com.dorderio.parent.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

/**
 * Renames a group (extra "group"): sys group/update with groupId and name. On success the group,
 * and its copy in the user's saved groups, take the new name, and the group returns as "group".
 */
public class ChatGroupNameActivity extends BaseActivity {
    private Group group;
    private EditText etName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group_name);

        ((TextView) findViewById(R.id.txt_title)).setText("修改群名称");
        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setText("保存");
        btnMore.setVisibility(View.VISIBLE);

        // The caller must pass a Group under "group"; without one the next line fails on null.
        group = (Group) getIntent().getSerializableExtra("group");
        etName = (EditText) findViewById(R.id.et_name);
        etName.setText(group.getName());
    }

    private void save() {
        // Spaces at either end are dropped, so a name made only of spaces counts as empty and the
        // screen stays open.
        final String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "群名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");
        // The server request runs off the main thread; all UI work happens later in runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("groupId", group.getId());
                    reqMap.put("name", name);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/update", reqMap, app);
                    // "0" means success. A response without code throws inside the try and is
                    // reported as 保存失败 with the exception message.
                    if (resMap.get("code").toString().equals("0")) {
                        group.setName(name);
                        Local_user localUser = app.getCurrentUser(false);
                        // Cached groups are keyed by the id as a string. Only when this group is
                        // cached does its name change there and a local orgStructChange broadcast
                        // go out.
                        if (localUser.getGroups() != null && localUser.getGroups().get(group.getId() + "") != null) {
                            localUser.getGroups().get(group.getId() + "").setName(name);
                            BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.orgStructChange", "");
                        }
                    } else {
                        // Shows the server's message when there is one, otherwise a generic
                        // failure.
                        error = resMap.containsKey("message") ? resMap.get("message").toString() : "保存失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "保存失败：" + ex.getMessage();
                }
                // error is copied into a final local so the UI runnable can read it.
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before either outcome is handled.
                        UIHelper.dismissLoadingDialog(pd, ChatGroupNameActivity.this);
                        if (message != null) {
                            Toast.makeText(ChatGroupNameActivity.this, message, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent data = new Intent();
                            data.putExtra("group", group);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Back closes without a result; save starts the request.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back)
            finish();
        else if (v.getId() == R.id.btn_more)
            save();
    }
}
