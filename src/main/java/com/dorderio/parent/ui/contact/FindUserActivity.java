/*
 * Runs a user search on a background thread and hands the parsed rows to the UI thread, which
 * replaces the adapter's list and shows any message as a toast. A loading dialog is shown for each
 * search and dismissed on every outcome, because success, server error and exception all reach the
 * same UI-thread step. Row taps go to FinderItemClickListener together with the adapter.
 */
package com.dorderio.parent.ui.contact;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 添加好友: looks users up on the server by a typed key (sys user/search, reply rows of id, name,
 * sex, head_id and dep_name); a tapped result opens the user or the friend-apply screen.
 */
public class FindUserActivity extends BaseActivity {
    private ArrayList<FriendElement> elements;
    private FinderAdapter adapter;
    private EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_user);

        ((TextView) findViewById(R.id.txt_title)).setText("添加好友");
        etSearch = (EditText) findViewById(R.id.et_search);

        elements = new ArrayList<FriendElement>();
        adapter = new FinderAdapter(this, elements);
        ListView listView = (ListView) findViewById(R.id.lv_user);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new FinderItemClickListener(adapter, this));
    }

    public void onSearchClick(View v) {
        String key = etSearch.getText().toString().trim();
        // The key is trimmed first, so a blank or whitespace-only entry is refused without a
        // request.
        if (TextUtils.isEmpty(key)) {
            Toast.makeText(this, "请输入要查找的用户", Toast.LENGTH_SHORT).show();
            return;
        }
        search(key);
    }

    private void search(final String key) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                // Built off the UI thread and swapped into elements only inside runOnUiThread, so
                // the adapter's list is never changed from the worker.
                final ArrayList<FriendElement> found = new ArrayList<FriendElement>();
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("key", key);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/search", reqMap, app);
                    // The code is compared as text, so both a numeric 0 and a string "0" pass. A
                    // reply without a code throws and ends as the generic failure.
                    if (resMap.get("code").toString().equals("0")) {
                        for (Object row : (Object[]) resMap.get("rows")) {
                            HashMap<String, Object> data = (HashMap<String, Object>) row;
                            // The department name goes into the content field, which FinderAdapter
                            // shows as the second line. The head code and the time are null here.
                            found.add(new FriendElement(data.get("name").toString(),
                                    Integer.parseInt(data.get("id").toString()),
                                    Integer.parseInt(data.get("sex").toString()),
                                    Integer.parseInt(data.get("head_id").toString()), null,
                                    data.get("dep_name") == null ? null : data.get("dep_name").toString(), null));
                        }
                        // A successful but empty reply still clears the list and reports that no
                        // user was found.
                        if (found.size() == 0)
                            error = "没有找到该用户";
                    } else {
                        // The server's own message is preferred over the generic text.
                        error = resMap.containsKey("message") ? resMap.get("message").toString() : "查找失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    // Rows parsed before the exception stay in found and are shown together with
                    // the failure toast.
                    error = "查找失败";
                }
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelper.dismissLoadingDialog(pd, FindUserActivity.this);
                        // The old results are dropped on every outcome, including failures.
                        elements.clear();
                        elements.addAll(found);
                        adapter.notifyDataSetChanged();
                        if (message != null)
                            Toast.makeText(FindUserActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back)
            finish();
    }
}
