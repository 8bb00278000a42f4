/*
 * Builds a flat list of departments and users from the cached org map, and lets the user tick
 * people either in the tree or in a search list. The tree adapter and the search adapter read the
 * same list, and the strip of chosen people reads the selected list. Ticks made through either
 * list therefore show in the other list and in the strip. Confirming copies the picks and resolves
 * each address on a worker thread. The handler then posts the result back to the main thread,
 * where the activity either returns it or stays open.
 */
package com.dorderio.parent.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Sys_user;
import com.dorderio.parent.db.Sys_userDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.contact.Element;
import com.dorderio.parent.ui.contact.GalleryAdapter;
import com.dorderio.parent.ui.contact.SelectorSearchAdapter;
import com.dorderio.parent.ui.contact.SelectorTreeViewAdapter;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picks mail receivers from the org tree (or a search of its users), with the chosen ones in a
 * strip. The result "data" holds their addresses joined by ";", "type" echoes the extra. An
 * address comes from the org, the local user table, or else sys:user/get.
 * Extras: type, isMutiSelect (one tap picks and returns when false; default true).
 */
public class SelectMailContactsActivity extends BaseActivity {
	/**
	 * Top-level departments only (parent id "0"); the tree adapter starts from these roots.
	 */
	private ArrayList<Element> elements = new ArrayList<Element>();
	/**
	 * Every department and user in depth-first order. A user listed in several departments appears
	 * once per department, each time as its own Element with the same id.
	 */
	private ArrayList<Element> elementsData = new ArrayList<Element>();
	/**
	 * Hits for the current search key, at most one per user id.
	 */
	private ArrayList<Element> searchElements = new ArrayList<Element>();
	/**
	 * Shared with the gallery adapter, so changes here show in the strip once it is notified.
	 */
	private ArrayList<Element> selected = new ArrayList<Element>();
	private SelectorTreeViewAdapter treeAdapter;
	private SelectorSearchAdapter searchAdapter;
	private GalleryAdapter galleryAdapter;
	private RecyclerView rvSelected;
	private ListView lvTree, lvSearch;
	/**
	 * Org users keyed by their id as a string.
	 */
	private HashMap<String, Object> users;
	/**
	 * Created on the main thread, so runnables posted from the worker thread in ok() run on the UI
	 * thread.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user);
		((TextView) findViewById(R.id.txt_title)).setText("选择收件人");
		Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setText("确定");
		btnMore.setVisibility(View.VISIBLE);
		handler = new Handler();
		boolean isMutiSelect = getIntent().getBooleanExtra("isMutiSelect", true);

		// If the org map or any entry is missing or malformed, the exception is logged and the
		// lists keep whatever was added before the failure.
		try {
			users = (HashMap<String, Object>) app.getOrg().get("users");
			addDep((HashMap<String, Object>) app.getOrg().get("deps"), "0", 0);
		} catch (Exception e) {
			Utility.DebugError(e);
		}

		galleryAdapter = new GalleryAdapter(this, selected);
		galleryAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
			@Override
			public void onItemClick(View view, int position) {
				Element element = selected.get(position);
				// Unticks every copy of this user, because one person can sit under several
				// departments.
				for (Element e : elementsData) {
					if (e.getType().equals("user") && e.getId() == element.getId())
						e.setIsChecked(false);
				}
				element.setIsChecked(false);
				galleryAdapter.processElement(element);
				treeAdapter.notifyDataSetChanged();
				searchAdapter.notifyDataSetChanged();
			}
		});
		rvSelected = (RecyclerView) findViewById(R.id.rv_selected);
		rvSelected.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		rvSelected.setAdapter(galleryAdapter);

		// Both lists share elementsData, so a pick in the search list shows in the tree too.
		treeAdapter = new SelectorTreeViewAdapter(this, elements, elementsData);
		lvTree = (ListView) findViewById(R.id.lv_tree);
		lvTree.setAdapter(treeAdapter);
		lvTree.setOnItemClickListener(new SelectMailTreeItemLongClickListener(treeAdapter, galleryAdapter, this, isMutiSelect));

		searchAdapter = new SelectorSearchAdapter(this, searchElements, elementsData);
		lvSearch = (ListView) findViewById(R.id.lv_search);
		lvSearch.setAdapter(searchAdapter);
		lvSearch.setOnItemClickListener(new SelectMailContractsItemClickListener(searchAdapter, treeAdapter, galleryAdapter, this, isMutiSelect));

		((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The key is trimmed and lowercased, and search() lowercases each name before
				// matching, so matching ignores case.
				search(s.toString().trim().toLowerCase());
			}
		});
	}

	/** The departments under parentId, each followed by its users and its own subtree. */
	private void addDep(HashMap<String, Object> deps, String parentId, int level) {
		// Siblings come out in HashMap key order, which is not sorted.
		for (String depId : deps.keySet()) {
			HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(depId);
			if (!dep.get("parent_id").toString().equals(parentId))
				continue;
			Object[] depUsers = (Object[]) dep.get("users");
			// A department can expand if it has sub-departments or users, even when none of those
			// users are found in the users map.
			boolean hasChild = ((Object[]) dep.get("subDeps")).length > 0 || depUsers.length > 0;
			Element depEl = new Element("dep", dep.get("name").toString(), level, Integer.parseInt(depId),
					Integer.parseInt(parentId), hasChild, false, 0, 0);
			elementsData.add(depEl);
			if (parentId.equals("0"))
				elements.add(depEl);
			for (Object userId : depUsers) {
				// Ids with no entry in the users map are skipped.
				HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
				if (user == null)
					continue;
				elementsData.add(new Element("user", user.get("name").toString(), level + 1, Integer.parseInt(userId.toString()),
						Integer.parseInt(depId), false, false, Integer.parseInt(user.get("sex").toString()),
						Integer.parseInt(user.get("head_id").toString())));
			}
			// Recurses with this department as the parent, so its sub-departments follow right
			// after its users.
			addDep(deps, depId, level + 1);
		}
	}

	private void search(String key) {
		searchElements.clear();
		// An empty key leaves the hit list empty, and the visibility lines below switch back to
		// the tree.
		if (!TextUtils.isEmpty(key)) {
			for (Element e : elementsData) {
				// Duplicates are dropped by id. For example, a user found under two departments is
				// listed once, as the first copy met.
				if (e.getType().equals("user") && e.getContentText().toLowerCase().contains(key) && !contains(searchElements, e.getId()))
					searchElements.add(e);
			}
		}
		lvSearch.setVisibility(TextUtils.isEmpty(key) ? View.GONE : View.VISIBLE);
		lvTree.setVisibility(TextUtils.isEmpty(key) ? View.VISIBLE : View.GONE);
		searchAdapter.notifyDataSetChanged();
	}

	private static boolean contains(ArrayList<Element> list, int id) {
		for (Element e : list) {
			if (e.getId() == id)
				return true;
		}
		return false;
	}

	public void scrollSelected() {
		rvSelected.scrollToPosition(selected.size() - 1);
	}

	/** Looks up the chosen users' addresses and returns them. */
	public void ok() {
		// The picks are copied so that further ticks made while the lookups run do not change this
		// batch.
		final ArrayList<Element> chosen = new ArrayList<Element>(selected);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String emails = "";
				String missing = "";
				// Example: A has a@x, B has no address and C has c@x, giving emails "a@x;c@x" and
				// missing "B". The toast names B and the activity still returns.
				for (Element e : chosen) {
					String email = getEmail(e.getId());
					if (TextUtils.isEmpty(email))
						missing += (missing.equals("") ? "" : "、") + e.getContentText();
					else
						emails += (emails.equals("") ? "" : ";") + email;
				}
				final String finalEmails = emails;
				final String finalMissing = missing;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!finalMissing.equals(""))
							ApplicationHelper.toastShort(SelectMailContactsActivity.this, finalMissing + "没有设置邮箱");
						// The activity returns when at least one address was found or nobody is
						// missing. With nothing chosen, it returns an empty "data". If everyone
						// chosen lacks an address, it only shows the toast and stays open.
						if (!finalEmails.equals("") || finalMissing.equals("")) {
							Intent data = new Intent();
							data.putExtra("data", finalEmails);
							data.putExtra("type", getIntent().getStringExtra("type"));
							setResult(RESULT_OK, data);
							finish();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Tries the org entry first, then the local user table, then the server. Any exception is
	 * logged and yields null, which ok() counts as missing. This runs on the worker thread because
	 * of the database and network calls.
	 */
	private String getEmail(int userId) {
		try {
			HashMap<String, Object> user = (HashMap<String, Object>) users.get("" + userId);
			if (user != null && user.get("email") != null && !user.get("email").toString().equals(""))
				return user.get("email").toString();
			Sys_user sysUser = DBHelper.getSession(this, false).getSys_userDao().queryBuilder()
					.where(Sys_userDao.Properties.Server_id.eq(userId)).limit(1).unique();
			if (sysUser != null && !TextUtils.isEmpty(sysUser.getEmail()))
				return sysUser.getEmail();
			HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
			reqMap.put("userId", userId);
			HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/get", reqMap, app);
			// Only code "0" is read as success; any other code falls through to null.
			if (resMap.get("code").toString().equals("0")) {
				Object email = ((HashMap<String, Object>) resMap.get("user")).get("email");
				return email == null ? null : email.toString();
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		return null;
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back)
			finish();
		else if (v.getId() == R.id.btn_more)
			ok();
	}
}
