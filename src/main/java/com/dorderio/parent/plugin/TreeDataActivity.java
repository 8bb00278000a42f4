/*
 * Shows a tree passed in the intent as a flat, indented list, lets the user tick one node or
 * several, and returns the ticked nodes as a JSON array. onCreate parses dep, walks it depth-first
 * into nodes and labels at matching positions, and then checks the rows whose ids were passed in.
 * The confirm button maps the list's checked positions back through nodes. The select-all button
 * shows only in multi-select mode with isSelectAll set.
 */
package com.dorderio.parent.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 网页传来的树形数据的选择器（JS showTreePicker）。
 * extras：data（JS 参数，其中 dep 为节点数组，节点有 id、name 与可选的 children），title，
 * ids（默认选中的 id，逗号分隔），isMutiSelect，isSelectAll（多选时可全选）；
 * 确定后以 args 返回所选节点的 JSON 数组 [{id,name}]
 */
public class TreeDataActivity extends BaseActivity {
    /**
     * Nodes in display order: index i here is list row i, and both the preselection and the result
     * depend on that.
     */
    private List<HashMap<String, Object>> nodes = new ArrayList<HashMap<String, Object>>();
    private ListView listView;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tree_data);

        Intent intent = getIntent();
        HashMap<String, Object> data = (HashMap<String, Object>) intent.getSerializableExtra("data");
        Object dep = data == null ? null : data.get("dep");
        // A dep given as a JSON string is wrapped as {"dep": ...}, so it parses with the app's map
        // type, and the value under dep then replaces the string.
        if (dep instanceof String) {
            HashMap<String, Object> map = Utility.CreateGson().fromJson("{\"dep\":" + dep + "}", app.mapTypeToken);
            dep = map.get("dep");
        }
        List<String> labels = new ArrayList<String>();
        // Runs before the adapter is created, so nodes and labels are complete and aligned by the
        // time rows appear.
        addNodes(dep, 0, labels);

        ((TextView) findViewById(R.id.txt_title)).setText(intent.getStringExtra("title"));
        Button btnOk = (Button) findViewById(R.id.btn_more);
        btnOk.setText("确定");
        btnOk.setVisibility(View.VISIBLE);

        boolean isMutiSelect = intent.getBooleanExtra("isMutiSelect", false);
        listView = (ListView) findViewById(R.id.lv_tree);
        listView.setChoiceMode(isMutiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, isMutiSelect ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, labels));

        // Each node's id is compared in its String.valueOf form against the comma-separated list.
        // In single-choice mode, a later match replaces an earlier check.
        String ids = intent.getStringExtra("ids");
        if (!TextUtils.isEmpty(ids)) {
            List<String> idList = Arrays.asList(ids.split(","));
            for (int i = 0; i < nodes.size(); i++) {
                if (idList.contains(String.valueOf(nodes.get(i).get("id"))))
                    listView.setItemChecked(i, true);
            }
        }
        findViewById(R.id.btn_select_all).setVisibility(isMutiSelect && intent.getBooleanExtra("isSelectAll", false) ? View.VISIBLE : View.GONE);
    }

    /**
     * 深度优先展开节点，名称按层级缩进
     */
    @SuppressWarnings("unchecked")
    private void addNodes(Object obj, int level, List<String> labels) {
        // An array recurses at the same level. A map is a node: it adds one row and recurses into
        // its children one level deeper. Anything else, null included, adds nothing. For example,
        // a root with two children gives the root row and then two rows, each prefixed by two
        // full-width spaces.
        if (obj instanceof Object[]) {
            for (Object child : (Object[]) obj)
                addNodes(child, level, labels);
        } else if (obj instanceof HashMap) {
            HashMap<String, Object> node = (HashMap<String, Object>) obj;
            nodes.add(node);
            StringBuilder label = new StringBuilder();
            for (int i = 0; i < level; i++)
                label.append("　　");
            labels.add(label.append(node.get("name")).toString());
            addNodes(node.get("children"), level + 1, labels);
        }
    }

    /**
     * Checks every row; the button is visible only in multi-select mode.
     */
    public void onSelectAllClick(View v) {
        for (int i = 0; i < nodes.size(); i++)
            listView.setItemChecked(i, true);
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_more) {
            List<HashMap<String, Object>> selected = new ArrayList<HashMap<String, Object>>();
            // A null result leaves nothing selected, so the activity returns an empty array.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < nodes.size(); i++) {
                if (checked != null && checked.get(i)) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("id", nodes.get(i).get("id"));
                    item.put("name", nodes.get(i).get("name"));
                    selected.add(item);
                }
            }
            Intent data = new Intent();
            // Sends back only each checked node's id and name, without children, e.g.
            // [{"id":"a","name":"A"}].
            data.putExtra("args", Utility.CreateGson().toJson(selected));
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
