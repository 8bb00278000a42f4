/*
 * Shows which members of a group have read a given message and which have not, with two toggle
 * buttons switching between the lists. onCreate takes serverId, groupId and groupType from the
 * launching Intent and calls initData. initData loads the ids that have read the message through
 * MessageHelper, then builds allList: the group's members other than the current user. For "dep"
 * and "role" groups it uses the cached org map; for other types it makes a "group/get" server
 * request on a worker thread. Each path ends on the main thread by hiding the loading view and
 * calling loadData for the unread list, which refills the datas list the adapter displays.
 */
package com.dorderio.parent.ui.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MsgReceiveListActivity extends BaseActivity {
	private ListView listview;
	private FrameLayout loading;
	private MsgReceiveListAdapter adapter;
	/**
	 * Shared with the adapter by reference, so loadData edits it in place rather than replacing
	 * it.
	 */
	private List<Integer> datas;
	private Handler handler;
	private ToggleButton unreadBt;
	private ToggleButton readBt;
	/**
	 * Receiver ids that have read the message, filled in initData.
	 */
	private List<Integer> reads = new ArrayList<>();
	/**
	 * Group members other than the current user, written in initData or in a runnable posted to
	 * the main thread.
	 */
	private List<Integer> allList = new ArrayList<>();
	private int serverId;
	private String groupId;
	private Group group;
	private String groupType;
	private int readNum = 0;
	private int unreadNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_receive_list);
		// Created on the main thread, so handler.post runs work there. The worker thread in
		// initData relies on this to update views.
		handler = new Handler();
		datas = new ArrayList<>();
		listview = (ListView) findViewById(R.id.listview);
		unreadBt = (ToggleButton) findViewById(R.id.unread);
		readBt = (ToggleButton) findViewById(R.id.read);
		loading = (FrameLayout) findViewById(R.id.loading);
		adapter = new MsgReceiveListAdapter(this, datas);
		listview.setAdapter(adapter);
		Intent intent = getIntent();
		serverId = intent.getIntExtra("serverId", 0);
		groupId = intent.getStringExtra("groupId");
		groupType = intent.getStringExtra("groupType");
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("消息接收人列表");
		// Unread is the initial tab, matching the "未读" list that initData loads.
		unreadBt.setChecked(true);
		// Exceptions from initData, such as a failed cast of an org map entry, are only printed;
		// in that case the loading view is never hidden.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initData() throws Exception {
		// readNum stays 0 and reads stays empty when this list is null or empty.
		List<Integer> readList = MessageHelper.getMsgReadLists(this, serverId);
		if (readList != null && readList.size() > 0) {
			readNum = readList.size();
			reads.clear();
			for (Integer receiverId : readList) {
				reads.add(receiverId);
			}
		}
		// A member id is kept only if it is a key in the org's users map and differs from the
		// current user's id.
		HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
		if (groupType.equals("dep")) {
			HashMap<String, Object> deps = (HashMap<String, Object>) app.getOrg().get("deps");
			if (deps != null && deps.containsKey(groupId)) {
				HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(groupId);
				Object[] userIds = (Object[]) dep.get("users");
				allList.clear();
				for (Object object : userIds) {
					if (users.containsKey(object.toString())) {
						int id = Integer.parseInt(object.toString());
						if (id != app.getCurrentUser(false).getUser_id()) {
							allList.add(id);
						}
					}
				}
				// Posted rather than run directly, so the view change and loadData run from the
				// main thread's queue after initData returns.
				handler.post(new Runnable() {

					@Override
					public void run() {
						unreadNum = allList.size() - readNum;
						loading.setVisibility(View.GONE);
						loadData("未读");
					}
				});
			}
		} else if (groupType.equals("role")) {
			HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
			if (roles != null && roles.containsKey(groupId)) {
				HashMap<String, Object> role = (HashMap<String, Object>) roles.get(groupId);
				Object[] userIds = (Object[]) role.get("users");
				allList.clear();
				for (Object object : userIds) {
					if (users.containsKey(object.toString())) {
						int id = Integer.parseInt(object.toString());
						if (id != app.getCurrentUser(false).getUser_id()) {
							allList.add(id);
						}
					}
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						unreadNum = allList.size() - readNum;
						loading.setVisibility(View.GONE);
						loadData("未读");
					}
				});
			}
		} else {
			// Other group types are not read from the org cache, so their members come from the
			// server. The loading dialog stays up until the finally block's runnable dismisses it.
			final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在获取接收人信息，请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("groupId", groupId);
					String message = null;

					try {
						HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/get", reqMap, app);
						// A code of "0" means success; any other code puts the server's message
						// into the toast text.
						if (resMap.get("code").toString().equals("0")) {
							Gson gson = Utility.CreateGson();
							// The group map is turned back into JSON and parsed into a Group
							// through the app's Gson setup.
							String str = gson.toJson(resMap.get("group"));
							group = gson.fromJson(str, new TypeToken<Group>() {
							}.getType());
							// A non-empty comma-separated membersId such as "3,8,12" replaces
							// users with {3, 8, 12}. Otherwise users stays as parsed from the
							// JSON.
							if (!TextUtils.isEmpty(group.getMembersId())) {
								String[] memberIds = group.getMembersId().split(",");
								group.setUsers(Utility.toIntArray(memberIds));
							}
							// This runnable is posted before the finally block's one, so allList
							// and the list are updated before the dialog is dismissed.
							handler.post(new Runnable() {

								@Override
								public void run() {
									allList.clear();
									for (int id : group.getUsers()) {
										if (id != app.getCurrentUser(false).getUser_id()) {
											allList.add(id);
										}
									}
									unreadNum = allList.size() - readNum;
									loading.setVisibility(View.GONE);
									loadData("未读");
								}
							});
						} else {
							// 请求出错
							String info = resMap.get("message").toString();
							message = "获取信息失败：" + info;
						}
					} catch (Exception ex) {
						Utility.DebugError(ex);
						message = "获取信息失败:" + ex.getMessage();
					} finally {
						// The finally runnable runs on success and on failure, but shows a toast
						// only when an error path has set message.
						final String finalMessage = message;
						handler.post(new Runnable() { // 使用handler的post方法，运行主进程中的组件
									@Override
									public void run() {
										UIHelper.dismissLoadingDialog(loadPd, MsgReceiveListActivity.this);
										if (!TextUtils.isEmpty(finalMessage))
											Toast.makeText(MsgReceiveListActivity.this, finalMessage, Toast.LENGTH_SHORT).show();
									}
						});
					}
				}
			}).start();
		}

	}

	/**
	 * Example: allList {5, 6, 7} and reads {6} give the unread list {5, 7}. Any type other than
	 * "未读" shows reads as stored. The labels show readNum and allList.size() - readNum, here 1 and
	 * 2.
	 */
	private void loadData(String type) {
		try {
			datas.clear();
			if (type.equals("未读")) {
				datas.addAll(allList);
				datas.removeAll(reads);
			} else {
				datas.addAll(reads);
			}
			readBt.setText("已读(" + readNum + ")");
			unreadBt.setText("未读(" + (allList.size() - readNum) + ")");
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onUnReadonClick(View v) {
		// A ToggleButton flips its own checked state before its click handler runs, so isChanged
		// is true only when unread was unchecked before the tap. The state is then forced to
		// unread-selected either way, so tapping the active tab reloads nothing.
		boolean isChanged = unreadBt.isChecked();
		unreadBt.setChecked(true);
		readBt.setChecked(false);
		readBt.setTextColor(Color.parseColor("#a9a9a9"));
		unreadBt.setTextColor(Color.parseColor("#0081ff"));
		if (isChanged)
			loadData("未读");
	}

	public void onReadonClick(View v) {
		// This reads the other button's state: if unread was selected, this tap is a real switch
		// and the read list is loaded.
		boolean isChanged = unreadBt.isChecked();
		readBt.setChecked(true);
		unreadBt.setChecked(false);
		unreadBt.setTextColor(Color.parseColor("#a9a9a9"));
		readBt.setTextColor(Color.parseColor("#0081ff"));
		if (isChanged)
			loadData("已读");
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		}
	}

	private void goBack() {
		finish();
	}
}
