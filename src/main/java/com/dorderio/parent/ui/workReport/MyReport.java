/*
 * Shows the current user's work reports in a list. onCreate binds a SimpleAdapter to the shared
 * reports list and starts loadData, which calls the report/getList service on a background thread.
 * The parsed rows and any error text are handed back to the UI thread. There the list is replaced,
 * and an empty-state label shows either the default text or the error.
 */
package com.dorderio.parent.ui.workReport;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 工作汇报：我的汇报列表（标题、时间、内容）
 */
public class MyReport extends BaseActivity {
    /**
     * Backing list of the adapter, changed only on the UI thread. Each map supplies the title,
     * create_time and content keys shown by report_item.
     */
    private List<HashMap<String, Object>> reports = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter adapter;
    private TextView txtEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_activity_my);
        ((TextView) findViewById(R.id.txt_title)).setText("工作汇报");
        txtEmpty = (TextView) findViewById(R.id.txt_empty);
        ListView listView = (ListView) findViewById(R.id.lv_report);
        adapter = new SimpleAdapter(this, reports, R.layout.report_item,
                new String[]{"title", "create_time", "content"}, new int[]{R.id.txt_report_title, R.id.txt_time, R.id.txt_content});
        listView.setAdapter(adapter);
        loadData();
    }

    private void loadData() {
        new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // Results are collected into a local list so that the adapter's list is never
                // touched from this worker thread.
                final List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                String error = null;
                try {
                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "report/getList", ServerHelper.createArgsMap(app, true), app);
                    // Any code other than "0" is a failure whose message is shown. A missing code,
                    // or a list of another type, throws and lands in the catch below.
                    if (resMap.get("code").toString().equals("0")) {
                        if (resMap.get("list") != null) {
                            for (Object obj : (Object[]) resMap.get("list"))
                                list.add((HashMap<String, Object>) obj);
                        }
                    } else {
                        error = String.valueOf(resMap.get("message"));
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = ex.getMessage();
                }
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reports.clear();
                        reports.addAll(list);
                        adapter.notifyDataSetChanged();
                        // A null error, including an exception with no message, shows the default
                        // text. The label is visible only when the list ended up empty.
                        txtEmpty.setText(message == null ? "暂无工作汇报" : message);
                        txtEmpty.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
