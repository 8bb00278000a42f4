/*
 * Loads one notice on a worker thread and fills the title, sender line and content on the UI
 * thread; the receivers and attachments buttons only pass the same noticeId on to other screens.
 * loadData gathers any failure text in a local variable, and its finally block always posts one
 * last step that dismisses the dialog and shows that text if there is one.
 */
package com.dorderio.parent.ui.notice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DateHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

/**
 * One notice (notice/get with noticeId, which also marks it read): title, sender, time and
 * content, with its receivers (NoticeReceiverListActivity) and attachments
 * (NoticeAttachmentListActivity).
 */
public class NoticeDetailActivity extends BaseActivity {
    /**
     * Taken from the noticeId extra and sent unchanged to the server and to both child screens.
     */
    private String noticeId;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail);
        handler = new Handler();
        ((TextView) findViewById(R.id.txt_title)).setText("公告详情");
        noticeId = getIntent().getStringExtra("noticeId");
        loadData();
    }

    private void loadData() {
        // Local dialog captured by the posted runnables, so each loadData call dismisses its own
        // dialog.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            public void run() {
                // Stays null on success; any value makes the final step show an alert.
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("noticeId", noticeId);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("notice", "get", reqMap, app);
                    // A missing code throws, and the catch reports it as a load failure with the
                    // exception text.
                    if (resMap.get("code").toString().equals("0")) {
                        Gson gson = Utility.CreateGson();
                        // Goes through JSON to turn the response value into a NoticeElement.
                        final NoticeElement notice = gson.fromJson(gson.toJson(resMap.get("notice")), NoticeElement.class);
                        // Posted before the finally block's runnable, and the handler runs them in
                        // that order, so the fields are filled before the dialog closes.
                        handler.post(new Runnable() {
                            public void run() {
                                ((TextView) findViewById(R.id.tv_title)).setText(notice.getTitle());
                                ((TextView) findViewById(R.id.tv_sender)).setText(notice.getSender_name() + "  " + DateHelper.HumanDate(notice.getSend_time(), true, false));
                                ((TextView) findViewById(R.id.tv_content)).setText(notice.getContent());
                                // Set only after the notice has loaded, so a failed load finishes
                                // with the default result.
                                setResult(RESULT_OK);
                            }
                        });
                    } else {
                        // Uses the server text when there is a message key, otherwise a generic
                        // failure text.
                        error = resMap.containsKey("message") ? resMap.get("message").toString() : "数据加载失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "数据加载失败：" + ex.getMessage();
                } finally {
                    final String finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NoticeDetailActivity.this);
                            if (finalError != null)
                                ApplicationHelper.Alert(NoticeDetailActivity.this, finalError);
                        }
                    });
                }
            }
        }).start();
    }

    public void onReceiversClick(View v) {
        Intent intent = new Intent(this, NoticeReceiverListActivity.class);
        intent.putExtra("noticeId", noticeId);
        startActivity(intent);
    }

    public void onAttachClick(View v) {
        Intent intent = new Intent(this, NoticeAttachmentListActivity.class);
        intent.putExtra("noticeId", noticeId);
        startActivity(intent);
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
