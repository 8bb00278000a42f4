/*
 * Lists the org's departments as one flat, depth-first tree, ticks those whose ids came in the ids
 * extra, and returns the ticked ones through SelectUserActivity.buildArgs. loadElements fills
 * elements before the adapter is built. The same list serves the adapter as both its rows and its
 * data, so a tapped row's position is also its index in elements. A subclass changes what is
 * listed by overriding loadElements and checkType, as SelectRoleActivity does for roles.
 */
package com.dorderio.parent.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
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
 * 选择部门: every department of the org, indented under its parent, with a tick each. Extras:
 * title, ids (ticked at start), isMutiSelect (one tap picks and returns when false), isSelectAll
 * (ticking a department ticks its sub-departments too) and forWeb; the result "args" is as
 * SelectUserActivity returns it.
 */
public class SelectDepActivity extends BaseActivity {
    protected ArrayList<Element> elements = new ArrayList<Element>();
    protected List<String> ids;
    private SelectorTreeViewAdapter adapter;
    private boolean isMutiSelect, isSelectAll, forWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_list);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.txt_title)).setText(intent.getStringExtra("title"));
        String idStr = intent.getStringExtra("ids");
        // ids is only searched with contains; an absent or empty extra gives an empty list, so
        // nothing starts ticked.
        ids = TextUtils.isEmpty(idStr) ? new ArrayList<String>() : Arrays.asList(idStr.split(","));
        isMutiSelect = intent.getBooleanExtra("isMutiSelect", false);
        isSelectAll = intent.getBooleanExtra("isSelectAll", false);
        forWeb = intent.getBooleanExtra("forWeb", false);

        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setText("确定");
        btnMore.setVisibility(View.VISIBLE);

        try {
            // A failure while reading the org is logged, and the screen opens with whatever
            // elements were added before it.
            loadElements();
        } catch (Exception e) {
            Utility.DebugError(e);
        }

        // The same list is passed as rows and data, so every department is shown at once and
        // nothing needs expanding.
        adapter = new SelectorTreeViewAdapter(this, elements, elements);
        adapter.checkType = checkType();
        ListView listView = (ListView) findViewById(R.id.lv_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Element element = elements.get(position);
                // In single-select mode every tick is cleared first. Tapping the one ticked row
                // therefore leaves nothing ticked, and because checked is then false the screen
                // stays open.
                boolean checked = !element.isChecked();
                if (!isMutiSelect) {
                    for (Element e : elements)
                        e.setIsChecked(false);
                }
                element.setIsChecked(checked);
                if (isMutiSelect && isSelectAll) {
                    // Sub-departments are the run of following rows with a greater level, which
                    // holds because addDep writes each department just before its descendants;
                    // with A(0), A1(1), A1a(2), B(0), tapping A sets A1 and A1a and stops at B.
                    for (int i = position + 1; i < elements.size() && elements.get(i).getLevel() > element.getLevel(); i++)
                        elements.get(i).setIsChecked(checked);
                }
                adapter.notifyDataSetChanged();
                if (!isMutiSelect && checked)
                    ok();
            }
        });
    }

    protected String checkType() {
        return "dep";
    }

    protected void loadElements() throws Exception {
        addDep((HashMap<String, Object>) app.getOrg().get("deps"), "0", 0);
    }

    private void addDep(HashMap<String, Object> deps, String parentId, int level) {
        // Each call scans the whole map, keeps the children of parentId and recurses right after
        // adding each one, so siblings come in HashMap iteration order and each is followed by its
        // subtree.
        for (String depId : deps.keySet()) {
            HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(depId);
            if (dep.get("parent_id").toString().equals(parentId)) {
                // Level grows by one per recursion step and drives both the row indent and the
                // isSelectAll run in the click handler.
                Element el = new Element("dep", dep.get("name").toString(), level, Integer.parseInt(depId),
                        Integer.parseInt(parentId), false, false, 0, 0);
                el.setIsChecked(ids.contains(depId));
                elements.add(el);
                addDep(deps, depId, level + 1);
            }
        }
    }

    private void ok() {
        ArrayList<Element> chosen = new ArrayList<Element>();
        for (Element e : elements) {
            if (e.isChecked())
                chosen.add(e);
        }
        Intent data = new Intent();
        data.putExtra("args", SelectUserActivity.buildArgs(chosen, forWeb));
        setResult(RESULT_OK, data);
        finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back)
            finish();
        else if (v.getId() == R.id.btn_more)
            ok();
    }
}
