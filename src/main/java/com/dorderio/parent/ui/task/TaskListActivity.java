/*
 * Fetches tasks of one type from task/getList on a background thread and shows them in a
 * message-style list. The server's list entries themselves become the adapter's rows, so the
 * columns name, sender_name and send_time and the id used to open a task all come straight from
 * each entry. Every change to rows is posted through handler to the UI thread, which owns rows and
 * adapter. Coming back from the detail or add screen always starts a fresh loadData.
 */
package com.dorderio.parent.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A list of tasks (task/getList, extra type "receive" or "send", received by default, as when a
 * task message is opened); a row opens TaskDetailActivity, 安排 opens AddTaskActivity.
 */
public class TaskListActivity extends BaseActivity {
    private String type;
    /**
     * Backs the adapter and is changed only on the UI thread; each successful fetch replaces its
     * whole content.
     */
    private ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    private SimpleAdapter adapter;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listattachment);
        // Made on the UI thread before loadData, so runnables posted from the loader thread run
        // there.
        handler = new Handler();
        // With no type extra the list asks for received tasks. A null title falls back to the
        // received-tasks label, so an intent with neither extra still shows a consistent screen.
        type = getIntent().hasExtra("type") ? getIntent().getStringExtra("type") : "receive";
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.txt_title)).setText(title == null ? "我收到的任务" : title);
        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setText("安排");
        btnMore.setVisibility(View.VISIBLE);

        ListView listView = (ListView) findViewById(R.id.lv_attachment);
        adapter = new SimpleAdapter(this, rows, R.layout.listview_message, new String[]{"name", "sender_name", "send_time"},
                new int[]{R.id.text_title, R.id.text_content, R.id.text_time});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TaskListActivity.this, TaskDetailActivity.class);
                // rows only changes on the UI thread, together with notifyDataSetChanged, so
                // position always points at the row that was shown.
                intent.putExtra("taskId", taskId(rows.get(position)));
                // The request code is not checked on return: onActivityResult reloads for any
                // code.
                startActivityForResult(intent, 1001);
            }
        });
        loadData();
    }

    /** Ids arrive as JSON numbers (2.0); the detail screen takes "2". */
    private static String taskId(Map<String, Object> row) {
        Object id = row.get("id");
        // A Number is cut to its long value; anything else goes through String.valueOf. A string
        // id "7" stays "7", and a missing id becomes "null".
        return id instanceof Number ? "" + ((Number) id).longValue() : String.valueOf(id);
    }

    private void loadData() {
        // The dialog is dismissed in the finally post, so it closes on success, on a server error
        // and on an exception alike.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("type", type);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("task", "getList", reqMap, app);
                    // code "0" means success. A response without a code throws here and is
                    // reported as a load failure by the catch.
                    if (resMap.get("code").toString().equals("0")) {
                        // A null list still clears the rows, leaving an empty list on screen.
                        final Object[] list = (Object[]) resMap.get("list");
                        handler.post(new Runnable() {
                            public void run() {
                                // Clearing and refilling happen in one UI-thread runnable followed
                                // by notifyDataSetChanged, so the adapter never shows a half-built
                                // list.
                                rows.clear();
                                if (list != null)
                                    for (Object row : list)
                                        rows.add((Map<String, Object>) row);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // Uses the server's message when present, otherwise a generic load-failure
                        // text.
                        error = resMap.containsKey("message") ? resMap.get("message").toString() : "数据加载失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "数据加载失败：" + ex.getMessage();
                } finally {
                    // finally runs after either branch, and its post is queued after the success
                    // post on the same handler, so the list is updated before the dialog closes.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, TaskListActivity.this);
                            if (finalError != null)
                                ApplicationHelper.Alert(TaskListActivity.this, finalError);
                        }
                    });
                }
            }
        }).start();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_more) {
            // Uses request code 1000 so that returning from the add screen also triggers a reload.
            startActivityForResult(new Intent(this, AddTaskActivity.class), 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after both the detail screen (1001) and the add screen (1000), whatever the
        // result, so changes made there show up here.
        loadData();
    }
}
