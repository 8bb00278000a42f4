/*
 * Shows the current user's chat groups from the local database and returns the tapped one to the
 * caller as the extras groupType, groupId, groupName and otherId. A new chat can instead be
 * started through the user selector with request code 1000, and its result is turned into the same
 * four extras. When several users are picked, a temporary group is first created on the server
 * from a background thread. Each successful path ends in setResult with RESULT_OK and finish,
 * while back only finishes. onCreate passes an empty list to createMoreMenu, so the more button
 * stays invisible here.
 */
package com.dorderio.parent.ui.chat;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择聊天群Activity
 * 
 */
public class SelectChatActivity extends BaseActivity {

	/**
	 * The backing list is shared with chatAdapter, and loadData refills it in place so the
	 * adapter's reference stays valid.
	 */
	private List<Msg_group> elements;
	private ChatSelectorAdapter chatAdapter;
	private LinearLayout ll_new;
	/**
	 * Set only when createMoreMenu gets more than one entry, and read by the popup's item clicks.
	 */
	List<Map<String, Object>> moreMenuList;
	/**
	 * Built only in the more-than-one-entry branch of createMoreMenu, and shown by
	 * onToolButtonClick.
	 */
	PopupWindow popMoreMenu;
	/**
	 * When true, a selector result with several ids is returned as one comma-separated otherId
	 * instead of creating a temporary group.
	 */
	private boolean isNetDisk = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectchat);
		Intent intent = getIntent();

		// 标题
		String title = null;
		if (intent.hasExtra("title")) {
			title = intent.getStringExtra("title");
		}
		if (intent.hasExtra("netdisk")) {
			isNetDisk = intent.getBooleanExtra("netdisk", false);
		}

		// A missing or empty title falls back to the default text.
		if (TextUtils.isEmpty(title)) {
			title = "选择";
		}
		TextView titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText(title);

		// 新聊天
		ll_new = (LinearLayout) findViewById(R.id.ll_new);

		getLayoutInflater();
		elements = new ArrayList<Msg_group>();
		ListView lv_chat = (ListView) findViewById(R.id.lv_chat);
		chatAdapter = new ChatSelectorAdapter(elements, this);
		lv_chat.setAdapter(chatAdapter);
		lv_chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Tapping a row returns that group at once through ok.
				ok(elements.get(position));
			}

		});

		// loadData runs after the adapter is attached, so its notifyDataSetChanged refreshes the
		// visible list.
		loadData();
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

		// An empty list makes createMoreMenu hide the button and return early, so no popup is
		// built.
		createMoreMenu(moreMenuList);
	}

	private void loadData() {
		try {
			Msg_groupDao msgGroupDao = DBHelper.getSession(this, false)
					.getMsg_groupDao();
			QueryBuilder<Msg_group> qb = msgGroupDao.queryBuilder();
			// Only rows of the signed-in user whose type is im_msg or im_file are kept. They are
			// sorted descending by Top_flag, then Msg_time, then Create_time.
			WhereCondition where = Msg_groupDao.Properties.User_id.eq(Utility
					.GetApplication(this).getCurrentUser(false).getUser_id());
			where = qb.and(where, Msg_groupDao.Properties.Type.in("im_msg",
					"im_file"));
			List<Msg_group> tempList = qb
					.where(where)
					.orderDesc(Msg_groupDao.Properties.Top_flag,
							Msg_groupDao.Properties.Msg_time,
							Msg_groupDao.Properties.Create_time).list();
			// The list is cleared only after the query succeeds, so a failed query keeps the
			// previous rows.
			elements.clear();
			elements.addAll(tempList);

		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
		// The adapter is notified even after a failure, and the guard covers calls made before the
		// adapter exists.
		if (chatAdapter != null) {
			chatAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void createMoreMenu(List<Map<String, Object>> menuList) {
		// 首先获取更多按钮元素
		final Button btnMore = (Button) findViewById(R.id.btn_more);

		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		// The button starts as an invisible, icon-only control, and each branch below decides
		// whether to show it.
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		// With no entries the button stays invisible.
		if (menuList.size() == 0) {
			return;
		} else if (menuList.size() == 1) {
			// With a single entry the button acts directly: it shows the entry's text when there
			// is no img, or its icon otherwise. The entry's listener then replaces the one set
			// above.
			HashMap<String, Object> menu = (HashMap<String, Object>) menuList
					.get(0);
			Integer iconId = (Integer) menu.get("img");
			if (iconId == null) {
				btnMore.setText(menu.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				// setCompoundDrawables needs explicit bounds, so the icon is given its own minimum
				// size.
				Drawable icon = getResources().getDrawable(iconId);
				icon.setBounds(0, 0, icon.getMinimumWidth(),
						icon.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, icon, null);
			}
			View.OnClickListener onClickListener = (View.OnClickListener) menu
					.get("onClick");
			btnMore.setOnClickListener(onClickListener);
			btnMore.setVisibility(View.VISIBLE);
		} else {
			View contentView = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.popupwindow_moremenu, null);
			ListView listView = (ListView) contentView
					.findViewById(R.id.list_moremenu);
			// Entries are maps keyed img, text and onClick, and the adapter binds the first two to
			// the row views.
			moreMenuList = menuList;
			// 数据
			SimpleAdapter adp = new SimpleAdapter(this, moreMenuList,
					R.layout.listview_moremenu, new String[] { "img", "text" },
					new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			listView.setAdapter(adp);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The chosen entry's own listener runs with the row view, then the popup
					// closes.
					View.OnClickListener onClickListener = (View.OnClickListener) moreMenuList
							.get(position).get("onClick");
					onClickListener.onClick(view);
					popMoreMenu.dismiss();
				}
			});

			popMoreMenu = new PopupWindow(contentView,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Being focusable and having a background drawable lets a touch outside the popup, or
			// the back key, dismiss it.
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the tapped group. Null group or other ids are sent as empty strings, while type and
	 * name pass through as they are.
	 */
	private void ok(Msg_group msgGroup) {
		Intent data = new Intent();
		data.putExtra("groupType", msgGroup.getGroup_type());
		data.putExtra(
				"groupId",
				msgGroup.getGroup_id() == null ? "" : msgGroup.getGroup_id()
						.toString());
		data.putExtra("groupName", msgGroup.getName());
		data.putExtra(
				"otherId",
				msgGroup.getOther_id() == null ? "" : msgGroup.getOther_id()
						.toString());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Finishes without setResult, so the caller receives RESULT_CANCELED.
	 */
	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			goBack();
			break;
		case R.id.btn_more:
			// Relies on the popup that createMoreMenu builds for more than one entry.
			popMoreMenu.showAsDropDown(v, 0, 0);
			break;
		}
	}

	/**
	 * Request code 1000 is the one onActivityResult checks for the selector's answer.
	 */
	public void onNewClick(View v) {
		ApplicationHelper.openUserSelector(this, "发起聊天", null, null, true,
				false, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 1000) { // 选择人员
			String groupType = null;
			String groupId = null;
			String groupName = null;
			String otherId = null;
			// A result with args carries comma-separated user ids; without args the selector has
			// already chosen a group.
			if (data.hasExtra("args")) {
				// 打开虚拟群聊聊天
				final String userId = data.getStringExtra("args");
				// An empty args value leaves the activity open with no result.
				if (!TextUtils.isEmpty(userId)) {
					if (isNetDisk) {
						okWithSelector(groupType, groupId, groupName, userId);
					} else {
						String[] userIds = userId.split(",");
						// One id becomes otherId, with type, group id and name left null; for
						// example, args 12 gives otherId 12.
						if (userIds.length == 1) {
							otherId = userId;
							okWithSelector(groupType, groupId, groupName,
									otherId);
						} else {
							// 选择多人时，需先创建临时群获取群ID和群名然后再进行调用
							final String groupUsers = userId + ","
									+ app.getCurrentUser(false).getUser_id();
							// The current user is appended to the members, so picks 12,34 made by
							// user 7 give 12,34,7. The server request runs off the main thread,
							// and the activity finishes from that thread.
							Thread newsThread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										HashMap<String, Object> reqMap = new HashMap<String, Object>();
										reqMap.put("type", "temp");
										reqMap.put("userIdList", groupUsers);
										HashMap<String, Object> resMap = ServerHelper
												.RequestService("sys",
														"group/add", reqMap,
														app);
										// Server code 0 means the temporary group was created, and
										// its returned id and name fill a local Group.
										if (resMap.get("code").toString()
												.equals("0")) {
											// 添加到当前用户的群列表
											Group group = new Group();
											group.setId(Integer.parseInt(resMap
													.get("groupId").toString()));
											group.setName(resMap.get(
													"groupName").toString());
											group.setUser_id(app
													.getCurrentUser(false)
													.getUser_id());
											group.setType("temp");
											String[] ids = groupUsers.split(",");
											int[] toAddUsers = new int[ids.length];
											// Each member id must parse as an int, otherwise the
											// catch below shows an alert.
											for (int i = 0; i < ids.length; i++) {
												toAddUsers[i] = Integer
														.parseInt(ids[i]);
											}
											group.setUsers(toAddUsers);
											// The group is stored in the current user's group map
											// under its id as a string key.
											app.getCurrentUser(false).getGroups()
													.put("" + group.getId(),
															group);

											// 更新通讯录
											BroadcastHelper
													.getInstance()
													.sendNativeBroadcast(
															app,
															"com.dorderio.parent.orgStructChange",
															"");

											// 插入群变更通知消息
											MessageHelper
													.insertNoticeMessage(
															app,
															"您将"
																	+ UserHelper.getUserNamesByIds(
																			groupUsers,
																			SelectChatActivity.this,
																			true,
																			true)
																	+ "加入群聊",
															group.getType(),
															Integer.valueOf(group
																	.getId()),
															group.getName(),
															null);
											// Waits 200 ms after the broadcast and the notice
											// insert, then returns the new group with otherId left
											// null.
											Thread.sleep(200);
											// 发起群聊
											okWithSelector(group.getType(), ""
													+ group.getId(),
													group.getName(), null);
										} else {
											// On a non-zero code the server message is shown only
											// if it is present, and the activity stays open.
											if (resMap.containsKey("message")) {
												ApplicationHelper.Alert(
														SelectChatActivity.this,
														resMap.get("message")
																.toString());
											}
										}
									} catch (Exception ex) {
										// Any failure, including a missing code or an id that does
										// not parse, shows a generic alert.
										ApplicationHelper.Alert(
												SelectChatActivity.this,
												"创建临时群出错");
										Utility.DebugError(ex);
									}
								}
							});
							newsThread.start();
						}
					}
				}
			} else {
				// 打开一对一聊天,群聊,网盘
				groupType = data.getStringExtra("groupType");
				// These extras come straight from the selector, and otherId stays null on this
				// path.
				groupId = data.getStringExtra("groupId");
				groupName = data.getStringExtra("groupName");
				okWithSelector(groupType, groupId, groupName, otherId);
			}
		}
	}

	/**
	 * 使用选择器时关闭选择器
	 */
	public void okWithSelector(String groupType, String groupId,
			String groupName, String otherId) {
		// Sends the same four extras as ok, but the values pass through unchanged, so any of them
		// may be null.
		Intent data = new Intent();
		data.putExtra("groupType", groupType);
		data.putExtra("groupId", groupId);
		data.putExtra("groupName", groupName);
		data.putExtra("otherId", otherId);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackKey() {
		// The back key leaves without a result, the same as the back button.
		goBack();
	}
}
