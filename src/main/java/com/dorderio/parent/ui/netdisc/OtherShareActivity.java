/*
 * Lists the users who share files with the current user and opens one user's shares on a tap. The
 * title comes from the type extra. loadData sends the request on a worker thread, then on the UI
 * thread replaces the rows, refreshes the adapter and shows the empty notice when nothing came
 * back.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 他人共享：共享给我的人（netdisk personal/listShareUser，回复 userList），点一人打开 MyShareActivity
 * 看他共享的文件（type 为“<名字>的共享”，create_uid 为他的 id）
 */
public class OtherShareActivity extends BaseActivity {
	/**
	 * Backing list shared with the adapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<NetDiskShareInfo> elements = new ArrayList<NetDiskShareInfo>();
	private ShareUserAdapter adapter;
	private TextView notice;
	private Handler handler;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disk_list_activity);
		handler = new Handler();
		((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("type"));
		notice = (TextView) findViewById(R.id.notice);
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new ShareUserAdapter(this, elements);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NetDiskShareInfo info = elements.get(position);
				Intent intent = new Intent(OtherShareActivity.this, MyShareActivity.class);
				intent.putExtra("type", info.getCreate_name() + "的共享");
				// create_uid is unboxed here, so every listed record needs it set.
				intent.putExtra("create_uid", info.getCreate_uid().intValue());
				startActivity(intent);
			}
		});
		loadData();
	}

	private void loadData() {
		// Kept in a field so that both the success path and the failure path can dismiss it.
		pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/listShareUser", reqMap, app);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, OtherShareActivity.this);
							if (!resMap.get("code").toString().equals("0")) {
								ApplicationHelper.Alert(OtherShareActivity.this, String.valueOf(resMap.get("message")));
								return;
							}
							elements.clear();
							// A missing userList leaves the list empty and shows the notice.
							if (resMap.get("userList") != null) {
								Gson gson = Utility.CreateGson();
								// Goes through JSON to turn the response value into typed share
								// records.
								List<NetDiskShareInfo> list = gson.fromJson(gson.toJson(resMap.get("userList")),
										new TypeToken<ArrayList<NetDiskShareInfo>>() {
										}.getType());
								elements.addAll(list);
							}
							adapter.notifyDataSetChanged();
							notice.setVisibility(elements.isEmpty() ? View.VISIBLE : View.GONE);
						}
					});
				} catch (final Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, OtherShareActivity.this);
							// Network or parse errors only show the exception text and keep the
							// previous rows.
							ApplicationHelper.toastShort(OtherShareActivity.this, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
