/*
 * Filters the roles map of the org data held by app by a substring of each role's name and lists
 * the matches. Each text change reruns the search on the UI thread and rebuilds the shared list in
 * place. A role's member count includes only those of its user ids that also appear in the org's
 * users map. The tapped row's role id is passed on as the roleId extra.
 */
package com.dorderio.parent.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 查找群: the org's roles (系统群组) whose name holds the typed text; a tapped role opens
 * ViewRoleGroupActivity, where the user can ask to join it.
 */
public class FindGroupActivity extends BaseActivity {
    private ArrayList<GroupElement> elements;
    private GroupAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_group);

        ((TextView) findViewById(R.id.txt_title)).setText("查找群");

        // The adapter holds this same list instance and search refills it, so it must not be
        // replaced.
        elements = new ArrayList<GroupElement>();
        adapter = new GroupAdapter(this, elements);
        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FindGroupActivity.this, ViewRoleGroupActivity.class);
                intent.putExtra("roleId", elements.get(position).getId());
                startActivity(intent);
            }
        });

        EditText etSearch = (EditText) findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        // An empty key matches every name, since any string contains the empty string, so the
        // screen opens with all roles.
        search("");
    }

    private void search(String key) {
        // The list is cleared before the try, so on a failure it keeps only the roles added before
        // it.
        elements.clear();
        try {
            HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
            HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
            for (String k : roles.keySet()) {
                HashMap<String, Object> data = (HashMap<String, Object>) roles.get(k);
                String name = data.get("name").toString();
                if (!name.contains(key))
                    continue;
                int count = 0;
                // Example: a role with users 1, 2 and 9, where only "1" and "2" are keys in users,
                // gets a count of 2.
                for (Object userId : (Object[]) data.get("users")) {
                    if (users.containsKey(userId.toString()))
                        ++count;
                }
                String type = data.get("type") == null ? null : data.get("type").toString();
                String description = data.get("description") == null ? null : data.get("description").toString();
                // A missing head_id or allow_apply_join becomes 0. A non-numeric value throws and
                // stops the search, so no later role is added.
                int headId = data.get("head_id") == null ? 0 : Integer.parseInt(data.get("head_id").toString());
                int allowApplyJoin = data.get("allow_apply_join") == null ? 0 : Integer.parseInt(data.get("allow_apply_join").toString());
                // Every result gets the same label and type id 3, so all of them fall under one
                // sticky header.
                elements.add(new GroupElement(name, "系统群组", 3, Integer.parseInt(k), count, false,
                        type, headId, allowApplyJoin, description));
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        // Also runs after the catch, so the view always shows the current content of the list.
        adapter.notifyDataSetChanged();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back)
            finish();
    }
}
