/*
 * Lists one box of messages and lets the user search it or move messages from it. onCreate reads
 * the extras through initExtras, binds the whole-list adapter, builds the menu and calls onLoad. A
 * search keyword switches both the bound adapter and the list onLoad fills, so elements and
 * searchElements each hold one view's rows. Selection mode lives in moveType: it sets both
 * adapters' show flag and which menu items appear, and 确定 sends the checked ids to
 * RenXinMoveActivity. Subclasses override initExtras, showList and menuTitle, and they must still
 * call createMoreMenu.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of one system box, tag, folder or template (extras msgType, title, msgTypeId,
 * templateId), from taskmsg/getList. The search box asks the same service with a keyword; the
 * menu's 标记/归档 turn on selection mode, and 确定 hands the checked ids to RenXinMoveActivity.
 */
public class RenXinActivity extends BaseActivity {

	protected ListView listview;
	protected EditText et_search;
	protected Handler handler;
	protected String msgType;
	protected int msgTypeId;
	protected int templateId;
	/**
	 * An empty keyword means the whole list; any other text selects searchElements and
	 * searchAdapter in showList, onLoad and onMove.
	 */
	protected String keyword = "";
	/**
	 * Filled only by onLoad, on the UI thread, while the keyword is empty; searchElements is
	 * filled the same way while a keyword is set.
	 */
	protected List<RenXinElement> elements = new ArrayList<RenXinElement>();
	protected List<RenXinElement> searchElements = new ArrayList<RenXinElement>();
	/**
	 * The click listeners hold this object, so loadUnread refills it in place and never replaces
	 * it.
	 */
	protected List<Msg_group> unReadLists = new ArrayList<Msg_group>();
	protected RenxinAdapter adapter;
	protected RenXinSearchAdapter searchAdapter;
	private PopupWindow popMoreMenu;
	/** 标签 or 文件夹 while selection mode is on. */
	private String moveType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renxin_list);
		handler = new Handler();
		// Must run before the next line, because a subclass's initExtras may put the "title" extra
		// that line reads.
		initExtras(getIntent());
		((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("title"));
		listview = (ListView) findViewById(R.id.listview);
		// Shows tv_empty whenever the bound adapter has no rows.
		listview.setEmptyView(findViewById(R.id.tv_empty));
		adapter = new RenxinAdapter(this, elements);
		searchAdapter = new RenXinSearchAdapter(this, searchElements);
		// Binds the whole list first, because keyword starts empty.
		showList();
		et_search = (EditText) findViewById(R.id.et_search);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Trimmed, so a box holding only spaces gives "" and shows and reloads the
					// whole list.
					keyword = v.getText().toString().trim();
					// Binds first so that onLoad, which reads keyword, fills the list that is now
					// on screen.
					showList();
					onLoad();
					// Consumes the search action; other editor actions return false and get the
					// default handling.
					return true;
				}
				return false;
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Clearing the box goes back to the whole list.
				if (s.length() == 0 && !TextUtils.isEmpty(keyword)) {
					keyword = "";
					// Shows the whole list as last loaded; no request is made here.
					showList();
				}
			}
		});
		// Runs before any tap can happen, so popMoreMenu already exists when onToolButtonClick
		// shows it.
		menuTitle();
		onLoad();
	}

	protected void initExtras(Intent intent) {
		msgType = intent.getStringExtra("msgType");
		// 0 is the default for a missing extra, and onLoad leaves a 0 value out of the request.
		msgTypeId = intent.getIntExtra("msgTypeId", 0);
		templateId = intent.getIntExtra("templateId", 0);
	}

	/** Binds the whole list, or the search results while a keyword is set. */
	protected void showList() {
		if (TextUtils.isEmpty(keyword)) {
			listview.setAdapter(adapter);
			// New listeners are bound to the adapter being shown, so a position resolves against
			// that adapter's list.
			listview.setOnItemClickListener(new RenxinItemClickListener(this, adapter, unReadLists));
			listview.setOnItemLongClickListener(new RenxinItemLongClickListener(this, adapter, msgType, msgTypeId));
		} else {
			// The search adapter gets the current keyword before it is bound.
			searchAdapter.setKeyword(keyword);
			listview.setAdapter(searchAdapter);
			listview.setOnItemClickListener(new RenxinItemClickListener(this, searchAdapter, unReadLists));
			listview.setOnItemLongClickListener(new RenxinSearchItemLongClickListener(this, searchAdapter, msgType, msgTypeId));
		}
	}

	/** Loads the list shown now (the whole list or the search results) again. */
	public void onLoad() {
		// Runs on the calling thread and finishes before the request thread starts.
		loadUnread();
		// Keyword, list and adapter are taken at call time: if the user searches "abc" and clears
		// the box before the reply, the rows still go into searchElements and the whole list is
		// not touched.
		final String word = keyword;
		final List<RenXinElement> target = TextUtils.isEmpty(word) ? elements : searchElements;
		final RenxinAdapter targetAdapter = TextUtils.isEmpty(word) ? adapter : searchAdapter;
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("msgType", msgType);
					// A 0 filter is left out of the request, not sent as 0.
					if (msgTypeId != 0)
						reqMap.put("msgTypeId", msgTypeId);
					if (templateId != 0)
						reqMap.put("templateId", templateId);
					if (!TextUtils.isEmpty(word))
						reqMap.put("keyword", word);
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/getList", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						Gson gson = Utility.CreateGson();
						final List<RenXinElement> lists = gson.fromJson(gson.toJson(resMap.get("list")), new TypeToken<ArrayList<RenXinElement>>() {
						}.getType());
						handler.post(new Runnable() {
							public void run() {
								// Clearing and refilling on the UI thread keeps the adapter from
								// seeing a half-built list; a null result shows an empty list.
								target.clear();
								if (lists != null)
									target.addAll(lists);
								targetAdapter.notifyDataSetChanged();
							}
						});
					} else if (resMap.containsKey("message")) {
						error = resMap.get("message").toString();
					} else {
						error = "数据加载失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = "数据加载失败：" + ex.getMessage();
				} finally {
					// No dialog here; the finally block only shows an alert, and only when error
					// is non-empty.
					final String finalError = error;
					handler.post(new Runnable() {
						public void run() {
							if (!TextUtils.isEmpty(finalError))
								ApplicationHelper.Alert(RenXinActivity.this, finalError);
						}
					});
				}
			}
		}).start();
	}

	/** The unread 任信 app messages, which a row tap marks read. */
	private void loadUnread() {
		// Cleared before the query, so a failed query leaves the list empty and the failure only
		// in the debug log.
		unReadLists.clear();
		try {
			Msg_groupDao dao = DBHelper.getSession(this, false).getMsg_groupDao();
			// Picks the current user's groups of type app_msg with app_code taskmsg and an unread
			// count above 0.
			unReadLists.addAll(dao.queryBuilder().where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
					Msg_groupDao.Properties.Type.eq("app_msg"), Msg_groupDao.Properties.App_code.eq("taskmsg"),
					Msg_groupDao.Properties.Unread_count.gt(0)).list());
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	protected void menuTitle() {
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		// With moveType null the menu offers 标记 and 归档; in selection mode it offers 确定 and 取消.
		if (moveType == null) {
			moreMenuList.add(menu("标        记", new View.OnClickListener() {
				public void onClick(View v) {
					onSelectMode("标签");
				}
			}));
			moreMenuList.add(menu("归        档", new View.OnClickListener() {
				public void onClick(View v) {
					onSelectMode("文件夹");
				}
			}));
		} else {
			moreMenuList.add(menu("确        定", new View.OnClickListener() {
				public void onClick(View v) {
					onMove();
				}
			}));
			moreMenuList.add(menu("取        消", new View.OnClickListener() {
				public void onClick(View v) {
					onSelectMode(null);
				}
			}));
		}
		// Rebuilds popMoreMenu on every call, so each mode change replaces the popup.
		createMoreMenu(moreMenuList);
	}

	protected Map<String, Object> menu(String text, View.OnClickListener onClick) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Every item shows the same icon; only the text differs.
		map.put("img", R.drawable.icon_add);
		map.put("text", text);
		// SimpleAdapter binds only img and text; the listener is read back from the map by
		// position when the item is clicked.
		map.put("onClick", onClick);
		return map;
	}

	private void onSelectMode(String type) {
		// A null type leaves selection mode; both adapters get the same flag, so the mode holds
		// whichever list is bound.
		moveType = type;
		adapter.setShow(type != null);
		searchAdapter.setShow(type != null);
		menuTitle();
	}

	private void onMove() {
		// Takes the checked ids from the adapter now on screen; an empty or null result stops with
		// an alert.
		String ids = TextUtils.isEmpty(keyword) ? adapter.getCheckedIds() : searchAdapter.getCheckedIds();
		if (TextUtils.isEmpty(ids)) {
			ApplicationHelper.Alert(this, "还没有选择任信");
			return;
		}
		Intent intent = new Intent(this, RenXinMoveActivity.class);
		intent.putExtra("type", moveType);
		intent.putExtra("msgIds", ids);
		// Request code 1003; onActivityResult leaves selection mode and reloads only when the
		// result is RESULT_OK.
		startActivityForResult(intent, 1003);
	}

	@Override
	public void createMoreMenu(final List<Map<String, Object>> dataList) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_moremenu, null);
		ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
		listView.setAdapter(new SimpleAdapter(this, dataList, R.layout.listview_moremenu, new String[]{"img", "text"},
				new int[]{R.id.img_mormenu, R.id.txt_mormenu}));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismisses first, because the action may call menuTitle, which replaces
				// popMoreMenu with a new popup.
				popMoreMenu.dismiss();
				((View.OnClickListener) dataList.get(position).get("onClick")).onClick(view);
			}
		});
		// Replaces any earlier popup; the old one is no longer referenced.
		popMoreMenu = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		popMoreMenu.setFocusable(true);
		popMoreMenu.setOutsideTouchable(true);
		// A background drawable is what lets focus and outside touches close the popup on older
		// Android versions.
		popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
		Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		// An empty menu hides the button; INVISIBLE keeps its space in the title bar.
		btnMore.setVisibility(dataList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			// popMoreMenu is non-null only because onCreate's menuTitle always reaches
			// createMoreMenu.
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/** Always RESULT_OK: reading or moving messages changes the home screen's counts. */
	protected void goBack() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1002 reloads whatever the result, so a screen opened with it that returns cancelled
		// still refreshes the list.
		if (requestCode == 1002) {
			onLoad();
		} else if (requestCode == 1003 && resultCode == RESULT_OK) {
			onSelectMode(null);
			onLoad();
		}
	}
}
