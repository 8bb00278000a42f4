/*
 * Shows the user's notices. onCreate binds NoticeListAdapter to the elements list and calls
 * loadData, which fetches on a worker thread and hands results back through handler. Rows and the
 * 发布 button start other screens for a result, and onActivityResult reloads on every return. The
 * elements object is shared with the adapter for the activity's whole life and is only changed on
 * the UI thread.
 */
package com.dorderio.parent.ui.notice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 公告通知: the notices sent to or by the user (notice/getList); a row opens NoticeDetailActivity,
 * 发布 opens AddNoticeActivity. The list is loaded again when either returns.
 */
public class NoticeListActivity extends BaseActivity {
    /**
     * Never reassigned; loadData clears and refills it in place, so the adapter built in onCreate
     * keeps seeing the current data.
     */
    private List<NoticeElement> elements = new ArrayList<NoticeElement>();
    private NoticeListAdapter adapter;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses an attachment-list layout; lv_attachment is the list that holds the notices.
        setContentView(R.layout.activity_task_listattachment);
        // Created on the main thread, so the Runnables that loadData posts from its worker run on
        // the UI thread.
        handler = new Handler();
        ((TextView) findViewById(R.id.txt_title)).setText("公告通知");
        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setText("发布");
        btnMore.setVisibility(View.VISIBLE);
        ListView listView = (ListView) findViewById(R.id.lv_attachment);
        adapter = new NoticeListAdapter(this, elements);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NoticeListActivity.this, NoticeDetailActivity.class);
                // The id is passed to the detail screen as a String extra, built by string
                // concatenation.
                intent.putExtra("noticeId", "" + elements.get(position).getId());
                startActivityForResult(intent, 1001);
            }
        });
        loadData();
    }

    private void loadData() {
        // Shown before the thread starts; the finally block's post dismisses it on every outcome.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    // The network request runs here, off the main thread.
                    HashMap<String, Object> resMap = ServerHelper.RequestService("notice", "getList", ServerHelper.createArgsMap(app, true), app);
                    // Only a code whose text is "0" counts as success; any other code uses the
                    // server's message, or 数据加载失败 when there is none.
                    if (resMap.get("code").toString().equals("0")) {
                        Gson gson = Utility.CreateGson();
                        // The generic "list" value is written back to JSON and read again with a
                        // TypeToken, which turns it into NoticeElement objects.
                        final List<NoticeElement> list = gson.fromJson(gson.toJson(resMap.get("list")), new TypeToken<ArrayList<NoticeElement>>() {
                        }.getType());
                        handler.post(new Runnable() {
                            public void run() {
                                // The clear and refill happen on the UI thread, where the adapter
                                // reads the list; a null list leaves the list empty.
                                elements.clear();
                                if (list != null)
                                    elements.addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        error = resMap.containsKey("message") ? resMap.get("message").toString() : "数据加载失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "数据加载失败：" + ex.getMessage();
                } finally {
                    final String finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NoticeListActivity.this);
                            if (finalError != null)
                                ApplicationHelper.Alert(NoticeListActivity.this, finalError);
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
            // Request code 1000. The result is not checked; onActivityResult reloads for any code.
            startActivityForResult(new Intent(this, AddNoticeActivity.class), 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any returning screen, whatever the request or result code, including a
        // cancel.
        loadData();
    }
}
