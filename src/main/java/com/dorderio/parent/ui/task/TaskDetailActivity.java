/*
 * Fetches one task on a worker thread, then fills the detail labels on the main thread through
 * handler. loadData reads taskId and the optional canLookAll extra from the launching intent and
 * sends task/get; on success it posts show with the reply, and its finally block posts a runnable
 * that closes the loading dialog and alerts with any error text. show reads the reply as nested
 * HashMaps and Object arrays and joins receivers and discussion lines into single strings.
 */
package com.dorderio.parent.ui.task;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

/**
 * One task (task/get with taskId, and canLookAll when the web page asks for everyone's view). The
 * reply has TaskBean's parts: sendInfo (name, sender_name, send_time, finish_time, content),
 * receiveInfoList (receiver_name) and discussInfoList (creater_name, content).
 */
public class TaskDetailActivity extends BaseActivity {
    /**
     * Read from the intent in onCreate, before loadData sends it; null if the extra is absent.
     */
    private String taskId;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_detail);
        handler = new Handler();
        ((TextView) findViewById(R.id.txt_title)).setText("任务详情");
        taskId = getIntent().getStringExtra("taskId");
        loadData();
    }

    /**
     * Turns a missing field into "" so a label shows blank instead of "null".
     */
    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            public void run() {
                // Stays null on success; a non-zero code or an exception sets it, and the finally
                // block alerts only when it is set.
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("taskId", taskId);
                    // canLookAll is sent only when the intent carries it, so its 0 default never
                    // reaches the request.
                    if (getIntent().hasExtra("canLookAll"))
                        reqMap.put("canLookAll", getIntent().getIntExtra("canLookAll", 0));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("task", "get", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        // Posted before the finally's runnable, and the handler runs posts in
                        // order, so the labels are filled before the dialog closes.
                        handler.post(new Runnable() {
                            public void run() {
                                show(resMap);
                            }
                        });
                    } else {
                        // The server's message is shown when the reply has one; otherwise a
                        // generic load-failure text.
                        error = resMap.containsKey("message") ? resMap.get("message").toString() : "数据加载失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "数据加载失败：" + ex.getMessage();
                } finally {
                    // Copied into a final local so the posted runnable can read it.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, TaskDetailActivity.this);
                            if (finalError != null)
                                ApplicationHelper.Alert(TaskDetailActivity.this, finalError);
                        }
                    });
                }
            }
        }).start();
    }

    private void show(HashMap<String, Object> resMap) {
        HashMap<String, Object> task = (HashMap<String, Object>) resMap.get("sendInfo");
        // Without sendInfo the four top labels keep their layout text.
        if (task != null) {
            ((TextView) findViewById(R.id.tv_title)).setText(text(task.get("name")));
            ((TextView) findViewById(R.id.tv_sender)).setText(text(task.get("sender_name")) + "  " + text(task.get("send_time")));
            ((TextView) findViewById(R.id.tv_requireFinishTime)).setText(text(task.get("finish_time")));
            ((TextView) findViewById(R.id.tv_content)).setText(text(task.get("content")));
        }
        String receivers = "";
        // The list arrives as an Object[] of maps; when the key is missing the label is set to "".
        Object[] receiveList = (Object[]) resMap.get("receiveInfoList");
        if (receiveList != null)
            for (Object r : receiveList)
                receivers += (receivers.equals("") ? "" : "、") + text(((HashMap<String, Object>) r).get("receiver_name"));
        ((TextView) findViewById(R.id.tv_receivers)).setText(receivers);
        String discuss = "";
        Object[] discussList = (Object[]) resMap.get("discussInfoList");
        if (discussList != null)
            for (Object d : discussList) {
                HashMap<String, Object> map = (HashMap<String, Object>) d;
                // Each comment becomes "name：content" on its own line, so two entries give "A：x"
                // and "B：y" separated by a newline.
                discuss += (discuss.equals("") ? "" : "\n") + text(map.get("creater_name")) + "：" + text(map.get("content"));
            }
        ((TextView) findViewById(R.id.tv_discuss)).setText(discuss);
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
