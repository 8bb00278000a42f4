/*
 * Builds the org tree of departments and their users, lets the user tick users in it or in a
 * search list, and returns the ticked ones. elementsData holds every node in depth-first order,
 * while elements holds only the rows now shown: the root departments at first, then more as
 * departments are expanded. A user in several departments has one element per department, so ticks
 * are kept in step by id across all copies, and selected starts with each ticked user once. Both
 * list adapters and the chosen-users strip share these lists, so each change is followed by
 * notifyDataSetChanged.
 */
package com.dorderio.parent.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
 * 选择人员: the org tree with a tick for each user, a search over the org's users and a strip of
 * the chosen ones. Extras: title, ids (ticked at start), limitIds (only these users are listed),
 * showSelf, isMutiSelect (one tap picks and returns when false) and forWeb. The result "args" holds
 * the chosen ids joined by commas, or for forWeb a JSON array of {id, name}.
 */
public class SelectUserActivity extends BaseActivity {
    private ArrayList<Element> elements = new ArrayList<Element>();
    private ArrayList<Element> elementsData = new ArrayList<Element>();
    private ArrayList<Element> searchElements = new ArrayList<Element>();
    /**
     * The chosen users; it backs galleryAdapter and is what ok returns.
     */
    private ArrayList<Element> selected = new ArrayList<Element>();
    private SelectorTreeViewAdapter treeAdapter;
    private SelectorSearchAdapter searchAdapter;
    private GalleryAdapter galleryAdapter;
    private RecyclerView rvSelected;
    private ListView lvTree, lvSearch;
    private boolean isMutiSelect, forWeb, showSelf;
    private List<String> ids, limitIds;
    /**
     * The org's users keyed by id as a string; addDep and search both read it, so it is set before
     * addDep runs.
     */
    private HashMap<String, Object> users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.txt_title)).setText(intent.getStringExtra("title"));
        ids = splitIds(intent.getStringExtra("ids"));
        // null, not an empty list, means no limit; addDep filters only when limitIds is non-null.
        limitIds = TextUtils.isEmpty(intent.getStringExtra("limitIds")) ? null : splitIds(intent.getStringExtra("limitIds"));
        showSelf = intent.getBooleanExtra("showSelf", false);
        // Unlike the department selector, multi-select is the default here.
        isMutiSelect = intent.getBooleanExtra("isMutiSelect", true);
        forWeb = intent.getBooleanExtra("forWeb", false);

        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setText("确定");
        btnMore.setVisibility(View.VISIBLE);

        try {
            users = (HashMap<String, Object>) app.getOrg().get("users");
            addDep((HashMap<String, Object>) app.getOrg().get("deps"), "0", 0);
            // The id check keeps a user listed under two departments from entering selected twice.
            for (Element e : elementsData) {
                if (e.isChecked() && !isSelected(e.getId()))
                    selected.add(e);
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }

        galleryAdapter = new GalleryAdapter(this, selected);
        galleryAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                toggle(selected.get(position));
            }
        });
        rvSelected = (RecyclerView) findViewById(R.id.rv_selected);
        rvSelected.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvSelected.setAdapter(galleryAdapter);

        treeAdapter = new SelectorTreeViewAdapter(this, elements, elementsData);
        lvTree = (ListView) findViewById(R.id.lv_tree);
        lvTree.setAdapter(treeAdapter);
        lvTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Element element = elements.get(position);
                // User rows toggle their tick; department rows open or close, but only when they
                // have something under them.
                if (element.getType().equals("user"))
                    toggle(element);
                else if (element.isHasChildren())
                    expand(element, position);
            }
        });

        searchAdapter = new SelectorSearchAdapter(this, searchElements, elementsData);
        lvSearch = (ListView) findViewById(R.id.lv_search);
        lvSearch.setAdapter(searchAdapter);
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Results are the same objects as in elementsData, so a tick made here also shows
                // in the tree.
                toggle(searchElements.get(position));
            }
        });

        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The key is trimmed and lowercased once here; search compares names in lowercase
                // but the cc and fc fields as they are.
                search(s.toString().trim().toLowerCase());
            }
        });
    }

    private static List<String> splitIds(String ids) {
        return TextUtils.isEmpty(ids) ? new ArrayList<String>() : Arrays.asList(ids.split(","));
    }

    /** Adds the departments under parentId, each followed by its users and then its own subtree. */
    private void addDep(HashMap<String, Object> deps, String parentId, int level) {
        // Read on each call; when hiddenUsers is absent, isHidden returns false.
        Object[] hiddenUsers = (Object[]) app.getOrg().get("hiddenUsers");
        String self = app.getCurrentUser(false).getUser_id().toString();
        for (String depId : deps.keySet()) {
            HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(depId);
            if (!dep.get("parent_id").toString().equals(parentId))
                continue;
            Object[] depUsers = (Object[]) dep.get("users");
            // hasChild is counted from the raw subDeps and users arrays, before any user is
            // filtered out below.
            boolean hasChild = ((Object[]) dep.get("subDeps")).length > 0 || depUsers.length > 0;
            Element depEl = new Element("dep", dep.get("name").toString(), level, Integer.parseInt(depId),
                    Integer.parseInt(parentId), hasChild, false, 0, 0);
            elementsData.add(depEl);
            // Only roots are shown at first; deeper nodes enter elements through expand.
            if (parentId.equals("0"))
                elements.add(depEl);

            for (Object userId : depUsers) {
                String uid = userId.toString();
                HashMap<String, Object> user = (HashMap<String, Object>) users.get(uid);
                // A user is skipped when it has no record in users, is listed as hidden, is the
                // signed-in user while showSelf is false, or is outside a given limitIds.
                if (user == null || isHidden(hiddenUsers, uid)
                        || (!showSelf && uid.equals(self)) || (limitIds != null && !limitIds.contains(uid)))
                    continue;
                // Users sit one level below their department and take its id as their parent id,
                // which expand matches on; sex and head_id fill the last two arguments, which are
                // 0 for departments.
                Element userEl = new Element("user", user.get("name").toString(), level + 1, Integer.parseInt(uid),
                        Integer.parseInt(depId), false, false, Integer.parseInt(user.get("sex").toString()),
                        Integer.parseInt(user.get("head_id").toString()));
                userEl.setIsChecked(ids.contains(uid));
                elementsData.add(userEl);
            }
            // Recursing after the users puts each department's users before its sub-departments in
            // elementsData, and so also in the expanded rows.
            addDep(deps, depId, level + 1);
        }
    }

    private static boolean isHidden(Object[] hiddenUsers, String uid) {
        if (hiddenUsers != null) {
            for (Object hidden : hiddenUsers) {
                if (hidden.toString().equals(uid))
                    return true;
            }
        }
        return false;
    }

    /** Shows or hides the direct children of a department, right below it. */
    private void expand(Element element, int position) {
        // Closing removes every following row deeper than this one, which also drops the rows of
        // expanded descendants; with A(0), u1(1), A1(1), u2(2), B(0), closing A removes u1, A1 and
        // u2 and stops at B.
        if (element.isExpanded()) {
            element.setExpanded(false);
            int i = position + 1;
            while (i < elements.size() && elements.get(i).getLevel() > element.getLevel())
                elements.remove(i);
        } else {
            element.setExpanded(true);
            int i = position + 1;
            // Opening inserts, right below this row, each node whose parent id equals this
            // department's id, in elementsData order. Each is marked closed because its own
            // children are not inserted.
            for (Element e : elementsData) {
                if (e.getParendId() == element.getId()) {
                    e.setExpanded(false);
                    elements.add(i++, e);
                }
            }
        }
        treeAdapter.notifyDataSetChanged();
    }

    private void search(String key) {
        searchElements.clear();
        if (!TextUtils.isEmpty(key)) {
            for (Element e : elementsData) {
                // Only users are matched, and each id at most once, even though a user may have
                // several elements.
                if (!e.getType().equals("user") || containsId(searchElements, e.getId()))
                    continue;
                // The record exists, since addDep made user elements only for ids found in users.
                HashMap<String, Object> user = (HashMap<String, Object>) users.get("" + e.getId());
                // A user matches when its name contains the key, when its cc value contains it,
                // or, for keys of two or more characters, when its fc value contains it.
                if (e.getContentText().toLowerCase().contains(key)
                        || (user.get("cc") != null && user.get("cc").toString().contains(key))
                        || (key.length() > 1 && user.get("fc") != null && user.get("fc").toString().contains(key)))
                    searchElements.add(e);
            }
        }
        // An empty key hides the results and shows the tree again.
        lvSearch.setVisibility(TextUtils.isEmpty(key) ? View.GONE : View.VISIBLE);
        lvTree.setVisibility(TextUtils.isEmpty(key) ? View.VISIBLE : View.GONE);
        searchAdapter.notifyDataSetChanged();
    }

    private static boolean containsId(List<Element> list, int id) {
        for (Element e : list) {
            if (e.getId() == id)
                return true;
        }
        return false;
    }

    private boolean isSelected(int id) {
        return containsId(selected, id);
    }

    /** Ticks or unticks a user everywhere it appears; a single-select pick returns at once. */
    private void toggle(Element element) {
        // In single-select mode a new tick first clears every tick and empties selected, so at
        // most one user is chosen when ok returns it.
        boolean checked = !element.isChecked();
        if (checked && !isMutiSelect) {
            for (Element e : elementsData)
                e.setIsChecked(false);
            selected.clear();
        }
        // Every copy of the user across departments gets the same tick.
        for (Element e : elementsData) {
            if (e.getType().equals("user") && e.getId() == element.getId())
                e.setIsChecked(checked);
        }
        element.setIsChecked(checked);
        // processElement is called after the tick changes, so it sees the new state.
        galleryAdapter.processElement(element);
        treeAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
        // Unticking in single-select mode does not close the screen.
        if (checked && !isMutiSelect)
            ok();
    }

    public void scrollSelected() {
        rvSelected.scrollToPosition(selected.size() - 1);
    }

    /** The chosen elements as the selectors return them: ids joined by commas, or JSON for forWeb. */
    static String buildArgs(List<Element> chosen, boolean forWeb) {
        // For forWeb each element becomes a map holding its id as a string and its name, and the
        // list is serialised to JSON with Gson.
        if (forWeb) {
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            for (Element e : chosen) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("id", "" + e.getId());
                map.put("name", e.getContentText());
                list.add(map);
            }
            return Utility.CreateGson().toJson(list);
        }
        // Otherwise ids are joined by commas with no trailing comma: ids 3 and 7 give "3,7", and
        // an empty list gives an empty string.
        String args = "";
        for (Element e : chosen)
            args += (args.equals("") ? "" : ",") + e.getId();
        return args;
    }

    public void ok() {
        Intent data = new Intent();
        // The result comes from selected, not from the ticks in the tree.
        data.putExtra("args", buildArgs(selected, forWeb));
        setResult(RESULT_OK, data);
        finish();
    }

    public void onToolButtonClick(View v) {
        // Back leaves without a result; btn_more returns the current choice.
        if (v.getId() == R.id.btn_back)
            finish();
        else if (v.getId() == R.id.btn_more)
            ok();
    }
}
