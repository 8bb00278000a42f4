/*
 * Runs the screen that creates either a temporary group chat ("temp") or a named group ("user"),
 * chosen by the "type" intent extra. One list, elements, is handed to GroupAddAdapter: member
 * cells of type "user" first, then two control cells "btnAdd" and "btnDel", which are re-appended
 * after every rebuild. The add cell opens a user selector (request 1000) and the delete cell opens
 * DeleteUserActivity (request 1001); onActivityResult rebuilds the list from their results. The
 * save button is throttled, checks the member count, then calls the server on a worker thread and
 * posts any alerts back through handler.
 */
package com.dorderio.parent.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.plugin.MeansGridView;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class NewGroupActivity extends BaseActivity {
	/**
	 * Holds the "type" extra; save handles only "user" and "temp", so any other value makes save
	 * do nothing.
	 */
	private String groupType;
	private LinearLayout ll_view;
	private RelativeLayout rl_exit;
    private FrameLayout loading;

	private Button btn_more;
	private TextView titleView;
	private EditText editGroupName;
	private TextView group_num;
	private MeansGridView gridView;

	private Handler handler;
	private ArrayList<Element> elements;
	private Local_user localUser;

	/**
	 * Time in milliseconds of the last accepted save tap; starting at 0 lets the first tap always
	 * pass the 2500 ms check.
	 */
	private long lastTime = 0;
    GroupAddAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_group);

		// Created on the main thread here, so runnables posted from the worker threads in
		// createGroupChat and createGroup run on the UI thread.
		handler = new Handler();
		// Must exist before initView, because the grid adapter is built from this list there.
		elements = new ArrayList<>();
		localUser = app.getCurrentUser(false);

		initView();

		ll_view.setVisibility(View.GONE);
		rl_exit.setVisibility(View.GONE);

		loading.setVisibility(View.GONE);

		Intent intent = getIntent();
		groupType = intent.getStringExtra("type");

        // Requires the "type" extra: a missing value makes equals throw here. Temporary chats hide
        // the name field because their name comes back from the server.
        if (groupType.equals("temp")){
            editGroupName.setVisibility(View.GONE);
        }

		try{
			String title = groupType.equals("temp") ? "新建群聊" : "新建群组";
			titleView.setText(title);
			// 先添加自己
			Element self = new Element(localUser.getUser_id(), localUser.getName(), "user");
			elements.add(self);
			// The other user is added only when it differs from the current user, so self never
			// appears twice.
			if (intent.hasExtra("otherId")){
				int otherId = intent.getIntExtra("otherId", 0);
				if (app.getCurrentUser(false).getUser_id() != otherId) {
					String name = UserHelper.getUserNameById(otherId, this, "");
					Element el = new Element(otherId, name, "user");
					elements.add(el);
				}
			}
			// The two control cells always sit at the end with id 0 and an empty name; only cells
			// of type "user" count as members.
			elements.add(new Element(0, "", "btnAdd"));
			elements.add(new Element(0, "", "btnDel"));

		}catch (Exception e){
			e.printStackTrace();
		}

		group_num.setVisibility(View.GONE);
	}

	private void initView(){
		ll_view = (LinearLayout) findViewById(R.id.ll_view);
		rl_exit = (RelativeLayout)findViewById(R.id.rl_exit);

		loading = (FrameLayout)findViewById(R.id.loading);

        titleView = (TextView) findViewById(R.id.txt_title);
        group_num = (TextView)findViewById(R.id.group_num);

        editGroupName = (EditText)findViewById(R.id.edit_groupName);

		btn_more = (Button) findViewById(R.id.btn_more);
        // The toolbar's more button is reused as a text-only save button, so its drawables are
        // cleared.
        btn_more.setText("保存");
        btn_more.setCompoundDrawables(null, null, null,null);
        btn_more.setVisibility(View.VISIBLE);

        gridView = (MeansGridView)findViewById(R.id.grideview);
        adapter = new GroupAddAdapter(elements, this);
        gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes elements directly, so grid order must match list order,
				// control cells included.
				Element element = elements.get(position);
				try{
					if (element.getType().equals("btnAdd")){
						// Builds a comma-joined id list with a leading comma, for example ids 5
						// and 9 give ",5,9"; the line below strips that comma, and the empty check
						// keeps substring from running on "".
						String userIds = "";
						for (Element el : elements) {
							if(el.getType().equals("user")) {
								userIds += "," + el.getId();
							}
						}
						userIds = userIds.equals("") ? userIds : userIds.substring(1);
						// Request code 1000 is matched in onActivityResult, where the returned
						// "args" ids replace the member list.
						ApplicationHelper.openUserSelector(view.getContext(), "添加成员", userIds, null, false, false, 1000);
					}else if (element.getType().equals("btnDel")){
						Intent intent = new Intent(NewGroupActivity.this, DeleteUserActivity.class);
						// The whole list, control cells included, is sent as a Serializable extra,
						// and the returned "data" list is read back under request 1001.
						intent.putExtra("data", elements);
						intent.putExtra("isNewGroup", true);

						startActivityForResult(intent, 1001);
					}else if (element.getType().equals("user")) {
						ApplicationHelper.viewUser(NewGroupActivity.this, element.getId());
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// The selector returns comma-separated user ids under "args".
			if (requestCode == 1000 && data != null && data.hasExtra("args")) {
				try{
					String[] userIds = data.getStringExtra("args").split(",");
					HashMap<String, HashMap<String, Object>> users = (HashMap)app.getOrg().get("users");
					// The list is rebuilt from scratch: self first, then each selected id that is
					// not empty and not self, then the control cells. Any parse or lookup failure
					// is caught and logged.
					elements.clear();
					Element self = new Element(localUser.getUser_id(), localUser.getName(), "user");
					elements.add(self);
					for (String userId : userIds) {
						if (!TextUtils.isEmpty(userId) && !userId.equals(String.valueOf(localUser.getUser_id()))) {
							HashMap<String, Object> user = UserHelper.getUserMap(app, userId);
							Element el = new Element(Integer.parseInt(userId), user.get("name").toString(), "user");
							elements.add(el);
						}
					}
					elements.add(new Element(0, "", "btnAdd"));
					elements.add(new Element(0, "", "btnDel"));

					adapter.notifyDataSetChanged();
				}catch (Exception e){
					e.printStackTrace();
				}
			}else if (requestCode == 1001){
				// The returned members replace the list, and the two control cells are appended
				// again so they stay last.
				ArrayList<Element> lists = (ArrayList<Element>) data.getSerializableExtra("data");
				elements.clear();
				elements.addAll(lists);
				elements.add(new Element(0, "", "btnAdd"));
				elements.add(new Element(0, "", "btnDel"));
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void goBack(){
		this.finish();
	}

	@Override
	public void onBackKey() {
		this.goBack();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			this.goBack();
		}else if (v.getId() == R.id.btn_more) {
			long time = System.currentTimeMillis();
			// Taps within 2500 ms of the last accepted one are ignored. For example, after an
			// accepted tap at 10000, a tap at 12000 (a gap of 2000) is dropped and a tap at 12600
			// is accepted.
			if (time - lastTime > 2500) {
				lastTime = time;

				save();
			}
		}
	}

	public void save(){
		if (this.groupType.equals("user")){
			try{
				createGroup();
			}catch (Exception e){
				e.printStackTrace();
			}
		}else if(this.groupType.equals("temp")){
			createGroupChat();
		}
	}

	private void createGroupChat(){
		String userIds = "";
		// Member ids are read from the adapter's elements and joined the same way as in the
		// add-cell handler.
		for (Element el : adapter.getElements()) {
			if (el.getType().equals("user")) {
				userIds += "," + el.getId();
			}
		}
		if (userIds.equals("")){
			Toast.makeText(this, "请添加群聊成员", Toast.LENGTH_SHORT).show();
			return;
		}
		userIds = userIds.substring(1);
		// Self counts toward the minimum of three. For example, "1,5" splits into 2 ids and is
		// rejected.
		if (userIds.split(",").length < 3){
			Toast.makeText(this, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
			return;
		}
		final String finalUserIds = userIds;

		// The network request runs off the main thread; UI alerts are posted through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = new HashMap<String, Object>();
					reqMap.put("type", "temp");
					reqMap.put("userIdList", finalUserIds);

					final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/add", reqMap, app);
					// A code of "0" means success; a missing "code" key throws and lands in the
					// outer catch, which shows the failure alert.
					if (resMap.get("code").toString().equals("0")) {
						try {
							Group group = new Group();
							// The group's id and name come from the server response, and its
							// member array is parsed back from the id string.
							group.setId(Integer.parseInt(resMap.get("groupId").toString()));
							group.setName(resMap.get("groupName").toString());
							group.setUser_id(app.getCurrentUser(false).getUser_id());
							group.setType("temp");

							String[] ids = finalUserIds.split(",");
							int[] toAddUsers = new int[ids.length];
							for (int i = 0; i < ids.length; i++) {
								toAddUsers[i] = Integer.parseInt(ids[i]);
							}
							group.setUsers(toAddUsers);

							ApplicationHelper.openChat(NewGroupActivity.this, null, group.getType(), group.getId() + "", group.getName(), null, null);

							// Records a notice message in the new chat naming the added members.
							MessageHelper.setMessageStatus(1);
							MessageHelper.insertNoticeMessage(app, "您将" + UserHelper.getUserNamesByIds(finalUserIds, NewGroupActivity.this, true, true) + "加入群聊",
									group.getType(), group.getId(), group.getName(), null);

							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}else if (resMap.containsKey("message")){
						final String message = resMap.get("message").toString();
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(NewGroupActivity.this, message);
							}
						});
					}
				} catch (final Exception e) {
					Utility.DebugError(e);
					final String error = e.getMessage();
					handler.post(new Runnable() {
						@Override
						public void run() {
							ApplicationHelper.Alert(NewGroupActivity.this, "创建群组失败：" + error);
						}
					});
				}
			}
		}).start();
	}

	private void createGroup() throws Exception {
		// A name is required. The regex below accepts only ASCII letters, digits, underscore and
		// CJK ideographs in U+4E00 to U+9FA5, with at least one character.
		if (this.groupType.equals("user") && this.editGroupName.getText().toString().trim().equals("")){
			editGroupName.setError("请输入群组名称");
			editGroupName.requestFocus();
		}else if (!Pattern.matches ("^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$", this.editGroupName.getText().toString())){
			editGroupName.setError("只能包含中文、英文字符、数字和下划线");
		}else{
			String userIds = "";
			for (Element el : adapter.getElements()) {
				if(el.getType().equals("user")) {
					userIds += "," + el.getId();
				}
			}
			if (userIds.equals("")){
				Toast.makeText(this, "请添加群组成员", Toast.LENGTH_SHORT).show();
				return;
			}

			userIds = userIds.substring(1);
			if (userIds.split(",").length < 3){
				Toast.makeText(this, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
				return;
			}

			final String finalUserIds = userIds;

			// Two requests run in sequence: group/add creates the group from its name and type,
			// then group/addUser adds the selected ids to the returned groupId.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, Object> reqMap = new HashMap<String, Object>();
						reqMap.put("name", editGroupName.getText().toString());
						reqMap.put("type", groupType);

						final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/add", reqMap, app);
						if (resMap.get("code").toString().equals("0")) {
							try {
								Group group = new Group();
								group.setId(Integer.parseInt(resMap.get("groupId").toString()));
								group.setName(reqMap.get("name").toString());
								group.setUser_id(localUser.getUser_id());
								group.setType(groupType);
								// The group is cached in the current user's groups map before
								// members are added, so it stays cached even when group/addUser
								// fails.
								app.getCurrentUser(false).getGroups().put(group.getId() + "", group);

								// 添加选中的用户到群组
								HashMap<String, Object> userReq = new HashMap<String, Object>();
								userReq.put("groupId", resMap.get("groupId"));
								userReq.put("userIdList", finalUserIds);
								HashMap<String, Object> userRes = ServerHelper.RequestService("sys", "group/addUser", userReq, app);
								if (userRes.get("code").toString().equals("0")) {
									int[] users = group.getUsers();
									String[] ids = finalUserIds.split(",");
									int[] toAddUsers = new int[ids.length];
									for (int i = 0; i < ids.length; i++) {
										toAddUsers[i] = Integer.parseInt(ids[i]);
									}
									// The new array holds the existing users followed by the added
									// ids; for example, 2 existing and 3 added give length 5.
									int[] newUsers = new int[ids.length + users.length];
									System.arraycopy(users, 0, newUsers, 0, users.length);
									System.arraycopy(toAddUsers, 0, newUsers, users.length, toAddUsers.length);
									group.setUsers(newUsers);

									// Broadcasts an org-structure change so listeners of that
									// action can refresh.
									BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.orgStructChange", "");

									MessageHelper.setMessageStatus(1);
									MessageHelper.insertNoticeMessage(app, "您将" + UserHelper.getUserNamesByIds(finalUserIds, NewGroupActivity.this, true, true) + "加入群聊",
											group.getType(), group.getId(), group.getName(), null);

									finish();
									// Returns right after finish so no code below runs on the
									// success path.
									return;
								} else {
									// When addUser fails the group has already been created and
									// cached; only the server's message is shown.
									final String info = userRes.get("message").toString();
									handler.post(new Runnable() {
										@Override
										public void run() {
											ApplicationHelper.Alert(NewGroupActivity.this, info);
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}else{
							final String message = resMap.get("message").toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(NewGroupActivity.this, message);
								}
							});
						}
					} catch (final Exception e) {
						// Any exception from either request, including a missing response key, is
						// logged and shown as a failure alert that includes the exception message.
						Utility.DebugError(e);
						final String error = e.getMessage();
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(NewGroupActivity.this, "创建群组失败：" + error);
							}
						});
					}
				}
			}).start();
		}
	}
}
