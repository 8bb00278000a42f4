/*
 * Lets the user pick a target folder in three stages: a two-row root that picks the disk, then
 * folder levels fetched from listFile, then a result carrying look and the folder id. look and the
 * folder stack together hold the position: look -1 means the root choice, and an empty stack means
 * the top of the chosen disk. Back walks these stages in reverse. Files never appear because only
 * folderList is read.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 选择网盘文件夹（type 为 saveFile，另存到网盘）：先选我的文件或公共文件，再逐级进入文件夹，
 * “保存”以 RESULT_OK 返回 look 和当前文件夹的 folderId（根目录为 0）。
 */
public class SelectDiskFileActivity extends BaseActivity {
	private int look = -1;// -1 表示还在选我的文件或公共文件
	private TextView txt_title;
	private TextView notice;
	private List<NetDiskInfo> elements = new ArrayList<NetDiskInfo>();
	private SelectDiskFileAdapter adapter;
	/**
	 * Folders entered under the chosen disk, the last being current; it is always empty when
	 * showRoots runs from goBack, so it needs no reset there.
	 */
	private ArrayList<NetDiskInfo> folders = new ArrayList<NetDiskInfo>();
	private Handler handler;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disk_list_activity);
		handler = new Handler();
		txt_title = (TextView) findViewById(R.id.txt_title);
		notice = (TextView) findViewById(R.id.notice);
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setText("保存");
		btn_ok.setVisibility(View.VISIBLE);
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new SelectDiskFileAdapter(this, elements);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NetDiskInfo info = elements.get(position);
				if (look == -1) {
					// The root rows are my files then public files, so the tapped position becomes
					// look 0 or 1.
					look = position;
					loadData();
				} else if (info.getCategory().equals("folder")) {
					folders.add(info);
					loadData();
				}
			}
		});
		showRoots();
	}

	// 根目录：我的文件（look 0）和公共文件（look 1）
	private void showRoots() {
		// Returns to the root stage; the two rows are built locally and no request is sent.
		look = -1;
		txt_title.setText("选择文件夹");
		elements.clear();
		for (String name : new String[]{"我的文件", "公共文件"}) {
			NetDiskInfo root = new NetDiskInfo();
			root.setName(name);
			root.setCategory("folder");
			root.setLook(2);
			root.setCreate_time(new Date());
			elements.add(root);
		}
		adapter.notifyDataSetChanged();
		notice.setVisibility(View.GONE);
	}

	private int getFolderId() {
		return folders.isEmpty() ? 0 : folders.get(folders.size() - 1).getId();
	}

	/**
	 * 当前文件夹的子文件夹：netdisk personal|public/listFile {folderId}，只取 folderList
	 */
	private void loadData() {
		// At the top of a disk the title names the disk from look; e.g. look 1 with an empty stack
		// shows 公共文件.
		txt_title.setText(folders.isEmpty() ? (look == 1 ? "公共文件" : "我的文件") : folders.get(folders.size() - 1).getName());
		pd = UIHelper.showLoadingDialog(this);
		// Taken before the worker starts so the request matches the stack as it is now.
		final int folderId = getFolderId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("folderId", folderId);
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk",
							(look == 1 ? "public/" : "personal/") + "listFile", reqMap, app);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, SelectDiskFileActivity.this);
							if (!resMap.get("code").toString().equals("0")) {
								ApplicationHelper.Alert(SelectDiskFileActivity.this, String.valueOf(resMap.get("message")));
								return;
							}
							elements.clear();
							// Only folders are listed, fileList in the same reply is ignored, and
							// a missing folderList leaves the list empty and shows the notice.
							if (resMap.get("folderList") != null) {
								Gson gson = Utility.CreateGson();
								ArrayList<NetDiskInfo> list = gson.fromJson(gson.toJson(resMap.get("folderList")),
										new TypeToken<ArrayList<NetDiskInfo>>() {
										}.getType());
								for (NetDiskInfo info : list) {
									info.setCategory("folder");
									// Parsed folders take the chosen look.
									info.setLook(look);
								}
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
							UIHelper.dismissLoadingDialog(pd, SelectDiskFileActivity.this);
							ApplicationHelper.toastShort(SelectDiskFileActivity.this, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			// Saving is refused at the root stage because no disk has been chosen; at the top of a
			// disk it returns folderId 0.
			if (look == -1) {
				ApplicationHelper.toastShort(this, "请选择文件夹");
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("look", look);
			// E.g. public disk with folders 3 then 8 opened returns look 1 and folderId 8.
			intent.putExtra("folderId", getFolderId());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void goBack() {
		// Back order: pop a folder and reload, otherwise leave the disk for the root choice,
		// otherwise close without a result.
		if (!folders.isEmpty()) {
			folders.remove(folders.size() - 1);
			loadData();
		} else if (look != -1) {
			showRoots();
		} else {
			finish();
		}
	}
}
