/*
 * Shows a group (role) fetched from the server by the "roleId" extra and lets the user send a
 * request to join it. onCreate binds the views, sets the join button text, and starts a background
 * thread. That thread's getUserFromServer call requests the role and posts the name, type and
 * description to the handler. The join button calls applyJoin, which sends the id and the typed
 * text on a new thread behind a loading dialog and toasts the result.
 */
package com.dorderio.parent.ui.contact;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

public class ViewRoleGroupActivity extends BaseActivity {
	ImageView photo;
	TextView tv_name,tv_type,tv_description;
	Button btn_join;

	/**
	 * Server id of the group from the "roleId" extra. It is -1 when absent and is used both to
	 * fetch the group and to apply to join it.
	 */
	int roleId = -1;
	Handler handler;
	
	TextView tv_content;
	EditText et_content;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_role_group);

		// Created on the main thread, so the posted view updates run there.
		handler = new Handler();

		TextView etTitle = (TextView) findViewById(R.id.txt_title);
		etTitle.setText("群组信息");

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setVisibility(View.GONE);

		btn_join = (Button) findViewById(R.id.btn_join);

		photo = (ImageView) findViewById(R.id.photo);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_description = (TextView) findViewById(R.id.tv_description);
		
		tv_content = (TextView) findViewById(R.id.tv_content);
		et_content = (EditText) findViewById(R.id.et_content);	
		
		Intent data = getIntent();
		this.roleId = data.getIntExtra("roleId", -1);
		
		this.btn_join.setText("申请加入该群");
	
		try {
			// 后台线程从服务器获取群组信息
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Fetches the group off the main thread. Failures are only printed,
						// leaving the fields empty.
						getUserFromServer();
					} catch (Exception ec) {
						ec.printStackTrace();
					}
				}
			}).start();
		}
		catch (Exception e) {
			Utility.DebugError(e);
		}
		this.initReceiver();
	}

	/**
	 * 获取群组信息
	 */
	private void getUserFromServer() throws Exception {
		HashMap<String, Object> argsMap = new HashMap<String, Object>();
		// The role service is keyed by "id" rather than "userId". A reply "code" of "0" signals
		// success, and the "role" map carries the fields.
		argsMap.put("id", roleId);// 传递给后台的参数列表
		HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "role/get", argsMap, app);
		// 约定返回的code为0，表示获得群组信息成功
		if (resMap.get("code").toString().equals("0")) {
			final HashMap<String, Object> roleMap = (HashMap<String, Object>) resMap.get("role");
			
			// Views are touched only inside this posted runnable. name must be present, while a
			// missing type or description passes null, which shows empty text.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 显示名称
					tv_name.setText(roleMap.get("name").toString());
					// 显示分类
					String type = roleMap.get("type") == null ? null : roleMap.get("type").toString();
					// 显示描述
					String des = roleMap.get("description") == null ? null : roleMap.get("description").toString();
					tv_type.setText(type);
					tv_description.setText(des);
				}
			});
		}
	}

	private void goBack() {
		this.finish();
	}

	/**
	 * 点击工具栏按钮：返回按钮
	 * 
	 * @param view
	 */
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back)
			goBack();
	}

	public void onJoinClick(View view){
		// Sends whatever is typed, possibly empty, together with the group id.
		applyJoin(roleId,et_content.getText().toString());
	}

	@Override
	public void onBackKey() {
		this.goBack();
	}

	private Receiver receiver;

	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorderio.parent.attachmentDownloadFinishById");
		BroadcastHelper.registerAppReceiver(this, receiver, filter);
	}
	/**
	 * 广播接收工作
	 */
	public class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dorderio.parent.attachmentDownloadFinishById")) {
				
			}
		}
	}
	
	public void applyJoin(final int roleId, final String content) {
		// The dialog is shown here and dismissed in finally, so it closes whether the request
		// succeeds, is refused, or throws.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = null;
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("roleId", roleId);
					reqMap.put("content", content);

					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "role/applyJoin", reqMap,
							app);
					if (resMap.get("code").toString().equals("0")) {
						msg = "申请成功，等待验证";
					}
					else {
						// A server "message" overrides the generic failure text when supplied.
						msg = "申请失败";
						if (resMap.containsKey("message"))
							msg = resMap.get("message").toString();
					}
				}
				catch (Exception e) {
					msg = "申请失败";
					Utility.DebugError(e);
				}
				finally {
					UIHelper.dismissLoadingDialog(pd, ViewRoleGroupActivity.this);
					if (msg != null)
						ApplicationHelper.toastShort(ViewRoleGroupActivity.this, msg);
				}
			}
		}).start();
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the instance created in initReceiver; the null check covers an onCreate that
        // never reached it.
        if (receiver!=null)
            unregisterReceiver(receiver);
    }
}
