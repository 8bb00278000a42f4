/*
 * Lets the user pick who gets permissions on a netdisk file or folder and which permissions they
 * get, then sends that choice to the server. onCreate reads the target id and the type ("file" or
 * "folder") from the launching intent, and hides the write and list rows for files. The switches
 * cascade: turning one on forces every lower level on and locks it, and the allow_* ints mirror
 * the switch states. Owners come from one of three selectors that return through onActivityResult.
 * onSave, setAuth and onMyDiskService then build the request, run it on a background thread and
 * post UI updates back through handler.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.contact.ListGroupActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class NetDiskAuthActivity extends BaseActivity {
	private LinearLayout ll_write;
	private LinearLayout ll_list;
	private TextView text_owner;
	private Switch switch_full;
	private Switch switch_modify;
	private Switch switch_down;
	private Switch switch_read;
	private Switch switch_write;
	private Switch switch_list;
	private String authObj;
	/**
	 * Either "file" or "folder". It chooses which rows are visible and which service setAuth
	 * calls; with any other value setAuth sends nothing.
	 */
	private String type;
	/**
	 * The target's id from the "id" extra, 0 when absent; it is sent as fileId or folderId.
	 */
	private int id;
	/**
	 * Created on the main thread, so runnables posted from the worker thread in onMyDiskService
	 * run on the UI thread in the order they were posted.
	 */
	private Handler handler;
	private ProgressDialog pd;

	/**
	 * A comma-joined list of the selected ids. It is set only together with owner_type, which is
	 * "user", "dep", "role" or "temp_group", when a selector returns with data.
	 */
	private String owner_ids;
	private String owner_type;

	/**
	 * Each flag is 1 or 0 and tracks its switch. setAuth sends the values as they stand, so they
	 * must stay in step with the switches.
	 */
	private int allow_full = 0;
	private int allow_modify = 0;
	private int allow_down = 0;
	private int allow_read = 0;
	private int allow_write = 0;
	private int allow_list = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netdisk_auth);
		ll_write = (LinearLayout) findViewById(R.id.ll_write);
		ll_list = (LinearLayout) findViewById(R.id.ll_list);
		text_owner = (TextView) findViewById(R.id.text_owner);
		switch_full = (Switch) findViewById(R.id.switch_full);
		switch_modify = (Switch) findViewById(R.id.switch_modify);
		switch_down = (Switch) findViewById(R.id.switch_down);
		switch_read = (Switch) findViewById(R.id.switch_read);
		switch_write = (Switch) findViewById(R.id.switch_write);
		switch_list = (Switch) findViewById(R.id.switch_list);
		((Button) findViewById(R.id.btn_back)).setText("返回");
		((TextView) findViewById(R.id.txt_title)).setText("设置权限");
		((Button) findViewById(R.id.btn_ok)).setText("确定");
		onClickListener();
		handler = new Handler();
		Intent intent = getIntent();
		id = intent.getIntExtra("id", 0);
		type = intent.getStringExtra("type");
		// A file has no write or list level, so those rows are hidden here and setAuth leaves the
		// two flags out of the file request.
		if (type.equals("file")) {
			ll_write.setVisibility(View.GONE);
			ll_list.setVisibility(View.GONE);
		} else {
			ll_write.setVisibility(View.VISIBLE);
			ll_list.setVisibility(View.VISIBLE);
		}

	}

	private void onClickListener() {
		// The levels rank full > write > modify > down > read > list. Checking a level sets every
		// lower flag, checks the lower switches and makes them unclickable so none can be turned
		// off alone. Unchecking clears and unlocks them all. Calling setChecked on a lower switch
		// fires that switch's own listener when its state changes, so the cascade repeats down the
		// chain with the same outcome.
		switch_full
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							allow_full = 1;
							allow_write = 1;
							allow_modify = 1;
							allow_down = 1;
							allow_read = 1;
							allow_list = 1;
							switch_write.setChecked(true);
							switch_modify.setChecked(true);
							switch_down.setChecked(true);
							switch_read.setChecked(true);
							switch_list.setChecked(true);
							switch_write.setClickable(false);
							switch_modify.setClickable(false);
							switch_down.setClickable(false);
							switch_read.setClickable(false);
							switch_list.setClickable(false);
						} else {
							allow_full = 0;
							allow_write = 0;
							allow_modify = 0;
							allow_down = 0;
							allow_read = 0;
							allow_list = 0;
							switch_write.setChecked(false);
							switch_modify.setChecked(false);
							switch_down.setChecked(false);
							switch_read.setChecked(false);
							switch_list.setChecked(false);
							switch_write.setClickable(true);
							switch_modify.setClickable(true);
							switch_down.setClickable(true);
							switch_read.setClickable(true);
							switch_list.setClickable(true);
						}
					}
				});
		// For example, turning write on sets modify, down, read and list to 1 and locks them.
		// Turning it off clears those four even if the user had switched some of them on earlier.
		switch_write
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							allow_write = 1;
							allow_modify = 1;
							allow_down = 1;
							allow_read = 1;
							allow_list = 1;
							switch_modify.setChecked(true);
							switch_down.setChecked(true);
							switch_read.setChecked(true);
							switch_list.setChecked(true);
							switch_modify.setClickable(false);
							switch_down.setClickable(false);
							switch_read.setClickable(false);
							switch_list.setClickable(false);
						} else {
							allow_write = 0;
							allow_modify = 0;
							allow_down = 0;
							allow_read = 0;
							allow_list = 0;
							switch_modify.setChecked(false);
							switch_down.setChecked(false);
							switch_read.setChecked(false);
							switch_list.setChecked(false);
							switch_modify.setClickable(true);
							switch_down.setClickable(true);
							switch_read.setClickable(true);
							switch_list.setClickable(true);
						}
					}
				});
		switch_modify
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							allow_modify = 1;
							allow_down = 1;
							allow_read = 1;
							allow_list = 1;
							switch_down.setChecked(true);
							switch_read.setChecked(true);
							switch_list.setChecked(true);
							switch_down.setClickable(false);
							switch_read.setClickable(false);
							switch_list.setClickable(false);
						} else {
							allow_modify = 0;
							allow_down = 0;
							allow_read = 0;
							allow_list = 0;
							switch_down.setChecked(false);
							switch_read.setChecked(false);
							switch_list.setChecked(false);
							switch_down.setClickable(true);
							switch_read.setClickable(true);
							switch_list.setClickable(true);
						}
					}
				});
		// Turning down off also clears read and list. So a list permission set by itself is lost
		// once a higher switch is toggled on and off again.
		switch_down
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							allow_down = 1;
							allow_read = 1;
							allow_list = 1;
							switch_read.setChecked(true);
							switch_list.setChecked(true);
							switch_read.setClickable(false);
							switch_list.setClickable(false);
						} else {
							allow_down = 0;
							allow_read = 0;
							allow_list = 0;
							switch_read.setChecked(false);
							switch_list.setChecked(false);
							switch_read.setClickable(true);
							switch_list.setClickable(true);
						}
					}
				});
		switch_read
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							allow_read = 1;
							allow_list = 1;
							switch_list.setChecked(true);
							switch_list.setClickable(false);
						} else {
							allow_read = 0;
							allow_list = 0;
							switch_list.setChecked(false);
							switch_list.setClickable(true);
						}
					}
				});
		switch_list
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// List is the lowest level, so it changes only its own flag.
						if (isChecked)
							allow_list = 1;
						else
							allow_list = 0;
					}
				});
	}

	// 工具栏按钮：返回、确定
	public void onToolButtonClick(View view) {
		// This local id is the clicked view's id, which hides the id field inside this method.
		int id = view.getId();
		if (id == R.id.btn_back) {
			goBack();
		} else if (id == R.id.btn_ok) {
			onSave();
		}
	}

	public void onOwnerClick(View view){
		selectAuthObj();
	}

	/**
	 * The row handlers below check isClickable first, so a switch locked by a higher level can't
	 * be toggled by tapping its row either.
	 */
	public void onFullClick(View view){
		if(switch_full.isClickable())
			switch_full.toggle();
	}

	public void onWriteClick(View view){
		if(switch_write.isClickable())
			switch_write.toggle();
	}

	public void onModifyClick(View view){
		if(switch_modify.isClickable())
			switch_modify.toggle();
	}

	public void onDownClick(View view){
		if(switch_down.isClickable())
			switch_down.toggle();
	}

	public void onReadClick(View view){
		if(switch_read.isClickable())
			switch_read.toggle();
	}

	public void onListClick(View view){
		if(switch_list.isClickable())
			switch_list.toggle();
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled selector returns something other than RESULT_OK and leaves the current owner
		// unchanged. A successful return clears any "no owner" error shown by onSave.
		if (resultCode == Activity.RESULT_OK) {
			text_owner.setError(null);
			String id, name;
			if (requestCode == 1001) { // 选人
				// 获取返回字段
				String args = data.getStringExtra("args");
				if (!TextUtils.isEmpty(args)) {
					// 将返回数据反序列化
					ArrayList<HashMap<String, Object>> selUsers = (ArrayList<HashMap<String, Object>>) Utility
							.CreateGson()
							.fromJson(
									args,
									new TypeToken<ArrayList<HashMap<String, Object>>>() {
									}.getType());
					// The ids and names are joined with commas in the returned order. Two entries
					// whose ids print as 3 and 7 give owner_ids "3,7". An args value of "[]"
					// leaves both strings empty, so onSave will still report that no owner is
					// chosen.
					id = "";
					name = "";
					for (HashMap<String, Object> su : selUsers) {
						if (!id.equals("")) {
							id += ",";
							name += ",";
						}
						id = id + su.get("id");
						name = name + su.get("name");
					}

					owner_ids = id;
					text_owner.setText(name);
					owner_type = "user";
				}

			} else if (requestCode == 1002) { // 选择部门
				// 获取返回字段
				String args = data.getStringExtra("args");
				if (!TextUtils.isEmpty(args)) {
					// 将返回数据反序列化
					ArrayList<HashMap<String, Object>> selDeps = (ArrayList<HashMap<String, Object>>) Utility
							.CreateGson()
							.fromJson(
									args,
									new TypeToken<ArrayList<HashMap<String, Object>>>() {
									}.getType());
					id = "";
					name = "";
					for (HashMap<String, Object> sd : selDeps) {
						if (!id.equals("")) {
							id += ",";
							name += ",";
						}
						id = id + sd.get("id");
						name = name + sd.get("name");
					}
					owner_ids = id;
					text_owner.setText(name);
					owner_type = "dep";
				}

			} else if (requestCode == 1003) { // 选择群组
				// A group selection returns one id and no JSON list. A groupType of "role" maps to
				// owner type "role" and any other value maps to "temp_group".
				id = data.getStringExtra("groupId");
				String groupType = data.getStringExtra("groupType");
				name = data.getStringExtra("groupName");
				if (!TextUtils.isEmpty(id)) {
					owner_ids = id;
					text_owner.setText(name);
					if (groupType.equals("role")) {
						owner_type = "role";
					} else {
						owner_type = "temp_group";
					}
				}
			}
		}
	}

	// 选择人员、部门或群组
	private void selectAuthObj() {
		// The choice is matched by label text rather than by position, so the order of these items
		// can change without breaking onClick.
		String[] items = { "选择人员", "选择部门", "选择群组" };
		DialogHelper dialog = new DialogHelper(this);
		dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
			@Override
			public void onClick(int position) {
				// authObj records which selector was opened; setAuth goes by owner_type, which is set
				// together with owner_ids only when a selector returns, so a cancelled one changes
				// neither.
				if (items[position].equals("选择人员")) {
					authObj = "人员";
					ApplicationHelper.openUserSelector(
							NetDiskAuthActivity.this, "选择人员", null, null, false, false,
							true, true, 1001);
				} else if (items[position].equals("选择部门")) {
					authObj = "部门";
					ApplicationHelper.openDepSelector(
							NetDiskAuthActivity.this, "选择部门", null, true, true,
							true, 1002);
				} else if(items[position].equals("选择群组")){
					authObj = "群组";
					Intent file_intent = new Intent(
							NetDiskAuthActivity.this, ListGroupActivity.class);
					file_intent.putExtra("selectMode", true);
					file_intent.putExtra("isShowDep", false);
					startActivityForResult(file_intent, 1003);
				}

			}
		});
	}

	// 保存
	private void onSave() {
		// The displayed owner text stands in for "an owner was picked". It is filled only together
		// with owner_ids and owner_type, so setAuth can rely on both being set.
		String auth_owner = text_owner.getText().toString();
		if (TextUtils.isEmpty(auth_owner)) {
			text_owner.setError("还没有选择拥有者");
			text_owner.requestFocus();
		} else {
			setAuth();
		}
	}

	private void setAuth() {
		ArrayList<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();
		// Splitting gives one owner entry per id, e.g. "3,7" gives two maps. All three branches
		// build the same map shape, and ownerType always ends up equal to owner_type.
		String[] ids = owner_ids.split(",");
		if (owner_type.equals("user")) {
			for (String item : ids) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ownerId", item);
				map.put("ownerType", "user");
				lists.add(map);
			}
		} else if (owner_type.equals("dep")) {
			for (String item : ids) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ownerId", item);
				map.put("ownerType", "dep");
				lists.add(map);
			}
		} else {
			for(String item : ids){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ownerId", item);
				map.put("ownerType", owner_type);
				lists.add(map);
			}
		}

		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
				Utility.GetApplication(this), true);
		// full, modify, down and read go in every request; write and list are added below only for
		// folders.
		reqMap.put("owners", lists.toArray());
		reqMap.put("full", allow_full);
		reqMap.put("modify", allow_modify);
		reqMap.put("down", allow_down);
		reqMap.put("read", allow_read);

		// When type is neither value, no request is sent and the screen stays open.
		if (type.equals("file")) {
			reqMap.put("fileId", id);
			onMyDiskService("netdisk", "public/setFileAuth", reqMap);
		} else if (type.equals("folder")) {
			reqMap.put("folderId", id);
			reqMap.put("write", allow_write);
			reqMap.put("list", allow_list);
			onMyDiskService("netdisk", "public/setFolderAuth", reqMap);
		}
	}

	private void onMyDiskService(final String appName,
			final String serviceName, final HashMap<String, Object> reqMap) {
		// The loading dialog is shown through handler before the worker starts. Every later
		// dismissal is also posted to handler, so it runs after pd has been assigned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(NetDiskAuthActivity.this,
						"数据保存中,请稍候......");
			}
		});
		new Thread(new Runnable() {
			// This holds the failure text for the finally block. The success path and the path
			// with a server message leave it null, so the finally post does nothing for them.
			String error = null;
			@Override
			public void run() {
				try {
					Utility.DebugMsg("设置权限服务：" + Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
					HashMap<String, Object> resMap = ServerHelper
							.RequestService(appName, serviceName, reqMap,
									Utility.GetApplication(NetDiskAuthActivity.this));
					// A response code of "0" counts as success. The result is set to RESULT_OK
					// before finishing so the caller can tell that permissions were saved.
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										NetDiskAuthActivity.this);
								Utility.DebugMsg("权限设置成功！！！");
								setResult(Activity.RESULT_OK);
								goBack();
							}
						});

					} else {
						// A failure that carries a message shows it in an alert. A failure without
						// one falls through to the generic toast posted by finally.
						if (resMap.containsKey("message")
								&& resMap.get("message") != null) {
							final String message = resMap.get("message")
									.toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd,
											NetDiskAuthActivity.this);
									ApplicationHelper.Alert(
											NetDiskAuthActivity.this, message);
								}
							});
						} else {
							// The loading dialog is dismissed with the toast in finally.
							error="数据保存失败";
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					// The exception text is added to the generic message, and the toast is shown
					// by the finally post after this dismissal.
					error="数据保存失败："+e.getMessage();
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									NetDiskAuthActivity.this);
						}
					});
				}finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(!TextUtils.isEmpty(error)){
								UIHelper.dismissLoadingDialog(pd, NetDiskAuthActivity.this);
								ApplicationHelper.toastShort(
										NetDiskAuthActivity.this,error);
							}
						}
					});
				}
			}
		}).start();
	}

	// 关闭当前页面
	private void goBack() {
		// Only finishes the activity. Any result was already set by the success path; otherwise
		// the caller gets the default result.
		finish();
	}
}
