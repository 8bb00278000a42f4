/*
 * Shows a two-row menu and sends each row to the task list. The row's position picks the matching
 * entries from TYPES and NAMES, and these become the list's type and title extras. The relabelled
 * more button opens the add-task screen, and back finishes.
 */
package com.dorderio.parent.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 任务安排, opened from the app centre: the tasks received and the tasks arranged (each a
 * TaskListActivity), and 安排 to arrange a new one (AddTaskActivity).
 */
public class TaskHomeActivity extends BaseActivity {
    /**
     * TYPES and NAMES are parallel arrays: row i shows NAMES[i] and opens the list with TYPES[i],
     * so both must keep the same length and order.
     */
    private static final String[] TYPES = {"receive", "send"};
    private static final String[] NAMES = {"我收到的任务", "我安排的任务"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listattachment);
        ((TextView) findViewById(R.id.txt_title)).setText("任务安排");
        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setText("安排");
        btnMore.setVisibility(View.VISIBLE);

        // Each row holds only the label under "text", the one key the adapter binds.
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (String name : NAMES) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("text", name);
            rows.add(row);
        }
        ListView listView = (ListView) findViewById(R.id.lv_attachment);
        listView.setAdapter(new SimpleAdapter(this, rows, R.layout.listitem_simple, new String[]{"text"}, new int[]{R.id.tv_text}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TaskHomeActivity.this, TaskListActivity.class);
                // position comes from the two-row adapter built from NAMES, so it is 0 or 1 and
                // always within TYPES.
                intent.putExtra("type", TYPES[position]);
                intent.putExtra("title", NAMES[position]);
                startActivity(intent);
            }
        });
    }

    /**
     * Dispatches on the clicked view's id: back closes this screen, and more starts the add-task
     * screen without asking for a result, because this menu has nothing to refresh. Any other id
     * is ignored.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_more) {
            startActivity(new Intent(this, AddTaskActivity.class));
        }
    }
}
