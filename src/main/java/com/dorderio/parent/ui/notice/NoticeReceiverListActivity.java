/*
 * Shows who received one notice, whose id comes from the launching intent's "noticeId" extra.
 * onCreate binds an empty list to the adapter and then calls loadData, which asks the server's
 * notice/getReceivers service for the receivers. A reply with code "0" is converted through Gson
 * into receiver elements and swapped into that same list. Any other code, or any exception, ends
 * in a short failure toast instead. The back button and the back key both finish the activity.
 */
package com.dorderio.parent.ui.notice;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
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

public class NoticeReceiverListActivity extends BaseActivity {
    private String noticeId;
    private List<NoticeReceiverElement> elements;
    private ListView listView;
    private NoticeReceiverListAdapter receiverListAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listreceiver);

        // If the extra is absent this is null, and null is what goes into the request map.
        this.noticeId = getIntent().getStringExtra("noticeId");

        String title = "接收人列表";
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);

        // This list instance is shared with the adapter for the activity's whole life. loadData
        // refills it in place rather than replacing it, which is what lets notifyDataSetChanged
        // reach the rows.
        this.elements = new ArrayList<NoticeReceiverElement>();
        this.listView = (ListView) this.findViewById(R.id.lv_receiver);
        this.receiverListAdapter = new NoticeReceiverListAdapter(this, this.elements);
        this.listView.setAdapter(this.receiverListAdapter);

        this.loadData();
    }

    private void loadData() {
        // The dialog is shown before the worker thread starts and dismissed in its finally block,
        // so it closes on success, on a failure code and on an exception.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        // The request runs off the UI thread; the response is parsed on this worker thread,
        // while the list is refilled and the adapter notified on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                String errMsg = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("noticeId", noticeId);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("notice", "getReceivers", reqMap, app);

                    // The code is compared as a string, so both a numeric 0 and the text "0" count
                    // as success. A reply without a code key throws NullPointerException here, and
                    // the catch block turns that into the failure toast.
                    if (resMap.get("code").toString().equals("0")) {
                        // The data is cast to Object[], written back to JSON, and read again with
                        // a TypeToken. This round trip turns untyped entries into
                        // NoticeReceiverElement objects.
                        Object[] dataMap = (Object[]) resMap.get("data");

                        Gson gson = Utility.CreateGson();
                        String dataStr = Utility.CreateGson().toJson(dataMap);

                        // The result is built completely on the worker thread, so the posted
                        // runnable only has to swap it in.
                        final ArrayList<NoticeReceiverElement> loaded = new ArrayList<NoticeReceiverElement>();
                        loaded.addAll((ArrayList<NoticeReceiverElement>) gson.fromJson(dataStr, new TypeToken<ArrayList<NoticeReceiverElement>>() {}.getType()));

                        // Posting through the ListView runs the clear, addAll and notify together
                        // on the UI thread, the thread that reads the adapter's list.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.clear();
                                elements.addAll(loaded);
                                receiverListAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        errMsg = "加载数据失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    errMsg = "加载数据失败";
                } finally {
                    UIHelper.dismissLoadingDialog(pd, NoticeReceiverListActivity.this);
                    if (errMsg != null) {
                        ApplicationHelper.toastShort(NoticeReceiverListActivity.this, "加载数据失败");
                    }
                }
            }
        }).start();
    }

    private void goBack() {
        finish();
    }

    /**
     * Only the back button is handled; clicks from other views do nothing.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            this.goBack();
        }
    }

    /**
     * The hardware back key takes the same path as the back button, so both exits behave alike.
     */
    @Override
    public void onBackKey() {
        this.goBack();
    }
}
