/*
 * Lets the user tick members to remove from a group chat, working on the member list passed in the
 * "data" extra. onData drops the add and delete button entries, moves the current user to the top,
 * and fills the list the adapter shows. A tap toggles a member's checked flag, except for the
 * current user. The confirm button runs onSave, which splits members into removed ids and kept
 * members. For a new group it just returns the kept list. For an existing group it calls the
 * server on a worker thread, updates the group and its cached copy, records a notice, and returns
 * the updated group.
 */
package com.dorderio.parent.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteUserActivity extends BaseActivity{
	/**
	 * lists is the raw incoming list, placeholders included. elements is the filtered list shared
	 * with the adapter. currentLists holds the unchecked members and is rebuilt on each save.
	 */
	private ArrayList<Element> lists;
	private boolean isNewGroup;
	private ArrayList<Element> elements;
	private ArrayList<Element> currentLists;
	private Button btn_more;
	private ListView listview;
	private TextView titleView;
	private Group group;
	private DeleteUserAdapter adapter;
	private Handler handler;
	/**
	 * Kept as a field so the worker thread and the notice text can read the comma-separated
	 * removed ids.
	 */
	private String ids;
	private Local_user localUser;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);
		listview = (ListView) findViewById(R.id.lv_attachment);
		titleView = (TextView) findViewById(R.id.txt_title);
		btn_more = (Button) findViewById(R.id.btn_more);
		elements = new ArrayList<Element>();
		currentLists = new ArrayList<Element>();
		handler = new Handler();
		titleView.setText("删除群成员");
		btn_more.setText("确定");
		btn_more.setCompoundDrawables(null, null, null, null);
		btn_more.setVisibility(View.VISIBLE);


		Intent intent = getIntent();
		lists = (ArrayList<Element>) intent.getSerializableExtra("data");
		if(intent.hasExtra("group"))
			group = (Group) intent.getSerializableExtra("group");
		if(intent.hasExtra("isNewGroup"))
			isNewGroup = intent.getBooleanExtra("isNewGroup", false);
		// Loaded before the click listener can run, because that listener compares each tapped id
		// with this user's id.
		localUser = app.getCurrentUser(false);
		adapter = new DeleteUserAdapter(this,elements);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Element element = elements.get(position);
				if(element.getId()==localUser.getUser_id()){
					ApplicationHelper.toastShort(view.getContext(), "您不能删除自己");
				}else{
					if(element.isChecked()){
						element.setIsChecked(false);
					}else{
						element.setIsChecked(true);
					}
					// Only the checked flag changes, so a plain refresh redraws the ticks.
					adapter.notifyDataSetChanged();
				}
			}
		});
		// Any exception from onData, such as a missing "data" extra, is only printed, leaving the
		// list empty.
		try {
			onData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void onData() throws Exception {
		int curId = localUser.getUser_id();
		Element ele = null;
		for (Element e : lists) {
			// The btnAdd and btnDel placeholders are skipped, so they can never be selected or
			// counted as members.
			if(e.getType().equals("btnAdd")||e.getType().equals("btnDel")){
				continue;
			}
			if(e.getId()==curId){
				ele=e;
				continue;
			}
			elements.add(e);
		}
		// the current user is always listed first
		if (ele!=null) {
			elements.add(0, ele);
		}
		// Needed because the adapter was attached before elements was filled.
		adapter.notifyDataSetChanged();
	}


	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			try {
				onSave();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void onSave() throws Exception {
		ids = "";
		currentLists.clear();
		for (Element element : elements) {
			if(element.isChecked()){
				// Builds a comma-separated list, for example checked ids 5 and 9 become "5,9".
				if(!ids.equals("")) ids+=",";
				ids+=element.getId();
			}else{
				currentLists.add(element);
			}
		}
		if(TextUtils.isEmpty(ids)){
			Toast.makeText(this, "还没有选择要删除的人员", Toast.LENGTH_SHORT).show();
		}else{
			// A group not yet created needs no server call, and the caller just receives the kept
			// members.
			if(isNewGroup){
				Intent intent = new Intent();
				intent.putExtra("data", currentLists);
				setResult(RESULT_OK, intent);
				finish();
			}else{
				// At least three members must remain. For example, removing 2 of 4 leaves 2 and is
				// rejected before any request is made.
				if(currentLists.size()<3){
					Toast.makeText(this, "至少保留3个参与者", Toast.LENGTH_SHORT).show();
				}else{
					final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");
					// The network call runs off the main thread. Dialog and alert updates are
					// posted back through handler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								HashMap<String, Object> reqMap = new HashMap<String, Object>();
								reqMap.put("groupId", group.getId());
								reqMap.put("userIdList", ids);
								HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/deleteUser", reqMap, app);
								// Code "0" means success. The returned groupName replaces the
								// local name, since removals may change it.
								if (resMap.get("code").toString().equals("0")) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											UIHelper.dismissLoadingDialog(loadPd,DeleteUserActivity.this);
										}
									});
									String groupName = resMap.get("groupName").toString();
									// The new member array keeps the displayed order of the kept
									// members, with the current user first when present.
									int[] newUsers = new int[currentLists.size()];
									int index = 0;
									for (Element ele : currentLists) {
										newUsers[index++]=ele.getId();
									}
									group.setUsers(newUsers);
									group.setName(groupName);


									// The cached group in the user's map, keyed by the id as a
									// string, is updated too. The org-structure broadcast is sent
									// only when that cached copy exists.
									if(localUser.getGroups()!=null&&localUser.getGroups().get(group.getId()+"")!=null){
										Group gp = localUser.getGroups().get(group.getId()+"");
										gp.setUsers(newUsers);
										gp.setName(groupName);
										BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.orgStructChange", "");
									}


									MessageHelper.setMessageStatus(1);
									// Records a local notice in the group's conversation, built
									// from the display names of the removed ids.
									MessageHelper.insertNoticeMessage(app, "您将" + UserHelper.getUserNamesByIds(DeleteUserActivity.this.ids,DeleteUserActivity.this, true,true) + "移出群聊", group.getType(), group.getId(), group.getName(), null);
									Intent intent = new Intent();
									intent.putExtra("group", group);
									intent.putExtra("data", currentLists);
									setResult(RESULT_OK, intent);
									finish();
								} else if (resMap.containsKey("message")) {
									final String message = resMap.get("message").toString();
									handler.post(new Runnable() {
										@Override
										public void run() {
											UIHelper.dismissLoadingDialog(loadPd,DeleteUserActivity.this);
											ApplicationHelper.Alert(DeleteUserActivity.this, message);
										}
									});
								}
								
							} catch (Exception e) {
								Utility.DebugError(e);
								final String error = e.getMessage();
								// Any exception, including a missing response field, dismisses the
								// dialog and shows the error text.
								handler.post(new Runnable() {
									@Override
									public void run() {
										UIHelper.dismissLoadingDialog(loadPd, DeleteUserActivity.this);
										ApplicationHelper.Alert(DeleteUserActivity.this, "删除失败：" + error);
									}
								});
							}
						}
					}).start();
				}
			}
		}

	}

	private void goBack() {
		finish();
	}

	public void onBackKey() {
		goBack();
	}

}
